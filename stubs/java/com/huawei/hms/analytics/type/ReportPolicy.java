// Stand-in for Huawei HMS Analytics' report policies (vendor SDK, not served here).
package com.huawei.hms.analytics.type;

public enum ReportPolicy {
    ON_APP_LAUNCH_POLICY,
    ON_MOVE_BACKGROUND_POLICY,
    ON_SCHEDULED_TIME_POLICY,
    ON_CACHE_THRESHOLD_POLICY
}
