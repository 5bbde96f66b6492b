package com.evvodor.game.sdk.web;

import android.content.Context;
import android.webkit.CookieManager;

/** Clears the cookies that a third-party web login left, so that the next login starts afresh. */
public class CookiesUtility {
    private static final String[] FACEBOOK_DOMAINS = {"facebook.com", ".facebook.com", "https://m.facebook.com"};
    private static final String[] GOOGLE_DOMAINS = {"google.com", ".google.com", "https://accounts.google.com"};

    public static void clearFacebookCookies(Context context) {
        clearCookies(FACEBOOK_DOMAINS);
    }

    public static void clearGoogleCookies(Context context) {
        clearCookies(GOOGLE_DOMAINS);
    }

    /** Expires each cookie that the cookie store holds for the domains. */
    private static void clearCookies(String[] domains) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (String domain : domains) {
            String cookies = cookieManager.getCookie(domain);
            // No cookies for this domain, nothing to expire.
            if (cookies == null) {
                continue;
            }
            for (String cookie : cookies.split(";")) {
                // Only the name of each "name=value" pair is kept; the value plays no part in
                // expiring it.
                String name = cookie.split("=")[0].trim();
                // A date in the past expires the cookie, so the store drops it.
                cookieManager.setCookie(domain, name + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
            }
        }
        // Writes the change to storage, so it holds after the process ends.
        cookieManager.flush();
    }
}
