package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvodor.game.sdk.GameSDK;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void appStartsFromPreLoadToTheUnityPlayer() {
        MainActivity main = startApp(true);
        assertEquals("10001", GameSDK.appId);
        assertEquals("1", GameSDK.channelId);
        assertTrue(main.findViewById(android.R.id.content) != null);
    }
}
