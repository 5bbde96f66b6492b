/*
 * Receives login lifecycle events: success with the user, failure with a code (such as the
 * negative constants below) and a message, cancel, logout, denied permissions and user creation.
 */
package com.evvodor.game.sdk.callback;

import com.evvodor.game.sdk.bean.GumpUser;

public interface LoginStateListener {
    int CODE_ERROR = -1;
    int CODE_SESSION_EXPIRED = -2;
    int CODE_PLAT_TOKEN_EXPIRED = -3;
    int CODE_NETWORK_EXCEPTION = -4;

    void onLoginSuccess(GumpUser gumpUser);

    void onLoginFailed(int code, String msg);

    void onLoginCanceled();

    void onLogout();

    void onPermissionDenied(String[] perms);

    void onCreateUser();
}
