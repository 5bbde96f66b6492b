/*
 * Forwards game data strings to the Facebook app events logger. Each SubmitGameData call parses
 * the string into a BaseData and reads its data_type. It routes role events to logGameEvent,
 * purchases to logPurchase and registrations straight to the shared logger. The single instance
 * from GetInst holds that logger, which only onCreate sets, so onCreate has to run before any
 * submission.
 */
package com.soldaren.sdk.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.soldaren.sdk.MoleLog;
import com.soldaren.sdk.MoleSDKData.BaseData;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookAnalytics {
    /**
     * Created on the first GetInst call and reused after that.
     */
    private static FacebookAnalytics _inst;
    /**
     * Null until onCreate runs, and every logging path dereferences it, so a submission before
     * onCreate throws a NullPointerException.
     */
    private AppEventsLogger _logger;

    public static FacebookAnalytics GetInst() {
        if (_inst == null) {
            _inst = new FacebookAnalytics();
        }
        return _inst;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Adds app-event logging to the Facebook SDK's debug output.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        _logger = AppEventsLogger.newLogger(activity);
    }

    public void SubmitGameData(String data) {
        MoleLog.i("Call SubmitGameData:" + data);
        BaseData baseData = new BaseData();
        baseData.StringToData(data);
        // Any data_type other than 1, 2, 3, 5 or 101 falls to default and logs nothing.
        int dataType = baseData.GetInt("data_type");
        switch (dataType) {
            // Type 1 still goes to logGameEvent, which builds the bundle but sends no event for
            // it.
            case 1: // TYPE_ENTER_GAME
            case 2: // TYPE_CREATE_ROLE
            case 3: // TYPE_ROLE_LEVEL_UP
                logGameEvent(baseData, dataType);
                break;
            case 5: // TYPE_GAME_PURCHASE
                logPurchase(baseData);
                break;
            case 101: // registration
                Bundle customParam = new Bundle();
                // The registration method is whatever account_type holds in the data string, and
                // it is passed as is.
                customParam.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, baseData.GetData("account_type"));
                _logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,customParam);
                break;
            default:
                break;
        }
    }


    public void logGameEvent(BaseData loginData, int dataType) {
        MoleLog.i("Call Facebook logGameEvent");
        String userId = loginData.GetData("user_id");
        String roleId = loginData.GetData("role_id");
        String roleName = loginData.GetData("role_name");
        String roleLevel = loginData.GetData("role_level");
        Bundle customParam = new Bundle();
        customParam.putString("user_id", userId);
        customParam.putString("role_id", roleId);
        customParam.putString("role_name", roleName);
        customParam.putString(AppEventsConstants.EVENT_PARAM_LEVEL, roleLevel);

        // entering the game logs no event
        String fbEventName = "";
        switch (dataType) {
            case 2: // TYPE_CREATE_ROLE
                fbEventName = "fb_create_role";
                break;
            case 3: // TYPE_ROLE_LEVEL_UP
                fbEventName = AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL;
                break;
            default: break;
        }

        // Only types 2 and 3 set a name, so type 1 or any other value leaves it empty and skips
        // the call.
        if (TextUtils.isEmpty(fbEventName) == false) {
            _logger.logEvent(fbEventName, customParam);
        }
    }


    public void logPurchase(BaseData data){
        // real_price is read as a float and wrapped in a BigDecimal. The currency is always USD,
        // whatever the data holds.
        float money = data.GetFloat("real_price");
        String goodName = data.GetData("item_name");
        String trade_no = data.GetData("bill_number");
        Bundle fbPayParam = new Bundle();
        fbPayParam.putString("item_name", goodName);
        // The bill number goes under the custom key cp_order.
        fbPayParam.putString("cp_order", trade_no);
        _logger.logPurchase(
                BigDecimal.valueOf(money),
                Currency.getInstance("USD"),
                fbPayParam);
    }
}
