/*
 * Exposes payment calls to a recharge web page. The page can check for Google Play, report its
 * page version, start a Google Play purchase through GoogleBillingHelper, or close the window.
 * Closing ends the RechargeActivity and reports a cancel or a completion to
 * GameSDK.rechargeCallback. The constructor casts the context, so it must be a RechargeActivity.
 */
package com.evvodor.game.sdk.web;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evvodor.game.sdk.ApiEndpoints;
import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.RechargeActivity;
import com.evvodor.game.sdk.util.AppUtils;
import com.evvodor.game.sdk.util.LogUtil;
import com.evvodor.game.sdk.pay.GoogleBillingHelper;

public class JSPay {

    private static final String TAG = "JSPay";
    private WebView web;
    private String webVer;
    private RechargeActivity context;
    private String generateOrderUrlQuery;


    public JSPay(Context context, WebView web, String urlQuery) {
        this.context = (RechargeActivity) context;
        this.generateOrderUrlQuery = urlQuery;
        this.web = web;
    }

    /**
     * A null or empty oid counts as canceled; any non-empty oid counts as completed, whatever
     * status says. finish is only requested first, so the callback still runs afterwards.
     */
    @JavascriptInterface
    public void closeWin(String oid, String status, String extraInfo) {
        context.finish();
        if (GameSDK.rechargeCallback != null) {
            if (TextUtils.isEmpty(oid)) {
                GameSDK.rechargeCallback.onPurchaseCanceled();
            } else {
                GameSDK.rechargeCallback.onPurchaseCompleted();
            }
        }
    }

    /**
     * Only logs; no payment starts and no callback fires.
     */
    @JavascriptInterface()
    public void payWithBlue(final int payGateId, final int price, final String cardNo, final String roleId) {
        LogUtil.info(TAG, "Blue payment has been not supported!");
    }

    @JavascriptInterface
    public boolean hasGP() {
        return AppUtils.isGooglePlayInstalled();
    }

    @JavascriptInterface
    public void webVer(String webVer) {
        this.webVer = webVer;
    }


    /**
     * amount must parse as a float, e.g. "4.99" gives 4.99f; a non-numeric string throws
     * NumberFormatException out of the bridge call. gpPubKey is not read.
     */
    @JavascriptInterface
    public void payWithGP(String gpPubKey, String skuId, String amount, String roleId) {
        if (context != null) {
            Bundle data = new Bundle();
            data.putString(ApiEndpoints.ParamKeys.productKey, skuId);
            data.putString(ApiEndpoints.ParamKeys.serverIdKey, "");
            data.putString(ApiEndpoints.ParamKeys.extraInfoKey, "");
            data.putString(ApiEndpoints.ParamKeys.roleIdKey, roleId);
            data.putFloat(ApiEndpoints.ParamKeys.amountKey, Float.valueOf(amount));
            GoogleBillingHelper googleBillingHelper = new GoogleBillingHelper(context, data);
            // The helper is registered as an observer of the activity's lifecycle before billing
            // starts, so it receives that activity's lifecycle events.
            context.getLifecycle().addObserver(googleBillingHelper);
            googleBillingHelper.setRechargeCallback(GameSDK.rechargeCallback);
            googleBillingHelper.startBilling();
        }
    }

}
