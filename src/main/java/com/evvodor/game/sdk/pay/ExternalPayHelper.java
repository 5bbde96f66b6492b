/*
 * Hands game payments off to a separate billing app. checkPackageOnline asks the server whether
 * that app is available and stores the package name the server returns in the static packageName,
 * which createBillingIntent, hasBillingApp and openMarket all read, so it must run first. startPay
 * saves the callback, sends the payment fields to the server to create an order, then launches the
 * billing app for a result with the returned order and product ids. The host activity must forward
 * its results to onActivityResult, which passes the result code to the saved callback as
 * PAY_RESULT.
 */
package com.evvodor.game.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evvodor.game.sdk.ApiEndpoints;
import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.network.ApiClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public class ExternalPayHelper {
    private static final String TAG = "ExternalPayHelper";

    /**
     * Request code passed to startActivityForResult in startPay; onActivityResult only claims
     * results carrying this value.
     */
    public final static int REQUEST_CODE = 38470;

    /**
     * Target package of the billing intent, set from the checkPackageOnline reply and null until
     * then.
     */
    public static String packageName;

    /**
     * Restricts the custom billing action to packageName, so only that app can receive it; while
     * packageName is null, setPackage applies no package restriction.
     */
    private static Intent createBillingIntent() {
        Intent intent = new Intent("gpt.game.tool.BILLING");
        intent.setPackage(packageName);
        return intent;
    }

    public interface ActionCallback {
        public final static int CHECK_ONLINE = 1;
        public final static int PAY_RESULT = 2;

        /**
         * Called with CHECK_ONLINE and one Boolean, or with PAY_RESULT and one Integer activity
         * result code.
         */
        void onActionDone(int action, Object... args);
    }

    /**
     * Saved by the latest startPay and read later by onActivityResult, so a new startPay replaces
     * the previous callback.
     */
    private static ActionCallback callback;

    /**
     * The packageName parameter shadows the static field; the field is updated only from the
     * server reply in onNext, not from this argument.
     */
    public static void checkPackageOnline(String packageName, final ActionCallback callback) {
        Map<String,Object> parameters = ApiClient.getInstance().buildBaseParams();
        parameters.put("packageName", packageName);
        ApiClient.getInstance().isPackageOnline(parameters)
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network failure is reported as the app not being online.
                        if(callback!=null){
                            callback.onActionDone(ActionCallback.CHECK_ONLINE,false);
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            JSONObject json = new JSONObject(responseBody.string());
                            // Only a reply whose code equals 100000 updates packageName and
                            // reaches the callback; any other code or a parse failure produces no
                            // callback at all.
                            if(100000 == json.optInt("code")){
                                boolean isOnline = json.optBoolean("isOnline");
                                ExternalPayHelper.packageName = json.optString("packageName");
                                if(callback!=null){
                                    callback.onActionDone(ActionCallback.CHECK_ONLINE,isOnline);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * extras must hold strings under the server, product, extra info and role keys, since
     * URLEncoder.encode throws NullPointerException on a null value.
     */
    public static void startPay(final Activity activity, final Bundle extras, final ActionCallback callback) {
        ExternalPayHelper.callback = callback;
        String urlParam = "appId=" + GameSDK.appId;
        urlParam += "&userId=" + GameSDK.userId;
        String serverInfo = extras.getString(ApiEndpoints.ParamKeys.serverIdKey);
        String productInfo = extras.getString(ApiEndpoints.ParamKeys.productKey);
        String extraInfo = extras.getString(ApiEndpoints.ParamKeys.extraInfoKey);
        String roleId = extras.getString(ApiEndpoints.ParamKeys.roleIdKey);
        // A missing amount reads as 0.0f and is sent as "0.0".
        String amount = String.valueOf(extras.getFloat(ApiEndpoints.ParamKeys.amountKey));
        urlParam += "&channelId=" + GameSDK.channelId;
        urlParam += "&" + ApiEndpoints.ParamKeys.serverIdKey + "=" + URLEncoder.encode(serverInfo);
        urlParam += "&" + ApiEndpoints.ParamKeys.productKey + "=" + URLEncoder.encode(productInfo);
        urlParam += "&" + ApiEndpoints.ParamKeys.extraInfoKey + "=" + URLEncoder.encode(extraInfo);
        urlParam += "&sdk_ver=4.9.1";
        urlParam += "&" + ApiEndpoints.ParamKeys.amountKey + "=" + amount;
        urlParam += "&payType=Google";
        urlParam += "&" + ApiEndpoints.ParamKeys.subPayGateIdKey + "=" + "1003000";
        urlParam += "&" + ApiEndpoints.ParamKeys.roleIdKey + "=" + URLEncoder.encode(roleId);

        urlParam += "&" + "from=android_pack";
        // split the query string back into key/value request parameters
        String[] dataArray = urlParam.replace("?","").split("&");
        Map<String, Object> pairs = new HashMap<String, Object>();
        for (String item : dataArray) {
            String[] keyValue = item.split("=");
            pairs.put(keyValue[0], keyValue.length>1?keyValue[1]:"");
        }
        ApiClient.getInstance().generateOrder(pairs)
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error generating order. " + e.getMessage());
                        if (callback != null) {
                            // An order creation failure is reported as PAY_RESULT with
                            // RESULT_FIRST_USER, so callers can tell it apart from RESULT_OK and
                            // RESULT_CANCELED.
                            callback.onActionDone(ActionCallback.PAY_RESULT, Activity.RESULT_FIRST_USER);
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        if (responseBody != null) {
                            Log.i(TAG, "/v1/order/generate.do response:" + responseBody);
                            JSONObject json = null;
                            try {
                                json = new JSONObject(responseBody.string());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (json != null && json.optInt("code") == 100000) {
                                String orderId = json.optJSONObject("data").optString("orderId");
                                String productId = json.optJSONObject("data").optString("payKitProductId");
                                // On success the billing app receives appId, channelId, skuId and
                                // orderId, and its result comes back through onActivityResult.
                                Intent intent = createBillingIntent();
                                intent.putExtra("appId", GameSDK.appId);
                                intent.putExtra("channelId", GameSDK.channelId);
                                intent.putExtra("skuId", productId);
                                intent.putExtra("orderId", orderId);
                                activity.startActivityForResult(intent, REQUEST_CODE);
                            } else if (callback != null) {
                                callback.onActionDone(ActionCallback.PAY_RESULT, Activity.RESULT_FIRST_USER);
                            }
                        }
                    }
                });
    }

    /**
     * Returns true when the result belongs to the billing request, so the host can stop handling
     * it; the callback receives the raw result code.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ExternalPayHelper.REQUEST_CODE) {
            if(callback!=null){
                callback.onActionDone(ActionCallback.PAY_RESULT,resultCode);
            }
            return true;
        }
        return false;
    }

    public static void openMarket(Activity activity) {
        try {
            // Does nothing until checkPackageOnline has stored a package name. Any failure to
            // start the store, such as ActivityNotFoundException when no store app is installed,
            // is swallowed.
            if(TextUtils.isEmpty(packageName))return;
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent localIntent = new Intent(Intent.ACTION_VIEW, uri);
            localIntent.setPackage("com.android.vending");
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(localIntent);
        } catch (Exception e) {
            // ignore
        }
    }

    public static boolean hasBillingApp(Context context) {

        Intent intent = createBillingIntent();
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        // True when at least one activity answers the billing intent, so the answer depends on
        // packageName being set first.
        if (infos != null && infos.size() > 0) {
            return true;
        }
        return false;
    }
}
