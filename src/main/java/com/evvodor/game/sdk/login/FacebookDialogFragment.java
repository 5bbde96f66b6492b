/*
 * Hosts a PassportWebDialog used for Facebook sign-in and turns redirects back to the API base URL
 * into a cancel or an error. onCreate builds the dialog with a URL filter and a result listener
 * unless setDialog already supplied one, and onCreateDialog hands that dialog to the framework.
 * The filter reads query and fragment parameters through parseUrl and parseQueryString. On an
 * error result the listener removes this fragment and, if no fragment is tagged "SignInFragment",
 * puts a new SignInFragment2 into login_root under that tag.
 */
package com.evvodor.game.sdk.login;

import android.app.Dialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evvodor.game.sdk.ApiEndpoints;
import com.evvodor.game.sdk.R;
import com.evvodor.game.sdk.passport.PassportException;
import com.evvodor.game.sdk.passport.PassportWebDialog;
import com.evvodor.game.sdk.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FacebookDialogFragment extends DialogFragment {
    private static final String TAG = "FacebookDialogFragment";
    private Dialog dialog;
    private static final int ACCESS_DENIED_CODE = 4201;

    public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

    /**
     * Splits on & and then on =, decoding each side as UTF-8. A pair with no value maps to "", a
     * pair with more than one = is dropped, and a later duplicate key overwrites an earlier one.
     * Null or empty input gives an empty bundle. For example, "a=1&b&c=x%20y" gives a="1", b="",
     * c="x y".
     */
    public Bundle parseQueryString(String param) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(param)) {
            for (String s : param.split("&")) {
            	String[] v = s.split("=");
                try {
                    if (v.length == 2) {
                        bundle.putString(URLDecoder.decode(v[0], "UTF-8"), URLDecoder.decode(v[1], "UTF-8"));
                    } else if (v.length == 1) {
                        bundle.putString(URLDecoder.decode(v[0], "UTF-8"), "");
                    }
                } catch (UnsupportedEncodingException e) {
                	// Every Java platform must support UTF-8, so this branch only logs.
                	LogUtil.debug(TAG, e.getMessage());
                }

            }
        }

        return bundle;
    }

	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	      // Only a PassportWebDialog is resized; a dialog of any other type set through setDialog
	      // is left as it is.
	      if (this.dialog instanceof PassportWebDialog) {
	          ((PassportWebDialog) this.dialog).resizeWindow();
	      }
	  }
	
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      FragmentActivity activity = getActivity();
	
	      // A dialog already given through setDialog is kept, and the web dialog is built only
	      // when none exists.
	      if (dialog == null) {
	          dialog = new PassportWebDialog.Builder(activity)
						          .setFilter(new PassportWebDialog.UrlFilter() {
						
						              @Override
						              public Exception filterUrl(String url) {
						                  // Only redirects under the API base URL are inspected;
						                  // every other URL returns null and is left alone.
						                  if (url.startsWith(ApiEndpoints.getBaseUrl())) {
						                      Bundle values = parseUrl(url);
						                      // The error name, message and code are each read
						                      // from several parameter names, and the first
						                      // non-null one wins.
						                      String error = values.getString("error");
						                      if (error == null) {
						                          error = values.getString("error_type");
						                      }
						
						                      String errMsg = values.getString("error_msg");
						                      if (errMsg == null) {
						                          errMsg = values.getString("error_message");
						                      }
						                      if (errMsg == null) {
						                          errMsg = values.getString("error_description");
						                      }
						
						                      // The code stays -1 when it is absent or not a
						                      // number.
						                      int errCode = -1;
						                      String errCodeValue = values.getString("error_code");
						                      
						                      if (!TextUtils.isEmpty(errCodeValue)) {
						                          try {
						                              errCode = Integer.parseInt(errCodeValue);
						                          } catch (NumberFormatException localNumberFormatException) {
						                              errCode = -1;
						                          }
						                      }
						
						                      // A redirect with no error name, message or code is
						                      // treated as no error.
						                      if (TextUtils.isEmpty(error) && TextUtils.isEmpty(errMsg) && errCode == -1) {
						                          return null;
						                      }
						
						                      // The names "access_denied" and
						                      // "OAuthAccessDeniedException", or code 4201, become
						                      // a cancel. Any other error becomes CODE_ERROR
						                      // carrying errMsg. For example, error_code=4201
						                      // alone cancels, while error=server_error gives
						                      // CODE_ERROR.
						                      if (error == null || (!error.equals("access_denied") && !error.equals("OAuthAccessDeniedException"))) {
						                          if (errCode == ACCESS_DENIED_CODE) {
						                              return new PassportException(PassportException.CODE_CANCELED);
						                          } else {
						                              PassportException e = new PassportException(errMsg);
						                              e.setCode(PassportException.CODE_ERROR);
						                              return e;
						                          }
						                      }
						                      return new PassportException(PassportException.CODE_CANCELED);
						                  }
						                  return null;
						              }
						
						          })
						          .setListener(new PassportWebDialog.ResultListener() {
						
						              @Override
						              public void onResult(Bundle values, PassportException error) {
						                  // A null error needs no handling here.
						                  if (error != null) {
						                      error.printStackTrace();
						                      // Checking the tag first means repeated failures do
						                      // not stack new sign-in screens; a new one is added
						                      // only when none is present.
						                      if (getFragmentManager().findFragmentByTag("SignInFragment") != null) {
												getFragmentManager().beginTransaction().remove(FacebookDialogFragment.this).commit();
											} else {
												SignInFragment2 fragment2 = new SignInFragment2();
												getFragmentManager().beginTransaction().remove(FacebookDialogFragment.this).replace(R.id.login_root, fragment2, "SignInFragment").commit();
											}
						                  }
						              }
	
						          })
	                    .create(5);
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
	      if (getDialog() != null && getRetainInstance())
	          getDialog().setDismissMessage(null);
	      super.onDestroyView();
	  }
	
	  /**
	   * Fragment parameters are added after query parameters, so on a shared key the fragment
	   * wins. For example, "?error=a#error=b" gives error="b". Encoded parts are read so that
	   * decoding happens only once, in parseQueryString.
	   */
	  protected Bundle parseUrl(String url) {
	      Uri u = Uri.parse(url);
	      Bundle parameters = parseQueryString(u.getEncodedQuery());
	      parameters.putAll(parseQueryString(u.getEncodedFragment()));
	      return parameters;
	  }
}
