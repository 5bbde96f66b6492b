package com.evvodor.game.sdk.network.response;

import com.google.gson.annotations.SerializedName;

/** The server's reply to a password change or reset. */
public class PasswordResult {
    /**
     * Gson fills the fields by these names; an absent "code" reads 0.
     */
    @SerializedName("code")
    private int code;
    @SerializedName("msg")
    private String msg;

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "PasswordResult{code=" + code + ", msg='" + msg + "'}";
    }
}
