package com.soldaren.sdk;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MoleUtil
{
	/** The Unity game object whose script receives the SDK's events. */
	public static final String UNITY_OBJECT = "MoleSDK";

	/** The text of an asset, or "" when it can't be read. */
	public static String getFromAssets(Context context, String path)
	{
		try (InputStream in = context.getAssets().open(path))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read() returns -1 at the end, which stops the loop.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
		catch (IOException e)
		{
			// Logged as info, so hidden while showLog is off; callers can't tell a missing asset
			// from an empty one.
			MoleLog.i("no asset " + path);
			return "";
		}
	}

	public static void SendUnityEvent(String event, String data)
	{
		MoleLog.i("SendUnityEvent " + event + ":" + data);
		// Calls the method named event on the Unity object "MoleSDK", with data as its one string
		// argument.
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, event, data);
	}
}
