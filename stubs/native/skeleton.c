/*
 * Stand-in for libskeleton, the native skeleton engine and camera feed (vendor code, not here).
 * The engine answers 0 to its set-up calls and always refuses the licence; the camera feed is a
 * small blank RGBA frame; the last skeleton result handed back is kept.
 */
#include <jni.h>
#include <string.h>

#define FRAME_WIDTH 8
#define FRAME_HEIGHT 6
#define LICENSE_REFUSED (-1)
#define MAX_POINTS 1024

static unsigned char frame[FRAME_WIDTH * FRAME_HEIGHT * 4];
static int target_num;

static struct {
    int width, height, rotation, num, count;
    float points[MAX_POINTS];
} last_skeleton;

JNIEXPORT jint JNICALL Java_com_dormetix_skeleton_SkeletonTool_nativeSetTargetNum(JNIEnv *env, jclass cls, jint num) {
    target_num = num;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dormetix_skeleton_SkeletonTool_nativeCreate(JNIEnv *env, jclass cls, jstring config) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dormetix_skeleton_SkeletonTool_nativeCheckLicense(JNIEnv *env, jclass cls, jobject context, jstring license) {
    return LICENSE_REFUSED;
}

JNIEXPORT void JNICALL Java_com_dormetix_skeleton_SkeletonTool_nativeDestroy(JNIEnv *env, jclass cls) {
}

JNIEXPORT jobject JNICALL Java_com_dormetix_skeleton_NativeDetectSkeleton_getData(JNIEnv *env, jclass cls) {
    return (*env)->NewDirectByteBuffer(env, frame, sizeof(frame));
}

JNIEXPORT jint JNICALL Java_com_dormetix_skeleton_NativeDetectSkeleton_getWidth(JNIEnv *env, jclass cls) {
    return FRAME_WIDTH;
}

JNIEXPORT jint JNICALL Java_com_dormetix_skeleton_NativeDetectSkeleton_getHeight(JNIEnv *env, jclass cls) {
    return FRAME_HEIGHT;
}

JNIEXPORT jint JNICALL Java_com_dormetix_skeleton_NativeDetectSkeleton_getRotation(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_dormetix_skeleton_NativeBefSkeleton_setSkeleton(JNIEnv *env, jclass cls,
        jint width, jint height, jint rotation, jint num, jfloatArray points) {
    jsize count = (*env)->GetArrayLength(env, points);
    if (count > MAX_POINTS) {
        count = MAX_POINTS;
    }
    last_skeleton.width = width;
    last_skeleton.height = height;
    last_skeleton.rotation = rotation;
    last_skeleton.num = num;
    last_skeleton.count = count;
    (*env)->GetFloatArrayRegion(env, points, 0, count, last_skeleton.points);
}
