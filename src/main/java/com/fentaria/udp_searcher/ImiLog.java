/*
 * Sends info and error messages to the Android log under one shared tag.
 */
package com.fentaria.udp_searcher;

import android.util.Log;

public class ImiLog {

    public static final String TAG = "ImiUDPGameSearcher";

    public static void logi(String msg) {
        Log.i(TAG, msg);
    }

    public static void loge(String msg) {
        Log.e(TAG, msg);
    }
}
