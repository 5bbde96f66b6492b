/*
 * Reports how a purchase ended: completed, canceled, or an error with a code and a message.
 */
package com.evvodor.game.sdk.callback;

public interface RechargeCallback {
    void onPurchaseCompleted();

    void onPurchaseCanceled();

    void onPurchaseError(int errorCode,String msg);
}
