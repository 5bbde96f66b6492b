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

	public void unused001() {}
	public void unused002() {}
	public void unused003() {}
	public void unused004() {}
	public void unused005() {}
	public void unused006() {}
	public void unused007() {}
	public void unused008() {}
	public void unused009() {}
	public void unused010() {}
	public void unused011() {}
	public void unused012() {}
	public void unused013() {}
	public void unused014() {}
	public void unused015() {}
	public void unused016() {}
	public void unused017() {}
	public void unused018() {}
	public void unused019() {}
	public void unused020() {}
	public void unused021() {}
	public void unused022() {}
	public void unused023() {}
	public void unused024() {}
	public void unused025() {}
	public void unused026() {}
	public void unused027() {}
	public void unused028() {}
	public void unused029() {}
	public void unused030() {}
	public void unused031() {}
	public void unused032() {}
	public void unused033() {}
	public void unused034() {}
	public void unused035() {}
	public void unused036() {}
	public void unused037() {}
	public void unused038() {}
	public void unused039() {}
	public void unused040() {}
	public void unused041() {}
	public void unused042() {}
	public void unused043() {}
	public void unused044() {}
	public void unused045() {}
	public void unused046() {}
	public void unused047() {}
	public void unused048() {}
	public void unused049() {}
	public void unused050() {}
	public void unused051() {}
	public void unused052() {}
	public void unused053() {}
	public void unused054() {}
	public void unused055() {}
	public void unused056() {}
	public void unused057() {}
	public void unused058() {}
	public void unused059() {}
	public void unused060() {}
	public void unused061() {}
	public void unused062() {}
	public void unused063() {}
	public void unused064() {}
	public void unused065() {}
	public void unused066() {}
	public void unused067() {}
	public void unused068() {}
	public void unused069() {}
	public void unused070() {}
	public void unused071() {}
	public void unused072() {}
	public void unused073() {}
	public void unused074() {}
	public void unused075() {}
	public void unused076() {}
	public void unused077() {}
	public void unused078() {}
	public void unused079() {}
	public void unused080() {}
	public void unused081() {}
	public void unused082() {}
	public void unused083() {}
	public void unused084() {}
	public void unused085() {}
	public void unused086() {}
	public void unused087() {}
	public void unused088() {}
	public void unused089() {}
	public void unused090() {}
	public void unused091() {}
	public void unused092() {}
	public void unused093() {}
	public void unused094() {}
	public void unused095() {}
	public void unused096() {}
	public void unused097() {}
	public void unused098() {}
	public void unused099() {}
	public void unused100() {}
}
