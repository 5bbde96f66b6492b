/*
 * Declares only abstract hooks: ten lifecycle methods that each receive the forwarding activity,
 * then the calls scripts make for init, login, logout, account switch, exit, payment, game data,
 * the toolbar, the version and channel strings, and local pushes. An implementation must supply
 * every one of them, since none has a body here.
 */
package com.soldaren.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * What the Unity activity forwards to the SDK wrapper of a game: its lifecycle and the calls that
 * Unity scripts make. Each game's SDK implementation extends this.
 */
public abstract class MoleSDKApi
{
	public abstract void onCreate(Activity appActivity, Bundle bundle);

	public abstract void onStart(Activity appActivity);

	public abstract void onStop(Activity appActivity);

	public abstract void onDestroy(Activity appActivity);

	public abstract void onNewIntent(Activity appActivity, Intent intent);

	/**
	 * The request code lets an implementation pick out the results of activities it started from
	 * the game's own.
	 */
	public abstract void onActivityResult(Activity appActivity, int requestCode, int resultCode, Intent data);

	public abstract void onPause(Activity appActivity);

	public abstract void onResume(Activity appActivity);

	public abstract void onRestart(Activity appActivity);

	public abstract void onConfigurationChanged(Activity appActivity, Configuration newConfig);

	public abstract void InitSDK();

	public abstract void Login();

	public abstract void Logout();

	public abstract void SwitchAccount();

	public abstract void ExitGame();

	public abstract void PayItem(String paramData);

	public abstract void SubmitGameData(String paramData);

	public abstract void ShowToolBar(boolean isShow);

	public abstract String GetVersion();

	public abstract String GetChannel();

	public abstract void AddLocalPush(Context paramContext, String paramString1);

	public abstract void RemoveLocalPush(Context paramContext, String paramString1);

	public abstract void RemoveAllLocalPush(Context paramContext);
}
