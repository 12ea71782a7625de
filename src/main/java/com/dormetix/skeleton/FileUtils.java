/*
 * Streams the entries of a zip packed in the app's assets into a folder through one 8 KB buffer,
 * making folders as it goes, and returns true once every entry is done. Any IOException is logged
 * and yields false, and entries written before it stay on disk.
 */
package com.dormetix.skeleton;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Unzips the asset into dir, folders included, and answers whether every entry was written.
     */
    public static boolean unzipAssetFile(Context context, String assetName, File dir) {
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A zip may list a file before its folder's entry, or with no folder entry at all,
                // so the parent is made here.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int len;
                    while ((len = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.e("MyLog", "unzip " + assetName + " err " + e);
            return false;
        }
    }
}
