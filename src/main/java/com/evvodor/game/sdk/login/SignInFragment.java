/*
 * Shows Facebook and Google sign-in regions, each made visible only when GameSDK settings enable
 * it, and routes a tap to that provider's login. With a valid stored token, Passport logs in
 * directly behind a LoadingDialog, passes the GumpUser to GameSDK.loginStateListener and finishes
 * the activity. Without a valid token, or when that login fails, the provider's web dialog
 * fragment is shown instead and kept across configuration changes. The click listener relies on
 * the Passport instance that onCreate stores.
 */
package com.evvodor.game.sdk.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.R;
import com.evvodor.game.sdk.SDKSettings;
import com.evvodor.game.sdk.bean.GumpUser;
import com.evvodor.game.sdk.callback.LoginStateListener;
import com.evvodor.game.sdk.passport.LoginCallback;
import com.evvodor.game.sdk.passport.Passport;
import com.evvodor.game.sdk.ui.LoadingDialog;
import com.evvodor.game.sdk.util.LogUtil;

public class SignInFragment extends Fragment {

    private static final String TAG = "SignInFragment";

    /**
     * Tagged with their provider constants in onCreateView, so the shared click listener can tell
     * them apart.
     */
    private View facebookRegion, googleRegion;
    private Passport loginManager;

    /**
     * Each region's tag holds its provider, set in onCreateView. Any other tag does nothing.
     */
    private View.OnClickListener regionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is unboxed to an int, so it must be an Integer; both regions get one before
            // their listeners are attached.
            int loginType = (Integer) v.getTag();

            switch (loginType) {
                case SDKSettings.THIRD_SUPPORT_FB: {
                    // With no valid token, the web dialog is shown right away under the fragment
                    // tag "fb".
                    if (!loginManager.isFbTokenValid()) {
                    	DialogFragment fragment = new FacebookDialogFragment();
                    	// Retaining the instance keeps the dialog fragment and its web dialog
                    	// across configuration changes.
                    	fragment.setRetainInstance(true);
                    	fragment.show(getFragmentManager(), "fb");
                    } else {
                        final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
                        // Both callback branches close the loading dialog before doing anything
                        // else.
                        loginManager.facebookLogin(new LoginCallback() {

                            @Override
                            public void onActionSucced(int action, final Object logedUser) {
                                loadingDialog.dismiss();

                                final LoginStateListener loginStateListener = GameSDK.loginStateListener;
                                if (null != loginStateListener) {
                                    loginStateListener.onLoginSuccess((GumpUser) logedUser);
                                }

                                // The fragment may have detached while the login ran, so the
                                // activity is checked before it is finished.
                                if(getActivity() != null) {
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                // A failed token login falls back to the interactive web dialog
                                // instead of reporting failure to the listener.
                                loadingDialog.dismiss();
                                LogUtil.debug(TAG, errMsg);
                                DialogFragment fragment = new FacebookDialogFragment();
                            	fragment.setRetainInstance(true);
                            	fragment.show(getFragmentManager(), "fb");
                            }
                        });
                    }
                }
                    break;

                case SDKSettings.THIRD_SUPPORT_GOOGLE: {
                    // Mirrors the Facebook branch, using the Google token check, googleLogin and
                    // the fragment tag "google".
                    if (!loginManager.isGoogleTokenValid()) {
                    	DialogFragment fragment = new GoogleDialogFragment();
                    	fragment.setRetainInstance(true);
                    	fragment.show(getFragmentManager(), "google");
                    } else {
                        final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
                        loginManager.googleLogin(new LoginCallback() {

                            @Override
                            public void onActionSucced(int action, final Object logedUser) {
                                loadingDialog.dismiss();
                                
                                final LoginStateListener loginStateListener = GameSDK.loginStateListener;
                                if (null != loginStateListener) {
                                    loginStateListener.onLoginSuccess((GumpUser) logedUser);
                                }

                                if(getActivity() != null) {
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                loadingDialog.dismiss();
                                // As with Facebook, a token login error opens the web dialog
                                // instead of notifying the listener.
                                LogUtil.debug(TAG, errMsg);
                                DialogFragment fragment = new GoogleDialogFragment();
                            	fragment.setRetainInstance(true);
                            	fragment.show(getFragmentManager(), "google");
                            }
                        });
                    }
                }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginManager = Passport.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin2, container, false);
        facebookRegion = view.findViewById(R.id.fb_region);
        googleRegion = view.findViewById(R.id.gg_region);

        // The tags are set before the listeners are attached, so every click can read a provider.
        facebookRegion.setTag(SDKSettings.THIRD_SUPPORT_FB);
        googleRegion.setTag(SDKSettings.THIRD_SUPPORT_GOOGLE);

        facebookRegion.setOnClickListener(regionClickListener);
        googleRegion.setOnClickListener(regionClickListener);

        // Regions are only switched to visible here, so a disabled provider keeps whatever
        // visibility the layout gives it.
        if (GameSDK.getSettings().isFbEnable()) {
            facebookRegion.setVisibility(View.VISIBLE);
        }
        if (GameSDK.getSettings().isGoogleEnable()) {
            googleRegion.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
