/*
 * Tells whether the given runtime permission is currently granted to the context.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
