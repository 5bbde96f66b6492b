/*
 * Lets a user enter an email-style username and a new password, asks Passport to reset the
 * password, then returns to the previous screen or to a fresh SignInFragment2. onCreateView binds
 * the inputs and buttons, and onActivityCreated pre-fills the username for login type 1 and wires
 * the buttons. The submit handler validates the input, shows a progress dialog and calls
 * resetPassword with this fragment as callback. Both callbacks close that dialog and toast the
 * outcome.
 */
package com.evvodor.game.sdk.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evvodor.game.sdk.GumpPreference;
import com.evvodor.game.sdk.R;
import com.evvodor.game.sdk.passport.LoginCallback;
import com.evvodor.game.sdk.passport.Passport;
import com.evvodor.game.sdk.util.AppUtils;
import com.evvodor.game.sdk.util.LogUtil;

public class ResetPasswordFragment extends Fragment implements LoginCallback {
    private static final String TAG = "ResetPassword";

    private EditText usernameInput;
    private EditText newPasswordInput;
    private Button submitButton, backButton;
    /**
     * Created anew on each valid submit and closed by whichever callback runs.
     */
    ProgressDialog progressDialog;
    
    /**
     * Chosen by the caller. When true, a successful reset pops the back stack; when false,
     * login_root is replaced with a new SignInFragment2.
     */
    public boolean returnToPrevious = false;

    @Override
    public void onActionSucced(int action, Object data) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        
        // Action 1 and action 2 each get their own toast. Any other action shows nothing but still
        // navigates away.
        switch (action) {
            case 1:
                Toast.makeText(getContext(), R.string.mod_pwd_success, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(getContext(), R.string.mail_sent_success, Toast.LENGTH_SHORT).show();
                break;
        }
        
        if (returnToPrevious) {
            getFragmentManager().popBackStack();
        } else {
            SignInFragment2 signInFragment2 = new SignInFragment2();
            getFragmentManager().beginTransaction().replace(R.id.login_root, signInFragment2).commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GumpPreference prefs = GumpPreference.getInstance(getActivity());

        int loginType = prefs.getLoginType();
        // Only login type 1 pre-fills the stored quick username; other types leave the field
        // empty.
        if (loginType == 1) {
            String username = prefs.getQuickUname();
            usernameInput.setText(username);
        }

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }

        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String username = usernameInput.getText().toString();
                String newPassword = newPasswordInput.getText().toString();

                // Checks run in order and stop at the first failure: a username of at least 4
                // characters, a valid email, a non-empty password, then a password of 6 to 20
                // characters. For example, "ab" fails the first check and "abcd" fails the email
                // check.
                if (TextUtils.isEmpty(username) || username.length() < 4) {
                    Toast.makeText(getActivity(), R.string.illegal_uname_tip,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!AppUtils.isValidEmail(username)) {
                    Toast.makeText(getActivity(), R.string.invalid_email, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                if (TextUtils.isEmpty(newPassword)) {
                    Toast.makeText(getActivity(), R.string.illegal_reset_pwd_tip,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isValidPassword(newPassword)) {
                    Toast.makeText(getActivity(), R.string.illegal_pwd_tip, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // The dialog is shown before the call, so onActionSucced or onError must close it.
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading));
                Passport loginManager = Passport.getInstance(getActivity());
                loginManager.resetPassword(getActivity(), username, newPassword, ResetPasswordFragment.this);
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mod_password, container, false);
        usernameInput = view.findViewById(R.id.username);
        newPasswordInput = view.findViewById(R.id.new_pwd);
        submitButton = view.findViewById(R.id.submit);
        backButton = view.findViewById(R.id.btn_back);

        return view;
    }

    @Override
    public void onError(int errCode, String errMsg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        
        LogUtil.debug(TAG, errMsg);
        // Codes -3 and -2 each get their own message, -1 and -4 share one, and any other code is
        // only logged.
        switch (errCode) {
            case -3:
                Toast.makeText(getContext(), R.string.illegal_user_not_exist,
                        Toast.LENGTH_SHORT).show();
                break;
            case -2:
                Toast.makeText(getContext(), R.string.illegal_pwd_invalid,
                        Toast.LENGTH_SHORT).show();
                break;
            case -1:
            case -4:
                Toast.makeText(getContext(), R.string.cant_change_unknown, Toast.LENGTH_SHORT)
                        .show();
                break;
            default:
                break;
        }
    }

    private boolean isValidPassword(String password) {
        // Lengths 6 to 20 inclusive pass, and the characters are not checked. For example, a
        // 5-character password fails and a 20-character one passes.
        if (password.length() < 6 || password.length() > 20) {
            return false;
        }
        return true;
    }

}
