/*
 * Robolectric tests of the static helpers in Utils4Unity: storage sizes in megabytes, recursive
 * video search and folder deletion, listing files oldest first and trimming them to a size, speed
 * text and MD5 hex, and the network, USB volume and media metadata checks. The file helper gives
 * each test file a known size and modification time.
 */
package com.dormetix.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Utils4UnityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes the parent folders, writes 30 zero bytes and sets lastModified, so size sums and age
     * order are fixed.
     */
    private static File file(File dir, String name, long lastModified) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[30]);
        }
        file.setLastModified(lastModified);
        return file;
    }

    @Test
    public void storageSizesInMegabytes() {
        // With external storage unmounted, both external sizes come back as -1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(-1, Utils4Unity.getTotalSize());
        assertEquals(-1, Utils4Unity.getAvailableSize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs uses 4096-byte blocks. So 2048 blocks give 8 MB total and 256 available
        // blocks give 1 MB; for the data folder, 1024 blocks give 4 MB and 512 available give 2
        // MB. This shows the available count is used, not the free count.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2048, 512, 256);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 768, 512);
        assertEquals(8, Utils4Unity.getTotalSize());
        assertEquals(1, Utils4Unity.getAvailableSize());
        assertEquals(4, Utils4Unity.getInternalMemorySize());
        assertEquals(2, Utils4Unity.getAvailableInternalMemorySize());
    }

    @Test
    public void videosAreFoundAndFoldersDeleted() throws Exception {
        File root = new File(app.getFilesDir(), "videos");
        File one = file(root, "one.mp4", 0);
        // Two folders deep and in upper case: the search descends into subfolders and matches the
        // extension in any case, while note.txt is skipped.
        File two = file(root, "a/b/TWO.MP4", 0);
        file(root, "a/note.txt", 0);
        assertEquals(Set.of(one.getPath(), two.getPath()),
                new HashSet<>(Utils4Unity.getAllFilePaths(root.getPath(), Utils4Unity.movieTypes)));
        // A root that does not exist yields an empty list.
        assertTrue(Utils4Unity.getAllFilePaths(root + "/none", Utils4Unity.movieTypes).isEmpty());
        Utils4Unity.deleteDir(root.getPath());
        assertFalse(root.exists());
        // Deleting a folder that is already gone must not throw.
        Utils4Unity.deleteDir(root.getPath());
    }

    @Test
    public void trimDeletesTheOldestUntilUnderTheLimit() throws Exception {
        File dir = new File(app.getCacheDir(), "lru");
        // Written out of order, so the list order can only come from lastModified.
        file(dir, "d", 4000_000);
        file(dir, "a", 1000_000);
        file(dir, "c", 3000_000);
        file(dir, "b", 2000_000);
        List<File> lru = Utils4Unity.getLruListFiles(dir);
        List<String> names = new ArrayList<>();
        for (File f : lru) {
            names.add(f.getName());
        }
        assertEquals(List.of("a", "b", "c", "d"), names);
        // The four 30-byte files total 120 bytes; removing the oldest, a, leaves 90, below 100, so
        // only a is deleted.
        Utils4Unity.trimSizeIfNeeded(lru, 100);
        assertEquals(Set.of("b", "c", "d"), Set.of(dir.list()));
        assertTrue(Utils4Unity.getLruListFiles(new File(dir, "none")).isEmpty());
    }

    @Test
    public void sizesAndDigests() throws Exception {
        // Below 1024 the bytes are shown as they are. 1536 / 1024 = 1.5 K, 150 K has no decimal,
        // 2621440 / 1048576 = 2.5 M, and 2 << 30 gives 2.0 GB.
        assertEquals("500 B/s", Utils4Unity.convertFileSize(500));
        assertEquals("1.5 K/s", Utils4Unity.convertFileSize(1536));
        assertEquals("150 K/s", Utils4Unity.convertFileSize(150 * 1024));
        assertEquals("2.5 M/s", Utils4Unity.convertFileSize(2621440));
        assertEquals("2.0 GB/s", Utils4Unity.convertFileSize(2L << 30));
        // MD5 of abc as 32 lower-case hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils4Unity.EncoderByMd5("abc"));
    }

    @Test
    public void networkUsbAndMedia() throws Exception {
        assertTrue(Utils4Unity.isNetworkAvalible(app));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every known network type is set disconnected, so none is left to count.
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertFalse(Utils4Unity.isNetworkAvalible(app));

        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // Only usb1 is expected: usb2 is unmounted, and the emulated and internal_sd volumes are
        // mounted but not taken.
        String[][] volumes = {{"/storage/emulated/0", "mounted"}, {"/storage/usb1", "mounted"},
                {"/storage/usb2", "unmounted"}, {"/storage/internal_sd", "mounted"}};
        for (String[] volume : volumes) {
            shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(volume[0], new File(volume[0]), volume[0],
                    Process.myUserHandle(), volume[1]).build());
        }
        assertEquals(List.of("/storage/usb1"), Utils4Unity.DetectUsbPaths(app));

        String video = file(app.getFilesDir(), "clip.mp4", 0).getPath();
        // With no registered exception, the call must not throw on the 30-byte clip.
        Utils4Unity.getMediaMeta(video);
        // From here on the retriever throws for this path, and getMediaMeta is expected to let the
        // exception out.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video), new IllegalArgumentException());
        assertThrows(IllegalArgumentException.class, () -> Utils4Unity.getMediaMeta(video));
    }
}
