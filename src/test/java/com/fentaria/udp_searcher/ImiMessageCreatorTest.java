/*
 * Plain JUnit checks of the text protocol in ImiMessageCreator. Each build output parses back to
 * its value. Another header, or null, gives -1, null or false. Flag payloads give 1 for true in
 * any letter case and 0 otherwise.
 */
package com.fentaria.udp_searcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImiMessageCreatorTest {

    @Test
    public void parseRules() {
        // prefix match: the payload follows the header
        assertEquals(20001, ImiMessageCreator.parseToPort(ImiMessageCreator.buildFromPort(20001)));
        assertEquals("TV", ImiMessageCreator.parseToSN(ImiMessageCreator.buildFromSN("TV")));
        // A header with nothing after it gives an empty SN, not null.
        assertEquals("", ImiMessageCreator.parseToSN("hjimi.sn:"));
        assertEquals("{}", ImiMessageCreator.parseToJoints(ImiMessageCreator.buildFromJoints("{}")));
        assertEquals(120, ImiMessageCreator.parseToCalorie(ImiMessageCreator.buildFromCalorie(120)));
        // Text after the header still matches.
        assertTrue(ImiMessageCreator.parseToHeartBeatSearcher("hjimi.heartBeatSearcher and more"));
        assertTrue(ImiMessageCreator.parseToEnterGame(ImiMessageCreator.buildFromEnterGame()));
        assertTrue(ImiMessageCreator.parseToExitGame(ImiMessageCreator.buildFromExitGame()));

        // another header, or none
        assertEquals(-1, ImiMessageCreator.parseToPort("hjimi.sn:20001"));
        assertEquals(-1, ImiMessageCreator.parseToCalorie(null));
        assertEquals(-1, ImiMessageCreator.parseToPlayerInfo("hjimi.calorie1"));
        assertEquals(-1, ImiMessageCreator.parseToStrengthenEffect("hjimi.playerInfotrue"));
        assertNull(ImiMessageCreator.parseToSN("hjimi.port:1"));
        assertNull(ImiMessageCreator.parseToJoints(null));
        // A searcher heartbeat is not read as a provider heartbeat.
        assertFalse(ImiMessageCreator.parseToHeartBeatProvider(ImiMessageCreator.buildFromHeartBeatSearcher()));
        assertFalse(ImiMessageCreator.parseToEnterGame("hjimi.exitGame"));

        // 1 for true in any case, 0 for any other text
        assertEquals(1, ImiMessageCreator.parseToPlayerInfo(ImiMessageCreator.buildFromPlayerInfo(true)));
        assertEquals(1, ImiMessageCreator.parseToStrengthenEffect("hjimi.strengthenEffectTRUE"));
        assertEquals(0, ImiMessageCreator.parseToPlayerInfo(ImiMessageCreator.buildFromPlayerInfo(false)));
        // The header matches, so a payload other than true gives 0 rather than -1.
        assertEquals(0, ImiMessageCreator.parseToStrengthenEffect("hjimi.strengthenEffectyes"));
    }
}
