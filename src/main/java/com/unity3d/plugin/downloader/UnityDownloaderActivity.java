package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Fetches the expansion files: it asks the marshaller to start UnityDownloaderService when a
 * download is needed; when none is, it starts the activity named by the "unityplayer.Activity"
 * extra and finishes.
 */
public class UnityDownloaderActivity extends Activity
{
	private static final String TAG = "UnityDownloader";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView status = new TextView(this);
		status.setText("Downloading the game's files…");
		setContentView(status);
		try
		{
			// A copy of the starting intent, its extras included, aimed again at this activity,
			// for the marshaller to use.
			Intent notifier = new Intent(getIntent()).setClass(this, getClass());
			if (DownloaderClientMarshaller.startDownloadServiceIfRequired(this, notifier,
					UnityDownloaderService.class) == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				// The "unityplayer.Activity" extra must name a class of this package; without it
				// the class name is null.
				startActivity(new Intent().setClassName(this, getIntent().getStringExtra("unityplayer.Activity")));
				// Finishes only here; while a download runs, or after the failure below, the
				// status text stays.
				finish();
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Cannot find own package", e);
		}
	}
}
