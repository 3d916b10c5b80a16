/*
 * Answers true only when checkSelfPermission for the injected Context reports PERMISSION_GRANTED;
 * any other result, such as PERMISSION_DENIED, gives false.
 */
package net.quaritor.mobicontrol.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.google.inject.Inject;

/**
 * Tells whether the app holds a permission.
 */
public class PermissionChecker {
    private final Context context;

    @Inject
    public PermissionChecker(final Context context) {
        this.context = context;
    }

    public boolean hasPermission(final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
