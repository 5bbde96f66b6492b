/*
 * Replacement for the downloader library's client marshaller (the library is not in a registry):
 * a download is needed while neither expansion file of this version (main or patch) is in the
 * app's obb folder, and then the download service is started.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        String pkg = context.getPackageName();
        int version = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        // Only the file's presence counts here; the library also checks its download records and
        // file sizes.
        for (String kind : new String[] {"main", "patch"}) {
            if (new File(dir, kind + "." + version + "." + pkg + ".obb").exists()) {
                return NO_DOWNLOAD_REQUIRED;
            }
        }
        Intent service = new Intent(context, serviceClass);
        if (notificationClient != null && notificationClient.getExtras() != null) {
            service.putExtras(notificationClient.getExtras());
        }
        context.startService(service);
        return DOWNLOAD_REQUIRED;
    }
}
