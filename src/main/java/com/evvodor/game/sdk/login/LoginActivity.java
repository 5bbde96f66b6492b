package com.evvodor.game.sdk.login;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.GumpPreference;
import com.evvodor.game.sdk.R;
import com.evvodor.game.sdk.passport.AccessToken;

/**
 * Hosts the login screens: with a stored Gump session it logs in again by the stored login type,
 * else it shows the sign-in screen. The screens finish it when a login is done.
 */
public class LoginActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // On recreation the fragment manager restores the shown screen; adding one again would
        // show a second.
        if (savedInstanceState != null) {
            return;
        }
        if (AccessToken.getCurrentAccessToken(AccessToken.AccessTokenOrigin.GUMP_SESSION) != null) {
            AutoLoginFragment fragment = new AutoLoginFragment();
            Bundle args = new Bundle();
            // Logs in again with the stored login type, 0 when none was stored.
            args.putInt("actionType", GumpPreference.getInstance(this).getLoginType());
            fragment.setArguments(args);
            // Not cancelable, so the auto login dialog can't be dismissed before it ends.
            fragment.setCancelable(false);
            fragment.show(getSupportFragmentManager(), "AutoLoginFragment");
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_root, new SignInFragment2(), SignInFragment2.TAG).commit();
        }
    }

    /** Leaving the first screen without a login cancels it. */
    @Override
    public void onBackPressed() {
        // Only an empty back stack means the first screen; on deeper screens, back only goes back
        // a screen.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && GameSDK.loginStateListener != null) {
            GameSDK.loginStateListener.onLoginCanceled();
        }
        super.onBackPressed();
    }
}
