/*
 * Logs in with a Line token by exchanging either the access token or the refresh token with the
 * game server through ApiClient.lineLogin. handleAccessToken ignores calls while an upload is
 * pending and rejects only stale tokens. The raw reply body is parsed as JSON. On success, the
 * Line token it carries replaces the stored one, and the session key becomes the current token
 * before a GumpUser with account type 10 reaches the callback. A parse failure, a reply
 * LoginResponse cannot read, or a stream error runs logout and reports an error.
 */
package com.evvodor.game.sdk.passport.line;

import android.app.Activity;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.GumpPreference;
import com.evvodor.game.sdk.bean.GumpUser;
import com.evvodor.game.sdk.bean.LoginResponse;
import com.evvodor.game.sdk.network.ApiClient;
import com.evvodor.game.sdk.passport.AccessToken;
import com.evvodor.game.sdk.passport.GumpSessionKey;
import com.evvodor.game.sdk.passport.LoginCallback;
import com.evvodor.game.sdk.passport.WeChatAccessToken;
import com.evvodor.game.sdk.util.LogUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

/**
 * 本地实现Line授权负责类
 */

public class LineLoginHandler {
    private static final String TAG = "LineLoginHandler";
    private Activity activity;
    /**
     * This flag is set in uploadToken and cleared only in onCompleted or onError; while it is set,
     * new calls return with no callback.
     */
    private boolean uploading = false;

    public LineLoginHandler(Activity activity) {
        this.activity = activity;
    }

    public void handleAccessToken(LineAccessToken accessToken, final LoginCallback callback) {
        if (uploading) {
            LogUtil.debug(TAG, "FB login result is being uploaded,the task is duplicated.");
            return;
        }

        // Only stale tokens are rejected here. A token past expiry but within the ten-day window
        // is still uploaded and exchanged through its refresh token.
        if (accessToken.isStale()) {
            if (callback != null) {
                callback.onError(-6, "Line token is expired");
            }
            return;
        }

        uploadToken(accessToken, callback);
    }

    /**
     * Stores a WeChatAccessToken tagged LINE_TOKEN as the current token. It needs no activity and
     * clears no cookies.
     */
    public static void logout() {
        LineAccessToken.setCurrentAccessToken(new WeChatAccessToken(AccessToken.AccessTokenOrigin.LINE_TOKEN));
    }

    private void uploadToken(LineAccessToken accessToken, final LoginCallback callback) {
        uploading = true;
        // Exactly one of the two credentials is sent. An expired token sends "" and its refresh
        // token; a live one sends its token and "". The user id is always sent.
        ApiClient.getInstance().lineLogin(
                accessToken.isExpired() ? "" : accessToken.getToken(),
                accessToken.isExpired() ? accessToken.getRefreshToken() : "",
                accessToken.getUserId()
        ).subscribe(new Subscriber<ResponseBody>() {
            @Override
            public void onCompleted() {
                uploading = false;
            }

            @Override
            public void onError(Throwable e) {
                uploading = false;
                logout();
                if (callback != null) {
                    callback.onError(-4, e.getMessage());
                }
            }

            @Override
            public void onNext(ResponseBody response) {
                // A read or parse failure leaves responseJo null, which skips the success branch
                // and falls through to logout with -1.
                JSONObject responseJo = null;
                try {
                    responseJo = new JSONObject(response.string());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (responseJo != null) {
                    LoginResponse loginResponse = LoginResponse.fromJson(responseJo);
                    // createFromResponse returns null unless the reply code is 100000, so the
                    // stored Line token is replaced only by a successful reply, and before the
                    // session key is stored.
                    LineAccessToken lineAccessToken = LineAccessToken.createFromResponse(responseJo);
                    if (lineAccessToken != null) {
                        LineAccessToken.setCurrentAccessToken(lineAccessToken);
                    }
                    // Success depends on LoginResponse.fromJson returning an object, independent
                    // of whether a Line token was built above.
                    if (loginResponse != null) {
                        GumpPreference.getInstance(activity).setLoginType(10);
                        GumpPreference.getInstance(activity).setLastLoginType(10);
                        GumpPreference.getInstance(activity).setQuickUname(loginResponse.nick);
                        GumpPreference.getInstance(activity).setGumpUid(loginResponse.userId);

                        GumpSessionKey mSessionKey = GumpSessionKey.createFromString(loginResponse.sessionKey);
                        AccessToken.setCurrentAccessToken(mSessionKey);
                        GameSDK.userId = loginResponse.userId;

                        GumpUser user = new GumpUser();
                        user.setAccountType(10);
                        user.setSessionKey(mSessionKey);
                        user.setUid(loginResponse.userId);
                        LogUtil.debug(TAG,"activity is "+ (activity == null?"":"not ")+"null");
                        if (callback != null) {
                            callback.onActionSucced(4, user);
                        }
                        // Returning here skips the shared failure handling below.
                        return;
                    }
                }

                // Reached when the body could not be parsed or no LoginResponse was produced.
                logout();
                if (callback != null) {
                    callback.onError(-1, "response error");
                }
            }
        });
    }
}
