/*
 * Replacement for UMeng's game module, which no registry serves: the calls that UMengAnalytics
 * makes, handed on to MobclickAgent from UMeng's common package, which does the work. The player
 * level travels as a property of the events that follow it.
 */
package com.umeng.analytics.game;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class UMGameAgent {
    private static Context context;

    public static void setScenarioType(Context ctx, MobclickAgent.EScenarioType type) {
        context = ctx.getApplicationContext();
        MobclickAgent.setScenarioType(ctx, type);
    }

    public static void setPlayerLevel(int level) {
        if (context == null) {
            return;
        }
        try {
            MobclickAgent.registerPreProperties(context, new JSONObject().put("level", level));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void onProfileSignIn(String uid) {
        MobclickAgent.onProfileSignIn(uid);
    }

    public static void onProfileSignIn(String provider, String uid) {
        MobclickAgent.onProfileSignIn(provider, uid);
    }

    public static void onResume(Context ctx) {
        MobclickAgent.onResume(ctx);
    }

    public static void onPause(Context ctx) {
        MobclickAgent.onPause(ctx);
    }

    public static void onKillProcess(Context ctx) {
        MobclickAgent.onKillProcess(ctx);
    }
}
