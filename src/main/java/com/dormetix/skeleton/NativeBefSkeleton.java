package com.dormetix.skeleton;

import android.util.Log;

/**
 * Hands each detection result back to the native side.
 */
public class NativeBefSkeleton {
    static {
        try {
            System.loadLibrary("skeleton");
        }catch (UnsatisfiedLinkError e){
            Log.e("MyLog",e.getMessage());
        }
    }

    public static native void setSkeleton(int width, int height, int rotation, int num, float[] points);
}
