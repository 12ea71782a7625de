/*
 * Stand-in for libutils, the native side that hands over the game's rendered texture (vendor
 * code, not here): a small frame of one solid colour, as RGBA bytes.
 */
#include <jni.h>

#define FRAME_WIDTH 4
#define FRAME_HEIGHT 3

static unsigned char pixels[FRAME_WIDTH * FRAME_HEIGHT * 4];

JNIEXPORT jobject JNICALL Java_com_dormetix_utils_Utils_getPixels(JNIEnv *env, jclass cls) {
    for (int i = 0; i < FRAME_WIDTH * FRAME_HEIGHT; i++) {
        pixels[i * 4 + 0] = 0x20; /* R */
        pixels[i * 4 + 1] = 0x80; /* G */
        pixels[i * 4 + 2] = 0xE0; /* B */
        pixels[i * 4 + 3] = 0xFF; /* A */
    }
    return (*env)->NewDirectByteBuffer(env, pixels, sizeof(pixels));
}

JNIEXPORT jint JNICALL Java_com_dormetix_utils_Utils_getWidth(JNIEnv *env, jclass cls) {
    return FRAME_WIDTH;
}

JNIEXPORT jint JNICALL Java_com_dormetix_utils_Utils_getHeight(JNIEnv *env, jclass cls) {
    return FRAME_HEIGHT;
}
