/*
 * Shows a passport login page in a WebView inside a centered dialog sized to the display, and
 * reports the outcome to a ResultListener. A constructor fixes the start URL, either given
 * directly or built from a login-type template, and onCreate then builds the loading spinner, the
 * close button and the WebView, which starts loading that URL at once. DialogWebViewClient shows
 * the spinner as pages start, and hides it and reveals the page and close button when they finish.
 * Load errors, SSL errors, URL filter rejections, the close button, the back key and cancelling
 * the spinner all end in dispatchError. dispatchError dismisses the dialog and hands the listener
 * a PassportException no more than once.
 */
package com.evvodor.game.sdk.passport;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvodor.game.sdk.ApiEndpoints;
import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.R;
import com.evvodor.game.sdk.util.AppUtils;
import com.evvodor.game.sdk.util.LogUtil;
import com.evvodor.game.sdk.web.JSPassport;

public class PassportWebDialog extends Dialog {
	private static final String TAG = "WebDialog";
	/**
	 * These four values are dp breakpoints for computeScaledSize: the shorter screen side uses 480
	 * and 800, and the longer side uses 800 and 1280.
	 */
	private static final int SMALL_SCREEN_WIDTH  = 480;
    private static final int SMALL_SCREEN_MAX_WIDTH = 800;
    private static final int LARGE_SCREEN_WIDTH = 800;
    private static final int LARGE_SCREEN_MAX_WIDTH = 1280;
    /**
     * This is the smallest scale factor, reached at or above the upper breakpoint; it is also the
     * most that gets added back between the breakpoints.
     */
    private static final double HALF_PADDING_RATIO = 0.5;
    /**
     * A theme of 0 passed to either theme-taking constructor is replaced with DEFAULT_THEME.
     */
    private static final int NO_THEME = 0;
    public static final int DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;
    
    /**
     * Only the host of this URL matters: pages on that host keep the sdk JavaScript bridge when
     * navigated to (see isExpectedHost).
     */
    private String expectedRedirectUrl = ApiEndpoints.getBaseUrl();
    private String startUrl;

    private ProgressDialog loadingDialog;
    private FrameLayout contentLayout;
    private ImageView closeButton;
    private WebView webView;
    
    /**
     * Set by the first report to the listener and never cleared. Later dispatchError calls still
     * dismiss the dialog but report nothing.
     */
    private boolean errorReported = false;
    private ResultListener listener;
    private UrlFilter urlFilter;
    /**
     * True from onDetachedFromWindow until the next onAttachedToWindow. While it is set, page
     * events and dismiss leave the loading spinner alone.
     */
    private boolean detached = false;
    
    /**
     * Picks the URL template in the four-argument constructor, turns on the URL filter when it is
     * 5, and is passed to each JSPassport bridge.
     */
    private int loginType;
    /**
     * Takes the URL as given and leaves loginType at 0, so the URL filter never runs for dialogs
     * built this way.
     */
    public PassportWebDialog(Context context, String url) {
        this(context, url, DEFAULT_THEME);
    }

    /**
     * Replaces the platform cancel. It reports CODE_CANCELED through dispatchError, which in turn
     * dismisses the dialog; the close button, the back key and cancelling the spinner all come
     * here.
     */
    @Override
    public void cancel() {
        dispatchError(new PassportException(PassportException.CODE_CANCELED));
    }

    @Override
    public void dismiss() {
        if (webView != null) {
            webView.stopLoading();
        }
        // The spinner is a separate dialog, so it is closed on its own, and only while this dialog
        // is still attached and the spinner is showing.
        if (!detached && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        this.detached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create the loading spinner to be used while the Webview is pulling in
        // the resources to render the dialog.
        loadingDialog = new ProgressDialog(getContext());
        // The spinner is its own dialog shown over this one. Cancelling it counts as the user
        // cancelling the login.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setMessage(getContext().getString(R.string.loading));
        loadingDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancel();
            }
        });

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentLayout = new FrameLayout(getContext());
        // The window is sized here and again in onStart, so each start picks up the current
        // display metrics.
        resizeWindow();
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        createCloseButton();
        // The page is inset by half the close icon's width plus one pixel, so the icon at the
        // frame's top-left overlaps the page corner. For example, a 48 px icon gives 25 px of
        // padding.
        int closeButtonWidth = closeButton.getDrawable().getIntrinsicWidth();
        // The container is added to the frame before the close button, so the button draws on top
        // of the page.
        createWebView(((closeButtonWidth / 2) + 1));

        // Add the close button to the content view
        contentLayout.addView(closeButton,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(contentLayout);
    }

    @Override
    public void onDetachedFromWindow() {
        this.detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// super.onKeyDown still runs for the back key. If cancel is reached a second time, the
    	// listener is not told again once errorReported is set.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		cancel();
    	}
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	resizeWindow();
    }
    
    public PassportWebDialog(Context context, String url, int theme) {
    	super(context, theme == NO_THEME? DEFAULT_THEME : theme);
    	
    	startUrl = url;
    }
    
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }
    
    public ResultListener getListener() {
    	return listener;
    }
    
    protected WebView getWebView() {
    	return webView;
    }
    
    protected boolean isErrorReported() {
    	return this.errorReported;
    }
    
    /**
     * Resizes the dialog window to the ideal size for the device's orientation
     *
     */
    public void resizeWindow() {
        // Both sides are read in pixels together with the density that computeScaledSize needs to
        // convert them to dp.
        Display display = ((WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Width comes from the shorter screen side and height from the longer, each scaled and
        // then capped at the real width or height. For portrait 1080x1920 px at density 2: width
        // is min(978, 1080) = 978 and height is min(1600, 1920) = 1600.
        int width = Math.min(
                    computeScaledSize(
                            metrics.widthPixels < metrics.heightPixels? metrics.widthPixels : metrics.heightPixels,
                            metrics.density, SMALL_SCREEN_WIDTH, SMALL_SCREEN_MAX_WIDTH),
                    metrics.widthPixels);

        int height = Math.min(
                computeScaledSize(
                        (metrics.widthPixels < metrics.heightPixels? metrics.heightPixels : metrics.widthPixels),
                        metrics.density, LARGE_SCREEN_WIDTH, LARGE_SCREEN_MAX_WIDTH),
                metrics.heightPixels);
        
        getWindow().setLayout(width, height);
    }
    
    public void setUrlFilter(UrlFilter filter) {
    	this.urlFilter = filter;
    }
    
    protected void setExpectedRedirectUrl(String expectedRedirectUrl) {
        this.expectedRedirectUrl = expectedRedirectUrl;
    }

    private boolean isExpectedHost(String url) {
        // Only hosts are compared, ignoring case; scheme, port and path play no part. A URL with
        // no host, or an expected URL with no host, never matches.
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(expectedRedirectUrl).getHost());
    }

    protected void dispatchError(Throwable error) {
        dismiss();
        // Dismissing comes first, so the dialog closes even with no listener or after an error was
        // already reported. Without a listener, errorReported stays false.
        if (listener != null && !errorReported) {
            errorReported = true;
            // Any other Throwable becomes the cause of a new PassportException, whose code is left
            // at 0.
            PassportException pe = (error instanceof PassportException)? (PassportException)error : new PassportException(error);
            listener.onResult(null, pe);
        }
    }
    
    private void createCloseButton() {
        closeButton = new ImageView(getContext());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        Drawable closeIcon = getContext().getResources().getDrawable(R.drawable.ic_fb_close);
        closeButton.setImageDrawable(closeIcon);
        // The button stays hidden until onPageFinished shows it.
        closeButton.setVisibility(View.INVISIBLE);
        
    }

    @SuppressLint("SetJavaScriptEnabled") private void createWebView(int padding) {
        LinearLayout webViewContainer = new LinearLayout(getContext());
        // Built on the application context. The override catches and ignores any
        // NullPointerException from the platform's focus handling.
        webView = new WebView(getContext().getApplicationContext()) {
				@Override
				public void onWindowFocusChanged(boolean hasFocus) {
					try {
						super.onWindowFocusChanged(hasFocus);
					} catch (NullPointerException e) {}
				}
			};
        
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new DialogWebViewClient());
        webView.getSettings().setUserAgentString(AppUtils.getUserAgent());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The page starts loading while the view is still invisible; onPageFinished makes it
        // visible.
        webView.loadUrl(startUrl);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // A touch gives the view focus if it lacks it, so page fields can take keyboard input.
        // Returning false lets the WebView handle the touch as usual.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!v.hasFocus()) {
                    v.requestFocus();
                }
                return false;
            }
        });
        webView.setWebChromeClient(new DialogWebChromeClient());
        webView.getSettings().setSupportMultipleWindows(false);
        // Here the bridge is added for the start page whatever its host. Later navigations that
        // pass through shouldOverrideUrlLoading add or remove it by host.
        webView.addJavascriptInterface(new JSPassport(getOwnerActivity(), loginType), "sdk");
        webViewContainer.setPadding(padding, padding, padding, padding);
        webViewContainer.addView(webView);
        webViewContainer.setBackgroundColor(Color.TRANSPARENT);
        contentLayout.addView(webViewContainer);
    }

    /**
     * Turns page events into spinner and visibility changes, and turns failures into dispatchError
     * calls.
     */
    private class DialogWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs on every finished page, including those reached by redirect. The page and the
            // close button first become visible here.
            if (!detached) {
                loadingDialog.dismiss();
            }
            contentLayout.setBackgroundColor(Color.TRANSPARENT);
            webView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	LogUtil.debug(TAG, "Webview loading URL: " + url);
        	 
        	super.onPageStarted(view, url, favicon);
            // Runs on every page start, so the spinner comes back for each new page until
            // onPageFinished hides it again.
            if (!detached) {
                loadingDialog.show();
            }
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error reported here ends the login. The description, error code and URL are
            // passed on in a PassportDialogException.
            dispatchError(new PassportDialogException(description, errorCode, failingUrl));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            // Reject pages with SSL certificate errors

			handler.cancel();           
          
            String failingUrl = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? error.getUrl() :  null;
            
            dispatchError(new PassportDialogException(error.toString(), -11, failingUrl));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	LogUtil.debug(TAG, "Redirect URL: " + url);
        	
        	// Only when loginType is 5 and a filter is set: a non-null exception from the filter
        	// ends the login, and returning true keeps the WebView from loading that URL.
        	if(loginType == 5 && urlFilter != null) {
        		Exception ex = urlFilter.filterUrl(url);
        		if(ex != null) {
        			dispatchError(ex);
        			return true;
        		}
        	}
        	
        	// The sdk bridge is given only to the passport service's pages
        	if (isExpectedHost(url)) {
        		view.addJavascriptInterface(new JSPassport(getOwnerActivity(), loginType), "sdk");
        	} else {
        		view.removeJavascriptInterface("sdk");
        	}
        	// Every URL is loaded here and true is returned, so the bridge change above is already
        	// in place when the new page loads.
        	view.loadUrl(url);
        	return true;
        }
            
    }
    
    private class DialogWebChromeClient extends WebChromeClient {
    	

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

           // A pop-up gets a new WebView on the owner activity, with JavaScript, file access and
           // DOM storage on, sharing this chrome client. It goes back through the transport
           // message and is not added to any layout here.
           WebView newWebView = new WebView(getOwnerActivity());
           WebSettings webSettings = newWebView.getSettings();
           webSettings.setJavaScriptEnabled(true);
           webSettings.setAllowFileAccess(true);
           webSettings.setDomStorageEnabled(true);
           webSettings.setJavaScriptEnabled(true);

           newWebView.setWebChromeClient(this);

           WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
           transport.setWebView(newWebView);
           resultMsg.sendToTarget();

           return true;
        }
     }
    
    
    /**
     * Collects the listener, theme and URL filter. create(loginType) then builds the dialog
     * through the four-argument constructor, and the theme defaults to DEFAULT_THEME.
     */
    public static class Builder {
    	
    	private Context context;
		public Builder(Context context) {
    		this.context = context;
    	}
    	
    	private ResultListener listener;
        private int theme = PassportWebDialog.DEFAULT_THEME;
        private UrlFilter filter;
        
        public Builder setListener(ResultListener listener) {
            this.listener = listener;
            return this;
        }
        
        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }
        
        public int getTheme() {
            return this.theme;
        }
        
        public Builder setFilter(UrlFilter filter) {
        	this.filter = filter;
        	return this;
        }

        public ResultListener getListener() {
            return listener;
        }
        
		public Context getContext() {
			return context;
		}
		
		public PassportWebDialog create(int loginType) {
			// The filter is applied after construction and is consulted only when loginType is 5.
			PassportWebDialog dialog = new PassportWebDialog(getContext(), this.theme, listener, loginType);
			dialog.setUrlFilter(filter);
			return dialog;
		}
		
    }
    
    public PassportWebDialog(Context context, int theme, ResultListener listener, int loginType) {
		super(context, theme == NO_THEME? DEFAULT_THEME : theme);
		
		String api = null;
		// Types 10, 8 and 5 each pick a template that is filled with the base URL, GameSDK.appId
		// and GameSDK.channelId, in that order; only type 5 adds isToken=1. Any other type leaves
		// startUrl null.
		switch (loginType) {
			case 10:
				api = "%s/v5/line/init_login.do?appId=%s&from=android&channelId=%s";
				break;
			case 8:
				api = "%s/v5/google/init_login.do?appId=%s&from=android&channelId=%s";
				break;
			case 5:
				api = "%s/v5/facebook/init_login.do?appId=%s&isToken=1&from=android&channelId=%s";
				break;
		}
		
		if (api != null)
			startUrl = String.format(api, ApiEndpoints.getBaseUrl(), GameSDK.appId, GameSDK.channelId);
			
		this.listener = listener;
		this.loginType = loginType;			
	}

	/**
	 * dispatchError calls this with null values and the error.
	 */
	public static interface ResultListener {
        void onResult(Bundle values, PassportException error);
    }
	
	/**
	 * Returns an exception to end the login at that URL, or null to let the dialog load it.
	 */
	public static interface UrlFilter {
		public Exception filterUrl(String url);
	}
	
	/**
     * Generate the desired scale for the height or width of the dialog.
     * 
     * @param screenSize the size of the screen in pixels
     * @param density the density factor of the screen
     * @param noPaddingSize the size at which there should be zero padding for the dialog
     * @param maxPaddingSize the size at which the dialog should have some padding on the top
     *   and bottom
     * @return a scaled size.
     */
    private int computeScaledSize(int screenSize, float density, int noPaddingSize,
            int maxPaddingSize) {
        // Convert the pixels to dps
        int scaledSize = (int) (screenSize / density);
        // The size is first converted to dp. The factor is 1.0 at or below noPaddingSize, 0.5 at
        // or above maxPaddingSize, and falls in a straight line between them. For 1920 px at
        // density 2 (960 dp) against 800/1280, the ratio is 320/480 ≈ 0.667 and the factor ≈
        // 0.833.
        double scaleFactor;
        if (scaledSize <= noPaddingSize) {
            scaleFactor = 1.0;
        } else if (scaledSize >= maxPaddingSize) {
            scaleFactor = HALF_PADDING_RATIO;
        } else {
            // between the noPadding and maxPadding widths the screen shrinks by 50% of the scale
            // decrease.  This helps keep the scaling smooth around the breakpoints
            double extraScreen = maxPaddingSize - scaledSize;
            double extraScreenRatio = extraScreen / (maxPaddingSize - noPaddingSize);
            scaleFactor = HALF_PADDING_RATIO + (extraScreenRatio * HALF_PADDING_RATIO);
        }
        // The factor scales the original pixel size, not the dp value, and the cast truncates;
        // 1920 × 0.833… gives 1600.
        return (int) (screenSize * scaleFactor);
    }
}
