/*
 * Robolectric tests of the payment paths, run against the test server that AppTestBase provides.
 * Most tests set whether the server shows the pay window, log a guest in through the Unity-facing
 * MainActivity, send PayItem, and read result_code from the NotifyPayResult messages Unity
 * receives: 100 for paid, 502 for canceled, 501 for unpaid or refused. The web page, its return
 * link, Google Play billing, iapUsable and the external billing app each get their own test.
 */
package com.evvodor.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.evvodor.game.sdk.callback.RechargeCallback;
import com.evvodor.game.sdk.login.LoginActivity;
import com.evvodor.game.sdk.pay.ExternalPayHelper;
import com.evvodor.game.sdk.pay.GoogleBillingHelper;
import com.evvodor.game.sdk.web.JSPay;
import com.lormebex.sdk.AppTestBase;
import com.lormebex.sdk.MainActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PayTest extends AppTestBase {
    /**
     * Its item_id, bill_number and real_price reach the web page as product, extraInfo and amount,
     * as the first test checks.
     */
    private static final String ITEM = "{\"pay_type\":\"1\",\"item_id\":\"gem100\",\"real_price\":\"0.99\","
            + "\"bill_number\":\"bill-7\",\"server_id\":\"s1\",\"role_id\":\"r1\"}";

    /** The app started, and a player logged in as a guest. */
    private MainActivity loggedIn() {
        MainActivity main = startApp(true);
        main.Login();
        LoginActivity login = startNext(main, LoginActivity.class);
        idleUntil(() -> true);
        // Tapping ic_play is the guest login; waiting for NotifyLogin ensures the player is logged
        // in before any payment starts.
        login.findViewById(R.id.ic_play).performClick();
        awaitUnity("NotifyLogin");
        return main;
    }

    /** Unity's PayItem, up to the RechargeActivity that it starts. */
    private RechargeActivity pay(MainActivity main) {
        main.PayItem(ITEM);
        // PayItem starts RechargeActivity later, so the test waits for the started intent before
        // startNext builds that activity.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return startNext(main, RechargeActivity.class);
    }

    private static String payResult(int count) {
        // The count is the total number of NotifyPayResult messages expected so far in the test,
        // so waiting for it keeps an earlier payment's result from being read as this one's; the
        // third payment waits for 3.
        idleUntil(() -> unityMessages("NotifyPayResult").size() == count);
        try {
            return awaitUnity("NotifyPayResult").getString("result_code");
        } catch (org.json.JSONException e) {
            // The JSON failure becomes an AssertionError so callers need not declare the checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static WebView web(RechargeActivity recharge) {
        return recharge.findViewById(R.id.payment_web);
    }

    @Test
    public void webPayPageTakesThePurchaseAndCompletesWithItsOrder() throws Exception {
        // A shown pay window makes iapUsable answer false, which sends this payment to the web
        // page.
        server.setPayWindowShown(true);
        RechargeActivity recharge = pay(loggedIn());
        String url = shadowOf(web(recharge)).getLastLoadedUrl();
        Uri uri = Uri.parse(url);
        // The path is the /v4 of PaymentVersion.V4 followed by /p/index.do.
        assertTrue(url, url.startsWith(server.url() + "/v4/p/index.do?"));
        assertEquals("10001", uri.getQueryParameter("appId"));
        assertEquals(GameSDK.userId, uri.getQueryParameter("userId"));
        assertEquals("1", uri.getQueryParameter("channelId"));
        assertEquals("s1", uri.getQueryParameter("serverId"));
        assertEquals("r1", uri.getQueryParameter("roleId"));
        assertEquals("gem100", uri.getQueryParameter("product"));
        assertEquals("bill-7", uri.getQueryParameter("extraInfo"));
        assertEquals("0.99", uri.getQueryParameter("amount"));
        assertEquals("USD", uri.getQueryParameter("currency"));
        assertEquals("en_US", uri.getQueryParameter("locale"));

        String page;
        // The shadow WebView only records the URL, so the test fetches the page from the server
        // itself to find the order id.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The order id is O followed by digits; it is handed back through closeWin below as the
        // paid order.
        Matcher pay = Pattern.compile("Order (O\\d+)<").matcher(page);
        assertTrue(page, pay.find());
        // A link that no app on the device handles leaves the page as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web(recharge)).getWebViewClient().shouldOverrideUrlLoading(web(recharge), "sms:12345");
        assertTrue(!recharge.isFinishing());
        // The stand-in's page offers no way to pay: the test plays the paid page's part.
        ((JSPay) shadowOf(web(recharge)).getJavascriptInterface("sdk")).closeWin(pay.group(1), "paid", "bill-7");
        assertEquals("100", payResult(1));
        assertTrue(recharge.isFinishing());
    }

    @Test
    public void webPayCancelsWithoutAnOrderOnCloseAndOnBack() throws Exception {
        server.setPayWindowShown(true);
        MainActivity main = loggedIn();
        RechargeActivity first = pay(main);
        ((JSPay) shadowOf(web(first)).getJavascriptInterface("sdk")).closeWin("", "cancel", "");
        assertEquals("502", payResult(1));
        RechargeActivity second = pay(main);
        // The close button and the back key each cancel with 502 and finish the activity, so
        // results 2 and 3 belong to them.
        second.findViewById(R.id.close).performClick();
        assertEquals("502", payResult(2));
        assertTrue(second.isFinishing());
        RechargeActivity third = pay(main);
        third.onBackPressed();
        assertEquals("502", payResult(3));
        assertTrue(third.isFinishing());
    }

    @Test
    public void returnLinkShowsTheOrdersResultPage() {
        // The manifest must route this link to RechargeActivity; its path, O1234, becomes the oid
        // of the result page it loads.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("shay.ziye.leeo://com.evvodor.sdk/O1234"));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(RechargeActivity.class.getName(), target.activityInfo.name);
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, link).setup().get();
        assertEquals(server.url() + "/v4/p/result.do?oid=O1234", shadowOf(web(recharge)).getLastLoadedUrl());
    }

    @Test
    public void inAppPurchaseGoesToGooglePlayWhichEndsUnpaidHere() {
        // With the pay window hidden the purchase goes in-app; with no Play Store it ends as 501
        // and the activity finishes.
        server.setPayWindowShown(false);
        RechargeActivity recharge = pay(loggedIn());
        assertEquals("501", payResult(1));
        assertTrue(recharge.isFinishing());
    }

    @Test
    public void iapIsNotUsableForAPlayerTheServerDoesNotKnow() {
        // Only startApp ran, with no login; iapUsable is true only for code 100000 with isShow
        // false, so the server's answer for an unknown player gives false.
        server.setPayWindowShown(false);
        MainActivity main = startApp(true);
        AtomicReference<Boolean> usable = new AtomicReference<>();
        // The reference starts null, so the wait ends only when the callback has set it.
        GameSDK.iapUsable(main, "s1", "r1", usable::set);
        idleUntil(() -> usable.get() != null);
        assertEquals(false, usable.get());
    }

    @Test
    public void purchaseHandedToGoogleBillingIsCheckedWithTheServer() throws Exception {
        server.setPayWindowShown(false);
        RechargeActivity recharge = pay(loggedIn());
        Bundle extras = recharge.getIntent().getBundleExtra("payInfo");
        List<String> results = new ArrayList<>();
        GoogleBillingHelper helper = new GoogleBillingHelper(recharge, extras);
        helper.setRechargeCallback(new RechargeCallback() {
            @Override
            public void onPurchaseCompleted() {
                results.add("completed");
            }

            @Override
            public void onPurchaseCanceled() {
                results.add("canceled");
            }

            @Override
            public void onPurchaseError(int errorCode, String msg) {
                results.add("error " + errorCode);
            }
        });
        // Without a Play Store connection the billing setup fails at once with -31.
        helper.startBilling();
        assertEquals(List.of("error -31"), results);
        // The order arrives; with no Play Store here its purchase flow fails too.
        helper.requestOrder();
        idleUntil(() -> results.size() == 2);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        // A purchase whose productId, other, differs from the order's gem100 is rejected with -30.
        helper.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(
                "{\"productId\":\"other\",\"purchaseToken\":\"t1\",\"purchaseState\":0}", "sig")));
        idleUntil(() -> results.size() == 3);
        // The purchase for gem100 in state 0 is the one that completes.
        helper.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(
                "{\"productId\":\"gem100\",\"purchaseToken\":\"t2\",\"purchaseState\":0}", "sig")));
        idleUntil(() -> results.size() == 4);
        assertEquals(List.of("error -31", "error -31", "error -30", "completed"), results);
    }

    private static void installBillingApp(boolean installed) {
        // The server always reports the package online; only an installed app also gets a package
        // entry and an activity for the gpt.game.tool.BILLING action.
        server.setBillingApp("com.example.billing", true);
        if (installed) {
            android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
            app.packageName = "com.example.billing";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.billing";
            info.activityInfo.name = "com.example.billing.PayActivity";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent("gpt.game.tool.BILLING").setPackage("com.example.billing"), info);
        }
    }

    @Test
    public void externalBillingAppTakesTheOrderAndItsResultIsReported() {
        server.setPayWindowShown(false);
        installBillingApp(true);
        MainActivity main = loggedIn();
        String[] expected = {"100", "502", "501"};
        // RESULT_OK maps to 100, RESULT_CANCELED to 502, and any other code, here 5, to 501.
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED, 5};
        for (int i = 0; i < results.length; i++) {
            RechargeActivity recharge = pay(main);
            AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
            idleUntil(() -> {
                // Drains every intent started for a result and keeps the one with the external
                // helper's request code.
                for (ShadowActivity.IntentForResult r; (r = shadowOf(recharge).getNextStartedActivityForResult()) != null; ) {
                    if (r.requestCode == ExternalPayHelper.REQUEST_CODE) {
                        started.set(r);
                    }
                }
                return started.get() != null;
            });
            ShadowActivity.IntentForResult billing = started.get();
            assertEquals("com.example.billing", billing.intent.getPackage());
            assertEquals("gem100", billing.intent.getStringExtra("skuId"));
            // The orderId extra must name an order the server holds, so the order is made before
            // the billing app starts.
            assertNotNull(server.order(billing.intent.getStringExtra("orderId")));
            shadowOf(recharge).clearNextStartedActivities();
            // The billing app's result goes back under the intent that started it.
            shadowOf(recharge).receiveResult(billing.intent, results[i], null);
            assertEquals(expected[i], payResult(i + 1));
            assertTrue(recharge.isFinishing());
        }
        // The player logs out before the order is made, and the server refuses it.
        main.PayItem(ITEM);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Logging out between PayItem and building RechargeActivity makes the order request come
        // from no player, so the server refuses it.
        main.Logout();
        awaitUnity("NotifyLogout");
        RechargeActivity refused = startNext(main, RechargeActivity.class);
        // The payments in the loop gave results 1 to 3, so the refusal is the fourth.
        assertEquals("501", payResult(results.length + 1));
        assertTrue(refused.isFinishing());
    }

    @Test
    public void externalBillingAppNotInstalledOpensItsMarketPage() {
        server.setPayWindowShown(false);
        // The server says the billing app is online but it is not installed, so iap opens its
        // market page and reports an error, which Unity sees as 501.
        installBillingApp(false);
        MainActivity main = loggedIn();
        main.PayItem(ITEM);
        assertEquals("501", payResult(1));
        // The market page is opened from the game's activity, and no RechargeActivity is started.
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.example.billing", market.getDataString());
    }
}
