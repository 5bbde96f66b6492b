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
