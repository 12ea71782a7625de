/*
 * Thin static wrappers over the native "skeleton" library: each public method forwards to its
 * native counterpart, and all but Destroy log the native integer result and return it unchanged.
 */
package com.dormetix.skeleton;

import android.content.Context;
import android.util.Log;

public class SkeletonTool {
    static {
        // A missing library is only logged, so the class still loads and the UnsatisfiedLinkError
        // comes when a native method is first called.
        try {
            System.loadLibrary("skeleton");
        }catch (UnsatisfiedLinkError e){
            Log.e("MyLog",e.getMessage());
            }
    }

    private static native int nativeSetTargetNum(int num);

    public static int SetTargetNum(Context context, int num) {
        int nRet = nativeSetTargetNum(num);
        Log.i("MyLog", "SetTargetNum " + nRet);
        return nRet;
    }

    private static native int nativeCreate(String env);

    public static int Create(Context context, String env) {
        int nRet = nativeCreate(env);
        Log.i("MyLog","Create " + nRet);
        return nRet;
    }

    private static native int nativeCheckLicense(Context context, String env);

    public static int CheckLicense(Context context, String env) {
        int nRet = nativeCheckLicense(context, env);
        Log.i("MyLog","CheckLicense " + nRet);
        return nRet;
    }

    private static native void nativeDestroy();

    public static void Destroy(Context context) {
        nativeDestroy();
    }
}
