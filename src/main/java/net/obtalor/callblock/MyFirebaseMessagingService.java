/*
 * Receives new Firebase Cloud Messaging registration tokens. A blank token is ignored; any other
 * token is stored under "token" in the default shared preferences.
 */
package net.obtalor.callblock;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

import net.obtalor.callblock.text.StringUtils;

/**
 * Stores the FCM registration token and a device id in the preferences.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String newToken) {
        if (StringUtils.isBlank(newToken)) {
            return;
        }
        final Context ctx = getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String id = prefs.getString("deviceId", "");
        final SharedPreferences.Editor editor = prefs.edit();
        // A random UUID deviceId is written only when none is stored, so it stays the same across
        // token refreshes; both values are saved in one apply().
        if (id == null || id.isEmpty()) {
            editor.putString("deviceId", UUID.randomUUID().toString());
        }
        editor.putString("token", newToken);
        editor.apply();
    }

}
