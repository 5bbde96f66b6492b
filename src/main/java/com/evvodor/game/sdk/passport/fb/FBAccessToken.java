/*
 * Holds a Facebook access token with its expiry and rebuilds it from an underscore-joined string,
 * a versioned JSON object or an Android Parcel. Every public path ends in the two-argument
 * constructor, which tags the origin as FB_TOKEN. The Parcel path instead restores the origin that
 * writeToParcel wrote. Reading and storing the current token is delegated to the
 * AccessTokenManager singleton.
 */
package com.evvodor.game.sdk.passport.fb;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evvodor.game.sdk.passport.AccessToken;
import com.evvodor.game.sdk.passport.AccessTokenManager;
import com.evvodor.game.sdk.passport.PassportException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class FBAccessToken extends AccessToken implements Parcelable {

    public static final Parcelable.Creator<FBAccessToken> CREATOR =
            new Parcelable.Creator<FBAccessToken>() {
                @Override
                public FBAccessToken createFromParcel(Parcel source) {
                    return new FBAccessToken(source);
                }

                @Override
                public FBAccessToken[] newArray(int size) {
                    return new FBAccessToken[size];
                }
            };

    public FBAccessToken(final String accessToken, final Date expirationTime) {
        super(accessToken, expirationTime);
        origin = AccessTokenOrigin.FB_TOKEN;
    }

    /**
     * Expects "token_expiry". Because split drops trailing empty parts, "abc_" yields one part and
     * throws. "abc_123" gives token "abc", and "123" goes to the inherited getStringAsDate
     * together with the current time. Any parts after the second are ignored.
     */
    public static FBAccessToken createAccessTokenFromString(String sourceStr) throws PassportException {
        if (TextUtils.isEmpty(sourceStr)) {
            throw new PassportException();
        }
        String[] ss = sourceStr.split("_");
        if (ss.length <= 1) {
            throw new PassportException();
        }
        String token = ss[0];
        Date expires = getStringAsDate(ss[1], new Date());
        return new FBAccessToken(token, expires);
    }

    public static FBAccessToken createFromJSONObject(JSONObject jsonObject) throws JSONException {
        int version = jsonObject.getInt("version");
        // Only versions up to CURRENT_JSON_FORMAT are accepted. A missing key makes getInt,
        // getString or getLong throw JSONException, and expires_at is read as epoch milliseconds.
        if (version > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }
        String token = jsonObject.getString("token");
        Date expiresAt = new Date(jsonObject.getLong("expires_at"));
        return new FBAccessToken(token, expiresAt);
    }

    public static FBAccessToken getCurrentAccessToken() {
        return AccessTokenManager.getInstance().getFbToken();
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessTokenManager.getInstance().setCurrentToken(accessToken);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof FBAccessToken)) {
            return false;
        } else {
            FBAccessToken accessToken = (FBAccessToken) other;
            // Two tokens are equal only when both the expiry instant and the token string match;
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
        // The order must match the Parcel constructor below: token, expiry in milliseconds, then
        // the serialized origin.
        dest.writeString(this.token);
        dest.writeLong(this.expires.getTime());
        dest.writeSerializable(this.origin);
    }

    FBAccessToken(Parcel parcel) {
        super(parcel.readString(),
                new Date(parcel.readLong()));
        // The origin is taken from the parcel because this constructor calls super directly rather
        // than the public constructor that sets FB_TOKEN.
        this.origin = (AccessTokenOrigin) parcel.readSerializable();
    }
}
