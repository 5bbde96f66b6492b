/*
 * Builds the account sign-in screen and offers three kinds of login: email and password through
 * Passport.login, guest play through Passport.quickLogin, or a provider picked from up to three
 * icon slots. onCreate gets the Passport first. onCreateView then inflates the layout, binds the
 * views and fills the icon slots from the GameSDK settings. onActivityCreated wires listeners onto
 * those bound views and prepares the username history popup. Each successful login dismisses its
 * LoadingDialog, passes the GumpUser to GameSDK.loginStateListener when one is set, and finishes
 * the host activity, while the register and reset-password taps replace the login_root container
 * and push a "login" back stack entry.
 */
package com.evvodor.game.sdk.login;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.GumpPreference;
import com.evvodor.game.sdk.R;
import com.evvodor.game.sdk.SDKSettings;
import com.evvodor.game.sdk.bean.GumpUser;
import com.evvodor.game.sdk.callback.LoginStateListener;
import com.evvodor.game.sdk.passport.LoginCallback;
import com.evvodor.game.sdk.passport.Passport;
import com.evvodor.game.sdk.ui.LoadingDialog;
import com.evvodor.game.sdk.util.AppUtils;
import com.evvodor.game.sdk.util.LogUtil;
import com.evvodor.game.sdk.widget.AlternateRowAdapter;
import com.evvodor.game.sdk.widget.ErrorClearWatcher;

import java.util.ArrayList;
import java.util.List;

public class SignInFragment2 extends Fragment {
    public static final String TAG = "SignInFragment";
    private EditText usernameInput;
    private EditText pwdInput;
    private Button loginButton;
    private Button regButton;
    private TextView errorText;
    private TextView modPwdText;
    private ImageView dropDownIcon;
    private ImageView userIcon;
    private PopupWindow historyPopup;
    private ImageView quickLoginIcon;
    /**
     * One view per entry in iconIds, so its length of 3 has to match iconIds; index i in both
     * arrays refers to the same slot.
     */
    private ImageView[] iconViews = new ImageView[3];
    /**
     * Enabled providers as pairs of an SDKSettings provider constant and a drawable resource,
     * added in onCreateView; a slot takes its tag from first and its image from second.
     */
    private List<Pair<Integer, Integer>> iconList = new ArrayList<>();
    private Passport passport;

    private int[] iconIds = {R.id.ic_login1, R.id.ic_login2, R.id.ic_login3};
    /**
     * Layout view whose measured width becomes the width of the history popup.
     */
    private View widthRuleView;
    private static final String LOG_TAG = "SignInFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the last login type stored in GumpPreference is 1, the username field is prefilled
        // with the saved quick-login name; the appended "" makes the argument a String.
        if (GumpPreference.getInstance(getActivity()).getLastLoginType() == 1) {
            String quickUname = GumpPreference.getInstance(getActivity()).getQuickUname();
            usernameInput.setText(quickUname + "");
        }
        // Both fields share errorText, so typing in either one clears a message left by validation
        // or by a failed login.
        usernameInput.addTextChangedListener(new ErrorClearWatcher(errorText));
        pwdInput.addTextChangedListener(new ErrorClearWatcher(errorText));
        loginButton.setOnClickListener(view -> attemptLogin(view));
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps in SignUpFragment inside login_root; the "login" back stack entry is what
                // lets SignUpFragment's back button and its failed post-signup login pop back to
                // this screen.
                getFragmentManager()
                        .beginTransaction()
                        .addToBackStack("login")
                        .replace(R.id.login_root, new SignUpFragment())
                        .commit();
            }
        });
        quickLoginIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first in both callbacks, so it does not outlive the
                // request whichever way it ends.
                final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
                passport.quickLogin(getActivity(), new LoginCallback() {
                    @Override
                    public void onActionSucced(int action, Object logedUser) {
                        loadingDialog.dismiss();
                        LoginStateListener loginListener = GameSDK.loginStateListener;
                        if (loginListener != null) {
                            loginListener.onLoginSuccess((GumpUser) logedUser);
                        }
                        // getActivity() returns null if the fragment was detached while the
                        // request ran, and finishing is then skipped.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        loadingDialog.dismiss();
                        LogUtil.debug(LOG_TAG, errMsg);
                        // Only code -1 shows a toast to the user; any other error code is only
                        // logged.
                        if (errCode == -1 && getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.quick_login_err, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        });
        modPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetPasswordFragment resetPasswordFragment=new ResetPasswordFragment();
                resetPasswordFragment.returnToPrevious=true;
                getFragmentManager()
                        .beginTransaction()
                        .addToBackStack("login")
                        .replace(R.id.login_root,resetPasswordFragment)
                        .commit();
            }
        });
        dropDownIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.debug(LOG_TAG,"click dropdown");
                // Hides the soft keyboard, when the input method is active, before anchoring the
                // history list under userIcon.
                InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) {
                    if (im.isActive()) {
                        im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                showDropDown(userIcon);
            }
        });
        // Builds the popup only once, and it becomes usable only after the next layout pass; see
        // showHistoryPopup.
        showHistoryPopup();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here, before any listener that uses it is wired; every login path in this class
        // goes through this instance.
        passport = Passport.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_signin, container, false);
        usernameInput = root.findViewById(R.id.username);
        pwdInput = root.findViewById(R.id.pwd);
        loginButton = root.findViewById(R.id.gump_login);
        regButton = root.findViewById(R.id.gump_reg);
        quickLoginIcon = root.findViewById(R.id.ic_play);

        // The iconClickListener field is assigned when the fragment is constructed, so it already
        // exists here; every slot gets it, even a slot that stays unfilled.
        for (int i = 0; i < iconIds.length; i++) {
            iconViews[i] = root.findViewById(iconIds[i]);
            iconViews[i].setOnClickListener(iconClickListener);
        }
        modPwdText = root.findViewById(R.id.mod_pwd);
        dropDownIcon = root.findViewById(R.id.drop_down);
        errorText = root.findViewById(R.id.tv_error);
        userIcon = root.findViewById(R.id.ic_user);
        widthRuleView = root.findViewById(R.id.width_rule);


        // The order of these three checks decides which slot each enabled provider takes.
        if (GameSDK.getSettings().isFbEnable()) {
            iconList.add(Pair.create(SDKSettings.THIRD_SUPPORT_FB, R.drawable.ic_fb));
        }
        if (GameSDK.getSettings().isGoogleEnable()) {
            iconList.add(Pair.create(SDKSettings.THIRD_SUPPORT_GOOGLE, R.drawable.ic_google));
        }
        if (GameSDK.getSettings().isLineEnable()) {
            iconList.add(Pair.create(SDKSettings.THIRD_SUPPORT_LINE, R.drawable.ic_line));
        }
        // Fills the first getThirdSupportSum() slots in iconList order, so providers take the
        // leftmost slots. For example, with only the Google and Line flags set, slot 0 gets
        // THIRD_SUPPORT_GOOGLE with ic_google and slot 1 gets THIRD_SUPPORT_LINE with ic_line.
        for (int i = 0; i < GameSDK.getSettings().getThirdSupportSum(); i++) {
            LogUtil.info(LOG_TAG, i + " login icon:" + iconList.get(i));
            iconViews[i].setImageResource(iconList.get(i).second);
            iconViews[i].setTag(iconList.get(i).first);
            iconViews[i].setVisibility(View.VISIBLE);
        }
        if (!GameSDK.getSettings().isEnableGuest()) {
            // GONE removes the guest icon from the layout, so the quick-login listener set later
            // cannot be reached while guest play is disabled.
            quickLoginIcon.setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing until the runnable posted in showHistoryPopup has created historyPopup, so a
     * tap before the first layout pass is ignored.
     */
    private void showDropDown(View v) {
        if (historyPopup != null) {
            LogUtil.debug("popwindow", "show");
            historyPopup.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * Validates locally before any network call and stops at the first rule that fails, showing
     * that rule's message in errorText. A username needs at least 4 characters and must pass
     * AppUtils.isValidEmail; a password needs 6 to 20 characters inclusive. For example, "abc"
     * fails the length rule, "abcd" passes it but fails the email rule, and a 21-character
     * password is rejected.
     */
    private void attemptLogin(View view) {
        String username = usernameInput.getText().toString();
        String pwd = pwdInput.getText().toString();
        if (TextUtils.isEmpty(username) || username.length() < 4) {
            errorText.setText(R.string.illegal_uname_tip);
            return;
        }
        if (!AppUtils.isValidEmail(username)) {
            errorText.setText(R.string.invalid_email);
            return;
        }
        if (TextUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 20) {
            errorText.setText(R.string.illegal_pwd_tip);
            return;
        }
        final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
        passport.login(getActivity(), username, pwd, new LoginCallback() {
            @Override
            public void onActionSucced(int action, Object logedUser) {
                loadingDialog.dismiss();
                LoginStateListener loginListener = GameSDK.loginStateListener;
                if (loginListener != null) {
                    loginListener.onLoginSuccess((GumpUser) logedUser);
                }
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                loadingDialog.dismiss();
                LogUtil.debug(LOG_TAG, errMsg);
                // Maps Passport error codes to messages: -3 for an unknown user, -2 for a wrong
                // password and -1 for a general failure; any other code leaves errorText as it
                // was.
                switch (errCode) {
                    case -3:
                        errorText.setText(R.string.illegal_user_not_exist);
                        break;
                    case -2:
                        errorText.setText(R.string.illegal_pwd_invalid);
                        break;
                    case -1:
                        errorText.setText(R.string.login_fail);
                        break;
                }
            }
        });
    }

    /**
     * The null check keeps this to a single build per fragment instance, so the history list is
     * read from GumpPreference once and names saved later appear only in a new instance.
     */
    private void showHistoryPopup() {
        if (historyPopup == null) {
            final List<String> userHistoryWindows = GumpPreference.getInstance(getActivity().getApplicationContext()).getUserHistoryWindow();
            final View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.user_history_window, null);
            ListView listView = popupView.findViewById(R.id.history_list);
            // Each history entry is shown as an item_drop_down row, with its text in tv_item.
            AlternateRowAdapter adapter = new AlternateRowAdapter(getActivity(), R.layout.item_drop_down, R.id.tv_item, userHistoryWindows);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking an entry copies it into the username field and closes the popup; the
                    // password field is left untouched.
                    String item = (String) parent.getAdapter().getItem(position);
                    Log.i(LOG_TAG, "item=" + item);
                    usernameInput.setText(item);
                    historyPopup.dismiss();
                }
            });

            // The popup is created after layout so the width rule view has been measured
            widthRuleView.post(new Runnable() {
                @Override
                public void run() {

                    int width = widthRuleView.getMeasuredWidth();
                    // The height is a fixed 102 dp converted to pixels with the display density,
                    // for example 204 px at density 2.0.
                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 102, getResources().getDisplayMetrics());
                    // The final true makes the popup focusable, the same setting that setFocusable
                    // applies again below.
                    historyPopup = new PopupWindow(popupView, width, height, true);
                    historyPopup.setTouchable(true);
                    historyPopup.setOutsideTouchable(true);
                    historyPopup.setFocusable(true);
                    // A transparent background drawable, set together with outside-touchable, lets
                    // touches outside the popup reach its window.
                    historyPopup.setBackgroundDrawable(new ColorDrawable(0));
                    historyPopup.setTouchInterceptor(new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // A touch outside the popup closes it and is consumed; every other
                            // touch goes on to the list.
                            if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                historyPopup.dismiss();
                                return true;
                            }
                            return false;
                        }
                    });
                }
            });
        }

    }

    /**
     * Dispatches on the provider constant stored in the tapped icon's tag. Each provider case
     * follows the same pattern: if Passport reports no valid token, that provider's DialogFragment
     * is shown under its tag; otherwise a token login runs, and the same dialog is shown as a
     * fallback when it fails.
     */
    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only slots filled in onCreateView have a tag; the cast unboxes the Integer that was
            // set there.
            int type = (int) v.getTag();
            switch (type) {
                case SDKSettings.THIRD_SUPPORT_FB:
                    if (!passport.isFbTokenValid()) {
                        DialogFragment fragment = new FacebookDialogFragment();
                        // Retaining the instance keeps the same dialog object across configuration
                        // changes.
                        fragment.setRetainInstance(true);
                        fragment.show(getFragmentManager(), "fb");
                    } else {
                        final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
                        passport.facebookLogin(new LoginCallback() {
                            @Override
                            public void onActionSucced(int action, Object logedUser) {
                                loadingDialog.dismiss();
                                LoginStateListener loginListener = GameSDK.loginStateListener;
                                if (loginListener != null) {
                                    loginListener.onLoginSuccess((GumpUser) logedUser);
                                }
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                loadingDialog.dismiss();
                                LogUtil.debug(LOG_TAG, errMsg);
                                // Shows the fallback dialog only while the fragment is still
                                // attached to a fragment manager.
                                if (getFragmentManager() != null) {
                                    DialogFragment fragment = new FacebookDialogFragment();
                                    fragment.setRetainInstance(true);
                                    fragment.show(getFragmentManager(), "fb");
                                }
                            }
                        });
                    }
                    break;
                case SDKSettings.THIRD_SUPPORT_GOOGLE:
                    if (!passport.isGoogleTokenValid()) {
                        DialogFragment fragment = new GoogleDialogFragment();
                        fragment.setRetainInstance(true);
                        fragment.show(getFragmentManager(), "google");
                    } else {
                        final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
                        passport.googleLogin(new LoginCallback() {
                            @Override
                            public void onActionSucced(int action, Object logedUser) {
                                loadingDialog.dismiss();
                                LoginStateListener loginListener = GameSDK.loginStateListener;
                                if (loginListener != null) {
                                    loginListener.onLoginSuccess((GumpUser) logedUser);
                                }
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                loadingDialog.dismiss();
                                LogUtil.debug(LOG_TAG, errMsg);
                                if (getFragmentManager() != null) {
                                    DialogFragment fragment = new GoogleDialogFragment();
                                    fragment.setRetainInstance(true);
                                    fragment.show(getFragmentManager(), "google");
                                }
                            }
                        });
                    }
                    break;
                case SDKSettings.THIRD_SUPPORT_LINE:
                    if (!passport.isLineTokenValid()) {
                        DialogFragment fragment = new LineDialogFragment();
                        fragment.setRetainInstance(true);
                        fragment.show(getFragmentManager(), "line");
                    } else {
                        final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
                        passport.lineLogin(new LoginCallback() {
                            @Override
                            public void onActionSucced(int action, Object logedUser) {
                                loadingDialog.dismiss();
                                LoginStateListener loginListener = GameSDK.loginStateListener;
                                if (loginListener != null) {
                                    loginListener.onLoginSuccess((GumpUser) logedUser);
                                }
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                loadingDialog.dismiss();
                                LogUtil.info(LOG_TAG, errMsg);
                                if (getFragmentManager() != null) {
                                    DialogFragment fragment = new LineDialogFragment();
                                    fragment.setRetainInstance(true);
                                    fragment.show(getFragmentManager(), "line");
                                }
                            }
                        });
                    }
                    break;
            }

        }
    };
}
