/*
 * Robolectric tests that call MainActivity's Unity-facing methods as game scripts would. Each test
 * checks the outcome in one of two places: the messages sent back to Unity, read through
 * awaitUnity and unityMessages, or the lines logged under the "MoleSDK" tag, which sdkLog
 * collects. GameSDK.appId is static, so the start-up tests read it to tell a repeated InitSDK from
 * a fresh initialisation.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.evvodor.game.sdk.GameSDK;
import com.soldaren.sdk.MoleSDKData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class WrapperTest extends AppTestBase {

    /** MainActivity in an app built without gameSetting.json. */
    public static class NoSettingsMainActivity extends MainActivity {
        @Override
        public AssetManager getAssets() {
            try {
                return AssetManager.class.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static List<String> sdkLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MoleSDK")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void initSdkSendsTheSettingsThenTheReviewCheckAndASecondCallOnlyResends() throws Exception {
        MainActivity main = startApp(true);
        main.InitSDK();
        JSONObject init = awaitUnity("NotifyInitFinish");
        assertEquals("100", init.getString("result_code"));
        assertEquals("10001", init.getString("app_id"));
        assertEquals("1", init.getString("channel_id"));
        assertEquals("", init.getString("extra_params"));
        assertEquals("100", awaitUnity("NotifyCheckReview").getString("result_code"));

        // Overwriting the static appId lets the last assert show that the second InitSDK left
        // GameSDK's settings untouched while still sending both notifications again.
        GameSDK.appId = "not initialised again";
        main.InitSDK();
        // The first call sent NotifyCheckReview after NotifyInitFinish, so once a second review
        // message is here, the init count can be checked without further waiting.
        idleUntil(() -> unityMessages("NotifyCheckReview").size() == 2);
        assertEquals(2, unityMessages("NotifyInitFinish").size());
        assertEquals("not initialised again", GameSDK.appId);
    }

    @Test
    public void withoutGameSettingInitSdkLogsTheErrorAndTriesInitAgain() {
        // Built directly rather than through startApp, so that the subclass with the empty
        // AssetManager is the activity under test.
        MainActivity main = Robolectric.buildActivity(NoSettingsMainActivity.class).setup().get();
        main.InitSDK();
        idleUntil(() -> true);
        int errors = 0;
        for (String line : sdkLog()) {
            errors += line.equals("Read gameSetting.json error!") ? 1 : 0;
        }
        // Exactly two copies of the error: one for the first read and one for the retry.
        assertEquals(2, errors);
        assertTrue(unityMessages("NotifyInitFinish").isEmpty());
        assertNull(GameSDK.appId);
    }

    @Test
    public void unknownPayTypeGivesError501() throws Exception {
        MainActivity main = startApp(true);
        main.PayItem("{\"pay_type\":\"9\",\"item_id\":\"gem\"}");
        assertEquals("501", awaitUnity("NotifyPayResult").getString("result_code"));
    }

    @Test
    public void versionChannelAndAnyFunction() {
        MainActivity main = startApp(true);
        assertEquals("4.9.1", main.GetVersion());
        assertEquals("", main.GetChannel());
        // AddLocalPush is a name the wrapper handles and returns null for, while an unknown name
        // returns the string "error".
        assertNull(main.CallAnyFunction("AddLocalPush", "{}"));
        assertEquals("error", main.CallAnyFunction("NoSuchFunction", "{}"));
    }

    @Test
    public void lifecycleIsForwardedToTheSdk() {
        // setup() runs create, start and resume. restart() runs onRestart and then onStart, which
        // is why onStart appears twice in the expected list.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().restart().destroy();
        List<String> log = sdkLog();
        // The slice skips the SDK's onCreate marker and the line after it, and the filter keeps
        // only lines beginning with "on".
        int at = log.indexOf("LormeBexSDKImpl onCreate");
        assertEquals(List.of("onStart", "onResume", "onPause", "onStop", "onRestart", "onStart", "onDestroy"),
                log.subList(at + 2, log.size()).stream().filter(l -> l.startsWith("on")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void dataReadsAbsentAndNonNumericValuesAsEmptyOrZero() {
        MoleSDKData.BaseData data = new MoleSDKData.PayInfoData();
        data.StringToData("{\"pay_type\":2,\"real_price\":\"0.99\",\"item_id\":\"gem\",\"role_level\":\"high\"}");
        assertEquals(2, data.GetInt("pay_type"));
        assertEquals(0.99f, data.GetFloat("real_price"), 0f);
        // Absent fields read as "" from GetData and as 0 from GetInt. A non-numeric value also
        // gives 0, as "high" and "gem" show.
        assertEquals("", data.GetData("server_id"));
        assertEquals(0, data.GetInt("server_id"));
        assertEquals(0, data.GetInt("role_level"));
        assertEquals(0f, data.GetFloat("item_id"), 0f);

        MoleSDKData.BaseData copy = new MoleSDKData.BaseData();
        // Round trip through DataToString into a plain BaseData: the JSON number 2 comes back as
        // the text "2".
        copy.StringToData(data.DataToString());
        assertEquals("gem", copy.GetData("item_id"));
        assertEquals("2", copy.GetData("pay_type"));
        // Text that is not JSON leaves the fields parsed earlier in place instead of clearing
        // them.
        copy.StringToData("not json");
        assertEquals("gem", copy.GetData("item_id"));
    }
}
