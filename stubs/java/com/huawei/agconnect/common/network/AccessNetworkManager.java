// Stand-in for Huawei AppGallery Connect's network access switch (vendor SDK, not served here).
// It keeps the flag; nothing is sent anywhere.
package com.huawei.agconnect.common.network;

public class AccessNetworkManager {
    private static final AccessNetworkManager INSTANCE = new AccessNetworkManager();
    private boolean accessNetwork;

    public static AccessNetworkManager getInstance() {
        return INSTANCE;
    }

    public void setAccessNetwork(boolean enable) {
        accessNetwork = enable;
    }
}
