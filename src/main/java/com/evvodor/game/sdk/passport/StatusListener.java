package com.evvodor.game.sdk.passport;

/**
 * Receives each new state as a plain int.
 */
public interface StatusListener {

    // Called when the state changes.
    // @param state   The new state
    public void onStatusChanged(int state);

}
