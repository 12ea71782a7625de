package com.dormetix.skeleton;

/**
 * One frame's detection result. gson turns it into the joints message, so the field names are
 * what the TV receives.
 */
public class NativeBefSkeletonInfo {
    /** The most skeletons copied from one frame: the game's two-player mode. */
    public static final int MAX_SKELETON_NUM = 2;

    public int width;
    public int height;
    public int rotation;
    public int num;
    public float[] pointsArray = new float[MAX_SKELETON_NUM * 14 * 2];
}
