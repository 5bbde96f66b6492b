package com.evvodor.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evvodor.game.sdk.callback.LoginStateListener;
import com.evvodor.game.sdk.callback.RechargeCallback;
import com.evvodor.game.sdk.callback.ResultCallback;
import com.evvodor.game.sdk.login.LoginActivity;
import com.evvodor.game.sdk.network.ApiClient;
import com.evvodor.game.sdk.passport.AccessTokenManager;
import com.evvodor.game.sdk.passport.LoginCallback;
import com.evvodor.game.sdk.passport.Passport;
import com.evvodor.game.sdk.pay.ExternalPayHelper;
import com.evvodor.game.sdk.util.LogUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

/** The SDK's entry: its settings and ids, and the login, logout and pay calls of a game. */
public class GameSDK {

    private static final String TAG = "GameSDK";
    private static final String VERSION = "4.9.1";
    private static final SDKSettings settings = new SDKSettings();
    private static Context applicationContext;
    /** Whether the server said that the external billing app is online; asked at init. */
    private static boolean billingAppOnline;

    /**
     * Public and static: set here at init (appId, channelId) or by other SDK code, and read across
     * it.
     */
    public static String appId;
    public static String channelId;
    public static String userId;
    public static LoginStateListener loginStateListener;
    public static RechargeCallback rechargeCallback;

    public static SDKSettings getSettings() {
        return settings;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setUserStateListener(LoginStateListener listener) {
        loginStateListener = listener;
    }

    /** Keeps the application context and ids, and restores the stored tokens. */
    public static void init(Activity activity, String appId, String channelId) {
        // Keeps the application context rather than the activity, so the static field does not
        // hold the activity.
        applicationContext = activity.getApplicationContext();
        GameSDK.appId = appId;
        GameSDK.channelId = channelId;
        AccessTokenManager.getInstance().restoreAll();
        // Asked ahead of any purchase; not online until the server says so.
        billingAppOnline = false;
        ExternalPayHelper.checkPackageOnline(activity.getPackageName(), new ExternalPayHelper.ActionCallback() {
            @Override
            public void onActionDone(int action, Object... args) {
                // The first callback argument is taken as a Boolean; the last answer wins if the
                // callback runs more than once.
                billingAppOnline = (Boolean) args[0];
            }
        });
        LogUtil.info(TAG, "init appId=" + appId + " channelId=" + channelId);
    }

    public static void login(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public static void logout(Activity activity) {
        Passport.getInstance(activity).logout(new LoginCallback() {
            @Override
            public void onActionSucced(int action, Object data) {
                // With no listener set, the logout ends without a notice; an error is only logged.
                if (loginStateListener != null) {
                    loginStateListener.onLogout();
                }
            }

            @Override
            public void onError(int code, String message) {
                LogUtil.error(TAG, "logout: " + message);
            }
        });
    }

    /**
     * Asks the server whether the pay window is shown to this player on this server and role: where
     * it is, the web payment is used and IAP is not. Any other answer, or none, counts as not usable.
     */
    public static void iapUsable(Activity activity, String serverId, String roleId, final ResultCallback callback) {
        // Sends the static userId as it stands, which is null until something sets it.
        ApiClient.getInstance().isShowPayWindow(userId, serverId, roleId, activity.getPackageName())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.error(TAG, "is_show_pay_win: " + e);
                        // A failed request also answers, with false, so the callback is called
                        // either way.
                        callback.onResult(false);
                    }

                    @Override
                    public void onNext(ResponseBody body) {
                        boolean usable = false;
                        try {
                            JSONObject json = new JSONObject(body.string());
                            // Usable only for code 100000 with isShow false; a reply without
                            // isShow reads as true, so it counts as not usable.
                            usable = json.optInt("code") == 100000 && !json.optBoolean("isShow", true);
                        } catch (JSONException | IOException e) {
                            LogUtil.error(TAG, "is_show_pay_win: " + e);
                        }
                        // Called even when the body can't be read or parsed, then with false.
                        callback.onResult(usable);
                    }
                });
    }

    /** Pays on the web payment page. */
    public static void pay(Activity activity, Bundle payInfo, RechargeCallback callback) {
        // One static callback: a later pay() or iap() replaces the one kept here.
        rechargeCallback = callback;
        activity.startActivity(new Intent(activity, RechargeActivity.class)
                .putExtra(ApiEndpoints.ParamKeys.payInfoKey, payInfo));
    }

    /**
     * Pays in the app: through the external billing app where the server says it is online and it is
     * installed (its market page opens where it is not), else through Google Play billing.
     */
    public static void iap(Activity activity, Bundle payInfo, RechargeCallback callback) {
        rechargeCallback = callback;
        boolean external = billingAppOnline && ExternalPayHelper.hasBillingApp(activity);
        // Online but not installed: the market page opens, the purchase fails with -1 and
        // RechargeActivity never starts.
        if (billingAppOnline && !external) {
            ExternalPayHelper.openMarket(activity);
            callback.onPurchaseError(-1, "The billing app is not installed.");
            return;
        }
        // "online" is true exactly when the external billing app is not used.
        activity.startActivity(new Intent(activity, RechargeActivity.class)
                .putExtra(ApiEndpoints.ParamKeys.payInfoKey, payInfo)
                .putExtra("inflateView", false)
                .putExtra("online", !external));
    }
}
