/*
 * Shows a loading dialog while Passport runs the login kind given by the "actionType" argument,
 * then reports the result to GameSDK.loginStateListener and finishes the host activity. onCreate
 * gets the Passport instance and builds the dialog, onActivityCreated starts the login with this
 * fragment as callback, and onActionSucced or onError closes the dialog, notifies the listener and
 * ends the activity.
 */
package com.evvodor.game.sdk.login;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.R;
import com.evvodor.game.sdk.bean.GumpUser;
import com.evvodor.game.sdk.callback.LoginStateListener;
import com.evvodor.game.sdk.passport.LoginCallback;
import com.evvodor.game.sdk.passport.Passport;
import com.evvodor.game.sdk.ui.LoadingDialog;
import com.evvodor.game.sdk.util.LogUtil;

public class AutoLoginFragment extends DialogFragment implements LoginCallback {

    private static final String TAG = "AutoLoginFragment";

    private LoadingDialog loadingDialog;
    private Passport loginManager;

    @Override
    public void onActionSucced(int action, final Object logedUser) {
        // The dialog is closed before the listener runs, so the listener never sees it on screen.
        dismiss();
        final LoginStateListener loginStateListener = GameSDK.loginStateListener;
        if (null != loginStateListener) {
            loginStateListener.onLoginSuccess((GumpUser) logedUser);
        }

        // The callback can arrive after the fragment has detached, so the activity is checked for
        // null before it is finished.
        if (getActivity() != null) {
            getActivity().finish();
        }
        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments bundle must be set before attach; without it getArguments() is null and
        // this line throws.
        int loginWay = getArguments().getInt("actionType");
        loginManager.dispatchLogin(this, loginWay, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginManager = Passport.getInstance(getActivity());

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity(), R.style.Theme_Translucent);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (loadingDialog == null) {
            // Without a dialog the fragment is not shown as one
            setShowsDialog(false);
        }

        return loadingDialog;
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops view teardown from sending a
        // dismiss event that would close the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onError(int errCode, String errMsg) {
        dismiss();
        LogUtil.debug(TAG, errMsg);
        
        // Passport code -7 becomes -2, -6 becomes -3 and -4 stays -4; any other code is reported
        // as -1. The toast shows the same generic text whatever the code.
        int code = -1;
        String message = getString(R.string.login_fail);
        // Map the passport error code to the code reported to the listener
        switch (errCode) {
            case -7:
            	code = -2;
                break;
            case -6:
            	code = -3;
                break;
            case -4:
            	code = -4;
                break;
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

        final LoginStateListener loginStateListener = GameSDK.loginStateListener;

        if (null != loginStateListener) {
            loginStateListener.onLoginFailed(code, "can't process auto-login");
        }
        
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

}
