/*
 * Builds and parses the text messages exchanged over UDP. Each message is a fixed header,
 * sometimes followed by a payload: a decimal int, a boolean written as "true" or "false", or free
 * text. Each parser first rejects null or a string that does not start with its header, returning
 * -1, null or false depending on its return type. Boolean payloads parse to 1 or 0, so -1 can mean
 * no match. Heartbeat and enter or exit game messages are header only, and their parsers check
 * nothing but the prefix.
 */
package com.fentaria.udp_searcher;

/**
 * information：UDP 消息类型制定
 * Each message is a header followed by its payload.
 */

public class ImiMessageCreator {

    /**
     * Only the port and sn headers end in a colon; the others are followed directly by their
     * payload, so buildFromJoints("x") gives "hjimi.jointsx".
     */
    private static final String PORT_HEADER = "hjimi.port:";
    private static final String SN_HEADER = "hjimi.sn:";
    private static final String JOINTS_HEADER = "hjimi.joints";
    private static final String PLAYERINFO_HEADER = "hjimi.playerInfo";

    private static final String HEARTBEAT_SEARCHER_HEADER = "hjimi.heartBeatSearcher";
    private static final String HEARTBEAT_PROVIDER_HEADER = "hjimi.heartBeatProvider";

    private static final String ENTER_GAME_HEADER = "hjimi.enterGame";
    private static final String EXIT_GAME_HEADER = "hjimi.exitGame";

    private static final String STRENGTHEN_EFFECT_HEADER = "hjimi.strengthenEffect";

    private static final String CALORIE_HEADER = "hjimi.calorie";

    /**
     * find（port）
     */
    public static String buildFromPort(int port) {
        // Port 20001 gives "hjimi.port:20001".
        return PORT_HEADER + port;
    }

    /**
     * Parses "hjimi.port:20001" back to 20001.
     */
    public static int parseToPort(String data) {
        if (null == data) {
            return -1;
        }
        if (!data.startsWith(PORT_HEADER)) {
            return -1;
        }

        // Integer.parseInt does not trim, so an empty, spaced or non-numeric payload throws
        // NumberFormatException instead of returning -1.
        return Integer.parseInt(data.substring(PORT_HEADER.length()));
    }

    /**
     * find（sn）
     */
    public static String buildFromSN(String sn) {
        return SN_HEADER + sn;
    }

    public static String parseToSN(String data) {
        if (null == data) {
            return null;
        }
        if (!data.startsWith(SN_HEADER)) {
            return null;
        }

        // "hjimi.sn:" alone yields an empty string, not null.
        return data.substring(SN_HEADER.length());
    }

    /**
     * send（joints data）
     */
    public static String buildFromJoints(String joints) {

        return JOINTS_HEADER + joints;
    }

    public static String parseToJoints(String data) {
        if (null == data) {
            return null;
        }
        if (!data.startsWith(JOINTS_HEADER)) {
            return null;
        }

        return data.substring(JOINTS_HEADER.length());
    }


    /**
     * send（player data）
     *
     * @param sendPlayerInfo information of player whether load OK
     * @return build
     */
    public static String buildFromPlayerInfo(boolean sendPlayerInfo) {

        // The boolean is appended as text, so true gives "hjimi.playerInfotrue".
        return PLAYERINFO_HEADER + sendPlayerInfo;
    }

    public static int parseToPlayerInfo(String playInfo) {
        if (null == playInfo) {
            return -1;
        }
        if (!playInfo.startsWith(PLAYERINFO_HEADER)) {
            return -1;
        }

        // Boolean.parseBoolean is true only for "true", ignoring case; any other payload,
        // including an empty one, gives 0 rather than an error.
        return Boolean.parseBoolean(playInfo.substring(PLAYERINFO_HEADER.length())) ? 1 : 0;
    }


    /**
     * 发送（卡路里data）
     */
    public static String buildFromCalorie(int calorie) {

        return CALORIE_HEADER + calorie;
    }


    public static int parseToCalorie(String data) {
        if (null == data) {
            return -1;
        }
        if (!data.startsWith(CALORIE_HEADER)) {
            return -1;
        }

        // Throws NumberFormatException on a payload that is not an int, as parseToPort does.
        return Integer.parseInt(data.substring(CALORIE_HEADER.length()));
    }

    /**
     * heart beat message create
     */
    public static String buildFromHeartBeatSearcher() {

        return HEARTBEAT_SEARCHER_HEADER;
    }


    public static boolean parseToHeartBeatSearcher(String data) {
        if (null == data) {
            return false;
        }
        if (!data.startsWith(HEARTBEAT_SEARCHER_HEADER)) {
            return false;
        }

        // Any text after the header is ignored, so "hjimi.heartBeatSearcherXYZ" still counts as a
        // heartbeat.
        return true;
    }


    public static String buildFromHeartBeatProvider() {

        return HEARTBEAT_PROVIDER_HEADER;
    }


    /**
     * Matches only the provider header; none of the headers is a prefix of another, so the two
     * heartbeats cannot be mistaken for each other.
     */
    public static boolean parseToHeartBeatProvider(String data) {
        if (null == data) {
            return false;
        }
        if (!data.startsWith(HEARTBEAT_PROVIDER_HEADER)) {
            return false;
        }

        return true;
    }

    public static boolean parseToEnterGame(String data) {
        if (null == data) {
            return false;
        }
        if (!data.startsWith(ENTER_GAME_HEADER)) {
            return false;
        }
        return true;
    }

    /**
     * Like parseToEnterGame, only the prefix is checked.
     */
    public static boolean parseToExitGame(String data) {
        if (null == data) {
            return false;
        }
        if (!data.startsWith(EXIT_GAME_HEADER)) {
            return false;
        }
        return true;
    }


    /**
     * the box excitation
     */
    public static String buildFromStrengthenEffect(boolean boxStrengthen) {

        return STRENGTHEN_EFFECT_HEADER + boxStrengthen;
    }

    public static int parseToStrengthenEffect(String strengthenEffect) {
        if (null == strengthenEffect) {
            return -1;
        }
        if (!strengthenEffect.startsWith(STRENGTHEN_EFFECT_HEADER)) {
            return -1;
        }

        // Same mapping as parseToPlayerInfo: 1 for "true", 0 for anything else after the header,
        // -1 for null or another header.
        return Boolean.parseBoolean(strengthenEffect.substring(STRENGTHEN_EFFECT_HEADER.length())) ? 1 : 0;
    }

    public static String buildFromEnterGame() {
        return ENTER_GAME_HEADER;
    }

    public static String buildFromExitGame() {
        return EXIT_GAME_HEADER;
    }
}
