/*
 * Robolectric tests of Utils and PermissionActivity: the order of the permission chain and what a
 * denial does, the PNG that saveTexture writes, the install intent with a content URI, the media
 * scan broadcast, and the two ways openPhotoLibrary tries.
 */
package com.dormetix.utils;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.dormetix.skeleton.Utils4Unity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The first permission of the latest request the shadow recorded.
     */
    private static String lastAsked(PermissionActivity chain) {
        return shadowOf(chain).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    public void permissionChainGoesOnAfterADenial() {
        // By default the package manager cannot request installs, so the chain asks for that
        // permission first.
        PermissionActivity chain = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, lastAsked(chain));
        // Request codes as the test uses them: 4 install, 1 camera, 2 audio, 3 storage. A denial
        // shows its toast and the chain goes on to the next permission.
        chain.onRequestPermissionsResult(4, new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES}, new int[] {PERMISSION_DENIED});
        assertEquals("安装权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.CAMERA, lastAsked(chain));
        chain.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PERMISSION_DENIED});
        assertEquals("相机权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.RECORD_AUDIO, lastAsked(chain));
        // Empty result arrays leave the chain where it was: the last request is still audio.
        chain.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals(Manifest.permission.RECORD_AUDIO, lastAsked(chain));
        // A grant moves on to storage; the activity stays open until the last answer.
        chain.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PERMISSION_GRANTED});
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, lastAsked(chain));
        assertFalse(chain.isFinishing());
        // Denying the last permission shows its toast and finishes the activity.
        chain.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PERMISSION_DENIED});
        assertEquals("存储卡读写权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertTrue(chain.isFinishing());
    }

    @Test
    public void permissionChainSkipsInstallWhereAlreadyAllowed() {
        // With installs already allowed, the chain starts at camera.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        PermissionActivity chain = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, lastAsked(chain));
    }

    @Test
    public void saveTextureWritesThePngOfTheFrame() throws Exception {
        // Only a context is passed; one PNG of 4 by 3 pixels is expected in the external cache
        // folder.
        Utils.saveTexture(app);
        File[] saved = app.getExternalCacheDir().listFiles();
        assertEquals(1, saved.length);
        BufferedImage png = ImageIO.read(saved[0]);
        assertEquals(4, png.getWidth());
        assertEquals(3, png.getHeight());
        // the frame's bytes R 0x20, G 0x80, B 0xE0, A 0xFF
        assertEquals(0xFF2080E0, png.getRGB(3, 2));
    }

    /** Both install ways: FileProvider keeps its roots for the process, so one test covers them. */
    @Test
    public void installAndInstallApkOpenTheInstallerWithAContentUri() {
        // The APK path lies under the external cache root; the file itself is never created.
        String apk = new File(app.getExternalCacheDir(), "game.apk").getPath();
        Utils.install(app, apk);
        Utils4Unity.installApk(app, apk);
        // A null path starts nothing: the loop below expects exactly two intents and then none.
        Utils4Unity.installApk(app, null);
        for (int i = 0; i < 2; i++) {
            Intent install = shadowOf(app).getNextStartedActivity();
            // The authority and the external_cache root name come from how FileProvider maps the
            // external cache folder.
            assertEquals("content://com.dormetix.kuwan.fileProvider/external_cache/game.apk", install.getDataString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The installer needs the read grant to open the content URI.
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void scanBroadcastsOnlyAnExistingFile() throws Exception {
        File photo = new File(app.getExternalCacheDir(), "photo.png");
        // The file must exist, since a missing one sends no broadcast.
        assertTrue(photo.createNewFile());
        Utils.scanPhotoLibrary(app, photo.getPath());
        Utils.scanPhotoLibrary(app, new File(app.getExternalCacheDir(), "none.png").getPath());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        // The scan broadcast carries a file URI, not a content URI.
        assertEquals(Uri.fromFile(photo), broadcasts.get(0).getData());
    }

    @Test
    public void openPhotoLibraryTriesTheVideoListThenTheGallery() {
        Utils.openPhotoLibrary(app);
        // With the app context, the video list opens first.
        assertEquals("vnd.android.cursor.dir/video", shadowOf(app).getNextStartedActivity().getType());

        List<Intent> tried = new ArrayList<>();
        // Each start throws, so both attempts are recorded. The call still returns normally, and
        // the second intent asks for the gallery.
        Utils.openPhotoLibrary(new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                tried.add(intent);
                throw new ActivityNotFoundException();
            }
        });
        assertEquals(2, tried.size());
        assertTrue(tried.get(1).hasCategory(Intent.CATEGORY_APP_GALLERY));
    }
}
