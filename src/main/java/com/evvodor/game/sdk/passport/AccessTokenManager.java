/*
 * Holds the current token for each origin in memory as a process-wide singleton backed by
 * AccessTokenCache. restoreAll and restoreToken load cached tokens into the slots without writing
 * them back. setCurrentToken replaces a slot and saves it. Both paths meet in updateToken, where a
 * WeChatAccessToken clears the slot and its cache entry instead of being stored.
 */
package com.evvodor.game.sdk.passport;

import com.evvodor.game.sdk.passport.AccessToken.AccessTokenOrigin;
import com.evvodor.game.sdk.passport.fb.FBAccessToken;
import com.evvodor.game.sdk.passport.google.GoogleAccessToken;
import com.evvodor.game.sdk.passport.line.LineAccessToken;

public final  class AccessTokenManager {

    static final String TAG = "AccessTokenManager";
    private static volatile AccessTokenManager instance;

    private final AccessTokenCache cache;
    private FBAccessToken fbToken;
    private GoogleAccessToken googleToken;
    private LineAccessToken lineToken;
    private GumpSessionKey gumpSessionKey;


    AccessTokenManager(final AccessTokenCache accessTokenCache) {
        Validate.notNull(accessTokenCache, "accessTokenCache");
        this.cache = accessTokenCache;
    }

    /**
     * Double-checked locking on the volatile field creates a single instance lazily. The cache it
     * builds reads GameSDK's application context.
     */
    public static AccessTokenManager getInstance() {
        if (instance == null) {
            synchronized (AccessTokenManager.class) {
                if (instance == null) {
                    AccessTokenCache accessTokenCache = new AccessTokenCache();
                    instance = new AccessTokenManager(accessTokenCache);
                }
            }
        }
        return instance;

    }

    public FBAccessToken getFbToken() {
        return this.fbToken;
    }

    public GoogleAccessToken getGoogleToken() {
        return this.googleToken;
    }

    public GumpSessionKey getGumpSessionKey() {
        return this.gumpSessionKey;
    }

    public LineAccessToken getLineToken() {
        return lineToken;
    }

    /**
     * Loads every cached token from SharedPreferences into memory.
     */
    public boolean restoreAll() {
        // An origin with no readable cache entry keeps its current slot. The method returns true
        // regardless.
        restoreToken(AccessTokenOrigin.FB_TOKEN);
        restoreToken(AccessTokenOrigin.GOOGLE_TOKEN);
        restoreToken(AccessTokenOrigin.LINE_TOKEN);
        restoreToken(AccessTokenOrigin.GUMP_SESSION);
        return true;
    }

    public boolean restoreToken(AccessTokenOrigin type) {
        AccessToken accessToken = this.cache.getToken(type);
        if (accessToken != null) {
            // Passes false because the token came from the cache, so writing it back is skipped.
            updateToken(accessToken, false);
            return true;
        } else {
            return  false;
        }
    }


    public void setCurrentToken(AccessToken currentAccessToken) {
        updateToken(currentAccessToken, true);
    }

    // A WeChatAccessToken clears the token of its origin instead of storing it.
    private void updateToken(AccessToken currentToken, boolean saveToCache) {
        // Each cast assumes the token's class matches its origin. For example, an FB_TOKEN origin
        // must come with an FBAccessToken, otherwise ClassCastException is thrown.
        boolean wxToken = currentToken instanceof WeChatAccessToken;
        switch (currentToken.origin) {
            case FB_TOKEN:
                fbToken = wxToken ? null : (FBAccessToken) currentToken;
                break;

            case GOOGLE_TOKEN:
                googleToken = wxToken ? null : (GoogleAccessToken)currentToken;
                break;
            case LINE_TOKEN:
                lineToken = wxToken ? null: (LineAccessToken)currentToken;
                break;
            case GUMP_SESSION:
                gumpSessionKey = wxToken ? null: (GumpSessionKey) currentToken;
                break;
            default:
                break;

        }
        if (saveToCache) {
            if ( !wxToken) {
                cache.saveToken(currentToken);
            } else {
                cache.removeToken(currentToken.origin);
            }
        }

    }
}
