/*
 * Shows an empty vertical layout and, on Android 8.0 (API 26) and later, asks for location,
 * accounts and external-storage permissions through EasyPermissions before starting MainActivity
 * and finishing itself. On older versions it starts MainActivity at once. The isRunMain flag keeps
 * the launch to one, although both the granted-permission path and onRequestPermissionsResult call
 * StartMainActivity.
 */
package com.lormebex.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.vending.expansion.downloader.Helpers;
import com.soldaren.sdk.MoleLog;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class PreLoadActivity  extends Activity implements EasyPermissions.PermissionCallbacks {
	private static final int RC_PERMISSION_KEY = 123;
	private static final String TAG = "Unity";
	private boolean isRunMain=false;
	@Override
	public void onPermissionsDenied(int requestCode,  List<String> list) 
	{
		MoleLog.i("[Unity]PreLoadActivity onPermissionsDenied");
	}

	@Override
	public void onPermissionsGranted(int requestCode,  List<String> list) 
	{
		MoleLog.i("[Unity]PreLoadActivity onPermissionsGranted");
	}
	
	private LinearLayout layout;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		MoleLog.i("[Unity]PreLoadActivity onCreate");
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			requireSomePermission();
		}
		else 
		{
			StartMainActivity();
		}
	}

	/**
	 * EasyPermissions calls this method again once every permission asked under this request code
	 * is granted.
	 */
	@AfterPermissionGranted(RC_PERMISSION_KEY)
	private void requireSomePermission()
	{
		MoleLog.i("[Unity]requireSomePermission");
		
		String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (EasyPermissions.hasPermissions(this, perms))
		{
			// Already have permission, do the thing
			MoleLog.i("[Unity]PreLoadActivity Already have permission");
			StartMainActivity();
		} else 
		{
			// Do not have permissions, request them now
			Configuration configuration=this.getResources().getConfiguration();
			String lang=configuration.locale.getLanguage()+"-"+configuration.locale.getCountry();
			Log.d("MyDebug","lang:"+lang);
			
			 // zh-TW and zh-HK use the string resource named tw_rationale_something, and any other
			 // locale, such as zh-CN or en-US, uses rationale_something; the name is resolved at
			 // runtime, so both must exist in the resources.
			 EasyPermissions.requestPermissions(this, getString(Helpers.getStringResource(this, (!lang.equals("zh-TW")&&!lang.equals("zh-HK"))?"rationale_something":"tw_rationale_something")), RC_PERMISSION_KEY, perms);
		}
	}

	private void StartMainActivity()
	{
		MoleLog.i("[Unity]PreLoadActivity StartMainActivity:"+isRunMain);
		// A second call returns here; it happens when all permissions are granted, because the
		// annotated method calls this first and onRequestPermissionsResult then calls it again.
		if(isRunMain)
			return;
		isRunMain=true;
		Intent in = new Intent(this,MainActivity.class);
		startActivity(in);
		this.finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,
	int[] grantResults) 
	{
		MoleLog.i("[Unity]PreLoadActivity onRequestPermissionsResult");
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		// Runs whatever the user chose, so MainActivity starts even when permissions are denied;
		// the EasyPermissions call above first re-runs requireSomePermission if everything was
		// granted.
		StartMainActivity();
	}
}
