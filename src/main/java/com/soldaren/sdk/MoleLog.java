package com.soldaren.sdk;

import android.util.Log;

/** The wrapper's log: info lines only while showLog is on, errors always. */
public class MoleLog
{
	private static final String TAG = "MoleSDK";

	/**
	 * On by default; turning it off hides info lines, while errors are always logged.
	 */
	public static boolean showLog = true;

	public static void i(String msg)
	{
		if (showLog)
		{
			Log.i(TAG, msg);
		}
	}

	public static void e(String msg)
	{
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable tr)
	{
		Log.e(TAG, msg, tr);
	}
}
