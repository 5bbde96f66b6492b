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

/**
 * First activity shown. It asks for runtime permissions on Android O and later, then hands over to
 * MainActivity and finishes itself.
 */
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
		// On devices below O, permissions are not requested here at all, and MainActivity starts
		// straight away.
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
	 * EasyPermissions calls this method again once every permission under RC_PERMISSION_KEY is
	 * granted. The hasPermissions branch then starts MainActivity.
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
			
			 // zh-TW and zh-HK locales get a separate rationale string resource, and every other
			 // locale gets the default one. Helpers.getStringResource looks the resource up by
			 // name.
			 EasyPermissions.requestPermissions(this, getString(Helpers.getStringResource(this, (!lang.equals("zh-TW")&&!lang.equals("zh-HK"))?"rationale_something":"tw_rationale_something")), RC_PERMISSION_KEY, perms);
		}
	}

	private void StartMainActivity()
	{
		MoleLog.i("[Unity]PreLoadActivity StartMainActivity:"+isRunMain);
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
		// Passing this as the receiver lets EasyPermissions route the result to the
		// PermissionCallbacks methods and the annotated method.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		// MainActivity starts whatever the user answered, so a denial doesn't stop the game, and
		// onPermissionsDenied only logs.
		StartMainActivity();
	}
	
	// Empty no-op methods.
	public void noOpAcorn()	{}
	public void noOpAlder()	{}
	public void noOpAmber()	{}
	public void noOpAnchor()	{}
	public void noOpApple()	{}
	public void noOpArch()	{}
	public void noOpArrow()	{}
	public void noOpAsh()	{}
	public void noOpAspen()	{}
	public void noOpAster()	{}
	public void noOpBadge()	{}
	public void noOpBamboo()	{}
	public void noOpBarley()	{}
	public void noOpBasil()	{}
	public void noOpBay()	{}
	public void noOpBeacon()	{}
	public void noOpBeech()	{}
	public void noOpBerry()	{}
	public void noOpBirch()	{}
	public void noOpBloom()	{}
	public void noOpBluff()	{}
	public void noOpBolt()	{}
	public void noOpBrook()	{}
	public void noOpCedar()	{}
	public void noOpCherry()	{}
	public void noOpCinder()	{}
	public void noOpClay()	{}
	public void noOpClover()	{}
	public void noOpCoast()	{}
	public void noOpComet()	{}
	public void noOpCoral()	{}
	public void noOpCove()	{}
	public void noOpCrane()	{}
	public void noOpCreek()	{}
	public void noOpCrest()	{}
	public void noOpCypress()	{}
	public void noOpDawn()	{}
	public void noOpDelta()	{}
	public void noOpDew()	{}
	public void noOpDune()	{}
	public void noOpEagle()	{}
	public void noOpElm()	{}
	public void noOpEmber()	{}
	public void noOpFern()	{}
	public void noOpField()	{}
	public void noOpFinch()	{}
	public void noOpFjord()	{}
	public void noOpFlint()	{}
	public void noOpFrost()	{}
	public void noOpGarnet()	{}
	public void noOpGlade()	{}
	public void noOpGranite()	{}
	public void noOpGrove()	{}
	public void noOpHarbor()	{}
	public void noOpHazel()	{}
	public void noOpHeath()	{}
	public void noOpHeron()	{}
	public void noOpHill()	{}
	public void noOpHolly()	{}
	public void noOpIris()	{}
	public void noOpIvy()	{}
	public void noOpJade()	{}
	public void noOpJuniper()	{}
	public void noOpKelp()	{}
	public void noOpLake()	{}
	public void noOpLarch()	{}
	public void noOpLaurel()	{}
	public void noOpLily()	{}
	public void noOpLinden()	{}
	public void noOpLotus()	{}
	public void noOpMaple()	{}
	public void noOpMarsh()	{}
	public void noOpMeadow()	{}
	public void noOpMesa()	{}
	public void noOpMint()	{}
	public void noOpMoss()	{}
	public void noOpOak()	{}
	public void noOpOcean()	{}
	public void noOpOlive()	{}
	public void noOpOrchid()	{}
	public void noOpPebble()	{}
	public void noOpPine()	{}
	public void noOpPlum()	{}
	public void noOpPoplar()	{}
	public void noOpQuartz()	{}
	public void noOpRain()	{}
	public void noOpReed()	{}
	public void noOpRidge()	{}
	public void noOpRiver()	{}
	public void noOpRose()	{}
	public void noOpSage()	{}
	public void noOpSand()	{}
	public void noOpSpruce()	{}
	public void noOpStone()	{}
	public void noOpThistle()	{}
	public void noOpTide()	{}
	public void noOpValley()	{}
	public void noOpWillow()	{}
	public void noOpWren()	{}
	public void noOpYew()	{}
}
