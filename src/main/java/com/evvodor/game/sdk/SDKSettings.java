/*
 * Holds the SDK's configuration: debug and toast flags, an optional server base URL, guest login,
 * payment version and a bitmask of third-party sign-in providers. Package-private fields are read
 * directly within the package, as ApiEndpoints.getBaseUrl does with baseUrl and isDebug. The
 * deprecated boolean setters map onto requestThirdSupport and removeThirdSupport, which set or
 * clear bits without touching the others.
 */
package com.evvodor.game.sdk;

import com.evvodor.game.sdk.util.LogUtil;

public class SDKSettings {

    /**
     * Each provider is one bit (1, 8, 16), so values combine with |; THIRD_SUPPORT_FB |
     * THIRD_SUPPORT_LINE, for example, is 17.
     */
    public static final int THIRD_SUPPORT_FB = 1;
    public static final int THIRD_SUPPORT_GOOGLE = 1<<3;
    public static final int THIRD_SUPPORT_LINE = 1<<4;

    /**
     * Static and separate from isDebug: it changes the global LogUtil level, not which host is
     * used.
     */
    public static void enableDebugLogging(boolean isDebug) {LogUtil.currentLevel = isDebug ? LogUtil.DEBUG_LEVEL : LogUtil.INFO_LEVEL;}

    boolean isDebug = false;

    /** Where set, the SDK's server is here instead of at its release or debug host. */
    String baseUrl = null;

    int thirdSupportSpec = 0;

    public boolean enableGuest = true;

    PaymentVersion paymentVersion = PaymentVersion.V4;

    boolean debugToast = false;

    public PaymentVersion getPaymentVersion() {
        return paymentVersion;
    }

    public int getThirdSupportSpec() { return thirdSupportSpec; }

    /** bit counting **/
    public int getThirdSupportSum() {
        int ret = 0;
        // Each step clears the lowest set bit, so the loop runs once per enabled provider: 17
        // becomes 16 and then 0, giving 2. A negative mask skips the loop and gives 0.
        for (int i = thirdSupportSpec; i > 0; i &= i - 1) {ret += 1;}
        return ret;
    }

    public boolean isDebug() { return isDebug; }

    public boolean isDebugToast() { return debugToast; }

    public boolean isEnableGuest() { return enableGuest; }

    public boolean isFbEnable() { return ((thirdSupportSpec & THIRD_SUPPORT_FB)!=0); }

    public boolean isGoogleEnable() { return ((thirdSupportSpec & THIRD_SUPPORT_GOOGLE)!=0); }

    public boolean isLineEnable() { return ((thirdSupportSpec & THIRD_SUPPORT_LINE)!=0); }

    public void removeThirdSupport(int spec) { thirdSupportSpec = thirdSupportSpec & ~spec; }

    public void requestThirdSupport(int spec) { thirdSupportSpec = thirdSupportSpec | spec; }

    public void setDebug(boolean debug) { isDebug = debug; }

    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

    public void setDebugToast(boolean debugToast) { this.debugToast = debugToast; }

    public void setEnableGuest(boolean enableGuest) {
        this.enableGuest = enableGuest;
    }

    @Deprecated
    public void setFBEnable(boolean isFBEnable) {
        if (isFBEnable) requestThirdSupport(THIRD_SUPPORT_FB);
        else removeThirdSupport(THIRD_SUPPORT_FB);
    }

    @Deprecated
    public void setGoogleEnable(boolean isGoogleEnable) {
        if (isGoogleEnable) requestThirdSupport(THIRD_SUPPORT_GOOGLE);
        else removeThirdSupport(THIRD_SUPPORT_GOOGLE);
    }

    @Deprecated
    public void setLineEnable(boolean isLineEnable) {
        if (isLineEnable) requestThirdSupport(THIRD_SUPPORT_LINE);
        else removeThirdSupport(THIRD_SUPPORT_LINE);
    }

    public void setPaymentVersion(PaymentVersion version) {
        paymentVersion = version;
    }
}
