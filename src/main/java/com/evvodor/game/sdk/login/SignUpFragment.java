/*
 * Collects an email-style username, a password and its confirmation, and validates them locally.
 * It then registers the account through ApiClient.gumpRegister and, on success, signs straight in
 * with the same credentials through Passport.login. Views are bound in onCreateView, while the
 * Passport and the error-clearing watchers are set in onActivityCreated. The RxJava subscription
 * from the register call is kept so onDestroy can cancel it. A successful login finishes the host
 * activity; a failed one shows a toast and pops back to the previous screen.
 */
package com.evvodor.game.sdk.login;

import android.accounts.Account;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.R;
import com.evvodor.game.sdk.bean.GumpUser;
import com.evvodor.game.sdk.callback.LoginStateListener;
import com.evvodor.game.sdk.passport.LoginCallback;
import com.evvodor.game.sdk.passport.Passport;
import com.evvodor.game.sdk.network.ApiClient;
import com.evvodor.game.sdk.network.response.PassportResponse;
import com.evvodor.game.sdk.util.AppUtils;
import com.evvodor.game.sdk.util.LogUtil;
import com.evvodor.game.sdk.util.XorHexCodec;
import com.evvodor.game.sdk.ui.LoadingDialog;
import com.evvodor.game.sdk.widget.ErrorClearWatcher;

import rx.Subscriber;
import rx.Subscription;

public class SignUpFragment extends Fragment{
    public static final String TAG="SignUpFragment";

    private EditText usernameInput;
    private EditText pwdInput;
    private EditText confirmPwdInput;
    private Button signUpButton;
    private Button backButton;
    private TextView errorText;

    private Passport passport;
    /**
     * Set by each doSignUp call; only the latest subscription is kept and released in onDestroy.
     */
    private Subscription signUpSubscription;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        usernameInput.addTextChangedListener(new ErrorClearWatcher(errorText));
        pwdInput.addTextChangedListener(new ErrorClearWatcher(errorText));
        confirmPwdInput.addTextChangedListener(new ErrorClearWatcher(errorText));

        // Only read in loginAfterSignUp, which runs after a register response and so after this
        // assignment.
        passport=Passport.getInstance(getActivity());

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root=inflater.inflate(R.layout.fragment_signup,container,false);
        usernameInput=root.findViewById(R.id.username);
        pwdInput=root.findViewById(R.id.pwd);
        confirmPwdInput=root.findViewById(R.id.confirm_pwd);
        errorText=root.findViewById(R.id.tv_error);
        signUpButton=root.findViewById(R.id.signup);
        backButton=root.findViewById(R.id.btn_back);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSignUp();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getFragmentManager();
                // With a back stack entry, such as the one SignInFragment2 pushes, Back returns to
                // the earlier fragment; when this is the only screen, the activity is closed
                // instead.
                if(manager.getBackStackEntryCount() > 0){
                    getFragmentManager().popBackStack();
                }else{
                    getActivity().finish();
                }
            }

        });

        return root;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops register callbacks from touching errorText or starting a login after
        // the fragment is destroyed.
        if(signUpSubscription!=null){
            signUpSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void fillAccountName(Account account) {
        usernameInput.setText(account.name);
        pwdInput.requestFocus();
    }

    /**
     * Uses the same username and password rules as the sign-in screen. The confirmation must also
     * be 6 to 20 characters and exactly equal to the password. The password is sent to the server
     * through XorHexCodec.encrypt, while loginAfterSignUp receives the plain text value.
     */
    private void doSignUp() {
        final String username=usernameInput.getText().toString();
        final String pwd=pwdInput.getText().toString();
        String cPwd=confirmPwdInput.getText().toString();
        if(TextUtils.isEmpty(username)||username.length()<4){
            errorText.setText(R.string.illegal_uname_tip);
            return;
        }
        if(!AppUtils.isValidEmail(username)){
            errorText.setText(R.string.invalid_email);
            return;
        }
        if(TextUtils.isEmpty(pwd)||pwd.length()<6||pwd.length()>20){
            errorText.setText(R.string.illegal_pwd_tip);
            return;
        }

        if(TextUtils.isEmpty(cPwd)||cPwd.length()<6||cPwd.length()>20){
            errorText.setText(R.string.illegal_pwd_tip);
            return;
        }
        if(!cPwd.equals(pwd)){
            errorText.setText(R.string.illegal_confirm_pwd);
            return;
        }
        final LoadingDialog loadingDialog= LoadingDialog.show(getActivity());
        signUpSubscription=ApiClient.getInstance().gumpRegister(username,XorHexCodec.encrypt(pwd)).subscribe(new Subscriber<PassportResponse>() {
            @Override
            public void onCompleted() {
                // Closes the loading dialog on normal completion; onError closes it when the
                // request fails.
                loadingDialog.cancel();
            }

            @Override
            public void onNext(PassportResponse response) {
                // 100000: registered, 100011: account already exists
                if(response.getCode()==100000){
                    LoginStateListener loginListener=GameSDK.loginStateListener;
                    if(loginListener!=null){
                        // onCreateUser is reported before the follow-up login, so a listener
                        // learns of the new account even if that login then fails.
                        loginListener.onCreateUser();
                    }
                    loginAfterSignUp(username,pwd);
                }else if(response.getCode()==100011){
                    errorText.setText(R.string.illegal_user_exist);
                }else{
                    errorText.setText(R.string.signup_fail);
                }
            }

            @Override
            public void onError(Throwable e) {
                loadingDialog.cancel();
                errorText.setText(R.string.signup_fail);
            }
        });
    }

    /**
     * Signs in with the credentials just registered; no loading dialog is shown for this request.
     */
    private void loginAfterSignUp(final String uName, final String pwd) {
        passport.login(getActivity(), uName, pwd, new LoginCallback() {
            @Override
            public void onActionSucced(int action, Object logedUser) {
                LoginStateListener loginListener=GameSDK.loginStateListener;
                if(loginListener!=null){
                    loginListener.onLoginSuccess((GumpUser)logedUser);
                }
                if(getActivity()!=null){
                    getActivity().finish();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                LogUtil.debug(TAG,errMsg);
                // For an error code other than -3, -2 or -1, the toast text stays empty.
                String tipMessage="";
                switch (errCode) {
                    case -3:
                        tipMessage=getString(R.string.illegal_user_not_exist);
                        break;
                    case -2:
                        tipMessage=getString(R.string.illegal_pwd_invalid);
                        break;
                    case -1:
                        tipMessage=getString(R.string.login_fail);
                        break;
                }
                Toast.makeText(getActivity(),tipMessage,Toast.LENGTH_SHORT).show();
                // Returns to the previous screen, usually the sign-in form, so the user can retry
                // there; with an empty back stack the sign-up screen stays.
                FragmentManager manager = getFragmentManager();
                if(manager.getBackStackEntryCount() > 0){
                    getFragmentManager().popBackStack();
                }
            }
        });
    }

}
