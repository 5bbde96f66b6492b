/*
 * Connects the game to the Umeng game analytics agent. onCreate keeps the application context and
 * configures Umeng with the given key and a fixed channel name. SubmitGameData parses a data
 * string and, by data_type, records a profile sign-in or sets the player level. onResume, onPause
 * and onExitGame pass lifecycle changes and process exit to the agent, and onExitGame uses the
 * context saved by onCreate.
 */
package com.soldaren.sdk.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lormebex.sdk.LormeBexSDKImpl;
import com.soldaren.sdk.MoleLog;
import com.soldaren.sdk.MoleSDKData.BaseData;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;

public class UMengAnalytics {
    private static final String APP_CHANNEL = "Umeng";
    /**
     * Saved in onCreate and read by onExitGame, so calling onExitGame before onCreate passes null.
     */
    private Context _applicationContext;
    private static UMengAnalytics _inst = null;
    public static UMengAnalytics GetInst() {
        if (_inst == null) {
            _inst = new UMengAnalytics();
        }
        return _inst;
    }
    public void onCreate(Activity activity, Bundle savedInstanceState, String umengKey) {
        _applicationContext = activity.getApplicationContext();
        // Enables Umeng's debug log output.
        UMConfigure.setLogEnabled(true);
        // The game scenario type is set on the application context before init runs.
        UMGameAgent.setScenarioType(_applicationContext, MobclickAgent.EScenarioType.E_UM_GAME);
        Log.i("UMengAnalytics", "umengkey is " + umengKey);
        // The last argument, the push secret, is passed as null.
        UMConfigure.init(_applicationContext, umengKey, APP_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null);
    }
    public void SubmitGameData(String data) {
        MoleLog.i("Call SubmitGameData:" + data);
        BaseData baseData = new BaseData();
        baseData.StringToData(data);
        int dataType = baseData.GetInt("data_type");
        // Only types 1, 2 and 3 do anything, and all others, purchases included, are ignored here.
        switch (dataType){
            case 1: // TYPE_ENTER_GAME
                logLoginGameEvent(baseData);
                break;
            case 2: // TYPE_CREATE_ROLE
            case 3: // TYPE_ROLE_LEVEL_UP
                // role_level is read as an int. Cases 2 and 3 then fall through into the empty
                // default, so nothing else runs.
                UMGameAgent.setPlayerLevel(baseData.GetInt("role_level"));
            default: break;
        }
    }
    public void logLoginGameEvent(BaseData loginData) {
        MoleLog.i("Call UMeng logLoginGameEvent");
        String userId = loginData.GetData("user_id");
        String roleId = loginData.GetData("role_id");
        String roleName = loginData.GetData("role_name");
        String roleLevel = loginData.GetData("role_level");
        // The account type comes from LormeBexSDKImpl; when it is null, sign-in is recorded
        // without a provider.
        String accountType = LormeBexSDKImpl.GetInst().accountTypeName;
        if(accountType != null) {
            UMGameAgent.onProfileSignIn(accountType,userId);
        }else{
            UMGameAgent.onProfileSignIn(userId);
        }
    }
    public void onResume(Activity activity) {
        MoleLog.i("Call Umeng onResume");
        UMGameAgent.onResume(activity);
    }
    public void onPause(Activity activity) {
        MoleLog.i("Call Umeng onPause");
        UMGameAgent.onPause(activity);
    }
    public void onExitGame() {
        MoleLog.i("Call Umeng onExitGame");
        // Tells the agent the process is about to end.
        UMGameAgent.onKillProcess(_applicationContext);
    }
}
