/*
 * Runs one purchase inside a single Activity and chooses the flow from the launch intent's extras.
 * The flow is a WebView payment page, a result page for a returning order, Google Play billing
 * through GoogleBillingHelper, or an external flow through ExternalPayHelper. The WebView path
 * builds a URL from GameSDK's ids, the payInfo Bundle and the device locale. It exposes a JSPay
 * object to page scripts under the name sdk and keeps in-page navigation to the SDK's own host.
 * Outcomes reach GameSDK.rechargeCallback as completed, canceled or error, read from that static
 * field each time. A later intent whose data URI has host com.evvodor.sdk switches the page to
 * that order's result.
 */
package com.evvodor.game.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.evvodor.game.sdk.callback.RechargeCallback;
import com.evvodor.game.sdk.pay.ExternalPayHelper;
import com.evvodor.game.sdk.pay.GoogleBillingHelper;
import com.evvodor.game.sdk.util.AppUtils;
import com.evvodor.game.sdk.util.LogUtil;
import com.evvodor.game.sdk.web.JSPay;

import java.net.URLEncoder;
import java.util.Locale;

/** Hosts the web payment page and the in-app billing flows. */
public class RechargeActivity extends AppCompatActivity {

    private final static String logTag = "RechargeActivity";

    private ProgressBar progressBar;

    private WebView webView;

    private ImageView closeButton;

    /**
     * Shows the spinner while a page loads and routes every link the page follows.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.debug(logTag, "The webview is going to load url:" + url);
            try {
                // sms: links go to a messaging app via ACTION_SENDTO, and LINE Pay web URLs open
                // outside the WebView. http or https URLs on the SDK's own host stay inside.
                // Anything else, such as another web host or an app scheme, is handed to the
                // system as ACTION_VIEW.
                if (url.startsWith("sms:")) {
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                    sendIntent.setData(Uri.parse(url));
                    startActivity(sendIntent);
                } else if (url.startsWith("https://web-pay.line.me")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    view.getContext().startActivity(intent);
                } else if ((url.startsWith("http://") || url.startsWith("https://")) && isPaymentHost(url)) {
                    view.loadUrl(url);
                } else {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                // No app handles the link: the payment page stays
                LogUtil.debug(logTag, "No app for url:" + url);
            }
            // Returning true in every branch means the WebView loads only what this method chose,
            // through the explicit loadUrl, and never the original link as well.
            return true;
        }
    };

    private boolean isPaymentHost(String url) {
        String host = Uri.parse(url).getHost();
        String baseHost = Uri.parse(ApiEndpoints.getBaseUrl()).getHost();
        return host != null && host.equalsIgnoreCase(baseHost);
    }

    /**
     * Finishes before reporting, and the error it sends carries code -1; with no callback
     * registered, finishing is the only effect.
     */
    private void finishWithError(String errorMsg) {
        finish();
        RechargeCallback cb = GameSDK.rechargeCallback;
        if (cb!=null) cb.onPurchaseError(-1, errorMsg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent it = getIntent();
        // inflateView (default true) selects the WebView flows. Only when it is false does online
        // (default false) choose Google billing over the external flow.
        boolean inflateWebView = it.getBooleanExtra("inflateView", true);
        boolean isGooglePlay = it.getBooleanExtra("online", false);
        if (inflateWebView) {
            // A launch intent that carries a result data URI shows the result page instead of
            // starting a new payment.
            String resultPath = extractResultPath(getIntent());
            if (resultPath!=null) loadResultPage(resultPath);
            else loadPaymentPage();
        } else {
            if (isGooglePlay) startGoogleBilling();
            else startPurchase();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents whose data URI has host com.evvodor.sdk do anything here; any other intent
        // leaves the current page as it is.
        String resultPath = extractResultPath(intent);
        if (resultPath!=null) loadResultPage(resultPath);
    }

    /** Load payment page into webview according to the parameters
     *
     * To make the payment work, other than constructing the parameters, we need to set #sdk js interface for the webview.
     *
     * @see JSPay for js interface methods
     * */
    private void loadPaymentPage() {
        initWebView(true);
        String version = GameSDK.getSettings().getPaymentVersion().toString();
        StringBuilder sb = new StringBuilder(ApiEndpoints.getBaseUrl());
        sb.append(version);
        sb.append(isLandscape() ? "/wide" : "");
        sb.append("/p/index.do");

        StringBuilder urlParams = new StringBuilder();

        /** Start to construct parameters for web payment. */
        urlParams.append("?");

        urlParams.append(ApiEndpoints.ParamKeys.appIdKey + "=" + GameSDK.appId);
        urlParams.append("&" + ApiEndpoints.ParamKeys.userIdKey + "=" + GameSDK.userId);

        // The launching intent must carry this Bundle, because getBundleExtra gives null without
        // it and the next call then throws. A missing amount reads as 0.0.
        Bundle payInfo = getIntent().getBundleExtra(ApiEndpoints.ParamKeys.payInfoKey);
        String serverId = payInfo.getString(ApiEndpoints.ParamKeys.serverIdKey);
        String roleId = payInfo.getString(ApiEndpoints.ParamKeys.roleIdKey);
        String product = payInfo.getString(ApiEndpoints.ParamKeys.productKey);
        String extraInfo = payInfo.getString(ApiEndpoints.ParamKeys.extraInfoKey);
        String currency = payInfo.getString("currency");
        float amount = payInfo.getFloat(ApiEndpoints.ParamKeys.amountKey);

        urlParams.append("&" + ApiEndpoints.ParamKeys.channelIdKey + "=");
        urlParams.append(GameSDK.channelId);
        urlParams.append("&" + ApiEndpoints.ParamKeys.fromKey + "=android");
        urlParams.append("&" + ApiEndpoints.ParamKeys.serverIdKey + "=");
        urlParams.append(serverId);
        urlParams.append("&" + ApiEndpoints.ParamKeys.roleIdKey + "=");
        urlParams.append(roleId);
        urlParams.append("&" + ApiEndpoints.ParamKeys.productKey + "=");
        // product and extraInfo are URL-encoded and must be non-null, since URLEncoder.encode
        // throws on null. serverId, roleId and currency are appended as they are.
        urlParams.append(URLEncoder.encode(product));
        urlParams.append("&" + ApiEndpoints.ParamKeys.extraInfoKey + "=");
        urlParams.append(URLEncoder.encode(extraInfo));
        urlParams.append("&sdk_ver=");
        urlParams.append("4.9.1");
        urlParams.append("&operator=");
        urlParams.append(AppUtils.getEncodedOperator());
        urlParams.append("&" + ApiEndpoints.ParamKeys.amountKey + "=");
        // Amount, currency and locale are appended only to sb, so the urlParams string that JSPay
        // receives ends at the empty amount= entry.
        sb.append(urlParams);
        sb.append(amount);
        sb.append("&currency=");
        sb.append(currency);
        sb.append("&locale=");
        // Gives for example en_US; a locale without a country yields en_ with nothing after the
        // underscore.
        String country = Locale.getDefault().getCountry();
        sb.append(Locale.getDefault().getLanguage() + "_" + country);

        // Set javascript interface for the payment page to use
        JSPay jsPay = new JSPay(RechargeActivity.this, webView, urlParams.toString());
        // Registered before loadUrl so that scripts on the page find window.sdk when they run.
        webView.addJavascriptInterface(jsPay, "sdk");

        LogUtil.debug(logTag, "payment url:" + sb.toString());
        webView.loadUrl(sb.toString());
    }

    public void startPurchase() {
        ExternalPayHelper.startPay(this, getIntent().getBundleExtra(ApiEndpoints.ParamKeys.payInfoKey),new ExternalPayHelper.ActionCallback() {
            @Override
            public void onActionDone(int action, Object... args) {
                // Only PAY_RESULT is handled, with args[0] holding an Activity result code.
                // RESULT_OK completes, RESULT_CANCELED cancels and any other code reports error
                // -1; each of these cases then finishes the activity.
                switch (action) {
                // The payment result carries the result code
                case PAY_RESULT:
                    int resultCode = (int)args[0];
                    switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (GameSDK.rechargeCallback!=null) GameSDK.rechargeCallback.onPurchaseCompleted();
                        break;
                    case Activity.RESULT_CANCELED:
                        if (GameSDK.rechargeCallback!=null) GameSDK.rechargeCallback.onPurchaseCanceled();
                        break;
                    default:
                        if (GameSDK.rechargeCallback!=null)
                            GameSDK.rechargeCallback.onPurchaseError(-1, "Can't complete the google play iap.");
                    }
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent event) {
        // ExternalPayHelper sees the result first; when it returns true, the result was its own
        // and default handling is skipped.
        if (ExternalPayHelper.onActivityResult(requestCode, resultCode, event)) return;
        super.onActivityResult(requestCode, resultCode, event);
    }


    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. With no history, or with no WebView in the billing
        // flows, it reports a cancel and lets the default back finish the activity.
        if ((webView == null) || !webView.canGoBack()) {
            if (GameSDK.rechargeCallback!=null) GameSDK.rechargeCallback.onPurchaseCanceled();
            super.onBackPressed();
        } else webView.goBack();
    }

    private boolean isLandscape() {
        return (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);
    }

    private String extractResultPath(Intent intent) {
        Uri uri = intent.getData();
        // Example: a data URI with host com.evvodor.sdk and path /12345 gives /12345. Any other
        // host, or no data at all, gives null.
        if (uri!=null && "com.evvodor.sdk".equals(uri.getHost()))
            return uri.getPath();
        else return null;
    }

    private void loadResultPage(String resultPath) {
        // A path of just / (length 1) carries no order id and is ignored. /12345 loads
        // result.do?oid=12345 once the leading slash is stripped.
        if (resultPath.length()>1) {
            // The WebView exists only if a web flow already ran, so a result that arrives during a
            // billing flow builds the layout here.
            if (webView == null) initWebView(true);
            // JSPay gets null instead of the purchase query that loadPaymentPage builds.
            JSPay jsPay = new JSPay(RechargeActivity.this, webView, null);
            webView.addJavascriptInterface(jsPay, "sdk");

            String version = GameSDK.getSettings().getPaymentVersion().toString();
            webView.loadUrl(ApiEndpoints.getBaseUrl() + version + "/p/result.do?oid=" + resultPath.substring(1));
        }
    }

    private void initWebView(boolean isDisplayed) {
        // With false, nothing is set up and webView stays null; both callers here pass true.
        if (!isDisplayed) return;

        setContentView(R.layout.pay_container);
        webView = findViewById(R.id.payment_web);
        closeButton = findViewById(R.id.close);
        progressBar = findViewById(R.id.loading_prog);

        // Closing is reported as a cancel, the same as backing out with no history.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GameSDK.rechargeCallback!=null) GameSDK.rechargeCallback.onPurchaseCanceled();
                finish();
            }
        });

        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http subresources, and third-party
            // cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        webView.getSettings().setAppCacheEnabled(true);
        String appCachePath = getDir("cache", MODE_PRIVATE).getPath();
        webView.getSettings().setAppCachePath(appCachePath);
        // 20971520 bytes is 20 MiB, stored under the app-private cache directory.
        webView.getSettings().setAppCacheMaxSize(20971520);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // This replaces the LOAD_NO_CACHE set earlier, so pages load with the default cache
        // policy; DOM storage is enabled a second time with the same value.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        try {
            // Removes these interface names if they are present; any exception is swallowed so
            // setup continues.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        } catch (Exception e) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
    }

    public void startGoogleBilling() {
            LogUtil.debug(logTag, "Starting iab v3...");
        Bundle payInfo = getIntent().getBundleExtra(ApiEndpoints.ParamKeys.payInfoKey);
        GoogleBillingHelper billingHelper = new GoogleBillingHelper(this, payInfo);
        // Observing the lifecycle lets the helper follow this activity's lifecycle events. The
        // callback is set before startBilling so that billing results have a target.
        getLifecycle().addObserver(billingHelper);
        billingHelper.setRechargeCallback(GameSDK.rechargeCallback);
        billingHelper.startBilling();
    }

}
