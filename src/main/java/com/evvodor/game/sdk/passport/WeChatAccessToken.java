/*
 * Marker token: AccessTokenManager clears its origin's slot and cache entry instead of storing it,
 * and toJSONObject returns null.
 */
package com.evvodor.game.sdk.passport;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatAccessToken extends AccessToken {

    public WeChatAccessToken(AccessTokenOrigin origin) {
        super("wechat", null);
        this.origin = origin;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        return null;
    }

}
