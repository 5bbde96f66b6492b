/*
 * Checks three small account rules with no server round trip. They are how GumpSessionKey reads
 * "token@seconds", how LineAccessToken tells expired from stale, and how GumpPreference keeps its
 * recent-name history.
 */
package com.evvodor.game.sdk.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvodor.game.sdk.GumpPreference;
import com.evvodor.game.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.AppTestBase;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountRulesTest extends AppTestBase {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void sessionKeyIsTokenAtSecondsLeftAndZeroNeverExpires() {
        // Text before '@' is the token and the number after it is seconds to live. "abc@60"
        // expires about 60 s from now; the 55000 ms floor allows for time passing between parsing
        // and the check.
        GumpSessionKey key = GumpSessionKey.createFromString("abc@60");
        assertEquals("abc", key.getToken());
        long left = key.getExpires().getTime() - System.currentTimeMillis();
        assertTrue(left > 55000 && left <= 60000);
        // Zero seconds means never expires, while -1 is already expired.
        assertFalse(GumpSessionKey.createFromString("abc@0").isExpired());
        assertTrue(GumpSessionKey.createFromString("abc@-1").isExpired());
        // Empty text and text without '@' are both rejected with PassportException.
        for (String bad : new String[] {"", "abc"}) {
            try {
                GumpSessionKey.createFromString(bad);
                throw new AssertionError("accepted " + bad);
            } catch (PassportException expected) {
            }
        }
    }

    @Test
    public void lineTokenStaysUsableForTenDaysAfterItExpires() {
        long now = System.currentTimeMillis();
        // Expired nine days ago is not yet stale, while eleven days is, so the stale mark lies in
        // between.
        LineAccessToken nineDays = new LineAccessToken("u", "t", "r", new Date(now - 9 * DAY));
        LineAccessToken elevenDays = new LineAccessToken("u", "t", "r", new Date(now - 11 * DAY));
        assertTrue(nineDays.isExpired());
        assertFalse(nineDays.isStale());
        assertTrue(elevenDays.isStale());
    }

    @Test
    public void historyKeepsTheLatestFiveNamesOnceEach() {
        GumpPreference prefs = GumpPreference.getInstance(RuntimeEnvironment.getApplication());
        for (String name : new String[] {"a@x.io", "b@x.io", "c@x.io", "a@x.io", "d@x.io", "e@x.io", "f@x.io"}) {
            prefs.addUserHistory(name);
        }
        assertEquals(Arrays.asList("f@x.io", "e@x.io", "d@x.io", "a@x.io", "c@x.io"), prefs.getUserHistoryWindow());
    }
}
