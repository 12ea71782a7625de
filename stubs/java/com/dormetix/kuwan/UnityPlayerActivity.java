// Stand-in for the Unity engine's player activity (the engine and the game are not here). It
// does the Unity game's part at its start and no more: it starts the plug-in's helper with a
// listener that writes each callback to the log.
package com.dormetix.kuwan;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dormetix.skeleton.ImiUDPGameSearcherHelper;

public class UnityPlayerActivity extends Activity {

    static final String TAG = "Unity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ImiUDPGameSearcherHelper.Instance().Start(this, new LogListener());
        } catch (Exception e) {
            Log.e(TAG, "Start " + e);
        }
    }

    static class LogListener implements ImiUDPGameSearcherHelper.OnImiUDPGameMessageListener {
        public void onConnect() { Log.i(TAG, "onConnect"); }
        public void onDisconnect() { Log.i(TAG, "onDisconnect"); }
        public void onNotconnect(String ip) { Log.i(TAG, "onNotconnect " + ip); }
        public void onError(int code, String message) { Log.i(TAG, "onError " + code + " " + message); }
        public void onRotation(int rotation) { Log.i(TAG, "onRotation " + rotation); }
        public void onPermissionRequested() { Log.i(TAG, "onPermissionRequested"); }
        public void onPlayerInfo(boolean loaded) { Log.i(TAG, "onPlayerInfo " + loaded); }
        public void onCalorie(int calorie) { Log.i(TAG, "onCalorie " + calorie); }
        public void onEnterGame() { Log.i(TAG, "onEnterGame"); }
        public void onExitGame() { Log.i(TAG, "onExitGame"); }
        public void onStrengthenEffect(boolean strengthen) { Log.i(TAG, "onStrengthenEffect " + strengthen); }
    }
}
