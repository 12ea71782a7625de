// Stand-in for Huawei HMS Analytics' debug switch (vendor SDK, not served here).
package com.huawei.hms.analytics;

public class HiAnalyticsTools {
    static boolean logEnabled;

    public static void enableLog() {
        logEnabled = true;
    }
}
