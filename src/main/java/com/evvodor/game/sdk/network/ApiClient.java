/*
 * Wraps one lazily created Retrofit client for UserApi with 60-second timeouts and header-only
 * logging. Most public methods start from buildBaseParams (app id, channel id, device id,
 * platform), add their own keys, and return the matching UserApi Observable, which runs the
 * request on the io scheduler and delivers on the Android main thread. Retrofit's Rx Observables
 * are cold, so nothing is sent until a caller subscribes, and each subscription sends the request
 * again. Methods that take a Map pass the caller's map through unchanged, so base parameters are
 * present only if the caller put them there.
 */
package com.evvodor.game.sdk.network;

import android.widget.Toast;

import com.evvodor.game.sdk.ApiEndpoints;
import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.R;
import com.evvodor.game.sdk.network.response.PassportResponse;
import com.evvodor.game.sdk.network.response.PasswordResult;
import com.evvodor.game.sdk.util.AppUtils;
import com.evvodor.game.sdk.util.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 网络配置
 */

public class ApiClient {

    /**
     * Retrofit-generated proxy built once in the constructor; every request method delegates to
     * it.
     */
    private UserApi userApi;
    /**
     * Applied separately to the connect, read and write phases, so one call can take longer than
     * 60 s in total.
     */
    private static final long TIMEOUT_SECONDS = 60L;
    /**
     * Created on the first getInstance call and reused after that, so all requests share one
     * OkHttp connection pool.
     */
    private static ApiClient instance;


    /**
     * Private so getInstance is the only way to obtain a client; the base URL is read from
     * ApiEndpoints once here and stays fixed for this instance.
     */
    private ApiClient() {
        // Sends every log line from OkHttp to LogUtil under the tag "retrofit".
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                LogUtil.info("retrofit", message);
            }
        });
        // request bodies carry passwords and tokens, so they are not logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        // The interceptor is added as an application interceptor, so it logs each call once rather
        // than once per network hop.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(interceptor)
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS).build();
        // Gson parses typed results such as PassportResponse and PasswordResult; methods that
        // return ResponseBody get the raw body and parse it themselves. The Rx adapter lets
        // UserApi methods return Observable.
        this.userApi = new Retrofit.Builder().client(okHttpClient).baseUrl(ApiEndpoints.getBaseUrl()).
                addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build().create(UserApi.class);
    }

    private boolean checkNetworkAvailable() {
        boolean ret = AppUtils.isNetworkConnected();
        if (!ret) {
            Toast.makeText(GameSDK.getApplicationContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }
    /**
     * Returns a new HashMap on each call, so callers can add keys without affecting other
     * requests; a caller key that equals a base key replaces it. Retrofit rejects null values in a
     * field or query map when it builds the request, so every value must be non-null by
     * subscription time.
     */
    public Map<String, Object> buildBaseParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", GameSDK.appId);
        params.put("channelId", GameSDK.channelId);
        params.put(ApiEndpoints.ParamKeys.deviceIdParam, AppUtils.getDeviceId());
        params.put("from", "android");
        return params;
    }

    /**
     * All three values go in the form body next to the base parameters; success or failure reaches
     * the subscriber on the main thread.
     */
    public Observable<PasswordResult> modifyPassword(String email, String oldPassword, String newPassword) {
        Map<String, Object> params = buildBaseParams();
        params.put(ApiEndpoints.ParamKeys.emailParam, email);
        params.put(ApiEndpoints.ParamKeys.oldPasswordParam, oldPassword);
        params.put(ApiEndpoints.ParamKeys.newPasswordParam, newPassword);
        return this.userApi.modifyPassword(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends only the base parameters, with no credentials.
     */
    public Observable<PassportResponse> quickRegister() {
        Map<String, Object> params = buildBaseParams();
        return this.userApi.quickRegisterLogin(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The caller's map is sent as-is, without base parameters being added here.
     */
    public Observable<PassportResponse> checkSessionKey(Map<String, Object> params) {
        return userApi.checkSessionKey(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** 获取内容显示开关 */
    public Observable<ResponseBody> getContentDisplaySwitch(String packageName, String gameVer, String os) {
        // Adds package name, game version and OS to the base parameters under keys from
        // ApiEndpoints.
        Map<String, Object> params = buildBaseParams();
        params.put(ApiEndpoints.ParamKeys.packageNameKey, packageName);
        params.put(ApiEndpoints.ParamKeys.gameVerKey, gameVer);
        params.put(ApiEndpoints.ParamKeys.osKey, os);
        return userApi.getContentDisplaySwitch(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Like checkSessionKey, the caller builds the complete form map.
     */
    public Observable<PassportResponse> gumpLogin(Map<String, Object> params) {
        return userApi.gumpLogin(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * UserApi sends these as URL query parameters, not form fields, under the keys orderId and
     * purchaseID.
     */
    public Observable<ResponseBody> samsungPay(String orderNo, String purchaseId) {
        Map<String, Object> params = buildBaseParams();
        params.put("orderId", orderNo);
        params.put("purchaseID", purchaseId);
        return userApi.samsungPay(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The purchase data and its signature are sent as form fields named purchase and sig.
     */
    public Observable<ResponseBody> googlePay(String data, String sign) {
        Map<String, Object> params = buildBaseParams();
        params.put("purchase", data);
        params.put("sig", sign);
        return userApi.googlePay(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * No schedulers are applied and no base parameters are added: only userId and sessionKey are
     * sent, and the request runs on the thread where the caller subscribes.
     */
    public Observable<ResponseBody> logoutSession(String uid, String sessionkey) {
        return userApi.logoutSession(uid, sessionkey);
    }

    /**
     * Unlike modifyPassword, no old password is sent.
     */
    public Observable<PasswordResult> resetPassword(String email, String newPassword) {
        Map<String, Object> params = buildBaseParams();
        params.put(ApiEndpoints.ParamKeys.emailParam, email);
        params.put(ApiEndpoints.ParamKeys.newPasswordParam, newPassword);
        return userApi.resetPassword(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The token is sent under the key "token", the same key googleClientLogin uses.
     */
    public Observable<PassportResponse> facebookLogin(String token) {
        Map<String, Object> params = buildBaseParams();
        params.put("token", token);
        return userApi.facebookLogin(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The user name is sent under the email key and the password under the encrypt key from
     * ApiEndpoints.
     */
    public Observable<PassportResponse> gumpRegister(String userName, String password) {
        Map<String, Object> params = buildBaseParams();
        params.put(ApiEndpoints.ParamKeys.emailParam, userName);
        params.put(ApiEndpoints.ParamKeys.encryptParam, password);
        return userApi.gumpRegister(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same fields as googlePay plus orderId.
     */
    public Observable<ResponseBody> checkGooglePayResult(String data, String sign, String orderId) {
        Map<String, Object> params = buildBaseParams();
        params.put("purchase", data);
        params.put("sig", sign);
        params.put("orderId", orderId);
        return userApi.checkGooglePayResult(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns the raw body rather than PassportResponse, so the caller parses the login result
     * itself.
     */
    public Observable<ResponseBody> lineLogin(String accessToken, String refreshToken,String lineUserId) {
        Map<String, Object> params = buildBaseParams();
        params.put("accessToken", accessToken);
        params.put("refreshToken", refreshToken);
        params.put("lineUserId", lineUserId);
        return userApi.lineLogin(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends only the base parameters.
     */
    public Observable<ResponseBody> initGoogle() {
        Map<String, Object> params = buildBaseParams();
        return userApi.initGoogle(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The caller's map becomes the query string of a GET request.
     */
    public Observable<ResponseBody> generateOrderByGet(Map<String,Object> params) {
        return userApi.generateOrderByGet(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PassportResponse> googleClientLogin( String idToken) {
        Map<String, Object> params = buildBaseParams();
        params.put("token", idToken);
        return userApi.googleClientLogin(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Delegates to UserApi.checkPackageOnline; the caller's map is sent as form fields.
     */
    public Observable<ResponseBody> isPackageOnline(Map<String,Object> params) {
        return userApi.checkPackageOnline(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * These four values and the base parameters all go in the URL query string.
     */
    public Observable<ResponseBody> isShowPayWindow(String userId,String serverId,String roleId,String packageName) {
        Map<String, Object> params = buildBaseParams();
        params.put("userId",userId);
        params.put("serverId",serverId);
        params.put("roleId",roleId);
        params.put("packageName",packageName);
        return userApi.isShowPayWindow(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The caller's map is sent as URL query parameters on a POST.
     */
    public Observable<ResponseBody> generateOrder(Map<String,Object> params) {
        return userApi.generateOrder(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * All values become URL query parameters.
     */
    public Observable<ResponseBody> getPayInfo(String userId,String subPayGateId,String extraInfo,String product,
                                               String serverId,String roleId) {
        // Retrofit URL-encodes each value, so extraInfo may contain reserved characters without
        // breaking the URL.
        Map<String, Object> params = buildBaseParams();
        params.put("userId",userId);
        params.put("subPayGateId",subPayGateId);
        params.put("extraInfo",extraInfo);
        params.put("product",product);
        params.put("serverId",serverId);
        params.put("roleId",roleId);
        return userApi.getPayInfo(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
