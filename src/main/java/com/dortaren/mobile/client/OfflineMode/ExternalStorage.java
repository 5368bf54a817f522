package com.dortaren.mobile.client.OfflineMode;

import android.os.Environment;

public class ExternalStorage {

        // External storage is always treated as unavailable.
        public static boolean checkAvailable(){
        	return false;
        }
    /** Method to check whether external media is mounted and writable. */

    public static boolean checkWritable() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        }
        return false;
    }
}
