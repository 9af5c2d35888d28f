/*
 * Returns a random UUID string prefixed with "local:", the marker BitmapUtils treats as a
 * wallpaper file.
 */
package com.garvivex.android.utils;

import java.util.UUID;

public class ChameleonGUID {
    
    public static String generateLocalGUID(){
        return "local:" + UUID.randomUUID().toString();
    }

}
