package com.fentaria.udp_searcher;

import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * information：UDP 接收 功能
 * component（Which function do each instruction perform） ：
 * 循环 #接收（发送端广播data）
 * #处理（接收端处理data）
 * #发送（发送端广播为定向data）
 */
public class ImiUDPGameSearcher {

    //error codes passed to ImiUDPGameErrorHandler（show to user which wrong appear）
    public final int ERROR_RECEIVE_LAUNCH = 0;
    public final int ERROR_PROCESS_LAUNCH = 1;
    public final int ERROR_RECEIVE_RUN = 2;
    public final int ERROR_PROCESS_RUN = 3;
    public final int ERROR_BROADCAST_LAUNCH = 4;
    public final int ERROR_BROADCAST_RUN = 5;
    public final int ERROR_BROADCAST_SEND = 6;
    public final int ERROR_BROADCAST_SEND_255 = 7;
    public final int ERROR_PROCESS_SEND = 8;
    /*
     * Receive thread
     */
    public Receiver receiver;
    /**
     * connect provider list
     */
    public List<GameProvider> providers;
    /*
     * Used to send messages
     */
    public Processer processer;
    /**
     * at the moment connect
     */
    public GameProvider provider;
    public ImiUDPGameConnectHandler onConnect;
    public ImiUDPGameErrorHandler onError;
    public long lastReceiveTime = -1;
    public long lastStartConnectTime = -1;
    public boolean complete;

    public ImiUDPGameSearcher() {
        // connect provider list
        providers = new ArrayList<>();
    }


    /**
     * Threads that already exist are kept, so handlers passed on a later call are ignored. The
     * callbacks are replaced on every call. They are set before the threads start, so launch and
     * bind errors reach this call's onError.
     */
    public synchronized void start(List<ImiUDPGameReceiveHandler> handlers, ImiUDPGameConnectHandler c, ImiUDPGameErrorHandler e) throws Exception {

        this.onConnect = c;
        onError = e;
        if (receiver == null) {
            this.receiver = receive(handlers);
        }
        if (processer == null) {
            this.processer = process();
        }
    }

    /**
     * Create thread that receive messages
     *
     * @param handlers
     */
    public Receiver receive(List<ImiUDPGameReceiveHandler> handlers) throws Exception {

        // The latch only waits until run() begins, not until the socket is bound. A bind failure
        // is reported later as ERROR_RECEIVE_RUN.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Receiver receiver = new Receiver(countDownLatch, handlers);
        receiver.start();

        try {
            countDownLatch.await();
        } catch (Exception e) {
            if (onError != null) {
                onError.onError(ERROR_RECEIVE_LAUNCH, e.toString());
            }
            e.printStackTrace();
            String err = "UDP Game Searcher Receiver launch err." + e.toString();
            ImiLog.loge(err);
            throw new Exception(err);
        }
        return receiver;
    }

    /**
     * Create thread that send message
     */
    public synchronized Processer process() throws Exception {

        CountDownLatch countDownLatch = new CountDownLatch(1);
        Processer processer = new Processer(countDownLatch);
        processer.start();

        try {
            countDownLatch.await();
        } catch (Exception e) {
            if (onError != null) {
                onError.onError(ERROR_PROCESS_LAUNCH, e.toString());
            }
            e.printStackTrace();
            String err = "UDP Game Searcher Processer launch err." + e.toString();
            ImiLog.loge(err);
            throw new Exception(err);
        }

        return processer;
    }

    /**
     * close() sets flags, and the Receiver's also closes its socket, so a receive() that is waiting
     * ends at once. This class never clears complete, so threads started after stop() exit at
     * their first loop check.
     */
    public synchronized void stop() {

        if (receiver != null) {
            receiver.close();
            receiver = null;
        }

        if (processer != null) {
            processer.close();
            processer = null;
        }

        complete = true;
    }


    /**
     * connect(connect heartbeating was send)
     *
     * @param index the position of the connect target in providers
     */
    public synchronized void connect(int index) {

        // An out-of-range index is ignored and leaves the connection state unchanged.
        if (index >= providers.size()) {
            return;
        }
        if (index < 0) {
            return;
        }

        provider = providers.get(index);
        // Starts the connect timeout. The Processer reports onNotconnect if no datagram arrives
        // from this provider within LOST_TIME. The receive time of an earlier provider is cleared,
        // so the first datagram from this one reports onConnect.
        lastReceiveTime = -1;
        lastStartConnectTime = System.currentTimeMillis();
    }

    /**
     * reset connection state
     */
    public synchronized void disconnect() {
        // -1 means "unset" for both times. The Processer uses them to choose between the
        // disconnect path and the not-connected path.
        provider = null;
        lastReceiveTime = -1;
        lastStartConnectTime = -1;
    }


    /**
     * Send the searcher port to the given provider ips
     */
    public synchronized void sendBroadCast(List<String> ips, final int times) {

        // Providers are found again from the SN replies that the Receiver collects. The method
        // returns once the sender thread has started, not once the packets are sent.
        providers.clear();
        CountDownLatch c = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                c.countDown();

                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();

                    String msg = ImiMessageCreator.buildFromPort(ImiConst.COMMON_SEARCHER_LISTENER_PORT);
                    byte[] buf = msg.getBytes();

                    // Each round sends one datagram to every ip, 1 ms apart: 3 rounds with 2 ips
                    // gives 6 packets. Any exception, such as an unresolvable host, ends the
                    // remaining sends and is reported as ERROR_BROADCAST_SEND.
                    for (int i = 0; i < times; i++) {
                        for (int j = 0; j < ips.size(); j++) {
                            DatagramPacket dp = new DatagramPacket(buf, buf.length, InetAddress.getByName(ips.get(j)), ImiConst.COMMON_PROVIDER_LISTENER_PORT);
                            socket.send(dp);
                            Thread.sleep(1);
                        }
                    }
                    socket.close();
                } catch (Exception e) {
                    if (socket != null) {
                        socket.close();
                    }
                    if (onError != null) {
                        onError.onError(ERROR_BROADCAST_SEND, e.toString());
                    }
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }).start();

        try {
            c.await();
        } catch (Exception e) {
            if (onError != null) {
                onError.onError(ERROR_BROADCAST_LAUNCH, e.toString());
            }
            e.printStackTrace();
            ImiLog.loge("UDP Game Searcher sendBroadCast err." + e.toString());
        }
    }

    public synchronized void sendBroadCast(final int times) {

        providers.clear();
        CountDownLatch c = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                c.countDown();

                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();

                    String msg = ImiMessageCreator.buildFromPort(ImiConst.COMMON_SEARCHER_LISTENER_PORT);
                    byte[] buf = msg.getBytes();

                    for (int i = 0; i < times; i++) {
                        // Same payload sent to the limited broadcast address instead of a list of
                        // ips.
                        DatagramPacket dp = new DatagramPacket(buf, buf.length, InetAddress.getByName(ImiConst.BROADCAST_ADDRESS), ImiConst.COMMON_PROVIDER_LISTENER_PORT);
                        socket.send(dp);
                        Thread.sleep(1);
                    }
                    socket.close();
                } catch (Exception e) {
                    if (socket != null) {
                        socket.close();
                    }
                    if (onError != null) {
                        onError.onError(ERROR_BROADCAST_SEND_255, e.toString());
                    }
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }).start();

        try {
            c.await();
        } catch (Exception e) {
            if (onError != null) {
                onError.onError(ERROR_BROADCAST_LAUNCH, e.toString());
            }
            e.printStackTrace();
            ImiLog.loge("UDP Game Searcher sendBroadCast err." + e.toString());
        }
    }

    public interface ImiUDPGameReceiveHandler {
        boolean onHandle(String ip, int port, String data);
    }

    public interface ImiUDPGameConnectHandler {
        void onConnect();

        void onNotconnect(String ip);

        void onDisconnect();
    }

    public interface ImiUDPGameErrorHandler {
        void onError(int type, String msg);
    }

    /**
     * Providers added by the Receiver have a null gamePkgName and always use the provider listener
     * port.
     */
    public static class GameProvider {
        public final String gameProviderIP;
        public final int gameProviderPort;
        public final String gameName;
        public final String gamePkgName;

        public GameProvider(String ip, int port, String name, String pkgName) {
            gameProviderIP = ip;
            gameProviderPort = port;
            gameName = name;
            gamePkgName = pkgName;
        }

    }

    public class Processer extends Thread {

        private boolean done = false;
        private CountDownLatch countDownLatch;
        private DatagramSocket ds;
        private long lastSendTime;
        /**
         * Receive data from the main thread and send it in the child thread part
         */
        private List<String> datas = new ArrayList<>();
        private List<String> processorDatas = new ArrayList<>();

        public Processer(CountDownLatch c) {
            countDownLatch = c;
        }

        /**
         * The queue is guarded by the Processer monitor, so any thread may call this.
         */
        public void send(String data) {
            synchronized (Processer.this) {
                datas.add(data);
            }
        }

        @Override
        public void run() {
            super.run();
            ImiLog.logi("UDP Game Searcher Processer start.");
            countDownLatch.countDown();

            try {
                ds = new DatagramSocket();

                while (!done && !complete) {

                    int len;
                    synchronized (Processer.this) {
                        // The queue is swapped out under the lock so that sending happens without
                        // holding it. Messages taken while no provider is set are dropped by the
                        // clear below.
                        processorDatas.addAll(datas);
                        datas.clear();
                        len = processorDatas.size();
                    }

                    for (int i = 0; i < len; i++) {
                        // read once, as disconnect() may clear it on another thread
                        GameProvider target = provider;
                        if (target != null) {

                            byte[] buf = processorDatas.get(i).getBytes();
                            DatagramPacket dp = new DatagramPacket(buf, buf.length, InetAddress.getByName(target.gameProviderIP), target.gameProviderPort);
                            ds.send(dp);
                        }
                    }
                    processorDatas.clear();
                    /*****************************************************************************/
                    //send（heart beating frequency）
                    if (System.currentTimeMillis() - lastSendTime > ImiConst.HEARTBEAT_TIME) {//N ms
                        send(ImiMessageCreator.buildFromHeartBeatSearcher());
                        lastSendTime = System.currentTimeMillis();
                    }
                    //recever heartbeat
                    if (lastReceiveTime != -1) {
                        if (System.currentTimeMillis() - lastReceiveTime > ImiConst.LOST_TIME) {
                            ImiLog.logi("UDP Game Searcher Processer OnDisconnect lastReceiveTime." + (System.currentTimeMillis() - lastReceiveTime));
                            disconnect();
                            if (onConnect != null) {
                                onConnect.onDisconnect();
                            }
                        }
                    } else if (lastStartConnectTime != -1) {
                        if (System.currentTimeMillis() - lastStartConnectTime > ImiConst.LOST_TIME) {
                            ImiLog.logi("UDP Game Searcher Processer onNotconnect lastStartConnectTime." + (System.currentTimeMillis() - lastStartConnectTime));
                            // read the target ip before disconnect() clears the provider
                            GameProvider target = provider;
                            String targetIp = target == null ? "Null" : target.gameProviderIP;
                            disconnect();
                            if (onConnect != null) {
                                onConnect.onNotconnect(targetIp);
                            }
                        }
                    }
                    /*****************************************************************************/
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                if (onError != null) {
                    onError.onError(ERROR_PROCESS_RUN, e.toString());
                }
                e.printStackTrace();
                ImiLog.loge("UDP Game Searcher Processer err." + e.toString());
            } finally {

                // When the thread ends for any reason, the connection state is cleared without
                // calling onDisconnect.
                disconnect();

                if (ds != null) {
                    ds.close();
                    ds = null;
                }
                ImiLog.logi("UDP Game Searcher Processer finish.");
            }
        }

        public synchronized void close() {
            ImiLog.logi("UDP Game Searcher Processer close.");
            done = true;
        }
    }

    public class Receiver extends Thread {

        private boolean done = false;
        private CountDownLatch countDownLatch;
        private DatagramSocket ds;
        /**
         * One buffer is reused for every receive.
         */
        private byte[] buf = new byte[ImiConst.COMMON_DATA_LEN];
        private List<ImiUDPGameReceiveHandler> handlers = new ArrayList<>();
        private Gson gson = new Gson();

        public Receiver(CountDownLatch c, List<ImiUDPGameReceiveHandler> handlers) {
            countDownLatch = c;
            this.handlers = handlers;
        }

        @Override
        public void run() {
            super.run();
            ImiLog.logi("UDP Game Searcher Receiver start.");
            countDownLatch.countDown();

            try {

                // The socket is created unbound so that address reuse can be set before bind. The
                // option has no effect once the socket is bound.
                ds = new DatagramSocket(null);
                ds.setReuseAddress(true);
                ds.bind(new InetSocketAddress(ImiConst.COMMON_SEARCHER_LISTENER_PORT));

                while (!done && !complete) {
                    //Not cleanup, data may be duplicated
                    Arrays.fill(buf, (byte) 0);

                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    ds.receive(dp);

                    String ip = dp.getAddress().getHostAddress();
                    int port = dp.getPort();
                    int len = dp.getLength();
                    String data = new String(dp.getData(), 0, len);

                    // SN replies register providers keyed by source IP. Later replies from a known
                    // IP are ignored, so the first sn stays as gameName. The list is shared with
                    // sendBroadCast and connect, so it is read and changed under their lock.
                    String sn = ImiMessageCreator.parseToSN(data);
                    GameProvider target = provider;
                    if (sn != null) {
                        synchronized (ImiUDPGameSearcher.this) {
                            int position = -1;
                            for (int i = 0; i < providers.size(); i++) {
                                if (providers.get(i).gameProviderIP.equals(ip)) {
                                    position = i;
                                    break;
                                }
                            }
                            if (position == -1) {//new provider
                                GameProvider provider = new GameProvider(ip, ImiConst.COMMON_PROVIDER_LISTENER_PORT, sn, null);
                                providers.add(provider);
                            }
                        }
                    } else if (target != null && target.gameProviderIP.equals(ip)) {
                        // Checked and set under the lock of connect and disconnect, so neither can
                        // run between the check and the set and leave a stale receive time.
                        synchronized (ImiUDPGameSearcher.this) {
                            if (provider == target) {
                                if (lastReceiveTime == -1) {
                                    if (onConnect != null) {
                                        onConnect.onConnect();
                                        ImiLog.logi("UDP Game Searcher onConnect != null");
                                    } else {
                                        ImiLog.logi("UDP Game Searcher onConnect == null");
                                    }
                                    ImiLog.logi("UDP Game Searcher lastReceiveTime == -1");
                                }
                                lastReceiveTime = System.currentTimeMillis();
                            }
                        }
                        // pass the message on until a handler consumes it
                        for (int i = 0; i < handlers.size(); i++) {
                            if (handlers.get(i).onHandle(ip, port, data)) {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // a socket closed by close() is not an error
                if (onError != null && !done) {
                    onError.onError(ERROR_RECEIVE_RUN, e.toString());
                }
                e.printStackTrace();
                ImiLog.loge("UDP Game Searcher Receiver err." + e.toString());
            } finally {
                if (ds != null) {
                    ds.close();
                    ds = null;
                }
                ImiLog.logi("UDP Game Searcher Receiver finish.");
            }
        }

        /**
         * Sets the flag and closes the socket, which ends a receive() that is waiting for a
         * datagram.
         */
        public synchronized void close() {
            ImiLog.logi("UDP Game Searcher Receiver close.");
            done = true;
            DatagramSocket socket = ds;
            if (socket != null) {
                socket.close();
            }
        }
    }
}
