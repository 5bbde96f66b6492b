/*
 * Runs the account flows against the server through ApiClient: account login, quick registration,
 * password reset and change, logout, session verification and third-party logins. dispatchLogin
 * routes an action number to one of these. A third-party login first checks the stored
 * GUMP_SESSION key: if it exists and has not expired, verifySession re-checks it with the server;
 * otherwise the stored token of that origin goes to its login handler. A successful flow makes the
 * new session key current and updates GumpPreference and GameSDK.userId before reporting to the
 * LoginCallback, while failures report negative codes.
 */
package com.evvodor.game.sdk.passport;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.evvodor.game.sdk.ApiEndpoints;
import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.GumpPreference;
import com.evvodor.game.sdk.bean.GumpUser;
import com.evvodor.game.sdk.network.ApiClient;
import com.evvodor.game.sdk.network.response.PassportResponse;
import com.evvodor.game.sdk.network.response.PasswordResult;
import com.evvodor.game.sdk.passport.AccessToken.AccessTokenOrigin;
import com.evvodor.game.sdk.passport.fb.FBAccessToken;
import com.evvodor.game.sdk.passport.fb.FBLoginHandler;
import com.evvodor.game.sdk.passport.google.GoogleAccessToken;
import com.evvodor.game.sdk.passport.google.GoogleLoginHandler;
import com.evvodor.game.sdk.passport.line.LineAccessToken;
import com.evvodor.game.sdk.passport.line.LineLoginHandler;
import com.evvodor.game.sdk.util.LogUtil;
import com.evvodor.game.sdk.util.XorHexCodec;

import java.util.Date;
import java.util.Map;

import okhttp3.ResponseBody;

import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Passport runs the login, logout and password operations. Third-party logins are handed to the
 * enabled login handlers while a valid Gump session is verified with the server instead.
 */
public class Passport {

    private static final String TAG = "Passport";
    private Handler mainHandler;
    /**
     * Static and replaced on every getInstance call, so the flows that read it act on the latest
     * Activity passed in.
     */
    private static Activity activity;
    private static Passport instance;
    private long lastLoginTime;
    private LineLoginHandler lineAuth;
    private FBLoginHandler fbAuth;
    private GoogleLoginHandler googleAuth;


    /**
     * Reads the static activity, so getInstance must assign it first. Handlers are created once,
     * only for logins enabled in GameSDK settings, using the Activity current at first
     * construction. The others stay null.
     */
    private Passport() {
        mainHandler = new Handler(activity.getMainLooper());
        if (GameSDK.getSettings().isFbEnable()) {
            fbAuth = new FBLoginHandler(activity);
        }
        if (GameSDK.getSettings().isGoogleEnable()) {
            this.googleAuth = new GoogleLoginHandler(activity);
        }
        if (GameSDK.getSettings().isLineEnable()) {
            this.lineAuth = new LineLoginHandler(activity);

        }
    }

    /**
     * Not synchronized. The instance is created on the first call and reused after that, while the
     * activity is updated on every call.
     */
    public static Passport getInstance(Activity act) {
        activity = act;
        LogUtil.debug(TAG, "activity="+act);
        if (instance == null) {
            instance = new Passport();
        }
        return instance;
    }

    private boolean isSessionValid() {
        GumpSessionKey gumpSessionKey = AccessToken.getCurrentAccessToken(AccessTokenOrigin.GUMP_SESSION);
        // A missing key counts as invalid, as does one past its expiry.
        return (gumpSessionKey != null && !gumpSessionKey.isExpired());
    }

    public void resetPassword(final Activity act, String username, String pwd,
                              final LoginCallback loginCallback) {
        ApiClient client = ApiClient.getInstance();
        // Only the output of XorHexCodec.encrypt is sent, not the raw password.
        String encryptedPassword = XorHexCodec.encrypt(pwd);
        client.resetPassword(username, encryptedPassword)
            .subscribe(new Subscriber<PasswordResult>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    if (loginCallback != null) {
                        loginCallback.onError(-4, "network has error");
                    }
                }

                @Override
                public void onNext(PasswordResult passwordResult) {
                    // A null result reaches no callback.
                    if (passwordResult != null) {
                        // Code 100000 reports action 2 with no user, 100012 maps to -3, and any
                        // other code maps to -1.
                        if (passwordResult.getCode() == 100000) {
                            if (loginCallback != null) {
                                loginCallback.onActionSucced(2, null);
                            }
                        } else if (passwordResult.getCode() == 100012) {
                            if (loginCallback != null) {
                                loginCallback.onError(-3, "user is not exists");
                            }
                        } else {
                            if (loginCallback != null) {
                                loginCallback.onError(-1, "reset password response has error");
                            }
                        }

                    }
                }
            });

    }


    public void lineLogin(final LoginCallback customedCallback) {
        // With a valid session, the server check runs instead with account type 10. Otherwise the
        // stored LINE_TOKEN token, possibly null, goes to lineAuth. If lineAuth was not created,
        // the callback is never called.
        if (!isSessionValid()) {
            if (this.lineAuth != null) {
                AccessToken lineToken = AccessToken.getCurrentAccessToken(AccessTokenOrigin.LINE_TOKEN);
                this.lineAuth.handleAccessToken((LineAccessToken)lineToken, customedCallback);
            }

        } else {
            verifySession(activity, 10, customedCallback);
        }


    }

    public void logout(final LoginCallback customedCallback) {
        String uid = GumpPreference.getInstance(activity).getGumpUid();
        GumpSessionKey gumpSessionKey = AccessToken.getCurrentAccessToken(AccessTokenOrigin.GUMP_SESSION);
        // Without a session key there is nothing to end on the server, so success (3) is reported
        // at once.
        if (gumpSessionKey == null ) {
            if (customedCallback != null) {
                customedCallback.onActionSucced(3, null);
            }
            return;
        }
        String sessionKey = gumpSessionKey.token;
        ApiClient.getInstance().logoutSession(uid, sessionKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<ResponseBody>() {
                @Override
                public void onCompleted() {
                    // Runs after onNext has already cleared the session, so the callback sees the
                    // session gone.
                    if (customedCallback != null) {
                        customedCallback.onActionSucced(3, null);
                    }

                }

                @Override
                public void onError(Throwable e) {
                    // On failure the local session is still cleared and success is still reported,
                    // so the client ends up logged out either way.
                    AccessToken currentAccessToken = new WeChatAccessToken(AccessTokenOrigin.GUMP_SESSION);
                    AccessToken.setCurrentAccessToken(currentAccessToken);
                    if (customedCallback != null) {
                        customedCallback.onActionSucced(3, null);
                    }

                }

                @Override
                public void onNext(ResponseBody responseBody) {
                    // A WeChatAccessToken with GUMP_SESSION origin nulls the session slot and
                    // removes its cache entry.
                    AccessToken currentAccessToken = new WeChatAccessToken(AccessTokenOrigin.GUMP_SESSION);
                    AccessToken.setCurrentAccessToken(currentAccessToken);
                }
            });



    }

    public void googleLogin(final LoginCallback customedCallback) {
        // Follows the same pattern as lineLogin, using account type 8, the GOOGLE_TOKEN origin and
        // googleAuth.
        if (!isSessionValid()) {
            if (this.googleAuth != null) {
                AccessToken googleToken = AccessToken.getCurrentAccessToken(AccessTokenOrigin.GOOGLE_TOKEN);
                this.googleAuth.handleAccessToken((GoogleAccessToken) googleToken, customedCallback);
            }

        } else {
            verifySession(activity, 8, customedCallback);
        }


    }

    public void dispatchLogin(Fragment fragment, int action,
                              final LoginCallback customedCallback) {
        // Stamped before dispatch. remainingDelay measures from this time.
        this.lastLoginTime = System.currentTimeMillis();
        LogUtil.debug(TAG, "dispatchLogin type="+action);
        switch (action) {
            // Actions 5 and 7 both go to facebookLogin, and action 1 verifies the stored session
            // with account type 1. Unlisted actions do nothing and never call the callback.
            case 4:
                quickLogin(fragment.getActivity(), customedCallback);
                break;
            case 5:
                this.facebookLogin(customedCallback);
                break;
            case 1:
                this.verifySession(fragment.getActivity(), action, customedCallback);
                break;
            case 10:
                this.lineLogin(customedCallback);
                break;
            case 7:
                this.facebookLogin(customedCallback);
                break;
            case 8:
                this.googleLogin(customedCallback);
            default:
                break;
        }


    }


    public boolean isGoogleTokenValid() {
        AccessToken googleAccessToken = AccessToken.getCurrentAccessToken(AccessTokenOrigin.GOOGLE_TOKEN);
        return (googleAccessToken != null && !googleAccessToken.isExpired());
    }

    public boolean isFbTokenValid() {
        return (FBAccessToken.getCurrentAccessToken() != null && !FBAccessToken.getCurrentAccessToken().isExpired());
    }

    public boolean isLineTokenValid() {
        LineAccessToken lineAccessToken = LineAccessToken.getStoredToken();
        return (lineAccessToken != null && !lineAccessToken.isStale());
    }



    public void quickLogin(final Activity activity, final LoginCallback customedCallback) {
        ApiClient apiClient = ApiClient.getInstance();
        apiClient.quickRegister()
            .subscribe(new Subscriber<PassportResponse>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    if (customedCallback != null) {
                        customedCallback.onError(-4, "network error");
                    }
                }

                @Override
                public void onNext(PassportResponse passportResponse) {
                    LogUtil.info(TAG,"quickLogin resp:" + passportResponse);
                    // Only code 100000 counts as success. The session key string is parsed as
                    // "<token>@<seconds>" and made current before the callback receives action 4
                    // with account type 4.
                    if (passportResponse.getCode() == 100000) {
                        GameSDK.userId = passportResponse.getUserId();
                        GumpPreference preference = GumpPreference.getInstance(activity);
                        preference.setLastLoginType(4);
                        GumpPreference.getInstance(activity).setLoginType(4);
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setAccountType(4);
                        GumpSessionKey sessionKey = GumpSessionKey.createFromString(passportResponse.getSessionKey());
                        AccessToken.setCurrentAccessToken(sessionKey);
                        preference.setGumpUid(passportResponse.getUserId());
                        gumpUser.setSessionKey(sessionKey);
                        gumpUser.setUid(passportResponse.getUserId());

                        if (customedCallback != null) {
                            customedCallback.onActionSucced(4, gumpUser);
                        }
                    } else {
                        if (customedCallback != null) {
                            customedCallback.onError(-1, "quick login respose error");
                        }
                    }
                }
            });


    }

    private void verifySession(final Activity act, final int accountType,
                               final LoginCallback loginCallback) {
        // Only the stored GUMP_SESSION key is checked. A missing key fails with -1 before any
        // request is sent.
        GumpSessionKey sessionKey = AccessToken.getCurrentAccessToken(AccessTokenOrigin.GUMP_SESSION);
        if (sessionKey == null) {
            if (loginCallback != null) {
                loginCallback.onError(-1, "session is not exists");
            }
            return;
        }
        final String sessionToken = sessionKey.token;
        final String uid = GumpPreference.getInstance(act).getGumpUid();
        // The server checks the stored token together with the uid saved in GumpPreference.
        Map<String, Object> params = ApiClient.getInstance().buildBaseParams();
        params.put("sessionKey", sessionToken);
        params.put("userId", uid);
        ApiClient.getInstance().checkSessionKey(params)
            .subscribe(new Subscriber<PassportResponse>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    LogUtil.showToast(act, "服务器无返回数据！！");
                    if (loginCallback != null) {
                        loginCallback.onError(-4, "network error");
                    }
                }

                @Override
                public void onNext(PassportResponse passportResponse) {
                    if (passportResponse.getCode() == 100000) {

                        long expires = passportResponse.getExpires();
                        // The server returns remaining seconds. A positive value restarts the
                        // expiry from now: 7200 gives now plus 7,200,000 ms, and the same token is
                        // stored again with that expiry. Zero or less is reported as expired (-7).
                        if (expires > 0) {
                            GameSDK.userId = uid;
                            GumpSessionKey token  = new GumpSessionKey(sessionKey.token, new Date(new Date().getTime() + expires * 1000));
                            AccessToken.setCurrentAccessToken(token);
                            GumpUser gumpUser = new GumpUser();
                            gumpUser.setUid(uid);
                            gumpUser.setSessionKey(token);
                            gumpUser.setAccountType(accountType);
                            if (loginCallback != null) {
                                // The callback always receives action 4 here. The caller's account
                                // type travels in gumpUser.
                                loginCallback.onActionSucced(4,gumpUser);
                            }
                        } else if (loginCallback != null) {
                            loginCallback.onError(-7, "SessionKey has expired ");
                        }

                    } else {
                        // These two codes are reported as an expired session (-7). Any other code
                        // shows a toast and maps to -1.
                        if (passportResponse.getCode() == 100015
                            || passportResponse.getCode() == 100016) {
                            if (loginCallback != null) {
                                loginCallback.onError(-7, "SessionKey has expired ");
                            }
                        } else {
                            LogUtil.showToast(act, "response:" + passportResponse);
                            if (loginCallback != null) {
                                loginCallback.onError(-1, "verify session response has error");
                            }
                            return;
                        }

                    }
                }
            });


    }

    public void login( final Activity activity, final String username, final String password,
                      final LoginCallback loginListener) {
        // The username is sent under the email parameter, with the password passed through
        // XorHexCodec.encrypt.
        Map<String, Object> params = ApiClient.getInstance().buildBaseParams();
        params.put(ApiEndpoints.ParamKeys.emailParam,username);
        params.put(ApiEndpoints.ParamKeys.encryptParam, XorHexCodec.encrypt(password));
        ApiClient.getInstance().gumpLogin( params)
            .subscribe( new Subscriber<PassportResponse>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    if (loginListener != null) {
                        loginListener.onError(-4, "network error");
                    }
                }

                @Override
                public void onNext(PassportResponse passportResponse) {
                    if (passportResponse.getCode() == 100000) {

                        // On success, login type 1, username, uid and user history are saved to
                        // GumpPreference before the session key is parsed and made current.
                        GumpPreference.getInstance(activity).setLoginType(1);
                        GumpPreference.getInstance(activity).setLastLoginType(1);
                        GumpPreference.getInstance(activity).setQuickUname(username);
                        GumpPreference.getInstance(activity).setGumpUid(passportResponse.getUserId());
                        GumpPreference.getInstance(activity).addUserHistory(username);

                        GumpSessionKey sessionKey = GumpSessionKey.createFromString(passportResponse.getSessionKey());
                        AccessToken.setCurrentAccessToken(sessionKey);
                        GameSDK.userId = passportResponse.getUserId();
                        if (loginListener != null) {
                            GumpUser gumpUser = new GumpUser();
                            gumpUser.setUid(passportResponse.getUserId());
                            gumpUser.setSessionKey(sessionKey);
                            gumpUser.setAccountType(1);
                            loginListener.onActionSucced(4, gumpUser);
                        }
                    } else {
                        // 100010 maps to -2 and 100012 to -3. Other codes map to -1 and show a
                        // toast.
                        if (passportResponse.getCode() == 100010) {
                            if (loginListener != null) {
                                loginListener.onError(-2, "password is invilad");
                            }
                        } else if (passportResponse.getCode() == 100012) {
                            if (loginListener != null) {
                                loginListener.onError(-3, "user is not exists");
                            }
                        } else {
                            if (loginListener != null) {
                                loginListener.onError(-1, "login response error");
                            }
                            LogUtil.showToast(activity, "response:" + passportResponse);
                        }

                    }
                }
            });

    }
    public void changePassword(final Activity act, String uname, String oldPwd, String password,
                               final LoginCallback loginListener) {
        ApiClient client = ApiClient.getInstance();
        // Both the old and the new password pass through XorHexCodec.encrypt before sending.
        String encryptedOldPwd = XorHexCodec.encrypt(oldPwd);
        String encryptedPwd = XorHexCodec.encrypt(password);
        client.modifyPassword(uname,encryptedOldPwd, encryptedPwd)
            .subscribe( new Subscriber<PasswordResult>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    if (loginListener != null) {
                        loginListener.onError(-4, "network has error");
                    }
                }

                @Override
                public void onNext(PasswordResult passwordResult) {
                    int code = passwordResult.getCode();
                    // Success reports action 1 with no user. 100012 maps to -3, 100010 to -2, and
                    // any other code to -1.
                    switch (code) {
                        case 100000:
                            if (loginListener != null) {
                                loginListener.onActionSucced(1, null);
                            }

                            break;
                        case 100012:
                            if (loginListener != null) {
                                loginListener.onError(-3, "user is not exists");
                            }
                            break;
                        case 100010:
                            if (loginListener != null) {
                                loginListener.onError(-2, "password is invalid");
                            }

                            break;
                        default:
                            if (loginListener != null) {
                                loginListener.onError(-1, "modpass response has error");
                            }

                    }
                }
            });

    }


    public void facebookLogin(final LoginCallback customedCallback) {
        // Follows the same pattern as lineLogin, using account type 5, the FB_TOKEN origin and
        // fbAuth.
        if (!isSessionValid()) {
            if (this.fbAuth != null) {
                AccessToken fbToken = AccessToken.getCurrentAccessToken(AccessTokenOrigin.FB_TOKEN);
                fbAuth.handleAccessToken((FBAccessToken)fbToken, customedCallback);
            }
        } else {
            verifySession(activity, 5, customedCallback);
        }

    }


    private long remainingDelay() {
        // Milliseconds left in a 3-second window since the last dispatchLogin, clamped at zero.
        // For example, 1,000 ms after gives 2,000, and 5,000 ms after gives 0.
        long delay = 3000 - (System.currentTimeMillis() - this.lastLoginTime);
        return delay < 0 ? 0 : delay;
    }



}
