/*
 * Shows a modal busy indicator. The static show builds the dialog with the translucent theme and
 * displays it, and onCreate then builds the content in code: a padded background holding one
 * centered LoadingView.
 */
package com.evvodor.game.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.evvodor.game.sdk.R;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public LoadingDialog(Context context) {
		super(context);
	}

	/**
	 * The caller keeps the returned dialog and must dismiss it; nothing in this class closes it.
	 */
	public static LoadingDialog show(Context context) {
		LoadingDialog dialog = new LoadingDialog(context,
				R.style.Theme_Translucent);
		dialog.show();
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// These padding values are raw pixels, not dp.
		layout.setPadding(10, 10, 10, 10);
		layout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.common_bg));
		LoadingView progressBar = new LoadingView(getContext());
		layout.addView(progressBar, params);
		setContentView(layout);

		// Touches outside do not close the dialog; other ways of cancelling keep the Dialog
		// defaults.
		this.setCanceledOnTouchOutside(false);
	}

}
