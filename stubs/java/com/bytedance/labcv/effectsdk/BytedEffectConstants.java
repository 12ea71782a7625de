// Stand-in for the ByteDance effect SDK's constants (vendor SDK, not served here).
package com.bytedance.labcv.effectsdk;

public class BytedEffectConstants {

    public enum PixlFormat {
        RGBA8888(0);

        private final int value;

        PixlFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum Rotation {
        CLOCKWISE_ROTATE_0(0),
        CLOCKWISE_ROTATE_90(1),
        CLOCKWISE_ROTATE_180(2),
        CLOCKWISE_ROTATE_270(3);

        public final int id;

        Rotation(int id) {
            this.id = id;
        }
    }
}
