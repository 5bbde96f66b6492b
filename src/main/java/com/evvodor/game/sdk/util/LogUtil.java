/*
 * Gates android.util.Log calls by a numeric threshold: a message is written only when its level,
 * from verbose 0 up to error 4, is at or above currentLevel. showToast is gated separately, by the
 * SDK settings' debug-toast flag.
 */
package com.evvodor.game.sdk.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.evvodor.game.sdk.GameSDK;

public class LogUtil {
	
	public static int VERBOSE_LEVEL = 0;
	public static int DEBUG_LEVEL = 1;
	public static int INFO_LEVEL = 2;
	public static int WARN_LEVEL = 3;
	public static int ERROR_LEVEL = 4;
	
	/**
	 * Defaults to INFO_LEVEL (2), so verbose and debug output is dropped. Setting it to
	 * DEBUG_LEVEL (1) lets debug through while verbose stays off.
	 */
	public static int currentLevel = INFO_LEVEL;
	
	public static void verbose(String key, String value){
		if(currentLevel<=VERBOSE_LEVEL){
			Log.v(key, value);
		}
	}
	
	public static void debug(String key, String value){
		if(currentLevel<=DEBUG_LEVEL){
			Log.d(key, value);
		}
	}
	
	public static void info(String key, String value){
		if(INFO_LEVEL>=currentLevel){
			Log.i(key, value);
		}
	}
	
	public static void warn(String key, String value){
		if(WARN_LEVEL>=currentLevel){
			Log.w(key, value);
		}
	}
	
	public static void error(String key, String value){
		if(ERROR_LEVEL>=currentLevel){
			Log.e(key, value);
		}
	}
	
	public static void showToast(Context context, String info) {
		if (GameSDK.getSettings().isDebugToast()) {
			Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
		}
	}
}
