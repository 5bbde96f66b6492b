/*
 * Models a login token: a token string and an expiry Date, tagged with an AccessTokenOrigin. The
 * origin picks both the token's slot in AccessTokenManager and its SharedPreferences key in
 * AccessTokenCache. Subclasses are written out through toJSONObject and rebuilt by
 * AccessTokenBuilder, which dispatches on the origin to each subclass's createFromJSONObject. The
 * static helpers getCurrentAccessToken and setCurrentAccessToken delegate to the
 * AccessTokenManager singleton, so a token read here is whatever was last restored from the cache
 * or set.
 */
package com.evvodor.game.sdk.passport;

import android.text.TextUtils;

import com.evvodor.game.sdk.passport.fb.FBAccessToken;
import com.evvodor.game.sdk.passport.google.GoogleAccessToken;
import com.evvodor.game.sdk.passport.line.LineAccessToken;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for an access token string with an expiration date. The token string can be
 * queried via {@link #getToken()}.
 *
 * @see com.evvodor.game.sdk.passport.AccessTokenManager
 */
public abstract class AccessToken {


    /**
     * Each origin has one slot in AccessTokenManager and one cache entry. The keys returned by
     * getCacheKey are the same strings as the constants in AccessTokenCache.
     */
    public static enum AccessTokenOrigin {

        GUMP_SESSION,
        GOOGLE_TOKEN,
        FB_TOKEN,
        LINE_TOKEN;

        public String getCacheKey() {
            switch (this) {
            case FB_TOKEN:
                return "com.evvodor.fb.AccessTokenManager.CachedAccessToken";
            case GOOGLE_TOKEN:
                return "com.evvodor.google.AccessTokenManager.CachedAccessToken";
                case LINE_TOKEN:
                    return "com.evvodor.line.AccessTokenManager.CachedAccessToken";
            case GUMP_SESSION:
                return "com.evvodor.Session.AccessTokenManager.CachedSessionKey";
            default:
                    return "";
            }
        }
    }

    /**
     * A null expiration is replaced by this date, so isExpired stays false for such tokens.
     */
    private static final Date MAX_DATE = new Date(Long.MAX_VALUE);
    private static final Date DEFAULT_EXPIRATION_TIME = MAX_DATE;

    protected static final int CURRENT_JSON_FORMAT = 1;
    protected static final String VERSION_KEY = "version";
    protected static final String TOKEN_KEY = "token";
    protected static final String EXPIRES_AT_KEY = "expires_at";
    protected final Date expires;
    protected final String token;

    /**
     * The AccessToken constructor does not set this. Each subclass constructor shown assigns it,
     * and both AccessTokenCache.saveToken and AccessTokenManager.updateToken dereference it.
     */
    public AccessTokenOrigin origin;



    /**
     * Creates a new AccessToken using the supplied information.
     *
     * @param accessToken the token string
     * @param expirationTime the expiration date, or null for one that never expires
     */
    public AccessToken(final String accessToken, final Date expirationTime) {
        Validate.notNull(accessToken, "accessToken");

        this.expires = expirationTime != null ? expirationTime : DEFAULT_EXPIRATION_TIME;

        this.token = accessToken;
    }


    /**
     * Returns a JSONObject that represents this AccessToken object.
     *
     * @return a JSONObject that represents this AccessToken object
     * @throws JSONException
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Writes version 1. GumpSessionKey.createFromJSONObject refuses any stored version above
        // CURRENT_JSON_FORMAT.
        jsonObject.put(VERSION_KEY, CURRENT_JSON_FORMAT);
        jsonObject.put(TOKEN_KEY, token);
        // Expiry is stored as epoch milliseconds, so a token that never expires writes
        // Long.MAX_VALUE.
        jsonObject.put(EXPIRES_AT_KEY, expires.getTime());
        return jsonObject;
    }

    public Date getExpires() {
        return expires;
    }

    /**
     * Gets the access token string.
     *
     * @return the access token string
     */
    public String getToken() {
        return token;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + expires.hashCode();
        result = 31 * result + token.hashCode();

        return result;
    }

    /**
     * Indicates whether this token is expired.
     *
     * @return true if the token is expired
     */
    public boolean isExpired() {
        // The test is strictly after, so a token is still valid at the exact instant it expires.
        return new Date().after(this.expires);
    }

    /**
     * AT is inferred from the assignment target and the cast is unchecked, so assigning the result
     * to the wrong subclass throws ClassCastException at the call site. The result is null when no
     * token of that origin has been restored or set.
     */
    public static <AT extends AccessToken> AT getCurrentAccessToken(AccessTokenOrigin origin) {
        switch (origin) {
            case FB_TOKEN:
                return (AT) AccessTokenManager.getInstance().getFbToken();
            case GOOGLE_TOKEN:
                return (AT) AccessTokenManager.getInstance().getGoogleToken();
            case LINE_TOKEN:
                return (AT) AccessTokenManager.getInstance().getLineToken();
            case GUMP_SESSION:
                return (AT) AccessTokenManager.getInstance().getGumpSessionKey();
            default:
                return null;
        }
    }

    // Returns base + the given number of seconds; 0 means never expires.
    public static Date getStringAsDate(String dateUTC, Date base) {
        // Empty or non-numeric input yields null, which the AccessToken constructor turns into the
        // never-expiring MAX_DATE.
        if (TextUtils.isEmpty(dateUTC)) {
            return null;
        }
        long dateUTCValue;
        try {
            dateUTCValue = Long.parseLong(dateUTC);
        } catch (NumberFormatException e) {
            return null;
        }
        if (dateUTCValue == 0) {
            return new Date(Long.MAX_VALUE);
        } else {
            // Example: "3600" with base at time T gives T plus 3,600,000 ms, one hour later.
            return new Date(base.getTime() + (dateUTCValue * 1000L));
        }
    }

    /**
     * Goes through AccessTokenManager.updateToken with saving on. The token is written to the
     * cache, or for a WeChatAccessToken its entry is removed.
     */
    public static void setCurrentAccessToken(AccessToken currentToken) {
        AccessTokenManager.getInstance().setCurrentToken(currentToken);

    }


    public static class AccessTokenBuilder {

        private JSONObject json;

        public AccessTokenBuilder setJson(JSONObject json) {
            this.json = json;
            return this;
        }

        /**
         * setJson must be called first. The JSON is passed unchanged to the subclass factory
         * chosen by origin, and any JSONException that factory throws propagates.
         */
        public AccessToken build(AccessTokenOrigin origin) throws JSONException {
            AccessToken accessToken = null;
            switch (origin) {
                case FB_TOKEN:
                    accessToken = FBAccessToken.createFromJSONObject(json);
                    break;
                case GOOGLE_TOKEN:
                    accessToken = GoogleAccessToken.createFromJSONObject(json);
                    break;
                case LINE_TOKEN:
                    accessToken = LineAccessToken.createFromJSONObject(json);
                    break;
                case GUMP_SESSION:
                    accessToken = GumpSessionKey.createFromJSONObject(json);
                    break;
            }
            return accessToken;
        }
    }

    private String tokenToString() {
        return (null == token)? "null" : token;
    }

    @Override
    public String toString() {
        // Prints only the token, not the expiry or origin.
        return new StringBuilder()
            .append("{AccessToken")
            .append(" token:")
            .append(tokenToString())
            .append("}")
            .toString();
    }


}
