/*
 * Runs one Google Play in-app purchase for an activity and reports the outcome through a
 * RechargeCallback. startBilling shows a loading dialog and connects the BillingClient. Once
 * connected, it consumes leftover purchased items and asks the server for an order, whose orderId
 * is kept. When the order arrives, launchPurchaseFlow looks up the product and opens the Play
 * purchase screen. Play then calls onPurchasesUpdated, which consumes each purchase and sends its
 * JSON and signature, with the orderId, to the server. Both handlePayError and the server check
 * end by finishing the activity.
 */
package com.evvodor.game.sdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.evvodor.game.sdk.ApiEndpoints;
import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.R;
import com.evvodor.game.sdk.callback.RechargeCallback;
import com.evvodor.game.sdk.network.ApiClient;
import com.evvodor.game.sdk.ui.LoadingDialog;
import com.evvodor.game.sdk.util.AppUtils;
import com.evvodor.game.sdk.util.LogUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Registered as the BillingClient's purchase listener in startBilling; once added to a lifecycle,
 * it also runs dispose on ON_DESTROY.
 */
public class GoogleBillingHelper implements PurchasesUpdatedListener,LifecycleObserver {
    private static String TAG ="GoogleBillingHelper";
    private Activity activity;
    private BillingClient billingClient;
    private String productId;
    private String serverId;
    private String extraInfo;
    private String roleId;
    /**
     * Boxed from extras.getFloat, so a missing amount becomes 0.0.
     */
    private Float amount;
    /**
     * Set from the server's order reply in requestOrder and sent with each purchase to
     * checkGooglePayResult.
     */
    private String orderId;
    private LoadingDialog loadingDialog;
    /**
     * A no-op default lets handlePayError and consumePurchase call the callback without null
     * checks until setRechargeCallback replaces it; passing null there removes that guarantee.
     */
    private RechargeCallback callback = new RechargeCallback() {
        @Override
        public void onPurchaseCompleted() {

        }

        @Override
        public void onPurchaseError(int code, String message) {

        }

        @Override
        public void onPurchaseCanceled() {

        }
    };
    /**
     * Copies the purchase fields from extras; the product key's value serves both as the Play
     * product id and as the server's product field.
     */
    public GoogleBillingHelper(Activity activity,Bundle extras){
        this.activity =activity;
        productId = extras.getString(ApiEndpoints.ParamKeys.productKey);
        serverId = extras.getString(ApiEndpoints.ParamKeys.serverIdKey);
        extraInfo = extras.getString(ApiEndpoints.ParamKeys.extraInfoKey);
        roleId = extras.getString(ApiEndpoints.ParamKeys.roleIdKey);
        amount = extras.getFloat(ApiEndpoints.ParamKeys.amountKey);

    }
    /**
     * Ends the Play connection when the observed lifecycle is destroyed; before startBilling,
     * billingClient is null and nothing happens.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void dispose(){
        if(billingClient!=null){
           billingClient.endConnection();
        }
    }
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // OK with a list consumes each purchase and starts a server check for each one.
        // USER_CANCELED becomes onPurchaseCanceled. Any other code, or OK with a null list,
        // becomes onPurchaseError.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                consumePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
           handlePayError(true,billingResult);
        } else {
            handlePayError(false,billingResult);
        }
    }
    private void launchPurchaseFlow(){
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Only a one-time INAPP product with the stored productId is queried.
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP).build();
        productList.add(product);
        QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();
        queryProductDetailsParamsBuilder.setProductList(productList);
        billingClient.queryProductDetailsAsync(queryProductDetailsParamsBuilder.build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        Log.i(TAG,"querySkuDetails result:"+billingResult);
                        // Only the first details entry is used; a non-OK result or an empty or
                        // null list is reported as a pay error.
                        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK&&productDetailsList!=null&&!productDetailsList.isEmpty()) {
                            ProductDetails productDetails = productDetailsList.get(0);
                            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(productDetails)
                                    .build();
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                            productDetailsParamsList.add(productDetailsParams);
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                            // The returned code is only logged; the purchase outcome arrives later
                            // through onPurchasesUpdated.
                            int response = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
                            Log.i(TAG,"Launching flow response:"+response);
                        }else{
                            handlePayError(false,billingResult);
                        }
                    }
                });
    }
    /**
     * Finds INAPP purchases the user still owns, such as ones left unconsumed by an earlier run,
     * and hands them to consumeUnconsumed. Play does not let the same one-time product be bought
     * again until it is consumed.
     */
    private void queryUnconsumedPurchases(){
        QueryPurchasesParams params =
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> consumeUnconsumed(billingResult,purchases));

    }
    /**
     * Builds the order request from the base params plus this purchase's fields; extraInfo is URL
     * encoded before sending and amount goes in as a Float.
     */
    public void requestOrder(){
        Map<String,Object> parameters = ApiClient.getInstance().buildBaseParams();
        parameters.put("userId", GameSDK.userId);
        parameters.put(ApiEndpoints.ParamKeys.serverIdKey, serverId);
        parameters.put(ApiEndpoints.ParamKeys.productKey, productId);
        parameters.put(ApiEndpoints.ParamKeys.extraInfoKey, URLEncoder.encode(extraInfo));
        parameters.put("sdk_ver", "4.9.1");
        parameters.put("operator", AppUtils.getEncodedOperator());
        parameters.put(ApiEndpoints.ParamKeys.amountKey, amount);
        parameters.put("payType", "Google");
        parameters.put(ApiEndpoints.ParamKeys.subPayGateIdKey, "1003000");
        parameters.put(ApiEndpoints.ParamKeys.roleIdKey, roleId);
        parameters.put("webVer", "4");
        parameters.put("from", "android");
        ApiClient.getInstance().generateOrderByGet(parameters)
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.error(TAG, "Error generating order. " + e.getMessage());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        if (responseBody != null) {
                            LogUtil.info(TAG, "/v1/order/generate.do response:" + responseBody);
                            JSONObject json = null;
                            try {
                                json = new JSONObject(responseBody.string());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Only a reply with code 100000 stores orderId and starts the purchase
                            // flow; any other reply, and onError above, only log.
                            if (json != null && json.optInt("code") == 100000) {
                               orderId = json.optJSONObject("data").optString("orderId");
                                LogUtil.info(TAG,"Fetching Lumen orderId finished,launching GP purchase.");
                                launchPurchaseFlow();
                            }
                        }
                    }
                });
    }

    /**
     * Must run before any other billing step because it creates billingClient. The dialog ignores
     * touches outside it and stays up until a pay error or a purchase update dismisses it.
     */
    public void startBilling() {
        loadingDialog = new LoadingDialog(activity,R.style.Theme_Translucent);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        // The Play Billing library requires enablePendingPurchases before build; setListener
        // routes purchase updates to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG,"Setup billing result:"+billingResult);
                // Leftover purchases are consumed while the order request runs; both calls are
                // asynchronous, with no ordering between them.
                if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
                    queryUnconsumedPurchases();
                    requestOrder();
                }else{
                    handlePayError(false,billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }
    public void setRechargeCallback(RechargeCallback callback){
        this.callback = callback;
    }
    /**
     * Only PURCHASED items are consumed and PENDING ones are left alone; with no listener, the
     * consume outcome is not observed.
     */
    private void consumeUnconsumed(BillingResult result,List<Purchase> purchases){
        if(purchases!=null){
            Log.i(TAG,"Haven't consumed purchase:"+purchases.size());
            for (Purchase purchase:purchases) {
                if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
                    billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), null);
                }
            }
        }
    }
    /**
     * Dismisses the loading dialog, shows the pay_error toast even for a cancellation, reports
     * either the cancel or code -31 with the Play response code and debug message, then finishes
     * the activity.
     */
    private void handlePayError(boolean isCancel,BillingResult billingResult){
        Log.e(TAG,billingResult.getResponseCode()+":"+billingResult.getDebugMessage());
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        Toast.makeText (activity,R.string.pay_error, Toast.LENGTH_SHORT).show();
        if(isCancel){
           callback.onPurchaseCanceled();
        }else{
           callback.onPurchaseError(-31, "Have an error in purchasing with Goolge Play: " + billingResult.getResponseCode() + " : " + billingResult.getDebugMessage());
        }
        if(activity!=null) {
            activity.finish();
        }
     }
     private void consumePurchase(Purchase purchase){
         ConsumeParams consumeParams =
                 ConsumeParams.newBuilder()
                         .setPurchaseToken(purchase.getPurchaseToken())
                         .build();

         ConsumeResponseListener listener = new ConsumeResponseListener() {
             @Override
             public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                 Log.i(TAG,"Consuming result:"+billingResult+",purchaseToken:"+purchaseToken);
             }
         };
         // Consumption starts before the server check and is not awaited; its result is only
         // logged.
         billingClient.consumeAsync(consumeParams, listener);
         if(loadingDialog!=null&&loadingDialog.isShowing()){
             loadingDialog.dismiss();
         }
         // A Loading dialog covers the server check, and onNext or onError cancels it.
         ProgressDialog progressDlg=ProgressDialog.show(activity,"","Loading");
         // Sends the raw purchase JSON, its signature and the server orderId. The request runs on
         // the io scheduler and delivers on the main thread, where the dialog, callback and
         // activity calls must run.
         ApiClient.getInstance().checkGooglePayResult(purchase.getOriginalJson(), purchase.getSignature(), orderId)
                     .subscribeOn(Schedulers.io())
                     .observeOn(AndroidSchedulers.mainThread())
                     .subscribe(new Subscriber<ResponseBody>() {
                         @Override
                         public void onCompleted() {
                            if(activity!=null) {
                                activity.finish();
                            }
                         }
                         @Override
                         public void onError(Throwable e) {
                            e.printStackTrace();
                            progressDlg.cancel();
                            // A failed server check reports code -30 even though consumption of
                            // the purchase has already been started.
                            callback.onPurchaseError(-30, "send result to server has error");
                             if(activity!=null) {
                                 activity.finish();
                             }
                         }

                         @Override
                         public void onNext(ResponseBody response) {
                             progressDlg.cancel();
                             // The activity is finished afterwards by onCompleted, which follows
                             // onNext.
                             callback.onPurchaseCompleted();
                         }

                     });
    }
}
