package com.ralvevo.umer0116;

import android.os.Environment;

public class StorageUtil {
    /**
     * External storage is mounted and writable.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
