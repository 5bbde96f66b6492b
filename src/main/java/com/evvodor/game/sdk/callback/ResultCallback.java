/*
 * Single-method callback that reports only whether an operation succeeded, with no detail.
 */
package com.evvodor.game.sdk.callback;

public interface ResultCallback {
    void onResult(boolean success);
}
