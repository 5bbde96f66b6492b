/*
 * Replacement for the downloader library's service (the library is not in a registry). The files'
 * addresses come from Google Play's licensing server, which is not here: its stand-in, check(),
 * always refuses, so every download ends without files.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    public static final int STATUS_UNLICENSED = 3;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int status = check(getPublicKey(), getSALT());
        Log.i(TAG, "licence check for " + getPackageName() + " (alarm receiver "
                + getAlarmReceiverClassName() + "): status " + status + ", download ended without files");
        stopSelf();
        return START_NOT_STICKY;
    }

    /** Stand-in for Google Play's licensing server: no key and salt are licensed here. */
    protected int check(String publicKey, byte[] salt) {
        return STATUS_UNLICENSED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
