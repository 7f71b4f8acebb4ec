/*
 * Checks each number the user dials through the telecom call redirection API. MNumberBlocker
 * decides whether the call is blocked; a blocked call is cancelled, and optionally a toast shows
 * the text blockCall returns. Any other call is placed unchanged.
 */
package net.obtalor.callblock.services;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.widget.Toast;

import net.obtalor.callblock.lists.CallBlockConfig;
import net.obtalor.callblock.receivers.MNumberBlocker;
import net.obtalor.callblock.text.StringUtils;

/**
 * Block outgoing calls.
 */
public class MyCallRedirectionService extends CallRedirectionService {

    @Override
    public void onPlaceCall(Uri handle, PhoneAccountHandle initialPhoneAccount, boolean allowInteractiveResponse) {

        // For a tel URI this is the number after the scheme.
        String input = handle.getSchemeSpecificPart();
        SharedPreferences outgoingPrefs = getApplication().getSharedPreferences(CallBlockConfig.dataFileNames[1], Application.MODE_PRIVATE);

        // The toast stays off unless it is enabled in the outgoing prefs file.
        boolean showToast = outgoingPrefs.getBoolean("showToastOnOutBlock", false);

        MNumberBlocker blocker = new MNumberBlocker(getApplicationContext(), false);
        if (blocker.shouldBlock(input)) {
            // Each placement is answered exactly once, either through cancelCall here or through
            // placeCallUnmodified below.
            cancelCall();

            String message = blocker.blockCall(input);
            if (showToast && StringUtils.isNotBlank(message))
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

        } else {
            placeCallUnmodified();
        }
    }
}
