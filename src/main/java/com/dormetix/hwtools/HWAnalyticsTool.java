/*
 * Wraps HiAnalytics for an Activity. Init configures the analytics instance on the UI thread, and
 * OnEvent later posts single key/value events through it. Both fields are assigned inside Init's
 * posted runnable, so OnEvent drops events until that runnable has run. GetInstallChannel
 * separately reads a string from the app's manifest meta-data.
 */
package com.dormetix.hwtools;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.huawei.agconnect.common.network.AccessNetworkManager;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.huawei.hms.analytics.HiAnalyticsTools;
import com.huawei.hms.analytics.type.ReportPolicy;

import java.util.HashSet;
import java.util.Set;

public class HWAnalyticsTool {
    /**
     * Volatile, so the double-checked read in Instance() never sees a partly constructed object.
     */
    private static volatile HWAnalyticsTool instance = null;
    public static HWAnalyticsTool Instance() {
        if (instance == null) {
            synchronized (HWAnalyticsTool.class) {
                if (instance == null) {
                    instance = new HWAnalyticsTool();
                }
            }
        }
        return instance;
    }

    private HiAnalyticsInstance m_analytics;
    private Activity m_activity;

    public void Init(final Activity activity) {
        if (activity == null) { return; }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AccessNetworkManager.getInstance().setAccessNetwork(true);

                HiAnalyticsTools.enableLog();
                m_analytics = HiAnalytics.getInstance(activity);

                // All four policies are set at once, so a report is triggered by any of them
                // rather than by one chosen trigger.
                Set<ReportPolicy> reportPolicySet = new HashSet<>();
                reportPolicySet.add(ReportPolicy.ON_APP_LAUNCH_POLICY);
                reportPolicySet.add(ReportPolicy.ON_MOVE_BACKGROUND_POLICY);
                reportPolicySet.add(ReportPolicy.ON_SCHEDULED_TIME_POLICY);
                reportPolicySet.add(ReportPolicy.ON_CACHE_THRESHOLD_POLICY);

                // set report policies
                m_analytics.setReportPolicies(reportPolicySet);

                // isCollectAdsIdEnabled is a boolean. When it is set to true, the ads_id field is collected.
                m_analytics.setCollectAdsIdEnabled(false);
                m_analytics.setPushTokenCollectionEnabled(false);
                m_analytics.setPropertyCollection("userAgent", false);

                // Assigned last, after configuration, because OnEvent treats a non-null activity
                // as the sign that Init has finished.
                m_activity = activity;

                Log.i("MyLog", "HWAnalyticsTool Init");
            }
        });
    }

    public void OnEvent(final String event, final String key, final String value) {
        if (m_activity != null && m_analytics != null) {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each event carries exactly one string parameter, made from the given key and
                    // value.
                    Bundle bundle = new Bundle();
                    bundle.putString(key, value);
                    m_analytics.onEvent(event, bundle);
                }
            });
        }
    }

    public String GetInstallChannel(final Activity activity) {
        if (activity == null) { return ""; }
        try {
            ApplicationInfo appInfo = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Returns null rather than "" when meta-data exists but lacks install_channel; missing
            // meta-data throws, and that exception is caught so "" is returned.
            return appInfo.metaData.getString("install_channel");
        }
        catch (Exception ex) {
            Log.e("MyLog", "get install channel error : " + ex.getMessage());
        }
        return "";
    }
}
