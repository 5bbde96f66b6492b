/*
 * Holds a passport reply that Gson fills from JSON. Each @SerializedName key is bound to the
 * private field below it, and the getters and setters only read and write those fields. A key
 * missing from the JSON leaves the Java default, so code and expires read as 0 and every string
 * field reads as null.
 */
package com.evvodor.game.sdk.network.response;

import com.google.gson.annotations.SerializedName;

public class PassportResponse {
    /**
     * Gson writes these fields directly by reflection, so parsing does not go through the setters.
     * Renaming a field is harmless, but changing an annotation value changes which JSON key is
     * read.
     */
    @SerializedName("code")
    private int code;
    @SerializedName("nick")
    private String nick;
    @SerializedName("userId")
    private String userId;
    @SerializedName("expires")
    private long expires;
    @SerializedName("sessionKey")
    private String sessionKey;
    @SerializedName("accessToken")
    private String accessToken;
    @SerializedName("openid")
    private String openid;

    public String getAccessToken() {
        return accessToken;
    }

    public int getCode() {
        return code;
    }

    public long getExpires() {
        return expires;
    }

    public String getNick() {
        return nick;
    }

    public String getOpenid() {
        return openid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Prints all seven fields, including sessionKey and accessToken, in one line.
     */
    @Override
    public String toString() {
        return "PassportResponse{" +
                "code=" + code +
                ", nick='" + nick + '\'' +
                ", userId='" + userId + '\'' +
                ", sessionKey='" + sessionKey + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", expires=" + expires +
                ", openid='" + openid + '\'' +
                '}';
    }
}
