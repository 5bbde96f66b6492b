/*
 * Robolectric tests that follow game data and login results to three analytics services and read
 * what each received from the log. Facebook app events come from the FacebookSDK.AppEvents tag,
 * Firebase from "FireBaseAnalytics>", and UMeng from the UMConfigure and MobclickAgent tags.
 * submit wraps one SubmitGameData call and returns the Facebook event it created, so each case can
 * assert which event a data_type maps to and which parameters it carries.
 */
package com.soldaren.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.bean.GumpUser;
import com.evvodor.game.sdk.passport.GumpSessionKey;
import com.facebook.FacebookSdk;
import com.lormebex.sdk.AppTestBase;
import com.lormebex.sdk.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends AppTestBase {
    /**
     * Role fields spliced after data_type into each submitted object. role_level is text: it shows
     * as "12" under fb_level and as the number 12 in UMeng's level.
     */
    private static final String ROLE = "\"user_id\":\"u1\",\"role_id\":\"r1\",\"role_name\":\"Ann\",\"role_level\":\"12\"";

    @Before
    public void showFacebookEvents() {
        // Turned on before every test so that the Facebook SDK's app-event log lines, which
        // facebookEvents reads, are produced.
        FacebookSdk.setIsDebugEnabled(true);
    }

    /** The app events that the Facebook SDK was asked to log. */
    private static List<JSONObject> facebookEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            if (item.msg.startsWith("Created app event '")) {
                // The prefix "Created app event '" is 19 characters long. Cutting it and the
                // closing quote leaves the event's JSON, so "Created app event '{...}'" becomes
                // "{...}".
                events.add(new JSONObject(item.msg.substring(19, item.msg.length() - 1)));
            }
        }
        return events;
    }

    private static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static JSONObject submit(MainActivity main, String data) throws Exception {
        int before = facebookEvents().size();
        main.SubmitGameData(data);
        List<JSONObject> events = facebookEvents();
        // Counts before and after the call, so null means this data_type created no Facebook
        // event. If it created several, only the newest is returned.
        return events.size() > before ? events.get(events.size() - 1) : null;
    }

    @Test
    public void gameDataPicksTheFacebookEventByDataType() throws Exception {
        MainActivity main = startApp(true);
        assertEquals(null, submit(main, "{\"data_type\":\"1\"," + ROLE + "}"));
        JSONObject created = submit(main, "{\"data_type\":\"2\"," + ROLE + "}");
        assertEquals("fb_create_role", created.getString("_eventName"));
        assertEquals("r1", created.getString("role_id"));
        assertEquals("Ann", created.getString("role_name"));
        assertEquals("12", created.getString("fb_level"));
        assertEquals("fb_mobile_level_achieved", submit(main, "{\"data_type\":\"3\"," + ROLE + "}").getString("_eventName"));
        // Type 5 needs no role fields: real_price "0.99" becomes the summed value 0.99,
        // bill_number arrives as cp_order, and the currency is USD.
        JSONObject bought = submit(main, "{\"data_type\":\"5\",\"real_price\":\"0.99\",\"item_name\":\"gem\",\"bill_number\":\"b1\"}");
        assertEquals("fb_mobile_purchase", bought.getString("_eventName"));
        assertEquals("USD", bought.getString("fb_currency"));
        assertEquals("gem", bought.getString("item_name"));
        assertEquals("b1", bought.getString("cp_order"));
        assertEquals(0.99, bought.getDouble("_valueToSum"), 1e-6);
        assertEquals(null, submit(main, "{\"data_type\":\"9\"," + ROLE + "}"));
    }

    @Test
    public void gameDataReachesFirebaseWhichLogsRoleEventsAndPurchases() {
        MainActivity main = startApp(true);
        for (String type : new String[] {"1", "2", "3", "5", "101", "9"}) {
            main.SubmitGameData("{\"data_type\":\"" + type + "\"," + ROLE + "}");
        }
        List<String> firebase = log("FireBaseAnalytics>");
        assertEquals(List.of("logGameEvent,dataType:1", "logGameEvent,dataType:2", "logGameEvent,dataType:3",
                "logGameEvent,dataType:101", "logGameEvent,dataType:9"),
                firebase.stream().filter(l -> l.startsWith("logGameEvent")).collect(java.util.stream.Collectors.toList()));
        // Each of the six submissions is logged on arrival, yet type 5 gets no logGameEvent line,
        // unlike types 1, 2, 3, 101 and the unknown 9.
        assertEquals(6, firebase.stream().filter(l -> l.startsWith("SubmitGameData:")).count());
    }

    @Test
    public void loginIsReportedAsARegistrationWithItsAccountTypeAndSignUpToFirebaseOnly() throws Exception {
        startApp(true);
        GumpUser user = new GumpUser();
        user.setUid("u9");
        user.setAccountType(5);
        user.setSessionKey(GumpSessionKey.createFromString("token@60"));
        // Calls the login listener directly, as the SDK does after a successful login. Account
        // type 5 is reported to Facebook as the "Facebook" registration method.
        GameSDK.loginStateListener.onLoginSuccess(user);
        List<JSONObject> events = facebookEvents();
        assertEquals("fb_mobile_complete_registration", events.get(events.size() - 1).getString("_eventName"));
        assertEquals("Facebook", events.get(events.size() - 1).getString("fb_registration_method"));
        assertTrue(log("FireBaseAnalytics>").contains("logGameEvent,dataType:101"));

        int facebookBefore = events.size();
        GameSDK.loginStateListener.onCreateUser();
        assertEquals(facebookBefore, facebookEvents().size());
        // onCreateUser adds no Facebook event but sends Firebase a bare {"data_type":"101"}, which
        // is the second-to-last Firebase line.
        assertEquals("SubmitGameData:{\"data_type\":\"101\"}", log("FireBaseAnalytics>").get(log("FireBaseAnalytics>").size() - 2));
    }

    @Test
    public void umengGetsTheKeyTheLevelAndTheSignInWithItsAccountType() throws Exception {
        MainActivity main = startApp(true);
        GumpUser user = new GumpUser();
        user.setUid("u1");
        user.setAccountType(4);
        user.setSessionKey(GumpSessionKey.createFromString("token@60"));
        // The login happens before UMeng is created. The wait below still expects the sign-in with
        // account type 4 as provider "QuickRegist" and uid u1.
        GameSDK.loginStateListener.onLoginSuccess(user);

        UMengAnalytics umeng = UMengAnalytics.GetInst();
        umeng.onCreate(main, null, "umeng-key");
        assertTrue(log("UMConfigure").contains("current appkey is umeng-key, last appkey is null"));
        umeng.SubmitGameData("{\"data_type\":\"3\"," + ROLE + "}");
        umeng.SubmitGameData("{\"data_type\":\"1\"," + ROLE + "}");
        umeng.onResume(main);
        umeng.onPause(main);
        umeng.onExitGame();
        // Polls the MobclickAgent log until both the sign-in and the level 12 from the type 3 data
        // have been logged.
        idleUntil(() -> log("MobclickAgent").stream().anyMatch(l -> l.contains("\"provider\":\"QuickRegist\",\"puid\":\"u1\""))
                && log("MobclickAgent").stream().anyMatch(l -> l.contains("\"level\":12")));
    }
}
