/*
 * Hosts a PassportWebDialog used for LINE sign-in, built without a URL filter unless setDialog
 * supplied a dialog first, and hands it to the framework as this fragment's dialog. An error
 * result removes this fragment and, when no "SignInFragment" tag exists, replaces login_root with
 * a new SignInFragment2 under that tag. Success results are ignored, and configuration changes
 * resize the web dialog.
 */
package com.evvodor.game.sdk.login;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evvodor.game.sdk.R;
import com.evvodor.game.sdk.passport.PassportException;
import com.evvodor.game.sdk.passport.PassportWebDialog;

public class LineDialogFragment extends DialogFragment {
    private static final String TAG = "LineDialogFragment";
    private Dialog dialog;

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizing applies only to a PassportWebDialog; a dialog of another type set through
        // setDialog is untouched.
        if (this.dialog instanceof PassportWebDialog) {
            ((PassportWebDialog) this.dialog).resizeWindow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();

        // The web dialog is built only when setDialog has not already provided one.
        if (dialog == null) {
            dialog = new PassportWebDialog.Builder(activity)
                    .setListener(new PassportWebDialog.ResultListener() {

                        @Override
                        public void onResult(Bundle values, PassportException error) {
                            if (error != null) {
                                error.printStackTrace();
                                // If the sign-in screen is already present, only this fragment is
                                // removed; otherwise a single new one is added under the
                                // "SignInFragment" tag.
                                if (getFragmentManager().findFragmentByTag("SignInFragment") != null) {
                                    getFragmentManager().beginTransaction().remove(LineDialogFragment.this).commit();
                                } else {
                                    SignInFragment2 fragment2 = new SignInFragment2();
                                    getFragmentManager().beginTransaction().remove(LineDialogFragment.this).replace(R.id.login_root, fragment2, "SignInFragment").commit();
                                }
                            }
                        }

                    })
                    .create(10);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            // Without a dialog the fragment is not shown as one
            setShowsDialog(false);
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // When the instance is retained, clearing the dismiss message keeps view teardown from
        // dismissing the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
