/*
 * Checks the device-facing helpers of ImiUDPGameSearcherHelper against Robolectric shadows. The
 * areas are permission checks, wifi state and address, the wake lock, saving a drawn image and
 * announcing it to the media scanner, and opening a gallery app with its fallbacks. Each case sets
 * the shadow state first and then reads the helper's answer.
 */
package com.dormetix.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class HelperDeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with new rather than Instance(), so these cases share nothing with the singleton that
     * the UDP tests start.
     */
    private final ImiUDPGameSearcherHelper helper = new ImiUDPGameSearcherHelper();

    @Test
    public void checkPermissionsNamesTheFirstMissing() {
        // The expected codes show the order of checks: 1 while the camera is not granted, then 2
        // for storage, 3 for the microphone, and 0 once all three are granted.
        assertEquals(1, helper.CheckPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(2, helper.CheckPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(3, helper.CheckPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(0, helper.CheckPermissions(app));
    }

    @Test
    public void wifiStateAddressAndSettings() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        assertFalse(helper.IsWifiEnabled(app));
        wifi.setWifiEnabled(true);
        assertTrue(helper.IsWifiEnabled(app));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The answer follows the wifi NetworkInfo: connected gives true and disconnected gives
        // false.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(helper.IsWifiConnected(app));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(helper.IsWifiConnected(app));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.10"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // The expected mask shows the int is read low byte first: 0x00FFFFFF gives bytes FF, FF,
        // FF, 00, hence 255.255.255.0.
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The DhcpInfo ip field stays 0 here, so the expected address must come from the
        // connection info.
        assertEquals("192.168.1.10", helper.getIp(app));
        assertEquals("255.255.255.0", helper.getMask(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.OpenWifiActivity(activity);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void wakeLockIsHeldUntilReleased() {
        helper.AcquireWakeLock(app);
        // Acquire holds the newest wake lock, and Release lets go of that same lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        helper.ReleaseWakeLock();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void drawWritesThePngAndScanGalleryBroadcastsIt() throws Exception {
        // Draw uses the context field, set directly here, and its file lands in the external cache
        // directory.
        helper.context = app;
        helper.Draw(new byte[] {0x11, 0x22, 0x33, (byte) 0xFF}, 1, 1);
        File[] saved = app.getExternalCacheDir().listFiles();
        assertEquals(1, saved.length);
        // bytes 0-3 go to bits 0-7, 8-15, 16-23 and 24-31
        assertEquals(0xFF332211, ImageIO.read(saved[0]).getRGB(0, 0));
        // The pause before a second Draw, and the count of two files after it, check that a new
        // image sits beside the earlier one.
        Thread.sleep(50);
        helper.Draw(new byte[] {0x11, 0x22, 0x33, (byte) 0xFF}, 1, 1);
        assertEquals(2, app.getExternalCacheDir().listFiles().length);

        // ScanGallery broadcasts a media scan request for the given path.
        helper.ScanGallery(app, saved[0].getPath());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void openGalleryStartsAGalleryAppOrThrowsEveryError() throws Exception {
        helper.OpenGallery(app);
        // Before any extra activity is registered, the started intent carries only a video
        // directory MIME type.
        assertEquals("vnd.android.cursor.dir/video", shadowOf(app).getNextStartedActivity().getType());

        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Main");
        // Registering an activity with a MAIN/LAUNCHER filter makes OpenGallery start that
        // component instead.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, launcher);
        helper.OpenGallery(app);
        assertEquals(gallery, shadowOf(app).getNextStartedActivity().getComponent());

        try {
            // With no package manager and a startActivity that refuses, every mode fails. The
            // expected message joins all three errors in mode order: a NullPointerException first,
            // then the refusal twice.
            helper.OpenGallery(new ContextWrapper(app) {
                @Override
                public PackageManager getPackageManager() {
                    return null;
                }

                @Override
                public void startActivity(Intent intent) {
                    throw new IllegalStateException("refused");
                }
            });
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().matches(
                    ".*mode 1 : .*NullPointerException.* mode 2 : .*refused mode 3 : .*refused"));
        }
    }
}
