package com.evvodor.game.sdk.ui;

import android.content.Context;
import android.widget.ProgressBar;

/** The spinning wheel that the loading dialog shows. */
public class LoadingView extends ProgressBar {
    public LoadingView(Context context) {
        super(context);
        // Indeterminate: the wheel spins without a progress value.
        setIndeterminate(true);
    }
}
