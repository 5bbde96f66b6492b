/*
 * Bridges a Unity game to GameSDK for login, logout and payment, and to Facebook and Firebase
 * analytics, returning outcomes to Unity as named events built with MoleSDKData and sent by
 * MoleUtil.SendUnityEvent. onCreate must run first: it stores the activity, reads gameSetting.json
 * into platform and starts GameSDK initialisation on the UI thread, which writes result_code 100
 * into initData. InitSDK later reads that shared initData to decide whether to notify Unity or
 * initialise again. Login and payment calls are posted to the UI thread, and their results arrive
 * through mUserObsv and mPayObsv, which turn GameSDK callbacks into numeric result codes.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.gt.sdk.ipblack.IPTask;
import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.PaymentVersion;
import com.evvodor.game.sdk.SDKSettings;
import com.evvodor.game.sdk.bean.GumpUser;
import com.evvodor.game.sdk.callback.LoginStateListener;
import com.evvodor.game.sdk.callback.RechargeCallback;
import com.evvodor.game.sdk.callback.ResultCallback;
import com.soldaren.sdk.MoleLog;
import com.soldaren.sdk.MoleSDKApi;
import com.soldaren.sdk.MoleSDKData;
import com.soldaren.sdk.MoleUtil;
import com.soldaren.sdk.analytics.FacebookAnalytics;
import com.soldaren.sdk.analytics.FireBaseAnalytics;

public class LormeBexSDKImpl extends MoleSDKApi
{
    private Activity appActivity;
	private static LormeBexSDKImpl _inst;

	/**
	 * pay_type values read in PayItem: 1 and 2 go to GameSDK, 3 and 4 go to OpenWebActivity, and
	 * any other value is answered with code 501.
	 */
	private final int PAYTYPE_IAP = 1;		//IAP
    private final int PAYTYPE_THIRDPAY = 2;	//第三方支付
    private final int PAYTYPE_ACTIVITY = 3;
    private final int PAYTYPE_ACTIVITY2 = 4;
    
    private boolean hasCallInit = false;
    /**
     * Static flag that tells onLogout the logout was started by onLoginFailed, so it logs in again
     * instead of sending NotifyLogout.
     */
    private static boolean hasLogout;
    /**
     * Filled from channel_id in Init and passed to GameSDK.init in InternalInit.
     */
    private String channelID; //渠道ID
    /**
     * uid, sessionKey and accountType are set by onLoginSuccess from the GumpUser; accountTypeName
     * is the label from GetAccountTypeName.
     */
    private String uid;
    private String sessionKey;
    private int accountType;
    public String accountTypeName;

	public LormeBexSDKImpl()
	{
        platform = new MoleSDKData.BaseData();
        initData = new MoleSDKData.BaseData();
	}

    /**
     * platform holds the parsed gameSetting.json; initData holds the init state sent to Unity in
     * NotifyInitFinish and NotifyCheckReview.
     */
    private MoleSDKData.BaseData platform; //从JSON文件读出来的数据
    private MoleSDKData.BaseData initData; //人为设置初始数据

	/**
	 * The lifecycle hooks only write a log line; nothing is forwarded to GameSDK or to the
	 * analytics objects.
	 */
	@Override
	public void onStart(Activity appActivity)
	{
        MoleLog.i("onStart");
	}

	@Override
    public void onStop(Activity appActivity)
    {
        MoleLog.i("onStop");
    }

	@Override
    public void onDestroy(Activity appActivity)
    {
        MoleLog.i("onDestroy");
    }

    @Override
    public void onNewIntent(Activity appActivity, Intent intent)
    {
        MoleLog.i("onNewIntent");
    }

    @Override
    public void onActivityResult(Activity appActivity, int requestCode, int resultCode, Intent data)
    {
        MoleLog.i("onActivityResult");
    }

    @Override
    public void onPause(Activity appActivity)
    {
        MoleLog.i("onPause");
    }

    @Override
    public void onResume(Activity appActivity)
    {
        MoleLog.i("onResume");
    }

    @Override
    public void onRestart(Activity appActivity)
    {
        MoleLog.i("onRestart");
    }

    @Override
    public void onConfigurationChanged(Activity appActivity, Configuration newConfig)
    {
        MoleLog.i("onConfigurationChanged");
    }

    /**
     * Runs IPTask asynchronously; its callback writes result_code 100 into initData in both
     * branches and sends the whole initData to Unity as NotifyCheckReview.
     */
    private void SendReviewCheck()
    {
        Log.i("IPTask", "try IPTask.ResultBack:");
        new IPTask(new IPTask.ResultBack() 
        {
			@Override
			public void onReslt(boolean flag)
			{
				Log.i("IPTask", "IPTask.ResultBack:" + flag);
				if (flag == true)
				{
					initData.SetData("result_code", String.valueOf(100));
				}
				else
				{
					initData.SetData("result_code", String.valueOf(100));
				}
				
				MoleUtil.SendUnityEvent("NotifyCheckReview", initData.DataToString());
			}
		}).execute();
    }

    @Override
    public void InitSDK()
    {
    	MoleLog.i("Call InitSDK");
    	// After InternalInit has run GameSDK.init the stored code is 100, so a call after onCreate
    	// sends NotifyInitFinish with the app, channel and extra values, starts the review check
    	// and skips Init because 100 is not 101.
    	int result_code = initData.GetInt("result_code");
    	boolean needInit = true;
        if (result_code != 0)
        {
            SetInitDataEx();
            MoleUtil.SendUnityEvent("NotifyInitFinish", initData.DataToString());
            SendReviewCheck();
            // Only a stored code of 101 repeats Init after notifying; when the stored code is 0
            // nothing is sent and Init runs directly.
            needInit = result_code == 101;
        }
        if (needInit)
        {
            hasCallInit = true;
            Init();
        }
    }

    @Override
    public void Login()
    {
        MoleLog.i("Call Login");
        // Needs appActivity from onCreate; GameSDK.login is posted to the UI thread and its
        // outcome comes back through mUserObsv, not from this method.
        appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                GameSDK.login(appActivity);
            }
        });
    }

    @Override
    public void Logout()
    {
    	MoleLog.i("Call Logout");
        appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                GameSDK.logout(appActivity);
            }
        });
    }

    @Override
    public void ExitGame()
    {
    	MoleLog.i("Call ExitGame");
    }

    @Override
    public void SwitchAccount()
    {
    	MoleLog.i("Call SwitchAccount");
    }

    /**
     * Copies three config keys into initData so the NotifyInitFinish payload carries them; it must
     * run before that payload is serialised.
     */
    private void SetInitDataEx()
    {
        initData.SetData("app_id", platform.GetData("app_id"));
        initData.SetData("channel_id", platform.GetData("channel_id"));
        initData.SetData("extra_params", platform.GetData("extra_params"));
    }

    /**
     * Maps payment callbacks to NotifyPayResult codes: 100 on completion, 501 on error (the same
     * code PayItem uses for an unknown pay type) and 502 on cancel; the GameSDK error code and
     * message are only logged.
     */
    private RechargeCallback mPayObsv = new RechargeCallback() 
    {
        @Override
        public void onPurchaseCompleted() 
        {
            MoleLog.i("支付回调:购买成功");
            MoleSDKData.PayResultData result_data = new MoleSDKData.PayResultData();
            result_data.SetData("result_code", String.valueOf(100));
            MoleUtil.SendUnityEvent("NotifyPayResult", result_data.DataToString());
        }

        @Override
        public void onPurchaseError(int code, String message) 
        {
            MoleLog.i("支付回调:错误 code="+code+", message=" + message);
            MoleSDKData.PayResultData result_data = new MoleSDKData.PayResultData();
            result_data.SetData("result_code", String.valueOf(501));
            MoleUtil.SendUnityEvent("NotifyPayResult", result_data.DataToString());
        }

        @Override
        public void onPurchaseCanceled() 
        {
            MoleLog.i("支付回调:用户取消");
            MoleSDKData.PayResultData result_data = new MoleSDKData.PayResultData();
            result_data.SetData("result_code", String.valueOf(502));
            MoleUtil.SendUnityEvent("NotifyPayResult", result_data.DataToString());
        }
    };
    
    private LoginStateListener mUserObsv = new LoginStateListener() {
        /**
         * 登录回调成功,登录成功之后把参数保存下来
         * @param user 可以通过 GumpUser 获取相应的信息
         */
    	
        @Override
        public void onLoginSuccess(GumpUser user) 
        {
        	MoleSDKData.BaseData loginResultData = new MoleSDKData.BaseData();
        	loginResultData.SetData("result_code", String.valueOf(100));
            
        	uid = user.getUid();
            sessionKey = user.getSessionKey().getToken();
            accountType = user.getAccountType();
            accountTypeName = GetAccountTypeName(accountType);

            loginResultData.SetData("user_id", uid);
            loginResultData.SetData("session_id", sessionKey);
            loginResultData.SetData("account_type", accountTypeName);
            
            MoleLog.i("登录回调成功:uid="+uid+"\n accountType="+accountTypeName);
            MoleUtil.SendUnityEvent("NotifyLogin", loginResultData.DataToString());
            
            // data_type is added after NotifyLogin was serialised, so Unity gets only result,
            // user, session and account type, while the analytics submission also carries
            // data_type 101.
            loginResultData.SetData("data_type", String.valueOf(101));
            SubmitGameData(loginResultData.DataToString());
        }

        /**
         * 登录回调失败；code 为 -2 或 -3 时先登出，登出回调里再重新登录
         */
        @Override
        public void onLoginFailed(int code, String msg) 
        {
            MoleLog.i("登录回调失败:code=" + code + ", message=" + msg);
        	// For -2 and -3 nothing reaches Unity yet: the logout is started and hasLogout marks
        	// it so onLogout calls Login again; other codes are reported as 202.
        	if (code == -2 || code == -3) 
        	{
        		Logout();
        		hasLogout = true;
			}
        	else
        	{
            	MoleSDKData.BaseData loginResultData = new MoleSDKData.BaseData();
            	loginResultData.SetData("result_code", String.valueOf(202));
                MoleUtil.SendUnityEvent("NotifyLogin", loginResultData.DataToString());
			}
        }

        /**
         * 玩家取消登陆
         */
        @Override
        public void onLoginCanceled() 
        {
            MoleLog.i("登录回调取消");
        	MoleSDKData.BaseData loginResultData = new MoleSDKData.BaseData();
        	loginResultData.SetData("result_code", String.valueOf(201));
            MoleUtil.SendUnityEvent("NotifyLogin", loginResultData.DataToString());
        }

        /**
         * 登出回调
         */
        @Override
        public void onLogout() 
        {
            MoleLog.i("登出回调");
			// A logout started by onLoginFailed clears the flag and retries login; any other
			// logout is reported to Unity with code 100.
			if (hasLogout) 
			{
				hasLogout = false;
				Login();
			}
			else
			{
				MoleSDKData.BaseData loginResultData = new MoleSDKData.BaseData();
				loginResultData.SetData("result_code", String.valueOf(100));
				MoleUtil.SendUnityEvent("NotifyLogout", loginResultData.DataToString());
			}
        }

        @Override
        public void onPermissionDenied(String[] denyPermissions)
        {
            MoleLog.i("用户拒绝授予权限");
            // Permission denial goes out on the NotifyLogin event with code 203, beside 201 for
            // cancel and 202 for failure.
            MoleSDKData.BaseData loginResultData = new MoleSDKData.BaseData();
            loginResultData.SetData("result_code", String.valueOf(203));
            MoleUtil.SendUnityEvent("NotifyLogin", loginResultData.DataToString());
        }
        
        @Override
        public void onCreateUser()
        {
            MoleLog.i("Someone registers an new Account");
            // A new account is sent straight to Firebase, not through SubmitGameData, so Facebook
            // analytics does not receive it.
            MoleSDKData.RoleInfoData role_info_data = new MoleSDKData.RoleInfoData();
            role_info_data.SetData("data_type", "101");
            FireBaseAnalytics.GetInst().SubmitGameData(role_info_data.DataToString());
        }
    };

    @Override
    public String GetVersion()
    {
        return GameSDK.getVersion();
    }

    @Override
    public String GetChannel()
    {
        return "";
    }

    @Override
    public void PayItem(String paramData)
    {
        MoleLog.i("Call PayItem:" + paramData);
        final MoleSDKData.PayInfoData payInfoData = new MoleSDKData.PayInfoData();
        payInfoData.StringToData(paramData);
        // E.g. pay_type 4 goes to OpenWebActivity and returns at once, 7 is answered with 501, and
        // 1 or 2 continue to GameSDK.
        int payType = payInfoData.GetInt("pay_type");
        if (payType == PAYTYPE_ACTIVITY || payType == PAYTYPE_ACTIVITY2)
        {
            OpenWebActivity(payInfoData);
            return;
        }
        if (payType != PAYTYPE_IAP && payType != PAYTYPE_THIRDPAY)
        {
            MoleLog.e("unknown pay type:" + payType);
            MoleSDKData.PayResultData result_data = new MoleSDKData.PayResultData();
            result_data.SetData("result_code", String.valueOf(501));
            MoleUtil.SendUnityEvent("NotifyPayResult", result_data.DataToString());
            return;
        }
        appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final String serverId = payInfoData.GetData("server_id");
                final String roleId = payInfoData.GetData("role_id");
                // IAP 可用时走 iap，否则走 pay
                GameSDK.iapUsable(appActivity, serverId, roleId, new ResultCallback()
                {
                    @Override
                    public void onResult(boolean usable)
                    {
                        MoleLog.i("result:" + usable);
                        // The bundle is the same for iap and pay, and only usable picks the
                        // method, so a pay_type of 2 still uses iap when IAP is reported usable;
                        // currency comes from gameSetting.json, not from the order.
                        Bundle bundle = new Bundle();
                        bundle.putString("product", payInfoData.GetData("item_id"));
                        bundle.putFloat("amount", payInfoData.GetFloat("real_price"));
                        bundle.putString("extraInfo", payInfoData.GetData("bill_number"));
                        bundle.putString("serverId", serverId);
                        bundle.putString("roleId", roleId);
                        bundle.putString("currency", platform.GetData("currency"));
                        if (usable)
                        {
                            GameSDK.iap(appActivity, bundle, mPayObsv);
                        }
                        else
                        {
                            GameSDK.pay(appActivity, bundle, mPayObsv);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void SubmitGameData(String paramData)
    {
    	// The same payload goes to both analytics objects, Facebook first.
    	FacebookAnalytics.GetInst().SubmitGameData(paramData);
    	FireBaseAnalytics.GetInst().SubmitGameData(paramData);
    }

    @Override
    public void ShowToolBar(boolean isShow)
    {
    }

	private void OpenWebActivity(final MoleSDKData.PayInfoData payData) 
	{
		appActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				payData.GetInt("pay_type");
			}

		});
		
	}
    
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static LormeBexSDKImpl GetInst()
    {
        if (_inst == null)
        {
            _inst = new LormeBexSDKImpl();
        }
        return _inst;
    }

    @Override
    public void onCreate(Activity appActivity, Bundle bundle)
    {
        MoleLog.i("LormeBexSDKImpl onCreate");
        // appActivity must be stored before Init, which reads assets through it, and before any
        // method that posts work to the UI thread.
        this.appActivity = appActivity;
        Init();
        GameSDK.getSettings().setPaymentVersion(PaymentVersion.V4);
        // The three THIRD_SUPPORT flags are combined with bitwise OR into one request.
        GameSDK.getSettings().requestThirdSupport(SDKSettings.THIRD_SUPPORT_FB
                | SDKSettings.THIRD_SUPPORT_GOOGLE | SDKSettings.THIRD_SUPPORT_LINE);
        GameSDK.setUserStateListener(mUserObsv);
        FacebookAnalytics.GetInst().onCreate(appActivity, bundle);
        FireBaseAnalytics.GetInst().onCreate(appActivity);
    }
    
    private void InternalInit() 
    {
        appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // debug_mode 1 turns GameSDK debug logging on; any other value turns it off.
                int debugLogLvl = platform.GetInt("debug_mode");
                boolean debugLog = debugLogLvl == 1;
                GameSDK.getSettings().enableDebugLogging(debugLog);
                GameSDK.init(appActivity, platform.GetData("app_id"), channelID);
                // Written only after GameSDK.init returns; InitSDK reads this value to choose
                // between notifying Unity and running Init.
                initData.SetData("result_code", String.valueOf(100));
            }
        });
	}
	
	private void Init()
	{
        String configStr = MoleUtil.getFromAssets(appActivity, "gameSetting.json");
        // If the asset read gives no text, platform stays empty, channelID stays unset and
        // InternalInit is not called, so initData never gets result_code 100.
        if (configStr.length() > 0)
        {
            platform.StringToData(configStr);
            int debugLogLvl = platform.GetInt("debug_mode");
            // MoleLog output follows the same rule as GameSDK logging: only debug_mode 1 shows it.
            MoleLog.showLog = debugLogLvl == 1;
            channelID = platform.GetData("channel_id");
            MoleLog.i("Read gameSetting:" + configStr);
            InternalInit();
        }
        else 
        {
        	MoleLog.e("Read gameSetting.json error!");
		}
	}
	
	/**
	 * Turns the GumpUser account type into the label sent to Unity; e.g. 8 gives google, 10 gives
	 * Line, and an unmapped value such as 2 gives Unknown.
	 */
	private String GetAccountTypeName(int i) 
	{
		switch (i) 
		{
		case 1:
			return "Lormebex";
		case 5:
			return "Facebook";
		case 4:
			return "QuickRegist";
		case 8:
			return "google";
		case 10:
			return "Line";

		default:
			break;
		}
		return "Unknown";
	}
	
	@Override
	public void AddLocalPush(Context paramContext, String paramString1)
	{
		
	}


	@Override
	public void RemoveLocalPush(Context paramContext, String paramString1)
	{
		
	}

	@Override
	public void RemoveAllLocalPush(Context paramContext)
	{
		
	}	
}
