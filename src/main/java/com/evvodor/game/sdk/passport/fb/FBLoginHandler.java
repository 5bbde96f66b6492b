/*
 * Sends a Facebook access token to the game server and turns the reply into a logged-in user.
 * handleAccessToken ignores calls while an upload is running and rejects expired tokens; otherwise
 * uploadToken subscribes to ApiClient.facebookLogin. On a reply with code 100000, login type 7,
 * the nickname and the uid are saved in GumpPreference, and the session key becomes the current
 * token. The callback then gets a GumpUser. Any other reply, or a stream error, runs logout and
 * reports a negative error code.
 */
package com.evvodor.game.sdk.passport.fb;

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
 * 本地实现FB授权
 */

public class FBLoginHandler {
    private static final String TAG = "FBLoginHandler";
    private static final String LOG_TAG = "FBLoginHandler";
    private Activity activity;
    /**
     * This flag is true from the start of an upload until onCompleted or onError. A second
     * handleAccessToken call in that window returns without invoking the callback.
     */
    private boolean uploading = false;

    public FBLoginHandler(Activity activity) {
        this.activity = activity;
    }

    public void handleAccessToken(FBAccessToken fbAccessToken, final LoginCallback callBack) {
        if (uploading) {
            LogUtil.debug(LOG_TAG, "FB login result is being uploaded,the task is duplicated.");
            return;
        }

        // An expired token fails with -6 before the flag is set, so no request is made.
        if (fbAccessToken.isExpired()) {
            if (callBack != null) {
                callBack.onError(-6, "FB token is expired");
            }
            return;
        }
        uploadToken(fbAccessToken.getToken(), callBack);
    }

    public static void logout(Activity act) {
        // Replaces the current token with a WeChatAccessToken carrying the FB_TOKEN origin, then
        // clears the Facebook cookies through the application context.
        FBAccessToken.setCurrentAccessToken(new WeChatAccessToken(AccessToken.AccessTokenOrigin.FB_TOKEN));
        CookiesUtility.clearFacebookCookies(act.getApplicationContext());
    }

    private void uploadToken(String token, final LoginCallback callBack) {
        // The flag is set before subscribing, so a duplicate call that arrives while the request
        // is pending is caught by the check in handleAccessToken.
        uploading = true;
        ApiClient.getInstance().facebookLogin(token).subscribe(new Subscriber<PassportResponse>() {

            @Override
            public void onCompleted() {
                // onNext leaves the flag alone; it is cleared here once the stream finishes after
                // a reply.
                uploading = false;
            }

            @Override
            public void onError(Throwable e) {
                uploading = false;
                logout(activity);
                if (callBack != null) {
                    callBack.onError(-4, "transfer FB token has error");
                }
            }

            @Override
            public void onNext(PassportResponse passportResponse) {
                LogUtil.info(TAG,"/v5/facebook/checklogin.do response:"+passportResponse);
                // Code 100000 is the only success. A null response or any other code goes to the
                // else branch, which logs out and reports -1.
                if (passportResponse != null && passportResponse.getCode() == 100000) {
                    GumpPreference.getInstance(activity).setLoginType(7);
                    GumpPreference.getInstance(activity).setLastLoginType(7);
                    GumpPreference.getInstance(activity).setQuickUname(passportResponse.getNick());
                    GumpPreference.getInstance(activity).setGumpUid(passportResponse.getUserId());
                    GameSDK.userId = passportResponse.getUserId();
                    //SessionKey对象
                    GumpSessionKey mSessionKey = GumpSessionKey.createFromString(passportResponse.getSessionKey());
                    // The session key becomes the current token before the callback receives the
                    // user, with account type 5 and action code 4.
                    AccessToken.setCurrentAccessToken(mSessionKey);
                    //封装用户数据
                    GumpUser user = new GumpUser();
                    user.setAccountType(5);
                    user.setSessionKey(mSessionKey);
                    user.setUid(passportResponse.getUserId());
                    LogUtil.debug(LOG_TAG,"activity is "+ (activity == null?"":"not ")+"null");
                    if (callBack != null) {
                        callBack.onActionSucced(4, user);
                    }
                } else {
                    logout(activity);
                    if (callBack != null) {
                        callBack.onError(-1, "transfer FB token response has error");
                    }
                }
            }
        });
    }
}
