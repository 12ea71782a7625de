// Stand-in for the ByteDance effect SDK's skeleton result (vendor SDK, not served here): a plain
// data holder, as the SDK fills it from its native code.
package com.bytedance.labcv.effectsdk;

public class BefSkeletonInfo {
    private final Skeleton[] skeletons;

    public BefSkeletonInfo(Skeleton[] skeletons) {
        this.skeletons = skeletons;
    }

    public int getSkeletonNum() {
        return skeletons.length;
    }

    public Skeleton[] getSkeletons() {
        return skeletons;
    }

    public static class Skeleton {
        private final SkeletonPoint[] keypoints;

        public Skeleton(SkeletonPoint[] keypoints) {
            this.keypoints = keypoints;
        }

        public SkeletonPoint[] getKeypoints() {
            return keypoints;
        }
    }

    public static class SkeletonPoint {
        private float x;
        private float y;

        public SkeletonPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }
    }
}
