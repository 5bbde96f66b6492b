/*
 * Builds a serializable login record of four strings from a JSON reply, rejecting any reply whose
 * code field does not match.
 */
package com.evvodor.game.sdk.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class LoginResponse implements Serializable {

	private static final long serialVersionUID = -7499889037809665785L;
	
	public String nick;
	public String userId;
	public String passwd;
	public String sessionKey;
	
	public static LoginResponse fromJson(JSONObject json) {
		// Only code 100000 yields an object. A null json, any other code, or a missing code (which
		// optInt reads as 0) returns null. Absent fields become empty strings through optString.
		if (json != null && json.optInt("code") == 100000) {
			LoginResponse info = new LoginResponse();
			info.nick = json.optString("nick");
			info.passwd = json.optString("passwd");
			info.userId = json.optString("userId");
			info.sessionKey = json.optString("sessionKey");
			return info;
		} else {
			return null;
		}
	}
	
	@Override
	public String toString() {
		return 
		"nick:" + nick + ",userId:" + userId + ",passwd:" + passwd + ",sessionKey:" + sessionKey;
	}
}
