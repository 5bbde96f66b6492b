package com.unity3d.plugin.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * This class supplies DownloaderService with its public key, salt and alarm receiver through the
 * overridden getters. The key and salt live in static fields so a script can set them before the
 * service starts.
 */
public class UnityDownloaderService extends DownloaderService 
{
	// You must use the public key belonging to your publisher account
    static String BASE64_PUBLIC_KEY = "REPLACE THIS WITH YOUR PUBLIC KEY - DONE FROM C#";
    // You should also modify this salt
    static byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    @Override
    public String getPublicKey() 
    {
        // This returns the field's value at call time. A setPublicKey call only affects reads made
        // after it.
        return BASE64_PUBLIC_KEY;
    }
    
    @Override
    public byte[] getSALT() 
    {
        // This returns the stored array itself, not a copy. Any change made to that array is seen
        // by every later caller.
        return SALT;
    }
    
    // fill out the name of the class that receives the broadcast 
    @Override
    public String getAlarmReceiverClassName() 
    {
        // Deriving the name from the class keeps it correct if UnityAlarmReceiver is renamed or
        // moved. The receiver in turn starts this service class.
        return UnityAlarmReceiver.class.getName();
    }

    /**
     * This allows you to set the public key from a unity script if needed
     * @param PublicKey
     */
    public static void setPublicKey(String PublicKey)
    {
    	// This replaces the key for every instance of the service, since the field is static. The
    	// value, including null, is stored as given.
    	BASE64_PUBLIC_KEY = PublicKey;
    }
    
    /**
     * This allows you to set the SALT from a unity script if needed
     * @param newSalt
     */
    public static void setSALT(byte[] newSalt)
    {
    	// This stores the caller's array reference without copying. Later edits to that array by
    	// the caller change the salt returned by getSALT.
    	SALT = newSalt;
    }
}
