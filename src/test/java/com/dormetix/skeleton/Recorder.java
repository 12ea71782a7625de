package com.dormetix.skeleton;

import com.fentaria.tv.TvGame;
import com.fentaria.udp_searcher.ImiConst;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A listener as the Unity game hands one in, recording each callback as a line. */
public class Recorder implements ImiUDPGameSearcherHelper.OnImiUDPGameMessageListener {
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    public void onConnect() { events.add("connect"); }
    public void onDisconnect() { events.add("disconnect"); }
    public void onNotconnect(String ip) { events.add("notconnect " + ip); }
    public void onError(int code, String message) { events.add("error " + code); }
    public void onRotation(int rotation) { events.add("rotation " + rotation); }
    public void onPermissionRequested() { events.add("permission"); }
    public void onPlayerInfo(boolean loaded) { events.add("playerInfo " + loaded); }
    public void onCalorie(int calorie) { events.add("calorie " + calorie); }
    public void onEnterGame() { events.add("enterGame"); }
    public void onExitGame() { events.add("exitGame"); }
    public void onStrengthenEffect(boolean strengthen) { events.add("strengthen " + strengthen); }

    /** The next callback, waiting past ImiConst.LOST_TIME; null if none came. */
    String next() throws InterruptedException {
        return events.poll(ImiConst.LOST_TIME + 4000, TimeUnit.MILLISECONDS);
    }

    /** The first message the TV receives that starts with prefix, within 5 s; null if none. */
    static String awaitMessage(TvGame tv, String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        String message;
        while ((message = tv.received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (message.startsWith(prefix)) {
                return message;
            }
        }
        return null;
    }
}
