/*
 * Groups the app's runtime permissions with their title and description strings. Camera,
 * microphone and storage form the required set, and location forms the optional set.
 * PermissionHelper uses these sets to decide what to request. It uses toBitmask as the request
 * code so that the result handler can tell whether exactly one group was asked for.
 */
package co.talnotec.permission;

import app.util.ObjectUtils;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import co.talnotec.rica.R;

import java.util.EnumSet;

public enum Permission {
    CAMERA(R.string.aos_start_permission_camera, R.string.aos_start_permission_desc01,
            android.Manifest.permission.CAMERA),
    MICROPHONE(R.string.aos_start_permission_microphone, R.string.aos_start_permission_desc01,
            android.Manifest.permission.RECORD_AUDIO),
    STORAGE(R.string.aos_start_permission_storage, R.string.aos_start_permission_desc02,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
    LOCATION(R.string.aos_start_permission_location, R.string.aos_start_permission_desc04,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION);

    final int titleRes;
    final int descRes;
    /**
     * LOCATION carries both fine and coarse, so checks must loop over every entry.
     */
    final String[] permissions;

    Permission(@StringRes int titleRes, @StringRes int descRes, @NonNull String... permissions) {
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.permissions = permissions;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDescRes() {
        return descRes;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public static EnumSet<Permission> getRequiredSet() {
        return EnumSet.of(CAMERA, MICROPHONE, STORAGE);
    }

    public static EnumSet<Permission> getOptionalSet() {
        return Permission.getLocationSet();
    }

    public static EnumSet<Permission> getLocationSet() {
        return EnumSet.of(LOCATION);
    }

    // one bit per permission group, by ordinal
    public static int toBitmask(EnumSet<Permission> perms) {
        // Each group sets the bit at its ordinal; for example {CAMERA, STORAGE} gives 1 | 4 = 5,
        // and {LOCATION} gives 8.
        int mask = 0;
        for (Permission p : perms) {
            mask |= 1 << p.ordinal();
        }
        return mask;
    }

    /**
     * Matches against CAMERA, MICROPHONE and STORAGE; for example RECORD_AUDIO gives true and
     * ACCESS_COARSE_LOCATION gives false.
     */
    public static boolean isRequiredPermission(String permission) {
        for (Permission p : getRequiredSet()) {
            for (String s : p.getPermissions()) {
                if (ObjectUtils.equal(s, permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isLocationPermission(String permission) {
        for (Permission p : getLocationSet()) {
            for (String s : p.getPermissions()) {
                if (ObjectUtils.equal(s, permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    // only the low 8 bits are counted
    public static boolean isSingleBit(int value) {
        int count = 0;
        // Counts the set bits; for example 8 counts one and passes, while 5 counts two and 7
        // counts three, so both fail.
        for (int i = 0; i < 8; ++i) {
            if (((value >> i) & 1) != 0) {
                ++count;
            }
        }

        return count == 1;
    }
}
