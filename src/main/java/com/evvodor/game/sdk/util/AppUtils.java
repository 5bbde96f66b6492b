/*
 * Static helpers that read device and network state through the SDK's application context and
 * build identifying strings from it. getDeviceId joins the serial, a cached Wi-Fi MAC, the Android
 * ID, the build time and a random install id into one string. It persists the pieces and the
 * result in GumpPreference, so later calls return the stored value. Other helpers report the
 * active network type, the carrier name, connectivity and whether com.android.vending is
 * installed. They also build a browser-style User-Agent and an uppercase MD5 hex digest.
 */
package com.evvodor.game.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evvodor.game.sdk.GameSDK;
import com.evvodor.game.sdk.GumpPreference;

import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.regex.Pattern;

public class AppUtils {
	
	public static boolean isValidEmail(String target) {
		String emailRegex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		return  Pattern.compile(emailRegex).matcher(target).matches();
	}
	
	/**
     * 获取网络类型, wifi 或 各运行商
     *
     * @return String
     */
    public static String getNetworkType() {
    	ConnectivityManager cm = (ConnectivityManager) GameSDK.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    	if(networkInfo!=null){
    		//当前状态可用
   		 return networkInfo.getTypeName();
    	}
    	// With no active network the result is the empty string, so getEncodedOperator then ends
    	// in a bare underscore.
    	return "";
   	}
    
    public static String getAndroidId(){
    	return Settings.Secure.getString(GameSDK.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

	/**
	 * 获取设备标识
     */
    public static String getDeviceId(){
    	Context context = GameSDK.getApplicationContext();

    	// 获取缓存的设备标示
    	String read = GumpPreference.getInstance(context).getDid();
		LogUtil.debug("read did:", read+"");

    	// Once a device id is stored it is returned unchanged, so the rest of this method runs
    	// only on the first call or after the stored value is cleared.
    	if(read!=null&&read.length()!=0){
			return read;
		}

    	// 获取 mac 地址
    	String macString = GumpPreference.getInstance(context).getMac();
    	// A null MAC means none was ever stored. An empty string, stored when the interface
    	// reported no address, is kept and not retried.
    	if(macString==null){
    		StringBuffer buffer = new StringBuffer();
			try {
				// When no interface named wlan0 exists, getByName returns null and the next line
				// throws. The catch absorbs this, leaving macString null and nothing stored.
				NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
				byte[] macAdd = networkInterface.getHardwareAddress();
				if(macAdd!=null){
					for(int i=0;i<macAdd.length;i++){
						// %02x on a byte gives two lowercase digits even for negative bytes, so a
						// six-byte address becomes twelve characters.
						buffer.append(String.format("%02x", macAdd[i]));
					}
				}
				macString = buffer.toString();
				GumpPreference.getInstance(context).setMac(buffer.toString());
			}catch (Exception e){
				e.printStackTrace();
			}
    	}

    	// 获取 androidId
    	String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    	String installId = GumpPreference.getInstance(context).getInstallId();
		if(installId == null){
			installId = UUID.randomUUID().toString();
			GumpPreference.getInstance(context).setInstallId(installId);
		}

		// 形成 device 标识
		String deviceId = Build.SERIAL+"|||"+macString+"|||"+androidId+"|||"+Build.TIME+"|||"+installId;
		LogUtil.debug("deviceId", deviceId);
    	GumpPreference.getInstance(context).setDid(deviceId);

    	return deviceId;
    }

    /**
     * 获取运营商
     *
     * @return String
     */
    public static String getOperatorName() {
    	TelephonyManager tm = (TelephonyManager) GameSDK.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    	return tm.getNetworkOperatorName();
    }
    
    /**
     * 获取 operator, networkType
     */
    public static String getEncodedOperator(){
    	String operator = getOperatorName() + "_" + getNetworkType();
    	LogUtil.debug("Utils", "operator=" + operator);
    	// The single-argument encode uses the platform default charset and turns spaces in the
    	// carrier name into +.
    	return URLEncoder.encode(operator);
    }
    
    /**
     * 构造 User-Agent 字符串
     */
    public static String getUserAgent(){
    	return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
        + " Build/" + Build.ID + ") AppleWebKit/537.36 (KHTML, like Gecko) "
        + "Chrome/" + 57 + ".0.2987.132 Mobile Safari/537.36";
    }

    /**
     * 检测是否有 google play
     */
    public static boolean isGooglePlayInstalled(){
    	PackageManager packageManager = GameSDK.getApplicationContext().getPackageManager();
    	try{
    		PackageInfo info = packageManager.getPackageInfo("com.android.vending", 0);
    		if(info!=null&&info.packageName!=null){
    			return true;
    		}
    	}catch (PackageManager.NameNotFoundException e){

    	}
    	// Reached when the lookup throws NameNotFoundException because the package is not
    	// installed.
    	return false;
    }
    
    public static boolean isNetworkConnected(){
    	Context context = GameSDK.getApplicationContext();
		ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// 获取当前活动的网络连接信息
    	NetworkInfo info = cMgr.getActiveNetworkInfo();
		if (info != null) {
			return info.isConnected();
		}
		return false;
    }
    
    /**
     * 获取字符串的md5
     * @param sourceString
     * @return
     */
    public static String md5(String sourceString){
    	MessageDigest messageDigest = null;
    	try {
    		messageDigest = MessageDigest.getInstance("MD5");
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	}
    	// getBytes() here uses the platform default charset.
    	byte[] sourceData = sourceString.getBytes();
		messageDigest.update(sourceData, 0, sourceData.length);
		byte[] resultData = messageDigest.digest();
		
		String result = new String();
		
		for(int i=0;i<resultData.length;i++){
			int digitData = (resultData[i]&0xff);//注意&符号的优先级
			// Bytes below 0x10 get a leading zero, so every byte gives two digits and the digest
			// is always 32 characters. For example, 0x0a becomes "0a" and then "0A" after
			// toUpperCase.
			if(digitData<=0xf)
				result += "0";//注意+=时使用的字符串转换
			result += Integer.toHexString(digitData);
		}
		return result.toUpperCase();
    }

}
