package com.dormetix.skeleton;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * The camera frame that the native side holds: its RGBA bytes, size and rotation code.
 */
public class NativeDetectSkeleton {
    static {
        try {
            System.loadLibrary("skeleton");
        }catch (UnsatisfiedLinkError e){
            Log.e("MyLog",e.getMessage());
        }
    }

    public static native ByteBuffer getData();

    public static native int getWidth();

    public static native int getHeight();

    public static native int getRotation();
}
