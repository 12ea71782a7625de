/*
 * Runs the shared ImiUDPGameSearcherHelper against TvGame peers on loopback addresses. Before each
 * case the singleton is started with a Recorder as its listener. After each case the helper is
 * stopped and every TvGame made through tv() is closed, so threads from one case do not run into
 * the next. Events arrive on other threads, so cases wait on the Recorder's queue or poll
 * StopSearch until a deadline.
 */
package com.dormetix.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.dormetix.utils.PermissionActivity;
import com.fentaria.tv.TvGame;
import com.fentaria.udp_searcher.ImiUDPGameSearcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImiUDPGameSearcherHelperTest {

    /**
     * The permission event is expected to follow once an activity of this class is set up.
     */
    public static class UnityGameActivity extends Activity {}

    private final List<TvGame> tvs = new ArrayList<>();
    private final Recorder recorder = new Recorder();
    private Activity activity;
    private ImiUDPGameSearcherHelper helper;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = ImiUDPGameSearcherHelper.Instance();
        helper.Start(activity, recorder);
    }

    @After
    public void stop() throws Exception {
        // This also runs after stopEndsTheSearcherAndTheInstance, so Stop is then called a second
        // time on a stopped helper.
        helper.Stop();
        for (TvGame tv : tvs) {
            tv.close();
        }
    }

    /**
     * Starts a TvGame for that name and IP and registers it for closing in stop().
     */
    private TvGame tv(String name, String ip) throws Exception {
        TvGame tv = new TvGame(name, ip);
        tv.start();
        tvs.add(tv);
        return tv;
    }

    /**
     * StopSearch returns the current list as JSON and can be called repeatedly. This polls it
     * every 50 ms for up to 8 s until it matches, then asserts once more so a timeout reports the
     * last value.
     */
    private void awaitSearch(String expected) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!helper.StopSearch().equals(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, helper.StopSearch());
    }

    /** A TV on 127.0.0.1, found by the broadcast search and connected. */
    private TvGame connectedTv() throws Exception {
        TvGame tv = tv("TV", "127.0.0.1");
        helper.StartSearch255Only(activity);
        awaitSearch("[" + provider("127.0.0.1", "TV") + "]");
        helper.ConnectProvider(0);
        assertEquals("connect", recorder.next());
        return tv;
    }

    @Test
    public void startListensRegistersAndAsksForPermissions() throws Exception {
        assertTrue(helper.searcher.receiver.isAlive());
        assertTrue(helper.searcher.processer.isAlive());
        // Start also opens PermissionActivity from the given activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(UnityGameActivity.class).setup();
        assertEquals("permission", recorder.next());
    }

    @Test
    public void searchListsEachTvOnce() throws Exception {
        assertEquals("[]", helper.StopSearch());
        tv("TV-A", "127.0.0.2");
        tv("TV-B", "127.0.0.3");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        helper.StartSearch(activity);
        Thread.sleep(4000); // every address has had its ten port messages
        String found = helper.StopSearch();
        // Each TV appears once, in either order, because the replies arrive on their own timing.
        assertTrue(found, found.equals("[" + provider("127.0.0.2", "TV-A") + "," + provider("127.0.0.3", "TV-B") + "]")
                || found.equals("[" + provider("127.0.0.3", "TV-B") + "," + provider("127.0.0.2", "TV-A") + "]"));

        helper.StartSearch255Only(activity);
        Thread.sleep(500);
        // A new search starts from an empty list, and the broadcast-only search finds neither TV
        // on these addresses.
        assertEquals("[]", helper.StopSearch());
    }

    private static String provider(String ip, String name) {
        // Field order and port 20000 must match the helper's JSON exactly, because results are
        // compared as strings.
        return "{\"gameProviderIP\":\"" + ip + "\",\"gameProviderPort\":20000,\"gameName\":\"" + name + "\"}";
    }

    @Test
    public void connectionFollowsTheTvHeartbeats() throws Exception {
        TvGame tv = connectedTv();
        // Once connected, the searcher sends hjimi.heartBeatSearcher messages to the TV.
        assertNotNull(Recorder.awaitMessage(tv, "hjimi.heartBeatSearcher"));
        helper.DisconnectProvider();
        assertNull(helper.searcher.provider);
        // Index 1 is past the end of the one-entry list, so no provider is set.
        helper.ConnectProvider(1);
        assertNull(helper.searcher.provider);

        helper.ConnectProvider(0);
        assertEquals("connect", recorder.next());
        tv.close();
        // Closing the TV yields disconnect and clears the provider; connecting to it again then
        // reports notconnect with its IP.
        assertEquals("disconnect", recorder.next());
        assertNull(helper.searcher.provider);

        helper.ConnectProvider(0);
        assertEquals("notconnect 127.0.0.1", recorder.next());
    }

    @Test
    public void connectingToAnotherTvReportsTheNewConnection() throws Exception {
        connectedTv();
        tv("TV-B", "127.0.0.2");
        helper.searcher.sendBroadCast(Arrays.asList("127.0.0.2"), 1);
        awaitSearch("[" + provider("127.0.0.2", "TV-B") + "]");
        helper.ConnectProvider(0);
        assertEquals("connect", recorder.next());
    }

    @Test
    public void reconnectingWhileTheTvSendsIsReported() throws Exception {
        TvGame tv = connectedTv();
        // Floods the connection with unknown messages until the TV closes in stop() and send
        // throws.
        new Thread(() -> {
            try {
                while (true) {
                    tv.send("hjimi.unknown");
                }
            } catch (Exception closed) {
                // the TV stops at the end of the test
            }
        }).start();
        for (int i = 0; i < 20; i++) {
            helper.DisconnectProvider();
            helper.ConnectProvider(0);
            // Under that load, each disconnect and reconnect must report connect within 2 s.
            assertEquals("connect", recorder.events.poll(2, TimeUnit.SECONDS));
        }
    }

    @Test
    public void tvMessagesReachTheListener() throws Exception {
        TvGame tv = connectedTv();
        for (String message : Arrays.asList("hjimi.unknown", "hjimi.playerInfotrue", "hjimi.calorie120",
                "hjimi.enterGame", "hjimi.exitGame", "hjimi.strengthenEffectfalse")) {
            tv.send(message);
        }
        // hjimi.unknown yields no event, so the first expected event is the player info; each
        // payload follows the event name after a space.
        for (String event : Arrays.asList("playerInfo true", "calorie 120", "enterGame", "exitGame", "strengthen false")) {
            assertEquals(event, recorder.next());
        }
    }

    @Test
    public void handlersTakeOnlyTheirOwnMessage() {
        ImiUDPGameSearcher.ImiUDPGameReceiveHandler[] handlers = {
                helper.new ImiUDPGamePlayerInfoHandler(), helper.new ImiUDPGameCalorieHandler(),
                helper.new ImiUDPGameEnterHandler(), helper.new ImiUDPGameExitHandler(),
                helper.new ImiUDPStrengthenEffectHandler()};
        String[] messages = {"hjimi.playerInfofalse", "hjimi.calorie7", "hjimi.enterGame", "hjimi.exitGame", "hjimi.strengthenEffecttrue"};
        for (int h = 0; h < handlers.length; h++) {
            for (int m = 0; m < messages.length; m++) {
                // Handler h must accept only message h, and the recorded list shows that each
                // accepted message is reported once.
                assertEquals(handlers[h] + " " + messages[m], h == m, handlers[h].onHandle("127.0.0.1", 20000, messages[m]));
            }
            // No handler takes the provider heartbeat.
            assertFalse(handlers[h].onHandle("127.0.0.1", 20000, "hjimi.heartBeatProvider"));
        }
        assertEquals(Arrays.asList("playerInfo false", "calorie 7", "enterGame", "exitGame", "strengthen true"),
                new ArrayList<>(recorder.events));
    }

    @Test
    public void jointsReachTheConnectedTv() throws Exception {
        TvGame tv = connectedTv();
        helper.SendJoints("{\"num\":1}");
        // SendJoints prefixes the JSON with hjimi.joints and sends it to the connected TV.
        assertEquals("hjimi.joints{\"num\":1}", Recorder.awaitMessage(tv, "hjimi.joints"));
    }

    @Test
    public void localAreaIpList() {
        // For .10 with mask .252 the block runs from .8 to .11; the default list keeps both ends
        // and drops .10 itself.
        assertEquals(Arrays.asList("192.168.1.8", "192.168.1.9", "192.168.1.11"),
                helper.getLocalAreaIpList("192.168.1.10", "255.255.255.252"));
        // A third argument of true keeps .10 as well, giving all 4.
        assertEquals(4, helper.getLocalAreaIpList("192.168.1.10", "255.255.255.252", true).size());
        // With both flags set, the ends .8 and .11 drop out, leaving .9 and .10.
        assertEquals("[\"192.168.1.9\",\"192.168.1.10\"]",
                helper.getLocalAreaIpListJson("192.168.1.10", "255.255.255.252", true, true));
        // For a /24 block, 256 addresses minus the two ends and the own address leave 253.
        assertEquals(253, helper.getLocalAreaIpList("10.0.0.1", "255.255.255.0", false, true).size());
        // An octet of 256 and the non-contiguous mask .1 both give an empty JSON list.
        assertEquals("[]", helper.getLocalAreaIpListJson("192.168.1.256", "255.255.255.0"));
        assertEquals("[]", helper.getLocalAreaIpListJson("192.168.1.10", "255.255.255.1"));
    }

    @Test
    public void stopEndsTheSearcherAndTheInstance() throws Exception {
        ImiUDPGameSearcher searcher = helper.searcher;
        Thread processer = searcher.processer;
        helper.Stop();
        assertNull(helper.searcher);
        // Stop ends the processing thread within 2 s, clears the searcher and makes Instance()
        // return a new helper.
        processer.join(2000);
        assertFalse(processer.isAlive());
        assertNotSame(helper, ImiUDPGameSearcherHelper.Instance());
    }
}
