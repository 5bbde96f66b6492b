/*
 * Stand-in for the IP block-list check, whose service is not here: it runs off the UI thread and
 * reports on it that this address is not blocked.
 */
package com.gt.sdk.ipblack;

import android.os.Handler;
import android.os.Looper;

public class IPTask {
    public interface ResultBack {
        void onReslt(boolean flag);
    }

    private final ResultBack resultBack;

    public IPTask(ResultBack resultBack) {
        this.resultBack = resultBack;
    }

    public void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        resultBack.onReslt(false);
                    }
                });
            }
        }, "IPTask").start();
    }
}
