/*
 * Declares the server calls Retrofit turns into HTTP requests; each path starts with "/", so it
 * replaces any path in the base URL. Methods with FormUrlEncoded and FieldMap send their map as a
 * form body, while methods with QueryMap put it in the URL. Typed return values are parsed by
 * Gson, and ResponseBody results are left raw for the caller.
 */
package com.evvodor.game.sdk.network;

import com.evvodor.game.sdk.network.response.PassportResponse;
import com.evvodor.game.sdk.network.response.PasswordResult;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * 网络API
 */

public interface UserApi {
    /**
     * Login with account credentials; the whole form is built by the caller.
     */
    @POST("/v5/gump/login.do")
    @FormUrlEncoded
    Observable<PassportResponse> gumpLogin(@FieldMap Map<String, Object> map);

    @POST("/v5/facebook/checklogin.do")
    @FormUrlEncoded
    Observable<PassportResponse> facebookLogin(@FieldMap Map<String, Object> params);

    @POST("/v5/user/mod_passwd.do")
    @FormUrlEncoded
    Observable<PasswordResult> modifyPassword(@FieldMap Map<String, Object> params);

    @POST("/v5/user/reset_passwd.do")
    @FormUrlEncoded
    Observable<PasswordResult> resetPassword(@FieldMap Map<String,Object> params);
    @POST("/v5/gump/reg.do")
    @FormUrlEncoded
    Observable<PassportResponse> gumpRegister(@FieldMap Map<String, Object> map);
    @POST("/v5/check/session_key.do")
    @FormUrlEncoded
    Observable<PassportResponse> checkSessionKey(@FieldMap Map<String, Object> map);

    @POST("/v5/quick/reg_login.do")
    @FormUrlEncoded
    Observable<PassportResponse> quickRegisterLogin(@FieldMap Map<String, Object> map);

    /**
     * Takes two fixed fields instead of a map, so no base parameters are sent.
     */
    @POST("/v5/loginout/session_key.do")
    @FormUrlEncoded
    Observable<ResponseBody> logoutSession(@Field("userId") String userId, @Field("sessionKey") String sessionKey);

    @POST("/v5/google/client_login.do")
    @FormUrlEncoded
    Observable<PassportResponse> googleClientLogin(@FieldMap Map<String, Object> params);

    @POST("/v5/check/line_login.do")
    @FormUrlEncoded
    Observable<ResponseBody> lineLogin(@FieldMap Map<String, Object> map);
    /**
     * No form body; every parameter goes in the URL query string.
     */
    @POST("/pay/is_show_pay_win.do")
    Observable<ResponseBody> isShowPayWindow(@QueryMap Map<String, Object> params);
    /**
     * POST with its parameters in the query string; generateOrderByGet reaches a different path
     * through GET.
     */
    @POST("/v2/order/generate.do")
    Observable<ResponseBody> generateOrder(@QueryMap Map<String, Object> map);

    @POST("/pay/get_pay_info.do")
    Observable<ResponseBody> getPayInfo(@QueryMap Map<String, Object> map);
    /**
     * Parameters go in the query string of a GET request.
     */
    @GET("/v1/order/generate.do")
    Observable<ResponseBody> generateOrderByGet(@QueryMap Map<String, Object> map);
    @POST("/v1/init_google.do")
    @FormUrlEncoded
    Observable<ResponseBody> initGoogle(@FieldMap Map<String, Object> params);

    /**
     * Reached from ApiClient.isPackageOnline.
     */
    @POST("/v2/package/is_online.do")
    @FormUrlEncoded
    Observable<ResponseBody> checkPackageOnline(@FieldMap Map<String, Object> params);
    @POST("/v1/pay/gp.do")
    @FormUrlEncoded
    Observable<ResponseBody> googlePay(@FieldMap Map<String, Object> params);
    /**
     * Unlike googlePay, this call sends its parameters in the query string rather than as a form.
     */
    @POST("/v1/pay/samsung.do")
    Observable<ResponseBody> samsungPay(@QueryMap Map<String, Object> params);

    /**
     * Gson is not applied to the ResponseBody result, so the caller reads the verification result
     * itself.
     */
    @POST("/v1/pay/gp3/result.do")
    @FormUrlEncoded
    Observable<ResponseBody> checkGooglePayResult(@FieldMap Map<String, Object> params);

    /** 获取内容显示开关 */
    @POST("/content_display_switch.do")
    @FormUrlEncoded
    Observable<ResponseBody> getContentDisplaySwitch(@FieldMap Map<String, Object> params);

}
