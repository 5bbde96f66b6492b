package com.evvodor.game.sdk.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/** Clears a form's error text as soon as the user edits a field. */
public class ErrorClearWatcher implements TextWatcher {
    private final TextView errorText;

    public ErrorClearWatcher(TextView errorText) {
        this.errorText = errorText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change, a setText on the field included.
        errorText.setText("");
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
