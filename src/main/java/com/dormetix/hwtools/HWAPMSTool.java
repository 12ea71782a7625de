/*
 * Lazily creates one shared instance using double-checked locking, and forwards an on/off flag to
 * the APMS singleton's data collection.
 */
package com.dormetix.hwtools;

import com.huawei.agconnect.apms.APMS;

public class HWAPMSTool {
    private static volatile HWAPMSTool instance = null;
    public static HWAPMSTool Instance() {
        if (instance == null) {
            synchronized (HWAPMSTool.class) {
                if (instance == null) {
                    instance = new HWAPMSTool();
                }
            }
        }
        return instance;
    }

    public void Enable(boolean enable) {
        APMS.getInstance().enableCollection(enable);
    }
}
