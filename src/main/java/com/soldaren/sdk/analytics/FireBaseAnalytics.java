/*
 * Forwards game data strings to Firebase Analytics as standard or custom events. SubmitGameData
 * parses each string into a BaseData and sends data_type 5 to logPurchase. Every other type goes
 * to logGameEvent, which picks an event by type. onCreate stores the FirebaseAnalytics instance in
 * the singleton from GetInst, and both log methods use it, so onCreate must run first.
 */
package com.soldaren.sdk.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soldaren.sdk.MoleSDKData.BaseData;

public class FireBaseAnalytics {
    /**
     * Set by onCreate and null before that.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private static FireBaseAnalytics _inst = null;
    public static FireBaseAnalytics GetInst() {
        if (_inst == null) {
            _inst = new FireBaseAnalytics();
        }
        return _inst;
    }
    /**
     * Writes to the Android log under a fixed tag.
     */
    static void printLog(String s) {
        Log.i("FireBaseAnalytics>", s);
    }
    public void onCreate(Activity activity) {
        printLog("onCreate");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }
    public void SubmitGameData(String data) {
        printLog("SubmitGameData:" + data);
        BaseData baseData = new BaseData();
        baseData.StringToData(data);
        int dataType = baseData.GetInt("data_type");
        // Registration (101) and unknown types also take the else branch, and logGameEvent logs
        // nothing for types it does not match.
        if (dataType == TYPE_GAME_PURCHASE) {
            logPurchase(baseData);
        }else {
            logGameEvent(baseData, dataType);
        }
    }
    /**
     * Type codes compared against data_type. In this class only 1, 2, 3 and 5 are tested, plus the
     * literal 101.
     */
    final int TYPE_ENTER_GAME = 1;		//进入游戏
    final int TYPE_CREATE_ROLE = 2; 	// 角色创建
    final int TYPE_ROLE_LEVEL_UP = 3; 	//角色升级
    final int TYPE_EXITGAME = 4;				//退出游戏
    final int TYPE_GAME_PURCHASE = 5;			//游戏内购买行为
    final int TYPE_COMPLETE_TUTORIAL = 6;			//完成新手指导
    final int TYPE_PAYSUCCESS = 7;			//成功付款
    final int TYPE_ROLE_VIP_LEVEL_UP = 8;			//玩家自身VIP等级

    public void logGameEvent(BaseData loginData, int dataType) {
        printLog("logGameEvent,dataType:" + dataType);
        String userId = loginData.GetData("user_id");
        String roleId = loginData.GetData("role_id");
        String roleName = loginData.GetData("role_name");
        String roleLevel = loginData.GetData("role_level");

        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        // The role id goes under Firebase's character parameter, and role_level under its level
        // parameter.
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, roleId);
        bundle.putString("role_name", roleName);
        bundle.putString(FirebaseAnalytics.Param.LEVEL, roleLevel);

        if (dataType == TYPE_ENTER_GAME) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
        }else if(dataType == TYPE_CREATE_ROLE){
            mFirebaseAnalytics.logEvent("create_role", bundle);
        }else if (dataType == TYPE_ROLE_LEVEL_UP) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        }else if (dataType == 101) {
            // The sign-up method is a fixed string, not read from the data, and the bundle keeps
            // the role fields added above.
            bundle.putString(FirebaseAnalytics.Param.METHOD,"Gump");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
        }
    }

    public void logPurchase(BaseData data) {
        // The price is kept as the string read from the data and stored with putString, not as a
        // number.
        String money = data.GetData("real_price");
        String goodName = data.GetData("item_name");
        String trade_no = data.GetData("bill_number");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, goodName);
        bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, trade_no);
        bundle.putString(FirebaseAnalytics.Param.PRICE, money);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
    }
}
