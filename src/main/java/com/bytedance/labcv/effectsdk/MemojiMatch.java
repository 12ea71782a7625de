/*
 * Wraps a native face-analysis engine that matches a face in a camera frame to avatar parts. init
 * builds everything in a fixed order: three helper handles (face detection, face attributes, hair
 * parsing), then the main handle, a license check and four model loads. It stops at the first
 * nonzero status and returns it. memojiMatchDetect hands one frame to native code, which fills a
 * result object. release passes teardown to nativeRelease.
 */
package com.bytedance.labcv.effectsdk;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

public class MemojiMatch {

    static final String TAG = "MemojiMatch";
    private long mNativePtr;

    private long mFaceDetectPtr;
    private long mFaceAttrPtr;
    private long mHairParserPtr;

    static {
        // Runs once, when the class is first initialized, so the native methods below are linked
        // before any instance can call them; if the library cannot be found, class initialization
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("effect_proxy");
    }

    /**
     * Returns 0 on success, or the status of the first step that failed; steps that already
     * succeeded are not undone by this method.
     */
    public int init(
            Context context,
            String detectModelPath,
            String detectConfigPath,
            String faceAttrModelPath,
            String hairParseModelPath,
            String hairModelPath,
            String glassModelPath,
            String facialModelPath,
            String featureSourceModelPath,
            String license) {
        int ret = nativeCreateFaceDetectHandle(context, detectModelPath, detectConfigPath, license);
        if (ret != 0) {
            Log.e(TAG, "init face detect handle failed");
            return ret;
        }

        ret = nativeCreateFaceAttrHandle(context, faceAttrModelPath, license);
        if (ret != 0) {
            Log.e(TAG, "init face attr handle failed");
            return ret;
        }

        ret = nativeCreateHairParserHandle(context, hairParseModelPath, license);
        if (ret != 0) {
            Log.e(TAG, "init hair parser handle failed");
            return ret;
        }

        // The main handle is created only after all three helper handles have succeeded.
        ret = nativeCreateHandle();
        if (ret != 0) {
            Log.e(TAG, "create memoji match handle failed");
            return ret;
        }

        // The license is checked after the main handle exists and before any model is loaded into
        // it.
        ret = nativeCheckLicense(context, license);
        if (ret != 0) {
            Log.e(TAG, "check memoji match license failed");
            return ret;
        }

        // The first argument is a type code; each code is paired with the model its log message
        // names (2 facial, 0 hair, 1 glasses, 3 feature source), loaded in that order rather than
        // numeric order.
        ret = nativeLoadModel(2, facialModelPath);
        if (ret != 0) {
            Log.e(TAG, "load memoji match model: facial failed");
            return ret;
        }

        ret = nativeLoadModel(0, hairModelPath);
        if (ret != 0) {
            Log.e(TAG, "load memoji match model: hair failed");
            return ret;
        }

        ret = nativeLoadModel(1, glassModelPath);
        if (ret != 0) {
            Log.e(TAG, "load memoji match model: glasses failed");
            return ret;
        }

        ret = nativeLoadModel(3, featureSourceModelPath);
        if (ret != 0) {
            Log.e(TAG, "load memoji match model: feature source failed");
            return ret;
        }

        // Every failure has already returned, so ret is 0 here.
        return ret;
    }

    /**
     * A new result object is made on each call and filled by native code; format and rotation are
     * passed as their int values, and any nonzero status gives null, so callers must check for
     * null.
     */
    public BefMemojiMatchInfo memojiMatchDetect(
            ByteBuffer byteBuffer,
            BytedEffectConstants.PixlFormat format,
            int width,
            int height,
            int stride,
            BytedEffectConstants.Rotation rotation) {
        BefMemojiMatchInfo outInfo = new BefMemojiMatchInfo();
        int ret = nativeDetect(byteBuffer, format.getValue(), width, height, stride, rotation.id, outInfo);
        if (ret != 0) {
            Log.e("bef_effect_ai", "nativeDetect result " + ret);
            return null;
        }
        return outInfo;
    }

    public void release() {
        nativeRelease();
    }

    private native int nativeCreateFaceDetectHandle(
            Context context,
            String detectModelPath,
            String detectConfigPath,
            String license);

    private native int nativeCreateFaceAttrHandle(
            Context context,
            String faceAttrModelPath,
            String license);

    private native int nativeCreateHairParserHandle(
            Context context,
            String hairParseModelPath,
            String license);

    private native int nativeCreateHandle();

    private native int nativeCheckLicense(
            Context context,
            String license);

    private native int nativeLoadModel(int type, String path);

    private native int nativeDetect(
            ByteBuffer byteBuffer,
            int format,
            int width, int height,
            int stride,
            int rotation,
            BefMemojiMatchInfo outInfo);

    private native void nativeRelease();
}
