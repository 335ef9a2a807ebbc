/*
 * Checks the platform's external storage state; read-only or absent media count as unavailable.
 */
package com.ValraDex.SurahYusuf;

import android.os.Environment;

public class ExternalStorage {
    /** True while external storage, where the audio cache lives, is mounted for writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
