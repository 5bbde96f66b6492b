/*
 * Connects a login web page to the SDK. The page calls closeWin with a user id, a provider token
 * string and a session key, and the constructor's account type picks a provider method. That
 * method saves the login type and uid in preferences and in GameSDK.userId, parses both strings
 * and makes them the current access tokens. The listener callback and closing of the activity are
 * posted to the main looper, and a parse failure goes the same way through loginFailed. The
 * context must be an Activity, because every path casts it to call finish.
 */
package com.evvodor.game.sdk.web;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.GumpPreference;
import com.evvodor.game.sdk.bean.GumpUser;
import com.evvodor.game.sdk.callback.LoginStateListener;
import com.evvodor.game.sdk.util.AppUtils;
import com.evvodor.game.sdk.util.LogUtil;
import com.evvodor.game.sdk.passport.GumpSessionKey;
import com.evvodor.game.sdk.passport.AccessToken;
import com.evvodor.game.sdk.passport.fb.FBAccessToken;
import com.evvodor.game.sdk.passport.PassportException;
import com.evvodor.game.sdk.passport.google.GoogleAccessToken;
import com.evvodor.game.sdk.passport.line.LineAccessToken;

public class JSPassport {

    private static final String TAG = "JSPassport";

    /**
     * Account type fixed at construction; only 5, 8 and 10 lead anywhere in closeWin.
     */
    private int loginType;

    private Context context;

    public JSPassport(Context context, int accountType) {
        this.context = context;
        this.loginType = accountType;
    }

    /**
     * Called by page JavaScript when login ends. Any other loginType falls through the switch:
     * nothing is saved, no callback fires and the activity stays open.
     */
    @JavascriptInterface
    public void closeWin(final String uid, String thirdProfile, final String sessionKey) {
        LogUtil.info(TAG, "closeWin:" + loginType);
        // 5 = Facebook, 8 = Google, 10 = LINE
        switch (loginType) {
            case 5:
                fbLoginWork(uid, thirdProfile, sessionKey);
                break;
            case 8:
                googleLoginWork(uid, thirdProfile, sessionKey);
                break;
            case 10:
                lineLoginWork(uid, thirdProfile, sessionKey);
                break;
        }
    }

    /**
     * This and the next two getters let the page read device and app identity; the values are read
     * from GameSDK static state at call time.
     */
    @JavascriptInterface
    public String getDeviceId() {
        return AppUtils.getDeviceId();
    }

    @JavascriptInterface
    public String getChannelId() {
        return GameSDK.channelId;
    }

    @JavascriptInterface
    public String getAppId() {
        return GameSDK.appId;
    }


    private void lineLoginWork(final String uid, String thirdProfile, final String sessionKey) {
        // Preferences and GameSDK.userId are written before any parsing, so they keep the new type
        // and uid even when a PassportException follows.
        GumpPreference.getInstance(context).setLoginType(10);
        GumpPreference.getInstance(context).setLastLoginType(10);
        GumpPreference.getInstance(context).setGumpUid(uid);

        GameSDK.userId = uid;
        try {
            LineAccessToken lineToken = LineAccessToken.createFromString(thirdProfile);
            // Flushes the login page's WebView cookies to persistent storage before the tokens are
            // installed.
            CookieSyncManager.createInstance(context).sync();
            LineAccessToken.setCurrentAccessToken(lineToken);
            // The session key is parsed after the provider token is set, so if it throws, the LINE
            // token is already current while the failure path runs.
            final GumpSessionKey gumpSessionKey = GumpSessionKey.createFromString(sessionKey);
            AccessToken.setCurrentAccessToken(gumpSessionKey);

            // JavascriptInterface methods run on a WebView background thread, so the listener call
            // and finish are posted to the UI thread.
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // With no listener registered, the login is still saved and the activity still
                    // closes.
                    if (GameSDK.loginStateListener != null) {
                        GumpUser user = new GumpUser();
                        user.setUid(uid);
                        user.setSessionKey(gumpSessionKey);
                        user.setAccountType(10);
                        GameSDK.loginStateListener.onLoginSuccess(user);
                    }
                    ((Activity) context).finish();
                }
            });
        } catch (PassportException e) {
            e.printStackTrace();
            loginFailed();
        }
    }


    /**
     * Same steps as lineLoginWork, but the Google token goes through
     * AccessToken.setCurrentAccessToken, the same call that then receives the session key.
     */
    private void googleLoginWork(final String uid, String googleToken, final String sessionKey) {
        LogUtil.info(TAG, "google Token received");
        GumpPreference.getInstance(context).setLoginType(8);
        GumpPreference.getInstance(context).setLastLoginType(8);
        GumpPreference.getInstance(context).setGumpUid(uid);

        GameSDK.userId = uid;
        try {
            final GoogleAccessToken googleAccessToken = GoogleAccessToken.createAccessTokenFromString(googleToken);
            CookieSyncManager.createInstance(context).sync();
            AccessToken.setCurrentAccessToken(googleAccessToken);
            final GumpSessionKey gumpSessionKey = GumpSessionKey.createFromString(sessionKey);
            AccessToken.setCurrentAccessToken(gumpSessionKey);

            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (GameSDK.loginStateListener != null) {
                        GumpUser user = new GumpUser();
                        user.setUid(uid);
                        user.setSessionKey(gumpSessionKey);
                        user.setAccountType(8);
                        GameSDK.loginStateListener.onLoginSuccess(user);
                    }
                    ((Activity) context).finish();
                }
            });
        } catch (PassportException e) {
            e.printStackTrace();
            loginFailed();
        }
    }

    /**
     * Preferences get type 7 here, while the user passed to the listener carries account type 5,
     * the value closeWin dispatched on.
     */
    private void fbLoginWork(final String uid, String fbToken, final String sessionKey) {
        GumpPreference.getInstance(context).setLoginType(7);
        GumpPreference.getInstance(context).setLastLoginType(7);
        GumpPreference.getInstance(context).setGumpUid(uid);

        GameSDK.userId = uid;

        try {
            final FBAccessToken fbAccessToken = FBAccessToken.createAccessTokenFromString(fbToken);

            CookieSyncManager.createInstance(context).sync();
            FBAccessToken.setCurrentAccessToken(fbAccessToken);
            final GumpSessionKey gumpSessionKey = GumpSessionKey.createFromString(sessionKey);
            AccessToken.setCurrentAccessToken(gumpSessionKey);
            // Posted for the same threading reason as in the other provider paths.
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (GameSDK.loginStateListener != null) {
                        GumpUser user = new GumpUser();
                        user.setUid(uid);
                        user.setSessionKey(gumpSessionKey);
                        user.setAccountType(5);
                        GameSDK.loginStateListener.onLoginSuccess(user);
                    }
                    ((Activity) context).finish();
                }
            });
        } catch (PassportException e) {
            e.printStackTrace();
            loginFailed();
        }
    }

    /** Tells the listener that the page's token or session key could not be read, and closes the login. */
    private void loginFailed() {
        // Posted to the main looper because this runs on the bridge thread, like the success
        // paths.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (GameSDK.loginStateListener != null) {
                    GameSDK.loginStateListener.onLoginFailed(LoginStateListener.CODE_ERROR, "can't read the login result");
                }
                ((Activity) context).finish();
            }
        });
    }
}
