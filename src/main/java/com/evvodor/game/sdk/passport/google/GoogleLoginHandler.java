/*
 * Sends a Google access token to the game server through ApiClient.googleClientLogin and turns the
 * reply into a logged-in user. handleAccessToken ignores calls while an upload is pending and
 * rejects expired tokens with -6. A reply with code 100000 stores login type 8, the nickname and
 * the uid, makes the session key the current token and passes a GumpUser with account type 8 to
 * the callback. Other replies report -1, stream errors report -4, and both run logout first.
 */
package com.evvodor.game.sdk.passport.google;

import android.app.Activity;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.GumpPreference;
import com.evvodor.game.sdk.bean.GumpUser;
import com.evvodor.game.sdk.network.ApiClient;
import com.evvodor.game.sdk.network.response.PassportResponse;
import com.evvodor.game.sdk.passport.AccessToken;
import com.evvodor.game.sdk.passport.GumpSessionKey;
import com.evvodor.game.sdk.passport.LoginCallback;
import com.evvodor.game.sdk.passport.WeChatAccessToken;
import com.evvodor.game.sdk.util.LogUtil;
import com.evvodor.game.sdk.web.CookiesUtility;

import rx.Subscriber;

/**
 * 本地实现Google授权负责类
 */

public class GoogleLoginHandler {
    private static final String TAG = "GoogleLoginHandler";
    private Activity activity;
    /**
     * This flag is true while a request is in flight; it is cleared only in onCompleted or
     * onError, and duplicate calls during that time get no callback.
     */
    private boolean uploading = false;

    public GoogleLoginHandler(Activity activity) {
        this.activity = activity;
    }

    public void handleAccessToken(GoogleAccessToken token, final LoginCallback callBack) {
        if (uploading) {
            LogUtil.debug(TAG, "Google login result is being uploaded,the task is duplicated.");
            return;
        }
        // The expiry check runs before the flag is set, so a rejected token leaves the handler
        // ready for the next call.
        if (token.isExpired()) {
            if (callBack != null) {
                callBack.onError(-6, "Google token is expired");
            }
            return;
        }
        uploadToken(token.getToken(), callBack);
    }

    public static void logout(Activity act) {
        // GoogleAccessToken declares no setCurrentAccessToken of its own, so this calls the one it
        // inherits. A WeChatAccessToken tagged GOOGLE_TOKEN becomes the current token, and the
        // Google cookies are cleared.
        GoogleAccessToken.setCurrentAccessToken(new WeChatAccessToken(AccessToken.AccessTokenOrigin.GOOGLE_TOKEN));
        CookiesUtility.clearGoogleCookies(act.getApplicationContext());
    }

    private void uploadToken(String token, final LoginCallback callBack) {
        // The flag is set before subscribing, so a second call made while the response is pending
        // is dropped by handleAccessToken.
        uploading = true;
        ApiClient.getInstance().googleClientLogin(token).subscribe(new Subscriber<PassportResponse>() {

            @Override
            public void onCompleted() {
                uploading = false;
            }

            @Override
            public void onError(Throwable e) {
                uploading = false;
                // A transport failure clears the local Google state before the -4 error reaches
                // the caller.
                logout(activity);
                if (callBack != null) {
                    callBack.onError(-4, "transfer google token has error");
                }
            }

            @Override
            public void onNext(PassportResponse passportResponse) {
                // Only code 100000 counts as success; a null reply or any other code takes the
                // logout branch with -1.
                if (passportResponse != null && passportResponse.getCode() == 100000) {
                    GumpPreference.getInstance(activity).setLoginType(8);
                    GumpPreference.getInstance(activity).setLastLoginType(8);
                    GumpPreference.getInstance(activity).setQuickUname(passportResponse.getNick());
                    GumpPreference.getInstance(activity).setGumpUid(passportResponse.getUserId());
                    //SessionKey对象

                    GumpSessionKey mSessionKey = GumpSessionKey.createFromString(passportResponse.getSessionKey());
                    // The session key is stored as the current token, and GameSDK.userId is set,
                    // before the callback runs.
                    AccessToken.setCurrentAccessToken(mSessionKey);
                    GameSDK.userId = passportResponse.getUserId();
                    //封装用户数据
                    GumpUser user = new GumpUser();
                    user.setAccountType(8);
                    user.setSessionKey(mSessionKey);
                    user.setUid(passportResponse.getUserId());
                    LogUtil.debug(TAG,"activity is "+ (activity == null?"":"not ")+"null");
                    if (callBack != null) {
                        callBack.onActionSucced(4, user);
                    }
                } else {
                    logout(activity);
                    if (callBack != null) {
                        callBack.onError(-1, "transfer google token response has error");
                    }
                }
            }
        });
    }
}
