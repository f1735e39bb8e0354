/*
 * Checks and requests the permission groups defined in Permission, and handles the result.
 * requestIfNeeded returns true once all required groups are granted; otherwise it starts
 * PermissionActivity with the required groups plus some missing optional ones. requestPermissions
 * makes the platform request with the groups' bitmask as its code. onRequestPermissionsResult
 * reads that code back to choose between a settings dialog and finishing the activity with a
 * result.
 */
package co.talnotec.permission;

import app.intent.ActivityResult;

import app.util.AppHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import co.talnotec.intent.AppSettings;
import co.talnotec.rica.R;
import co.talnotec.rica.activity.PermissionActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class PermissionHelper {

    private static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(AppHolder.getAppContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A group counts as granted only when every permission in it is granted; for example LOCATION
     * needs both fine and coarse.
     */
    public static boolean hasAll(Permission perm) {
        for (String permission : perm.permissions) {
            if (!hasPermission(permission)) {
                return false;
            }
        }

        return true;
    }

    public static boolean requestIfNeeded(Activity activity, int requestCode) {
        EnumSet<Permission> required = Permission.getRequiredSet();
        // Everything required is granted, so nothing is started and the caller may proceed.
        if (filterMissing(required).isEmpty()) {
            return true;
        }

        // Inside PermissionActivity it returns false without starting the activity again.
        if (activity instanceof PermissionActivity) {
            return false;
        }

        // All required groups are listed, including any that are already granted.
        List<Permission> permList = new ArrayList<>(10);
        permList.addAll(required);

        EnumSet<Permission> optional = Permission.getOptionalSet();
        List<Permission> missingOptionalList = filterMissing(optional);
        // A missing optional group is added when, for at least one of its permissions, the system
        // would not show a rationale; the contains check keeps the two-permission LOCATION group
        // from being added twice.
        for (Permission p : missingOptionalList) {
            for (String permission : p.permissions) {
                boolean show = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                if (!show && !permList.contains(p)) {
                    permList.add(p);
                }
            }
        }

        // EnumSet.copyOf throws on an empty list, but here the list always holds the required
        // groups.
        Intent intent = PermissionActivity.Companion.createIntent(activity, EnumSet.copyOf(permList));
        // A request code of -1 starts the activity without expecting a result.
        if (requestCode == -1) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        return false;
    }

    public static List<Permission> filterMissing(EnumSet<Permission> from) {
        List<Permission> ret = new ArrayList<>(from.size());
        for (Permission perm : from) {
            if (!hasAll(perm)) {
                ret.add(perm);
            }
        }

        return ret;
    }

    public static void requestPermissions(Activity activity, EnumSet<Permission> perms) {
        // A null or empty set sends no request.
        if (perms == null || perms.isEmpty()) {
            return;
        }

        List<String> permList = new ArrayList<>(perms.size());
        for (Permission p : perms) {
            Collections.addAll(permList, p.permissions);
        }

        if (!permList.isEmpty()) {
            // The request code is the bitmask; for example {LOCATION} gives 8 and {CAMERA,
            // MICROPHONE, STORAGE} gives 7.
            ActivityCompat.requestPermissions(activity, permList.toArray(new String[permList.size()]),
                Permission.toBitmask(perms));
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        // True only when exactly one group was requested: for example code 8 for location alone
        // gives true, while code 7 gives false.
        boolean notShowAgain = Permission.isSingleBit(requestCode);

        // permissions and grantResults are parallel arrays, and the first denied permission that
        // matches a case below decides the outcome.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            boolean requiredPermission = Permission.isRequiredPermission(permission);
            boolean optionalPermission = Permission.isLocationPermission(permission);

            if (granted) {
                continue;
            }

            // A denied required permission shows a non-cancelable settings dialog and returns
            // without finishing the activity.
            if (requiredPermission) {
                showPermissionError(activity, R.string.message_permission_error_title,
                        R.string.aos_message_permission_error_camera);
                return;
            }

            // A denied non-required permission shows a cancelable dialog only when a single group
            // was requested; in a multi-group request it is passed over.
            if (notShowAgain) {
                showPermissionErrorDialog(activity, true, R.string.message_permission_error_title,
                        R.string.aos_message_permission_error_camera);
                return;
            }
        }

        // Reached when every permission was granted, or when only non-required permissions were
        // denied in a multi-group request.
        ActivityResult.builder().setResultAndFinish(activity);
    }

    public static void showPermissionError(Activity activity, @StringRes final int titleId,
                                           @StringRes final int messageId) {
        showPermissionErrorDialog(activity, false, titleId, messageId);
    }

    /**
     * cancelable sets whether the dialog can be cancelled; the only button opens the app settings.
     */
    public static void showPermissionErrorDialog(final Activity activity, boolean cancelable,
                                                 @StringRes int titleId, @StringRes int messageId) {
        new AlertDialog.Builder(activity)
                .setCancelable(cancelable)
                .setTitle(titleId)
                .setMessage(messageId)
                .setNegativeButton(R.string.settings_title, (dialog, whichButton) -> {
                    activity.startActivity(AppSettings.createAppDetailsIntent());
                    dialog.cancel();
                }).show();
    }
}
