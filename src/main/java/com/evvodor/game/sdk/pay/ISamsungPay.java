/*
 * Single entry point for starting a payment from a Bundle.
 */
package com.evvodor.game.sdk.pay;

import android.os.Bundle;

public interface ISamsungPay {
    void startPay(Bundle payInfo);
}
