/*
 * Holds a Line access token together with its refresh token and Line user id. It is built from a
 * server login reply, a versioned JSON object, an at-sign-joined stored string or an Android
 * Parcel. The public constructor takes the user id first and tags the origin LINE_TOKEN, and each
 * factory maps its fields into that order. Besides the inherited expiry check, isStale allows ten
 * more days after expiry, and LineLoginHandler uses that check to decide whether to upload at all.
 */
package com.evvodor.game.sdk.passport.line;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evvodor.game.sdk.passport.AccessToken;
import com.evvodor.game.sdk.passport.AccessTokenManager;
import com.evvodor.game.sdk.passport.PassportException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LineAccessToken extends AccessToken implements Parcelable {
    private static final String REFRESH_TOKEN_KEY = "refreshToken";
    private static final String USER_ID_KEY = "user_id";

    private String refreshToken;
    private String userId;


    public LineAccessToken(String userId, final String accessToken, String refreshToken, final Date expirationTime) {
        super(accessToken, expirationTime);
        origin = AccessTokenOrigin.LINE_TOKEN;
        this.refreshToken = refreshToken;
        this.userId = userId;
    }

    public static LineAccessToken getStoredToken() {
        return AccessTokenManager.getInstance().getLineToken();
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessTokenManager.getInstance().setCurrentToken(accessToken);
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUserId() {
        return userId;
    }

    // stale once ten days have passed after expiry
    public boolean isStale() {
        // 864000000 ms is 10 × 86,400,000 ms. Because after is strict, a token is not yet stale at
        // exactly expiry plus ten days.
        Date newExpiration = new Date(getExpires().getTime() + 864000000L);
        return new Date().after(newExpiration);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof LineAccessToken)) {
            return false;
        } else {
            LineAccessToken accessToken = (LineAccessToken) other;
            // userId and origin take no part in equality; expiry, refresh token and token must all
            // match.
            return expires.equals(accessToken.expires) &&
                    refreshToken.equals(accessToken.refreshToken) &&
                    token.equals(accessToken.token);

        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // The refresh token and user id are added only when the base class returns an object;
        // createFromJSONObject reads the same two keys back.
        JSONObject jsonObject = super.toJSONObject();
        if (jsonObject != null) {
            jsonObject.put(REFRESH_TOKEN_KEY, refreshToken);
            jsonObject.put(USER_ID_KEY, userId);
        }
        return jsonObject;
    }

    public static final Parcelable.Creator<LineAccessToken> CREATOR =
            new Parcelable.Creator<LineAccessToken>() {
                @Override
                public LineAccessToken createFromParcel(Parcel in) {
                    return new LineAccessToken(in);
                }

                @Override
                public LineAccessToken[] newArray(int size) {
                    return new LineAccessToken[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads in the same order: token, expiry, origin, refresh token,
        // user id. Changing one side alone would shift every later field.
        dest.writeString(this.token);
        dest.writeLong(this.expires.getTime());
        dest.writeSerializable(this.origin);
        dest.writeString(refreshToken);
        dest.writeString(userId);
    }

    public static LineAccessToken createFromJSONObject(JSONObject jsonObject) throws JSONException {
        int version = jsonObject.getInt("version");
        if (version > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }

        String token = jsonObject.getString("token");
        Date expiresAt = new Date(jsonObject.getLong("expires_at"));
        String refreshToken = jsonObject.getString(REFRESH_TOKEN_KEY);
        // "user_id" is the same key as USER_ID_KEY, so this mirrors what toJSONObject writes.
        String userId = jsonObject.getString("user_id");
        return new LineAccessToken(userId, token, refreshToken, expiresAt);
    }


    public static LineAccessToken createFromResponse(JSONObject response) {
        if (response == null) {
            return null;
        }

        // optInt gives 0 when code is missing, so only an explicit 100000 produces a token; every
        // other reply, and a null one, yields null.
        int resultCode = response.optInt("code");
        if (resultCode != 100000) {
            return null;
        }

        // optString returns an empty string for a missing key, so a successful reply without these
        // fields still builds a token with empty values. expires_in goes through getStringAsDate
        // with the current time.
        String userId = response.optString("line_user_id");
        String accessToken = response.optString("access_token");
        String refreshToken = response.optString("refresh_token");
        Date expiresAt = getStringAsDate(response.optString("expires_in"), new Date());

        return new LineAccessToken(userId, accessToken, refreshToken, expiresAt);
    }

    LineAccessToken(Parcel in) {
        super(in.readString(), new Date(in.readLong()));
        this.origin = (AccessTokenOrigin) in.readSerializable();
        refreshToken = in.readString();
        userId = in.readString();
    }


    /**
     * 从存储中读取字符串生产对象
     *
     * @param sourceStr Line存储格式为accessToken+@+userId+@+refreshToken+@+expires.getTime()
     * @return LineAccessToken
     */
    public static LineAccessToken createFromString(String sourceStr) throws PassportException {
        if (TextUtils.isEmpty(sourceStr)) {
            throw new PassportException();
        }
        String[] ss = sourceStr.split("@");
        // At least four parts are needed. "a@b@c@d" maps to token a, user b, refresh token c and
        // expiry d, while "a@b@c" throws. The reordering below follows the constructor, which
        // takes the user id first.
        if (ss.length <= 3) {
            throw new PassportException();
        }
        String token = ss[0];
        String userId = ss[1];
        String refreshToken = ss[2];
        Date expires = getStringAsDate(ss[3], new Date());
        return new LineAccessToken(userId, token, refreshToken, expires);
    }
}
