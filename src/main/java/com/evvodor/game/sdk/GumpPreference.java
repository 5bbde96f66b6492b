/*
 * Keeps the SDK's per-install values in one private SharedPreferences file, reached through a
 * single lazily made instance. Each setter writes one key with apply, so the new value reads back
 * at once while the write to disk happens later. A getter returns a default when its key was never
 * written: 0 for both login types, "" for the quick name and null for the rest. The account-name
 * history is one newline-joined string that addUserHistory reads, reorders, trims and writes back
 * whole.
 */
package com.evvodor.game.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK's stored settings: login types, account names, the Gump uid and the device id parts. */
public class GumpPreference {

    /**
     * The file name under which every key below is stored; renaming it leaves the old values
     * unread.
     */
    private static final String PREFS_NAME = "com.evvodor.game.sdk.GumpPreference";
    private static final String LOGIN_TYPE = "login_type";
    private static final String LAST_LOGIN_TYPE = "last_login_type";
    private static final String QUICK_UNAME = "quick_uname";
    private static final String GUMP_UID = "gump_uid";
    private static final String USER_HISTORY = "user_history";
    private static final String DID = "did";
    private static final String MAC = "mac";
    private static final String INSTALL_ID = "install_id";
    /** The drop-down keeps this many account names, the latest first. */
    private static final int HISTORY_SIZE = 5;
    /**
     * A name that itself holds a newline is read back as two entries.
     */
    private static final String HISTORY_SEPARATOR = "\n";

    private static GumpPreference instance;
    private final SharedPreferences prefs;

    private GumpPreference(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two first calls can't build two instances; only the first caller's
     * context is used.
     */
    public static synchronized GumpPreference getInstance(Context context) {
        if (instance == null) {
            instance = new GumpPreference(context);
        }
        return instance;
    }

    public int getLoginType() { return prefs.getInt(LOGIN_TYPE, 0); }

    public void setLoginType(int type) { prefs.edit().putInt(LOGIN_TYPE, type).apply(); }

    public int getLastLoginType() { return prefs.getInt(LAST_LOGIN_TYPE, 0); }

    public void setLastLoginType(int type) { prefs.edit().putInt(LAST_LOGIN_TYPE, type).apply(); }

    public String getQuickUname() { return prefs.getString(QUICK_UNAME, ""); }

    public void setQuickUname(String name) { prefs.edit().putString(QUICK_UNAME, name).apply(); }

    public String getGumpUid() { return prefs.getString(GUMP_UID, null); }

    public void setGumpUid(String uid) { prefs.edit().putString(GUMP_UID, uid).apply(); }

    /** Puts the name first in the history, once, and keeps the latest HISTORY_SIZE names. */
    public void addUserHistory(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        List<String> history = getUserHistoryWindow();
        // Dropping an equal entry first keeps each name once. With [a,b,c,d,e], adding c gives
        // [c,a,b,d,e]; adding f gives [f,a,b,c,d,e], trimmed to [f,a,b,c,d].
        history.remove(name);
        history.add(0, name);
        while (history.size() > HISTORY_SIZE) {
            history.remove(history.size() - 1);
        }
        prefs.edit().putString(USER_HISTORY, TextUtils.join(HISTORY_SEPARATOR, history)).apply();
    }

    public List<String> getUserHistoryWindow() {
        String stored = prefs.getString(USER_HISTORY, "");
        // An empty string is checked first because splitting it would give one empty name; the
        // copy into an ArrayList is needed because the fixed-size Arrays.asList list would reject
        // addUserHistory's remove and add.
        return stored.isEmpty() ? new ArrayList<String>()
                : new ArrayList<>(Arrays.asList(stored.split(HISTORY_SEPARATOR)));
    }

    public String getDid() { return prefs.getString(DID, null); }

    public void setDid(String did) { prefs.edit().putString(DID, did).apply(); }

    public String getMac() { return prefs.getString(MAC, null); }

    public void setMac(String mac) { prefs.edit().putString(MAC, mac).apply(); }

    public String getInstallId() { return prefs.getString(INSTALL_ID, null); }

    public void setInstallId(String installId) { prefs.edit().putString(INSTALL_ID, installId).apply(); }
}
