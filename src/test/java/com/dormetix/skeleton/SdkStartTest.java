/*
 * Robolectric tests of what the started helper does when a UnityGameActivity comes up. It reports
 * a permission request to the listener, unzips the model resources into the files folder unless
 * they are marked ready, and shows the init failure toast. A plain Activity, or missing
 * permissions, leave the SDK uninitialised. start hands the helper a new Recorder before each
 * test, and stop calls Stop after it.
 */
package com.dormetix.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    /**
     * An empty activity: the tests expect the helper to act on its start, but not on a plain
     * Activity's start.
     */
    public static class UnityGameActivity extends Activity {}

    private final Recorder recorder = new Recorder();
    private Activity activity;
    private ImiUDPGameSearcherHelper helper;
    private File unzipped;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Where a first start is expected to unzip the skeleton model; if the file is absent, the
        // unzip was skipped.
        unzipped = new File(activity.getFilesDir(), "assets/ModelResource.bundle/skeleton/skeleton.model");
        helper = ImiUDPGameSearcherHelper.Instance();
        helper.Start(activity, recorder);
    }

    @After
    public void stop() throws Exception {
        helper.Stop();
    }

    private void grantAll() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void firstStartUnzipsThenRefusesTheLicence() throws Exception {
        grantAll();
        ActivityController<UnityGameActivity> unity = Robolectric.buildActivity(UnityGameActivity.class).setup();
        assertEquals("permission", recorder.next());
        // Up to 200 rounds of 25 ms, about 5 s, each idling the main looper so posted work can
        // show its toast; the loop ends at the first toast.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Skeleton Initialization failed", ShadowToast.getTextOfLatestToast());
        assertTrue(unzipped.isFile());
        assertTrue(new File(activity.getFilesDir(), "assets/LicenseBag.bundle").isDirectory());
        // Unzipping marks resource set 1 ready and leaves set 2 unmarked.
        assertTrue(ResourceHelper.isResourceReady(activity, 1));
        assertFalse(ResourceHelper.isResourceReady(activity, 2));

        // A second resume reports permission again, yet the toast count stays at one, so the SDK
        // init is not repeated.
        unity.pause().resume();
        assertEquals("permission", recorder.next());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void readyResourcesAreNotUnzippedAgain() throws Exception {
        grantAll();
        // Marked ready before the start, so the model must not be unzipped, while the failure
        // toast still appears.
        ResourceHelper.setResourceReady(activity, true, 1);
        Robolectric.buildActivity(UnityGameActivity.class).setup();
        assertEquals("Skeleton Initialization failed", ShadowToast.getTextOfLatestToast());
        assertFalse(unzipped.exists());
    }

    @Test
    public void noSdkWithoutPermissionsNorForOtherActivities() throws Exception {
        Robolectric.buildActivity(UnityGameActivity.class).setup();
        assertEquals("permission", recorder.next());
        assertFalse(helper.isInitSDK);

        grantAll();
        // Even with every permission granted, a plain Activity starts nothing, and poll without a
        // timeout finds no further callback.
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(helper.isInitSDK);
        assertNull(recorder.events.poll());
    }
}
