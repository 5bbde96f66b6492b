/*
 * Hosts a PassportWebDialog used for Google sign-in that has no URL filter, unless setDialog
 * supplied a dialog first, and onCreateDialog returns it to the framework. When the result carries
 * an error, this fragment is removed and a SignInFragment2 tagged "SignInFragment" is put into
 * login_root if none is there yet. A null error is ignored, and configuration changes resize the
 * web dialog.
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

public class GoogleDialogFragment extends DialogFragment {
	public static final String TAG = "GoogleDialogFragment";
    private Dialog dialog;

    public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	      // Only a PassportWebDialog is resized; any other injected dialog keeps its size.
	      if (this.dialog instanceof PassportWebDialog) {
	          ((PassportWebDialog) this.dialog).resizeWindow();
	      }
	  }
	
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      FragmentActivity activity = getActivity();
	
	      // A dialog given through setDialog wins over building one.
	      if (dialog == null) {
	          dialog = new PassportWebDialog.Builder(activity)
						          .setListener(new PassportWebDialog.ResultListener() {
						
						              @Override
						              public void onResult(Bundle values, PassportException error) {
						                  if (error != null) {
						                      error.printStackTrace();
						                      // Adding the sign-in screen only when no fragment
						                      // carries the tag keeps repeated failures from
						                      // stacking copies.
						                      if (getFragmentManager().findFragmentByTag("SignInFragment") != null) {
												getFragmentManager().beginTransaction().remove(GoogleDialogFragment.this).commit();
											} else {
												SignInFragment2 fragment2 = new SignInFragment2();
												getFragmentManager().beginTransaction().remove(GoogleDialogFragment.this).replace(R.id.login_root, fragment2, "SignInFragment").commit();
											}
						                  }
						              }
	
						          })
	                    .create(8);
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
	      // A retained fragment drops the dismiss message so that view teardown does not close it.
	      if (getDialog() != null && getRetainInstance())
	          getDialog().setDismissMessage(null);
	      super.onDestroyView();
	  }
}
