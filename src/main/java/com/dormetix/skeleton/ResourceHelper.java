package com.dormetix.skeleton;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Where the unzipped skeleton resources lie (files/assets, as UnzipTask unzips resource.zip), and
 * whether they are ready for the app's current version code.
 */
public class ResourceHelper {

    private static final String PREFS_NAME = "ResourceHelper";
    private static final String KEY_READY = "resourceReady";
    private static final String KEY_VERSION_CODE = "resourceVersionCode";

    private static final String MODEL_PATH = "ModelResource.bundle/skeleton/skeleton.model";
    private static final String LICENSE_DIR = "LicenseBag.bundle";

    private static String resourceRoot;

    public static void init(Context context) {
        resourceRoot = context.getFilesDir().getAbsolutePath() + "/assets";
    }

    /**
     * Ready only when the flag was stored for this very version code, so a new version unzips
     * again.
     */
    public static boolean isResourceReady(Context context, int versionCode) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_READY, false) && prefs.getInt(KEY_VERSION_CODE, -1) == versionCode;
    }

    public static void setResourceReady(Context context, boolean ready, int versionCode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_READY, ready)
                .putInt(KEY_VERSION_CODE, versionCode)
                .apply();
    }

    public static String getSkeletonModelPath() {
        return new File(resourceRoot, MODEL_PATH).getAbsolutePath();
    }

    public static String getLicensePath(String name) {
        return new File(resourceRoot, LICENSE_DIR + "/" + name).getAbsolutePath();
    }
}
