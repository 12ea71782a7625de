// Stand-in for the ByteDance effect SDK's skeleton detector (vendor SDK and native library, not
// served here). Its licence check always refuses, so no handle is ever set up; detection then
// gives no result, as the SDK does without a handle.
package com.bytedance.labcv.effectsdk;

import android.content.Context;
import android.util.Log;

import com.bytedance.labcv.effectsdk.BytedEffectConstants.PixlFormat;
import com.bytedance.labcv.effectsdk.BytedEffectConstants.Rotation;

import java.nio.ByteBuffer;

public class SkeletonDetect {
    /** Nonzero: the licence was refused. */
    public static final int LICENSE_REFUSED = -1;

    public int init(Context context, String modelPath, String licensePath) {
        Log.e("SkeletonDetect", "licence refused: " + licensePath);
        return LICENSE_REFUSED;
    }

    public BefSkeletonInfo detectSkeleton(ByteBuffer buffer, PixlFormat format, int width, int height,
                                          int stride, Rotation rotation) {
        // init never sets up a handle, so there is nothing to detect with.
        return null;
    }
}
