/*
 * Gives the absolute path of the primary external storage directory.
 */
package util;

import android.os.Environment;

public final class StoragePaths {

    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
