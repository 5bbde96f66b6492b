/*
 * Gathers the SDK's server addresses and wire names in one place. getBaseUrl picks the host from
 * the current SDKSettings, and callers such as RechargeActivity append a path constant to it to
 * form a request URL. The nested classes hold integer error codes, built as offsets from one base
 * value, and the string keys used for request parameters and for the payInfo Bundle. No
 * per-request state is kept here; getBaseUrl follows whatever settings GameSDK returns at call
 * time.
 */
package com.evvodor.game.sdk;

public class ApiEndpoints {

    /**************** Host ****************/

    public static String getBaseUrl() {
        SDKSettings settings = GameSDK.getSettings();
        return settings.baseUrl != null ? settings.baseUrl : settings.isDebug ? debugHost : releaseHost;
    }

    public static final String releaseHost = "https://api.gamesdk.example";

    public static final String debugHost = "http://dev.gamesdk.example";

    /**************** Paths ****************/

    /* Account Module */
    public static final String quickLoginPath = "/v5/quick/reg_login.do";
    /**
     * Paths are relative to getBaseUrl and begin with a slash, since the hosts carry no trailing
     * one; version segments such as /v5 are part of each path.
     */
    public static final String registerPath = "/v5/gump/reg.do";
    public static final String loginPath = "/v5/gump/login.do";
    public static final String sessionCheckPath = "/v5/check/session_key.do";
    public static final String facebookLoginPath = "/facebook/loginsdk.do";
    public static final String vkLoginPath = "/v5/vk/login.do";
    public static final String facebookParamPath = "/v1/facebookparam.do";

    public static final String initSdkPath = "/v2/init/sdk.do";

    public static final String changePasswordPath = "/v5/user/mod_passwd.do";
    public static final String resetPasswordPath = "/v5/user/reset_passwd.do";

    public static final String facebookInitLoginPath = "/v5/facebook/init_login.do";
    public static final String facebookCheckLoginPath = "/v5/facebook/checklogin.do";
    public static final String contentDisplaySwitchPath = "/content_display_switch.do";
    public static final String googleInitLoginPath = "/v5/google/init_login.do";
    public static final String googleClientLoginPath = "/v5/google/client_login.do";
    public static final String wechatAccessTokenPath = "/wechat/update/accesstoken.do";
    public static final String wechatCheckLoginPath = "/v5/check/wechat_login.do";
    public static final String lineInitLoginPath = "/v5/line/init_login.do";
    public static final String lineCheckLoginPath = "/v5/check/line_login.do";


    /* Payment Module */
    public static final String initGooglePath = "/v1/init_google.do";
    public static final String orderGeneratePath = "/v1/order/generate.do";
    public static final String payBaseDataPath = "/v2/pay/baseData.do";
    public static final String mycardBillingInfoPath = "/v1/pay/mycard_billing_info.do";
    public static final String payPath = "/p/pay.do";
    public static final String googlePayPath = "/v1/pay/gp.do";
    public static final String appExchangePath = "/v1/pay/appExchange.do";

    public final static class Counter {
        public static int count = 0;
    }

    public final static class ErrorCodes {
        /**
         * Every other code is this base plus a small offset, so errorLoginFailed is base + 10 and
         * errorPayCancelled is base + 16. A new code needs an offset other than 10, 11, 12, 15 and
         * 16.
         */
        public final static int errorGeneral = 0x186A0;
        public final static int errorLoginFailed = errorGeneral + 0x0A;
        public final static int errorSessionInvalid = errorGeneral + 0x0B;
        public final static int errorAccountLocked = errorGeneral + 0x0C;
        public final static int errorPayFailed = errorGeneral + 0x0F;
        public final static int errorPayCancelled = errorGeneral + 0x10;
    }

    /**
     * Request and response parameter keys.
     */
    public final static class ParamKeys {

        /**
         * The purchase Bundle read by RechargeActivity is keyed by payInfoKey, serverIdKey,
         * roleIdKey, productKey, extraInfoKey and amountKey, so a sender must use these exact
         * strings. Unlike the final keys further down, these fields can be reassigned, and a new
         * value would apply to every later use.
         */
        public static String codeKey = "code";
        public static String msgKey = "msg";
        public static String emailParam = "email";
        public static String passwordParam = "passwd";
        public static String oldPasswordParam = "oldPwd";
        public static String newPasswordParam = "newPwd";
        public static String encryptParam = "encrypt";
        public static String deviceIdParam = "deviceId";
        public static String serialNoKey = "serialNo";
        public static String pinNoKey = "pinNo";
        public static String subPayGateIdKey = "subPayGateId";
        public static String productKey = "product";
        public static String serverIdKey = "serverId";
        public static String roleIdKey = "roleId";
        public static String amountKey = "amount";
        public static String extraInfoKey = "extraInfo";
        public static String payInfoKey = "payInfo";
        public static String paymentKey = "payment";

        public static String gpKeyParam = "gp_key";
        public static String gpSkuIdParam = "gp_skuId";

        public final static String appIdKey = "appId";

        public final static String channelIdKey = "channelId";

        public final static String userIdKey = "userId";

        public final static String sessionKeyName = "sessionKey";

        public final static String fromKey = "from";

        public final static String appKeyName = "appKey";

        public final static String orderIdKey = "orderId";

        public static String oidKey = "oid";

        public static String serviceIdKey = "serviceId";

        public static String urlKey = "url";
        public static String urlQueryKey = "url_query";
        public static String packageNameKey = "package_name";
        public static String gameVerKey = "game_ver";
        public static String osKey = "os";

    }
}
