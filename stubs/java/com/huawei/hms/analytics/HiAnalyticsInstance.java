// Stand-in for Huawei HMS Analytics' instance (vendor SDK, not served here): it keeps the
// settings and writes each event with its bundle to the log; nothing is sent anywhere.
package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.analytics.type.ReportPolicy;

import java.util.HashSet;
import java.util.Set;

public class HiAnalyticsInstance {
    private final Set<ReportPolicy> reportPolicies = new HashSet<>();
    private boolean collectAdsId;
    private boolean collectPushToken;
    private final Set<String> uncollectedProperties = new HashSet<>();

    public void setReportPolicies(Set<ReportPolicy> policies) {
        reportPolicies.clear();
        reportPolicies.addAll(policies);
    }

    public void setCollectAdsIdEnabled(boolean enabled) {
        collectAdsId = enabled;
    }

    public void setPushTokenCollectionEnabled(boolean enabled) {
        collectPushToken = enabled;
    }

    public void setPropertyCollection(String property, boolean enabled) {
        if (enabled) {
            uncollectedProperties.remove(property);
        } else {
            uncollectedProperties.add(property);
        }
    }

    public void onEvent(String event, Bundle bundle) {
        StringBuilder params = new StringBuilder();
        for (String key : bundle.keySet()) {
            params.append(' ').append(key).append('=').append(bundle.get(key));
        }
        Log.i("HiAnalytics", "onEvent " + event + params);
    }
}
