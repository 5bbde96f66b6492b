/*
 * Runs the Unity player activity and forwards its lifecycle callbacks and a set of game-facing
 * calls to a MoleSDKApi instance that GetImplInst fetches lazily. When the bundled settings turn
 * on OBB use, onCreate first builds the expansion-file folder from the package name and version
 * code. It then shows a no-storage dialog, launches the downloader, or carries on to the normal
 * start. Only the normal path calls the SDK's onCreate and records the context that the local-push
 * and reflective calls pass on. Every lifecycle override except onCreate calls the Unity
 * superclass before the SDK.
 */
package com.lormebex.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;

import com.soldaren.sdk.MoleLog;
import com.soldaren.sdk.MoleSDKApi;
import com.soldaren.sdk.MoleUtil;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.plugin.downloader.UnityDownloaderActivity;
import com.unity3d.plugin.downloader.UnityDownloaderService;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends UnityPlayerActivity {
	/**
	 * Sets the key handed to the downloader service and a version of zero, which stays in place if
	 * populateOBBData cannot read the real version code.
	 */
	public MainActivity(){
		BASE64_PUBLIC_KEY="YOUR_BASE64_PUBLIC_KEY";
		obb_version=0;
	}
	public MoleSDKApi _impl_inst;
	/**
	 * Holds this activity only once onCreate reaches the SDK path; the push wrappers and
	 * CallAnyFunction pass it to the SDK, and it stays unset when an OBB early return is taken.
	 */
	protected Context _in_context;
   
	private void populateOBBData()
	{
		try
		{
			obb_package=getPackageName();
			// The version code selects the OBB file names; if the lookup throws, the catch only
			// logs it and obb_version keeps its earlier value, zero on first creation.
			obb_version=getPackageManager().getPackageInfo(obb_package, 0).versionCode;
			MoleLog.i("APK OBB 包名:"+obb_package+" 版本:"+obb_version);
			UnityDownloaderService.setPublicKey(BASE64_PUBLIC_KEY);
		}
		catch(Exception e)
		{
			MoleLog.e("populateOBBData ERROR",e);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MoleLog.i("[Unity]MainActivity onCreate");
		
		String settingsList=MoleUtil.getFromAssets(this,"bin/Data/settings.xml");
		// A plain substring test on the settings asset; any other spelling or spacing of that
		// entry counts as OBB turned off and goes straight to the SDK start.
		if(settingsList.contains("<bool name=\"useObb\">True</bool>"))
		{
			populateOBBData();
			String expPath = getExpansionFilePath();

			if (expPath == null) 
			{
				new AlertDialog.Builder(this)
				.setMessage("No external storage found")
				.setPositiveButton("OK",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
					}
				}).create().show();
				MoleLog.e("No external storage found");
				// The SDK's onCreate is skipped here, and the dialog shows over the Unity player.
				// The OK handler does nothing, and the activity stays on screen.
				super.onCreate(savedInstanceState);
				return;
			}
			// Either the main or the patch file is enough to go on; the downloader starts only
			// when neither exists.
			if (!expansionFilesDelivered(expPath))
			{
				fetchOBB();
				// The downloader activity is started over the player, and this activity's
				// class name is passed so the downloader can relaunch it once the files are
				// present.
				super.onCreate(savedInstanceState);
				return;
			}
		}
		_in_context=this;
		GetImplInst().onCreate(this,savedInstanceState);
		// The SDK onCreate runs before super.onCreate, so the SDK sees the activity before the
		// Unity player is created. On the OBB early-return paths the SDK's onCreate does not run,
		// and the later lifecycle overrides still call GetImplInst() on an SDK that never saw it.
		super.onCreate(savedInstanceState);
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        GetImplInst().onStart(this);
    }
	
	@Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        GetImplInst().onNewIntent(this,intent);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    	GetImplInst().onDestroy(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    	GetImplInst().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    	GetImplInst().onResume(this);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
    	GetImplInst().onRestart(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    	GetImplInst().onStop(this);
    }
    
    public void Login()	{
    	GetImplInst().Login();
    }
    
    public void Logout(){
    	GetImplInst().Logout();
    }
    
    public void SwitchAccount(){
    	GetImplInst().SwitchAccount();
    }
    
    public void PayItem(String in_item){
    	GetImplInst().PayItem(in_item);
    }

    
    public String GetVersion(){
    	return GetImplInst().GetVersion();
    }
    
    public void ShowToolBar(boolean in_show){
    	GetImplInst().ShowToolBar(in_show);
    }
    
    public void ExitGame(){
    	GetImplInst().ExitGame();
    }
	
	
    /**
     * The first call fetches the instance from LormeBexSDKImpl.GetInst and caches it in
     * _impl_inst. Every wrapper and lifecycle override goes through here, so the SDK is obtained
     * on first use even when onCreate returned early.
     */
    public MoleSDKApi GetImplInst(){
    	if(_impl_inst==null){
    		_impl_inst=LormeBexSDKImpl.GetInst();
    	}
    	return _impl_inst;
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    GetImplInst().onConfigurationChanged(this,newConfig);
	}

	//安卓OBB
	private String obb_package;
	private int   obb_version;
	/**
	 * Final, so it is assigned only in the constructor; populateOBBData passes it to
	 * UnityDownloaderService.setPublicKey before any download can start.
	 */
	private final String BASE64_PUBLIC_KEY;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        GetImplInst().onActivityResult(this,requestCode, resultCode, data);
	}
	
	public void AddLocalPush(String in_pack)
	{
		GetImplInst().AddLocalPush(_in_context,in_pack);
	}
	
	public void RemoveLocalPush(String in_pack)
	{
		GetImplInst().RemoveLocalPush(_in_context,in_pack);
	}
	public void RemoveAllLocalPush()
	{
		GetImplInst().RemoveAllLocalPush(_in_context);
	}
	
	public void SubmitGameData(String in_type_data)
	{
		GetImplInst().SubmitGameData(in_type_data);
	}
	
	
	//安卓OBB
	private String getExpansionFilePath() 
	{
		String state = Environment.getExternalStorageState();
		// Returns null when storage is not mounted, which onCreate turns into the no-storage
		// dialog; the folder returned below is not checked for existence.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		String packagePath = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + obb_package;
		MoleLog.i("getExpansionFilePath:"+packagePath);
		return packagePath;
	}

	private String getMainOBBPath(String expPath) 
	{
        if(expPath==null)
          return null;
		// Example: package com.example.game at version code 7 gives
		// expPath/main.7.com.example.game.obb; a missing file yields null.
		String main = expPath + "/main." + obb_version + "." + obb_package + ".obb";
		MoleLog.i("getMainOBBPath:"+main);
		File main_file=new File(main);
		if(!main_file.exists())
		{
            MoleLog.i("main OBB do not exist");
			return null;
		}
		return main;
	}

	private String getPatchOBBPath(String expPath) 
	{
        if(expPath==null)
          return null;
		// Same naming scheme with the patch prefix, for example patch.7.com.example.game.obb.
		String patch = expPath + "/patch." + obb_version + "." + obb_package + ".obb";
		MoleLog.i("getPatchOBBPath:"+patch);
		File patch_file=new File(patch);
		if(!patch_file.exists())
		{
            MoleLog.i("patch OBB do not exist");
			return null;
		}
		return patch;
	}

	private boolean expansionFilesDelivered(String expPath) 
	{
        String main=getMainOBBPath(expPath);
        String patch=getPatchOBBPath(expPath);
		return ((main != null) || (patch != null));
	}

	private void fetchOBB()
	{
		try
		{
			Intent launchIntent=new Intent(this,UnityDownloaderActivity.class);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			launchIntent.putExtra("unityplayer.Activity",getClass().getName());
			// Any exception here is only logged, and onCreate still returns without starting the
			// SDK.
			startActivity(launchIntent);
			MoleLog.i("开始获取OBB包");
		}
		catch(Exception e)
		{
			MoleLog.e("fetchOBB ERROR",e);
		}
	}
	public String GetChannel()
	{
		return GetImplInst().GetChannel();
	}

	/**
	 * Looks up public methods by name on the SDK's runtime class and invokes each match with
	 * (_in_context, msg), returning the first result cast to String. A match whose parameters
	 * don't fit throws IllegalArgumentException, which is printed before the loop moves to the
	 * next overload. If no call returns, the result is the string error.
	 */
	public String CallAnyFunction(String method_name,String msg)
	 {
    	Method[] arr_method=GetImplInst().getClass().getMethods();
    	for(int i=0;i<arr_method.length;i++)
    	{
    		if(arr_method[i].getName().equals(method_name))
        	{
    			try
    			{
    				return (String) arr_method[i].invoke(GetImplInst(),_in_context,msg);
    			}
    			catch (IllegalArgumentException e)  
    			{
     			    e.printStackTrace();
     			}  
    			catch (IllegalAccessException e) 
    			{  
    			    e.printStackTrace();  
    			}  
    			catch (InvocationTargetException e) 
    			{  
    				e.printStackTrace();
    			}
        	}
    	}
    	return "error";
	 }
	
	
	public void InitSDK() 
	{
		GetImplInst().InitSDK();
	}
}
