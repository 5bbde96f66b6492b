/*
 * Holds a Google access token with its expiry and rebuilds it from an at-sign-joined string, a
 * versioned JSON object or an Android Parcel. The public constructor tags the origin as
 * GOOGLE_TOKEN. The Parcel constructor instead restores the origin that writeToParcel wrote.
 */
package com.evvodor.game.sdk.passport.google;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evvodor.game.sdk.passport.AccessToken;
import com.evvodor.game.sdk.passport.PassportException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleAccessToken extends AccessToken implements Parcelable {
    public GoogleAccessToken(final String accessToken, final Date expirationTime) {
        super(accessToken, expirationTime);
        origin = AccessTokenOrigin.GOOGLE_TOKEN;
    }


    public static final Parcelable.Creator<GoogleAccessToken> CREATOR =
            new Parcelable.Creator<GoogleAccessToken>() {
                @Override
                public GoogleAccessToken createFromParcel(Parcel source) {
                    return new GoogleAccessToken(source);
                }

                @Override
                public GoogleAccessToken[] newArray(int size) {
                    return new GoogleAccessToken[size];
                }
            };

    /**
     * Versions above CURRENT_JSON_FORMAT are refused. A missing key makes the getters throw
     * JSONException, and expires_at is taken as epoch milliseconds.
     */
    public static GoogleAccessToken createFromJSONObject(JSONObject jsonObject) throws JSONException {
        int version = jsonObject.getInt("version");
        if (version > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }
        String token = jsonObject.getString("token");
        Date expiresAt = new Date(jsonObject.getLong("expires_at"));
        return new GoogleAccessToken(token, expiresAt);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof GoogleAccessToken)) {
            return false;
        } else {
            GoogleAccessToken accessToken = (GoogleAccessToken) other;
            // Two tokens match only when both the expiry instant and the token string are equal;
            // origin is not compared.
            return this.expires.equals(accessToken.expires) && this.token.equals(accessToken.token);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // same order as the Parcel constructor reads
        dest.writeString(this.token);
        dest.writeLong(this.expires.getTime());
        dest.writeSerializable(this.origin);
    }

    GoogleAccessToken(Parcel parcel) {
        super(parcel.readString(),
                new Date(parcel.readLong()));
        // The origin is read after the super call because the parcel holds it third, after the
        // token and the expiry.
        this.origin = (AccessTokenOrigin) parcel.readSerializable();
    }

    /**
     * 从存储中读取字符串生产对象
     *
     * @param sourceStr accessToken字符串
     * @return GoogleAccessToken
     */
    public static GoogleAccessToken createAccessTokenFromString(String sourceStr) throws PassportException {
        // Expects "token@expiry". "abc@123" gives token "abc", and "123" is passed to the
        // inherited getStringAsDate with the current time. "abc" or "abc@" splits into a single
        // part and throws. Parts after the second are ignored.
        if (TextUtils.isEmpty(sourceStr)) {
            throw new PassportException();
        }
        String[] ss = sourceStr.split("@");
        if (ss.length <= 1) {
            throw new PassportException();
        }
        String token = ss[0];
        Date expires = getStringAsDate(ss[1], new Date());
        return new GoogleAccessToken(token, expires);
    }
}
