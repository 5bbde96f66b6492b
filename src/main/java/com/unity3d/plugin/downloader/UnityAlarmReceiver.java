package com.unity3d.plugin.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

// Receives the downloader's alarm broadcast and starts the Downloader service if it is required.
public class UnityAlarmReceiver extends BroadcastReceiver
{
	/**
	 * Runs when the alarm broadcast scheduled for this receiver fires. Its only job is to restart
	 * the download service if the marshaller decides it is needed.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// NameNotFoundException is a checked exception thrown by the marshaller. It is caught here
		// so the broadcast always returns normally.
		try
		{
			// The service class passed here must be the one whose getAlarmReceiverClassName names
			// this receiver. Renaming either class must keep the pair in step.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, UnityDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The failure is only printed. Nothing here reschedules the alarm, so the service is
			// not started from this broadcast.
			e.printStackTrace();
		}
	}
}
