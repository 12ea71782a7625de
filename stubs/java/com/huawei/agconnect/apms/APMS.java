// Stand-in for Huawei AppGallery Connect APM (vendor SDK, not served here): it keeps the
// collection flag and logs it; nothing is collected or sent.
package com.huawei.agconnect.apms;

import android.util.Log;

public class APMS {
    private static final APMS INSTANCE = new APMS();
    private boolean collectionEnabled;

    public static APMS getInstance() {
        return INSTANCE;
    }

    public void enableCollection(boolean enable) {
        collectionEnabled = enable;
        Log.i("APMS", "enableCollection " + enable);
    }
}
