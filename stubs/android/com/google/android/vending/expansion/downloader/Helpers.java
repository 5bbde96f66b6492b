/*
 * Replacement for the part of Google's expansion-file downloader library that this app calls (the
 * library is not in a registry).
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {
    /** The id of the app's string resource with that name, or 0 when there is none. */
    public static int getStringResource(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
