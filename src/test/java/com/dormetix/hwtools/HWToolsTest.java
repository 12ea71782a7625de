/*
 * Checks the analytics and performance-collection wrappers under Robolectric by reading what they
 * write to the Android log, and checks the install channel read from manifest metadata.
 */
package com.dormetix.hwtools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HWToolsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Keeps only the message text of each log line under one tag, so assertions compare plain
     * strings in logging order.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void eventsReachAnalyticsOnlyAfterInit() {
        HWAnalyticsTool tool = HWAnalyticsTool.Instance();
        // Sent before Init, so the assertion expects it to leave no log line.
        tool.OnEvent("early", "k", "v");
        tool.Init(activity);
        tool.OnEvent("dance_start", "song", "s1");
        assertEquals(List.of("onEvent dance_start song=s1"), logs("HiAnalytics"));
    }

    @Test
    public void installChannelComesFromTheManifest() throws Exception {
        HWAnalyticsTool tool = HWAnalyticsTool.Instance();
        assertEquals("official", tool.GetInstallChannel(activity));
        // With the application metadata cleared, the channel falls back to an empty string, as it
        // does for a null context.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = null;
        assertEquals("", tool.GetInstallChannel(activity));
        assertEquals("", tool.GetInstallChannel(null));
    }

    @Test
    public void apmsCollectionIsSwitched() {
        HWAPMSTool.Instance().Enable(true);
        HWAPMSTool.Instance().Enable(false);
        // Both switches are logged, in call order.
        assertEquals(List.of("enableCollection true", "enableCollection false"), logs("APMS"));
    }
}
