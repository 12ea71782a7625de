package com.fentaria.udp_searcher;

public class ImiConst {

    /**
     * The searcher binds 20001 and sends to providers on 20000.
     */
    public static final int COMMON_SEARCHER_LISTENER_PORT = 20001;
    public static final int COMMON_PROVIDER_LISTENER_PORT = 20000;

    //（发送 接收）报文的大小
    public static final int COMMON_DATA_LEN = 1024 * 32;

    //心跳时间间隔 ms
    public static final int HEARTBEAT_TIME = 1 * 1000;

    //log time
    public static final int LOG_TIME = 2 * 1000;

    //lost time
    public static final int LOST_TIME = 8 * 1000;

    /**
     * The hotspot segment that the search walks (.0 to .255) and the broadcast address it sends
     * to. The system properties imi.hotspot.segment and imi.broadcast.address point them
     * elsewhere, such as at this machine.
     */
    public static final String HOTSPOT_SEGMENT = System.getProperty("imi.hotspot.segment", "192.168.43.");
    public static final String BROADCAST_ADDRESS = System.getProperty("imi.broadcast.address", "255.255.255.255");

    public static final int COMMON_ERR = -1;
    public static final int COMMON_SUCCESS = 0;
}
