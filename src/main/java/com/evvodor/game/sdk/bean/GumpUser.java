/*
 * Holds a signed-in user's uid, account type and session key as plain mutable fields; the login
 * fragments cast the object passed to their success callbacks to this type before handing it to
 * the login listener.
 */
package com.evvodor.game.sdk.bean;

import com.evvodor.game.sdk.passport.GumpSessionKey;

public class GumpUser {
    private String uid;

    private int accountType;

    private GumpSessionKey sessionKey;

    public int getAccountType() {
        return accountType;
    }

    public GumpSessionKey getSessionKey() {
        return sessionKey;
    }

    public String getUid() {
        return uid;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setSessionKey(GumpSessionKey sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
