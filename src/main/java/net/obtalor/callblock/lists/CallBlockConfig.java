/*
 * Shared constants: the preference file name and ads key, the incoming and outgoing data file
 * names, and the runtime permissions to request, which add ANSWER_PHONE_CALLS on Android 8.0 (O)
 * and later.
 */
package net.obtalor.callblock.lists;

import android.Manifest;
import android.os.Build;

public class CallBlockConfig {

    public static String prefsName = "callblock-cfg";
    public static String adsEnabledKey = "ads_enabled";

    public static final String[] dataFileNames = {"cbdata_in", "cbdata_out"};

    public static String[] requiredPermissions() {
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.O) {
            return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS};
        }
        return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS};
    }

}
