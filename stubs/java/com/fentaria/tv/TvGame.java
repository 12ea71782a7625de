// Stand-in for the TV game that the phone finds on the LAN (another program, not here). It
// listens on the provider port, answers a search (hjimi.port:N) with its SN at port N of the
// sender, answers each searcher heartbeat with a provider heartbeat, prints every message it
// receives, and sends each line typed on standard input to the searcher as it is.
package com.fentaria.tv;

import com.fentaria.udp_searcher.ImiConst;
import com.fentaria.udp_searcher.ImiMessageCreator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TvGame extends Thread {

    private final String sn;
    private final DatagramSocket socket;
    private InetAddress searcherAddress;
    private int searcherPort = ImiConst.COMMON_SEARCHER_LISTENER_PORT;
    /** Every message received, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public TvGame(String sn, String ip) throws IOException {
        this.sn = sn;
        socket = new DatagramSocket(new InetSocketAddress(ip, ImiConst.COMMON_PROVIDER_LISTENER_PORT));
    }

    @Override
    public void run() {
        byte[] buf = new byte[ImiConst.COMMON_DATA_LEN];
        try {
            while (true) {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                socket.receive(dp);
                String data = new String(dp.getData(), 0, dp.getLength());
                System.out.println("TV " + sn + " <- " + dp.getAddress().getHostAddress() + " " + data);
                received.add(data);
                int port = ImiMessageCreator.parseToPort(data);
                if (port != -1) {
                    reply(dp.getAddress(), port, ImiMessageCreator.buildFromSN(sn));
                } else if (ImiMessageCreator.parseToHeartBeatSearcher(data)) {
                    reply(dp.getAddress(), searcherPort, ImiMessageCreator.buildFromHeartBeatProvider());
                }
            }
        } catch (IOException e) {
            System.out.println("TV " + sn + " stopped: " + e.getMessage());
        }
    }

    private synchronized void reply(InetAddress address, int port, String message) throws IOException {
        searcherAddress = address;
        searcherPort = port;
        send(message);
    }

    /** Sends to the searcher last heard from; before any search there is nobody to send to. */
    public synchronized void send(String message) throws IOException {
        if (searcherAddress == null) {
            System.out.println("TV " + sn + ": no searcher yet, not sent: " + message);
            return;
        }
        byte[] bytes = message.getBytes();
        socket.send(new DatagramPacket(bytes, bytes.length, searcherAddress, searcherPort));
    }

    public void close() {
        socket.close();
    }

    /** Arguments: the SN (default TV) and the address to listen on (default all). */
    public static void main(String[] args) throws IOException {
        TvGame tv = new TvGame(args.length > 0 ? args[0] : "TV", args.length > 1 ? args[1] : "0.0.0.0");
        tv.start();
        System.out.println("TV " + tv.sn + " listening on port " + ImiConst.COMMON_PROVIDER_LISTENER_PORT
                + "; type a message (such as hjimi.calorie120) to send it to the searcher");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            tv.send(line);
        }
        tv.close();
    }
}
