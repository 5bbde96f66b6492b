/*
 * Session key token for the GUMP_SESSION origin. It is built from the "<token>@<seconds>" string
 * the server returns, from cached JSON, or from a Parcel. Equality compares token and expiry, the
 * same fields AccessToken.hashCode combines.
 */
package com.evvodor.game.sdk.passport;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONObject;

public class GumpSessionKey extends AccessToken implements Parcelable {

    public GumpSessionKey(String accessToken, Date expirationTime) {
        super(accessToken,expirationTime);
        this.origin = AccessTokenOrigin.GUMP_SESSION;
    }

    public static GumpSessionKey createFromJSONObject(JSONObject jsonObject) {
        // A missing version reads as 0 and is accepted. Only versions above CURRENT_JSON_FORMAT
        // are refused.
        int version = jsonObject.optInt(VERSION_KEY);
        if (version > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }
        String token = jsonObject.optString(TOKEN_KEY);
        // A missing expiry reads as 0, the epoch, so such a key is already expired.
        long expire = jsonObject.optLong(EXPIRES_AT_KEY);
        Date expires_at = new Date(expire);
        return new GumpSessionKey(token, expires_at);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GumpSessionKey)) {
            return false;
        }
        AccessToken that = (GumpSessionKey) o;
        return (this.expires.equals(that.expires) &&
                this.token.equals(that.token));
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.token);
        // The field order must match the Parcel constructor: token, expiry millis, then origin.
        dest.writeLong(this.expires.getTime());
        dest.writeSerializable(this.origin);
    }


    public static final Creator<GumpSessionKey> CREATOR = new Creator<GumpSessionKey>() {
        @Override
        public GumpSessionKey createFromParcel(Parcel source) {
            return new GumpSessionKey(source);
        }

        @Override
        public GumpSessionKey[] newArray(int size) {
            return new GumpSessionKey[size];
        }
    };

    // Expects "<token>@<seconds until expiry>"
    public static GumpSessionKey createFromString(String sessionString) {
        if(TextUtils.isEmpty(sessionString)) {
            throw new PassportException();
        }
        String[] pieces = sessionString.split("@");
        // String.split drops trailing empty pieces, so "abc@" gives one piece and is refused like
        // "abc". Pieces after the second are ignored.
        if (pieces.length <= 1) {
            throw new PassportException();
        }
        String accessToken = pieces[0];
        String expiresString = pieces[1];
        Date now = new Date();
        // Example: "abc@7200" gives token "abc" expiring 7,200 seconds after now. "abc@0" never
        // expires.
        Date expires = getStringAsDate(expiresString, now);
        return new GumpSessionKey(accessToken, expires);

    }


    GumpSessionKey(Parcel parcel) {
        super(parcel.readString(), new Date(parcel.readLong()));
        this.origin = (AccessTokenOrigin) parcel.readSerializable();
    }



    @Override
    public int describeContents() {
        return 0;
    }


}
