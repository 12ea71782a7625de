/*
 * Exercises permission requests end to end under Robolectric. A request from a plain activity
 * starts PermissionActivity; the test builds that activity from the started intent, feeds it a
 * result by hand and records in results what the callback receives. Other cases cover an already
 * granted permission, a PermissionActivity with no type, and the app settings and notification
 * screens.
 */
package com.dormetix.permission;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionToolTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> results = new ArrayList<>();

    /**
     * Builds PermissionActivity from the intent the host activity last started, so it sees the
     * extras the request put there.
     */
    private PermissionActivity next() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    /**
     * Checks that the type extra and the requested permission match the request, then answers with
     * a grant that uses the type as request code, and expects the activity to finish.
     */
    private void grantThrough(int type, String permission) {
        PermissionActivity asking = next();
        assertEquals(type, asking.getIntent().getIntExtra("type", 0));
        assertEquals(permission, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        asking.onRequestPermissionsResult(type, new String[] {permission}, new int[] {PERMISSION_GRANTED});
        assertTrue(asking.isFinishing());
    }

    @Test
    public void eachRequestAsksThroughPermissionActivity() {
        PermissionTool.RequestCamera(activity, results::add);
        grantThrough(PermissionTool.PERMISSION_CAMERA, Manifest.permission.CAMERA);
        PermissionTool.RequestMicrophone(activity, results::add);
        grantThrough(PermissionTool.PERMISSION_MICROPHONE, Manifest.permission.RECORD_AUDIO);
        PermissionTool.RequestStorage(activity, results::add);
        grantThrough(PermissionTool.PERMISSION_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // results::add is the callback, so one GRANTED arrives per request, in request order.
        assertEquals(List.of(PermissionTool.PERMISSION_GRANTED, PermissionTool.PERMISSION_GRANTED,
                PermissionTool.PERMISSION_GRANTED), results);
    }

    @Test
    public void denialsAndEmptyResults() {
        PermissionTool.RequestCamera(activity, results::add);
        // One PermissionActivity gets three results in turn, and each of them reaches the
        // callback.
        PermissionActivity permission = next();
        String[] camera = {Manifest.permission.CAMERA};
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], true);
        // A denial while a rationale should be shown counts as a plain denial. A denial without
        // one, and an empty result as from an interrupted request, count as do-not-ask-again.
        permission.onRequestPermissionsResult(1, camera, new int[] {PERMISSION_DENIED});
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], false);
        permission.onRequestPermissionsResult(1, camera, new int[] {PERMISSION_DENIED});
        permission.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(List.of(PermissionTool.PERMISSION_DENIED, PermissionTool.PERMISSION_DENIED_DONOTASKAGAIN,
                PermissionTool.PERMISSION_DENIED_DONOTASKAGAIN), results);
    }

    @Test
    public void grantedOpensNothingAndNoTypeAsksNothing() {
        // With the camera already granted, the request starts nothing and never calls back.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionTool.RequestCamera(activity, results::add);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(results.isEmpty());

        // Built with no type in its intent, it requests no permission and stays open.
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertNull(shadowOf(permission).getLastRequestedPermission());
        assertFalse(permission.isFinishing());
    }

    @Test
    public void settingsScreensAndNotifications() {
        PermissionTool.OpenSetting(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names the app through a package: URI, while the notification screen
        // takes the package name as an extra.
        assertEquals("package:com.dormetix.kuwan", settings.getDataString());

        PermissionTool tool = new PermissionTool();
        tool.OpenNotificationSetting(activity);
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.dormetix.kuwan", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        assertTrue(tool.IsNotificationEnabled(activity));
        // IsNotificationEnabled follows the NotificationManager switch.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(tool.IsNotificationEnabled(activity));
    }
}
