/*
 * Persists one token per AccessTokenOrigin in a private SharedPreferences file, as a JSON string
 * under the origin's cache key. saveToken serializes with toJSONObject, getToken parses the string
 * back through AccessTokenBuilder, and removeToken deletes the entry. AccessTokenManager calls
 * these to keep its in-memory tokens in step with what is stored.
 */
package com.evvodor.game.sdk.passport;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.passport.AccessToken.AccessTokenBuilder;
import com.evvodor.game.sdk.passport.AccessToken.AccessTokenOrigin;

import org.json.JSONException;
import org.json.JSONObject;

class AccessTokenCache {

    static final String SHARED_PREFS_NAME = "com.evvodor.AccessTokenManager.SharedPreferences";
    static final String FB_TOKEN_KEY = "com.evvodor.fb.AccessTokenManager.CachedAccessToken";
    static final String GOOGLE_TOKEN_KEY = "com.evvodor.google.AccessTokenManager.CachedAccessToken";
    static final String LINE_TOKEN_KEY = "com.evvodor.line.AccessTokenManager.CachedAccessToken";
    static final String GUMP_SESSION_KEY = "com.evvodor.Session.AccessTokenManager.CachedSessionKey";


    private final SharedPreferences prefs;


    AccessTokenCache(SharedPreferences sharedPreferences) {
        this.prefs = sharedPreferences;
    }

    // 存取access token
    public AccessTokenCache() {
        this(GameSDK.getApplicationContext().getSharedPreferences(
            AccessTokenCache.SHARED_PREFS_NAME, Context.MODE_PRIVATE));
    }

    private AccessToken loadToken(AccessTokenOrigin origin) {
        AccessToken accessToken = null;
        String tokenKey = origin.getCacheKey();
        String jsonString = prefs.getString(tokenKey, null);
        if (jsonString != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonString);
                // Only JSONException is caught here. Any other exception from the subclass factory
                // reaches the caller, such as GumpSessionKey's PassportException for a newer
                // format version.
                accessToken = new AccessTokenBuilder().setJson(jsonObject).build(origin);
            } catch (JSONException jsonException) {
                accessToken = null;
            }
        }
        return accessToken;

    }

    private boolean hasToken(AccessTokenOrigin origin) {
        return prefs.contains(origin.getCacheKey());
    }

    public void saveToken(AccessToken accessToken) {
        // The token's origin must be set, since it picks the key.
        Validate.notNull(accessToken, "accessToken");

        try {
            JSONObject jsonObject = accessToken.toJSONObject();
            // commit writes synchronously, so the token is on disk when this returns. A
            // JSONException skips the write silently.
            prefs.edit().putString(accessToken.origin.getCacheKey(), jsonObject.toString()).commit();
        } catch (JSONException jsonException) {

        }
    }

    public AccessToken getToken(AccessTokenOrigin origin) {
        return hasToken(origin) ? loadToken(origin) : null;
    }

    public void removeToken(AccessTokenOrigin origin) {
        // apply schedules the removal asynchronously, though later reads from this
        // SharedPreferences instance already see the entry gone.
        prefs.edit().remove(origin.getCacheKey()).apply();
    }


}
