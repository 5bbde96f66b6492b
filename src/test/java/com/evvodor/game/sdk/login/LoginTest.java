/*
 * Drives the login screens end to end under Robolectric against the test server that AppTestBase
 * starts once and keeps for every test. Each test starts the app, opens LoginActivity through
 * MainActivity.Login, and works its views by id. It then pumps the main looper until the server's
 * answer shows up as an error label, a finishing activity, a toast, or a NotifyLogin or
 * NotifyLogout message to the Unity player. Most tests chain signUp and then logout to reach a
 * stored account in a signed-out state. Third-party logins run through the provider dialog's
 * WebView and its "sdk" JavaScript bridge.
 */
package com.evvodor.game.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evvodor.game.sdk.R;
import com.evvodor.game.sdk.passport.LoginCallback;
import com.evvodor.game.sdk.passport.Passport;
import com.evvodor.game.sdk.passport.fb.FBAccessToken;
import com.evvodor.game.sdk.web.JSPassport;
import com.lormebex.sdk.AppTestBase;
import com.lormebex.sdk.MainActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    private static int accounts;

    /**
     * Asks MainActivity to log in, then builds the LoginActivity it started. The always-true
     * idleUntil only runs the looper once, so posted fragment work is attached before any view is
     * looked up.
     */
    private LoginActivity openLogin(MainActivity main) {
        main.Login();
        LoginActivity login = startNext(main, LoginActivity.class);
        idleUntil(() -> true);
        return login;
    }

    private static void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /**
     * Reads the inline label that both the local form checks and the server replies write to;
     * empty text means no error is pending.
     */
    private static String error(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.tv_error)).getText().toString();
    }

    /**
     * Resolves the resource through the test application, so assertions compare against whatever
     * the current locale yields.
     */
    private static String text(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The sign-up and reset screens reuse the username and pwd ids, so this fills whichever form
     * is showing before clicking the login button.
     */
    private static void signIn(LoginActivity login, String email, String password) {
        type(login, R.id.username, email);
        type(login, R.id.pwd, password);
        login.findViewById(R.id.gump_login).performClick();
    }

    /** Opens the sign-up screen and fills its form. */
    private static void fillSignUp(LoginActivity login, String email, String password, String confirm) {
        login.findViewById(R.id.gump_reg).performClick();
        // Typing before confirm_pwd exists would land in the sign-in form still on screen, so wait
        // until the sign-up fragment is attached.
        idleUntil(() -> login.findViewById(R.id.confirm_pwd) != null);
        type(login, R.id.username, email);
        type(login, R.id.pwd, password);
        type(login, R.id.confirm_pwd, confirm);
    }

    /** Signs up a new account through the sign-up screen, which then logs it in. */
    private String signUp(MainActivity main, String password) throws Exception {
        String email = "player" + (++accounts) + "@example.com";
        LoginActivity login = openLogin(main);
        fillSignUp(login, email, password, password);
        // The count is taken before the click, so the wait below only passes on a new NotifyLogin,
        // not one left by an earlier login in the same test.
        int before = unityMessages("NotifyLogin").size();
        login.findViewById(R.id.signup).performClick();
        idleUntil(() -> unityMessages("NotifyLogin").size() > before);
        // A successful sign-up also logs in, which closes the login screen.
        assertTrue(login.isFinishing());
        return email;
    }

    /**
     * Uses the same before-and-after count as signUp, so a NotifyLogout from an earlier step
     * cannot satisfy the wait.
     */
    private void logout(MainActivity main) throws Exception {
        int before = unityMessages("NotifyLogout").size();
        main.Logout();
        idleUntil(() -> unityMessages("NotifyLogout").size() > before);
    }

    @Test
    public void signInChecksTheFormBeforeAskingTheServer() {
        // Each bad field is caught without a server reply, so the label is read right after the
        // click. "abc" draws the user-name message while "abcd" passes that rule and fails the
        // email check. A five-character password draws the password message.
        LoginActivity login = openLogin(startApp(true));
        signIn(login, "abc", "secret1");
        assertEquals(text(R.string.illegal_uname_tip), error(login));
        signIn(login, "abcd", "secret1");
        assertEquals(text(R.string.invalid_email), error(login));
        signIn(login, "abcd@example.com", "12345");
        assertEquals(text(R.string.illegal_pwd_tip), error(login));
        // No click follows, so the cleared label shows the form rechecks as the password field
        // changes.
        type(login, R.id.pwd, "123456");
        assertEquals("", error(login));
    }

    @Test
    public void signUpLogsTheNewAccountInAndAnExistingOneIsRefused() throws Exception {
        MainActivity main = startApp(true);
        String email = signUp(main, "secret1");
        // Code "100" marks a successful login here. Cancelling gives "201" and an unreadable web
        // result "202" in later tests.
        assertEquals("100", awaitUnity("NotifyLogin").getString("result_code"));
        assertEquals("Lormebex", awaitUnity("NotifyLogin").getString("account_type"));
        logout(main);

        LoginActivity login = openLogin(main);
        // Same email, mismatched confirmation: the mismatch is reported straight after the click,
        // before any server call. Only the matching retry reaches the server, whose refusal has to
        // be awaited.
        fillSignUp(login, email, "secret1", "secret2");
        login.findViewById(R.id.signup).performClick();
        assertEquals(text(R.string.illegal_confirm_pwd), error(login));
        type(login, R.id.confirm_pwd, "secret1");
        login.findViewById(R.id.signup).performClick();
        idleUntil(() -> error(login).equals(text(R.string.illegal_user_exist)));
    }

    @Test
    public void signInWithWrongPasswordOrUnknownUserShowsWhy() throws Exception {
        MainActivity main = startApp(true);
        String email = signUp(main, "secret1");
        logout(main);
        LoginActivity login = openLogin(main);
        // The wrong password and the unknown user are both answered by the server with different
        // messages, so each is awaited. The last, correct try closes the screen.
        signIn(login, email, "wrong12");
        idleUntil(() -> error(login).equals(text(R.string.illegal_pwd_invalid)));
        signIn(login, "nobody@example.com", "secret1");
        idleUntil(() -> error(login).equals(text(R.string.illegal_user_not_exist)));
        signIn(login, email, "secret1");
        idleUntil(login::isFinishing);
        assertEquals("Lormebex", awaitUnity("NotifyLogin").getString("account_type"));
    }

    @Test
    public void guestLoginKeepsItsSessionAndBackDuringAutoLoginDoesNothing() throws Exception {
        MainActivity main = startApp(true);
        LoginActivity login = openLogin(main);
        // ic_play is the guest login, reported with account type "QuickRegist".
        login.findViewById(R.id.ic_play).performClick();
        assertEquals("QuickRegist", awaitUnity("NotifyLogin").getString("account_type"));
        String uid = awaitUnity("NotifyLogin").getString("user_id");
        assertTrue(login.isFinishing());

        // The second Login finds the stored guest session and shows AutoLoginFragment's dialog.
        // Back is pressed on that dialog while the reply is held, and it must not cancel the auto
        // login.
        LoginActivity auto;
        synchronized (server) { // holds the server's reply until back has been pressed
            main.Login();
            auto = startNext(main, LoginActivity.class);
            ((DialogFragment) auto.getSupportFragmentManager().findFragmentByTag("AutoLoginFragment"))
                    .getDialog().onBackPressed();
        }
        // Exactly two logins: the guest one, then the auto login, which keeps code 100 and the
        // same user id.
        idleUntil(() -> unityMessages("NotifyLogin").size() == 2);
        assertEquals("100", awaitUnity("NotifyLogin").getString("result_code"));
        assertEquals(uid, awaitUnity("NotifyLogin").getString("user_id"));
        assertTrue(auto.isFinishing());

        // After logout the sign-in fragment shows instead of auto login, so logout dropped the
        // stored session.
        logout(main);
        assertNotNull(openLogin(main).getSupportFragmentManager().findFragmentByTag(SignInFragment2.TAG));
    }

    @Test
    public void resetPasswordThenSignInWithTheNewOne() throws Exception {
        MainActivity main = startApp(true);
        String email = signUp(main, "secret1");
        logout(main);
        LoginActivity login = openLogin(main);
        // mod_pwd opens the reset form; its new_pwd field appearing shows the form is attached.
        login.findViewById(R.id.mod_pwd).performClick();
        idleUntil(() -> login.findViewById(R.id.new_pwd) != null);
        type(login, R.id.username, email);
        type(login, R.id.new_pwd, "newpass1");
        login.findViewById(R.id.submit).performClick();
        // The success toast comes after the server replies. The screen then goes back to the
        // sign-in form (gump_login), where the new password must work.
        idleUntil(() -> text(R.string.mail_sent_success).equals(ShadowToast.getTextOfLatestToast()));
        idleUntil(() -> login.findViewById(R.id.gump_login) != null);
        signIn(login, email, "newpass1");
        idleUntil(login::isFinishing);
    }

    @Test
    public void historyDropDownFillsTheAccountName() throws Exception {
        MainActivity main = startApp(true);
        String email = signUp(main, "secret1");
        logout(main);
        LoginActivity login = openLogin(main);
        // Emptying the field first means the later equality can only come from the picked history
        // entry.
        type(login, R.id.username, "");
        login.findViewById(R.id.drop_down).performClick();
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        // The popup lists past names; the one account signed up so far is its first item, and
        // clicking it writes it into the username field.
        assertEquals(email, list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(email, ((EditText) login.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void secondLoginUsesTheStoredSessionAndLogoutEndsIt() throws Exception {
        MainActivity main = startApp(true);
        signUp(main, "secret1");
        main.Login();
        LoginActivity auto = startNext(main, LoginActivity.class);
        // With the session from signUp stored, the new login screen shows no sign-in fragment and
        // logs in on its own.
        assertNull(auto.getSupportFragmentManager().findFragmentByTag(SignInFragment2.TAG));
        // Two logins: the one from sign-up plus the automatic one.
        idleUntil(() -> unityMessages("NotifyLogin").size() == 2);
        assertEquals("Lormebex", awaitUnity("NotifyLogin").getString("account_type"));

        logout(main);
        assertEquals("100", awaitUnity("NotifyLogout").getString("result_code"));
        LoginActivity login = openLogin(main);
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag(SignInFragment2.TAG));
    }

    @Test
    public void expiredSessionLogsOutOnceAndStartsAFreshLogin() throws Exception {
        MainActivity main = startApp(true);
        signUp(main, "secret1");
        // Makes the server refuse the stored session, so the next auto login fails.
        server.expireSessions();
        main.Login();
        LoginActivity auto = startNext(main, LoginActivity.class);
        idleUntil(auto::isFinishing);
        // MainActivity starts the fresh login screen only after more looper work, so wait for its
        // intent before building it.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        LoginActivity fresh = startNext(main, LoginActivity.class);
        assertNotNull(fresh.getSupportFragmentManager().findFragmentByTag(SignInFragment2.TAG));
        // The one NotifyLogin is the sign-up's. The refused session reports neither a login nor a
        // logout to Unity.
        assertEquals(1, unityMessages("NotifyLogin").size());
        assertTrue(unityMessages("NotifyLogout").isEmpty());
    }

    @Test
    public void leavingTheLoginScreenCancels() throws Exception {
        LoginActivity login = openLogin(startApp(true));
        // Leaving the screen with back reports code "201" and closes it.
        login.onBackPressed();
        assertEquals("201", awaitUnity("NotifyLogin").getString("result_code"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void changePasswordReportsEachReply() throws Exception {
        MainActivity main = startApp(true);
        String email = signUp(main, "secret1");
        // Order matters because the first call changes the stored password. secret1 to secret2
        // succeeds with action 1. Reusing secret1 gives -2, an unknown user -3, and the
        // one-character new password "x" gives -1.
        String[] replies = {
            change(main, email, "secret1", "secret2"),
            change(main, email, "secret1", "secret3"),
            change(main, "nobody@example.com", "secret2", "secret3"),
            change(main, email, "secret2", "x"),
        };
        assertEquals("ok 1", replies[0]);
        assertEquals("error -2", replies[1]);
        assertEquals("error -3", replies[2]);
        assertEquals("error -1", replies[3]);
    }

    /**
     * Turns the callback into "ok <action>" or "error <code>" and pumps the looper until either is
     * set. The AtomicReference is a final holder the callback writes and the wait reads.
     */
    private static String change(MainActivity main, String email, String oldPwd, String newPwd) {
        AtomicReference<String> reply = new AtomicReference<>();
        Passport.getInstance(main).changePassword(main, email, oldPwd, newPwd, new LoginCallback() {
            @Override
            public void onActionSucced(int action, Object data) {
                reply.set("ok " + action);
            }

            @Override
            public void onError(int code, String message) {
                reply.set("error " + code);
            }
        });
        idleUntil(() -> reply.get() != null);
        return reply.get();
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the provider icon, lets the looper attach the dialog, then finds the WebView inside
     * the dialog fragment registered under the provider's tag. A missing fragment would throw here
     * rather than return null.
     */
    private static WebView openWebLogin(LoginActivity login, int iconId, String tag) {
        login.findViewById(iconId).performClick();
        idleUntil(() -> true);
        DialogFragment fragment = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(tag);
        return findWebView(fragment.getDialog().getWindow().getDecorView());
    }

    /**
     * Taps the provider's icon; with no stored token its web login opens on the server's page, whose
     * script hands the result to the app, and after a restart logins exchange the stored token.
     */
    private void thirdPartyLogin(int iconId, String tag, String accountType) throws Exception {
        MainActivity main = startApp(true);
        LoginActivity login = openLogin(main);
        View icon = login.findViewById(iconId);
        assertEquals(View.VISIBLE, icon.getVisibility());
        WebView web = openWebLogin(login, iconId, tag);
        String url = shadowOf(web).getLastLoadedUrl();
        // The web login opens a page served by the test server under /v5/.
        assertTrue(url, url.startsWith(server.url() + "/v5/"));
        // A page of another host gets no sdk bridge; the passport's pages get it again.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/login");
        assertNull(shadowOf(web).getJavascriptInterface("sdk"));
        // Navigating back to the passport's own URL must bring the "sdk" bridge back, which the
        // next lines rely on.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        String page;
        // The shadow WebView runs no script, so the page is fetched over HTTP to read the call its
        // script would make.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the three quoted arguments of the page's sdk.closeWin call; the first is later
        // expected as the Unity user id.
        Matcher call = Pattern.compile("sdk\\.closeWin\\(\"([^\"]*)\",\"([^\"]*)\",\"([^\"]*)\"\\)").matcher(page);
        assertTrue(page, call.find());
        ((JSPassport) shadowOf(web).getJavascriptInterface("sdk")).closeWin(call.group(1), call.group(2), call.group(3));
        assertEquals(accountType, awaitUnity("NotifyLogin").getString("account_type"));
        assertEquals(call.group(1), awaitUnity("NotifyLogin").getString("user_id"));
        assertTrue(login.isFinishing());

        // setUpHost resets the SDK singletons and clears Unity messages, and startApp builds a new
        // app, which stands for a restart. The count of one therefore covers only the token login
        // that follows, with no web dialog under the tag.
        logout(main);
        setUpHost();
        main = startApp(true);
        LoginActivity again = openLogin(main);
        again.findViewById(iconId).performClick();
        idleUntil(() -> unityMessages("NotifyLogin").size() == 1);
        assertEquals(accountType, awaitUnity("NotifyLogin").getString("account_type"));
        assertNull(again.getSupportFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void facebookWebLoginThenTokenLogin() throws Exception {
        // The expected account types differ in case per provider: "Facebook", "google" and "Line".
        thirdPartyLogin(R.id.ic_login1, "fb", "Facebook");
    }

    @Test
    public void googleWebLoginThenTokenLogin() throws Exception {
        thirdPartyLogin(R.id.ic_login2, "google", "google");
    }

    @Test
    public void lineWebLoginThenTokenLogin() throws Exception {
        thirdPartyLogin(R.id.ic_login3, "line", "Line");
    }

    @Test
    public void unreadableWebLoginResultFailsTheLogin() throws Exception {
        MainActivity main = startApp(true);
        int[] icons = {R.id.ic_login1, R.id.ic_login2, R.id.ic_login3};
        String[] tags = {"fb", "google", "line"};
        // All three providers share one app. Each pass adds exactly one NotifyLogin, so pass i
        // expects i + 1 messages, the latest with code "202".
        for (int i = 0; i < icons.length; i++) {
            LoginActivity login = openLogin(main);
            WebView web = openWebLogin(login, icons[i], tags[i]);
            ((JSPassport) shadowOf(web).getJavascriptInterface("sdk")).closeWin("1001", "unreadable", "unreadable");
            idleUntil(login::isFinishing);
            assertEquals(i + 1, unityMessages("NotifyLogin").size());
            assertEquals("202", awaitUnity("NotifyLogin").getString("result_code"));
        }
    }

    @Test
    public void facebookPageErrorWithAnEncodedMessageClosesTheDialog() {
        LoginActivity login = openLogin(startApp(true));
        WebView web = openWebLogin(login, R.id.ic_login1, "fb");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                server.url() + "/v5/facebook/callback.do?error=server_error&error_msg=load+at+50%25");
        idleUntil(() -> login.getSupportFragmentManager().findFragmentByTag("fb") == null);
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag(SignInFragment2.TAG));
    }

    @Test
    public void facebookTokenRefusedAfterTheScreenIsGoneDoesNotCrash() {
        MainActivity main = startApp(true);
        // A stored Facebook token that the server doesn't know: its exchange fails
        FBAccessToken.setCurrentAccessToken(FBAccessToken.createAccessTokenFromString("unknown_0"));
        main.Login();
        // Built through a controller so the test can pause, stop and destroy the screen while the
        // reply is held.
        ActivityController<LoginActivity> controller =
                Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Any exception thrown on this thread when the late refusal arrives is caught here. The
        // previous handler is restored in the finally so later tests see the usual one.
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            synchronized (server) { // holds the server's reply until the screen is gone
                controller.get().findViewById(R.id.ic_login1).performClick();
                controller.get().onBackPressed();
                controller.pause().stop().destroy();
            }
            // The stored token is cleared once the refusal is handled, which marks the reply as
            // processed.
            idleUntil(() -> FBAccessToken.getCurrentAccessToken() == null);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(before);
        }
        assertNull(crash.get());
    }
}
