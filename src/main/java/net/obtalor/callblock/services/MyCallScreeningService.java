/*
 * Screens incoming calls with MNumberBlocker. A blocked call is rejected and kept out of the
 * system notification and call log, and the app may post its own notice with the text blockCall
 * returns. Any other call is allowed unchanged.
 */
package net.obtalor.callblock.services;

import android.content.SharedPreferences;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import androidx.preference.PreferenceManager;

import net.obtalor.callblock.receivers.BlockingUtils;
import net.obtalor.callblock.receivers.MNumberBlocker;
import net.obtalor.callblock.text.StringUtils;

/**
 * Block incoming calls.
 */
public class MyCallScreeningService extends CallScreeningService {

    /**
     * Ctor.
     */
    public MyCallScreeningService() {
        super();
    }

    @Override
    public void onScreenCall(Call.Details callDetails) {
        // Call direction exists only from Android Q; on earlier versions every screened call is
        // treated as incoming.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            //outgoing calls are not screened here
            int direction = callDetails.getCallDirection();
            if (Call.Details.DIRECTION_OUTGOING == direction)
                return;
        }

        String phoneNumber = null;
        // A call with no handle leaves the number null when it reaches shouldBlock.
        if (callDetails.getHandle() != null)
            phoneNumber = callDetails.getHandle().getSchemeSpecificPart();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // App notices are on by default unless the user turns them off.
        boolean showNotifications = prefs.getBoolean("notifications", true);

        MNumberBlocker blocker = new MNumberBlocker(getApplicationContext(), true);
        if (blocker.shouldBlock(phoneNumber)) {
            // Rejecting the call while skipping both the notification and the call log hides it
            // from the system UI; the app's own notice below is then its only trace.
            CallResponse callResponse = new CallResponse.Builder().setDisallowCall(true).setRejectCall(true).setSkipNotification(true).setSkipCallLog(true).build();
            respondToCall(callDetails, callResponse);

            String message = blocker.blockCall(phoneNumber);

            if (StringUtils.isNotBlank(message) && showNotifications) {
                BlockingUtils blockingUtils = new BlockingUtils(getApplicationContext());
                blockingUtils.showCallBlockedNotification(message);
            }
        } else {
            // An explicit allow response still has to be sent so the call goes through.
            CallResponse callResponse = new CallResponse.Builder().setDisallowCall(false).build();
            respondToCall(callDetails, callResponse);
        }
    }
}
