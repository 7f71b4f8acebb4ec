/*
 * Handles outgoing-call and phone-state broadcasts below Android 10: it reads the call state and
 * number from the intent, asks MNumberBlocker whether to block, ends the call and reports it.
 * Incoming calls are only handled up to API 23. A blocked outgoing call has its result data set to
 * null, which cancels the dial in the ordered broadcast, and a toast is shown when
 * "showToastOnOutBlock" is set; a blocked incoming call posts a notification unless the default
 * "notifications" preference is false.
 */
package net.obtalor.callblock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import net.obtalor.callblock.lists.CallBlockConfig;
import net.obtalor.callblock.text.StringUtils;

public class XCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // not handled here on Android 10+
            return;
        }

        final BlockingUtils blockingUtils = new BlockingUtils(context);

        // Without the permissions from CallBlockConfig nothing is checked or blocked.
        if(!blockingUtils.hasCallPermissions()){
            return;
        }

        if (intent == null) {
            return;
        }

        if (!StringUtils.equalsIgnoreCaseTrimmed(Intent.ACTION_NEW_OUTGOING_CALL, intent.getAction()) && !StringUtils.equalsIgnoreCaseTrimmed(TelephonyManager.ACTION_PHONE_STATE_CHANGED, intent.getAction())) {
            return;
        }

        // Without extras, callState stays "unknown", so the call is treated as outgoing.
        String callState = "unknown";
        boolean isIncomingCall = false;
        Bundle bundle = intent.getExtras();
        // New-outgoing-call broadcasts carry EXTRA_PHONE_NUMBER; phone-state broadcasts carry the
        // number as EXTRA_INCOMING_NUMBER, read below when this is blank.
        String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        if (bundle != null) {
            callState = bundle.getString(TelephonyManager.EXTRA_STATE);

            if (StringUtils.isBlank(phoneNumber)) {
                phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            }
        }

        // An outgoing-call bundle has no state extra, so callState is null there and
        // equalsIgnoreCase(null) is false. On API 28 idle-state broadcasts are not discarded.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P && TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(callState)) { // dont get the call that was ended
            return;
        }

        // Only RINGING counts as incoming; an OFFHOOK state is handled as outgoing.
        isIncomingCall = TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(callState); // set true if call is incoming

        // A new outgoing call without a number is blocked only on API 28 with blockAll set, and is
        // logged as "unknown". Otherwise, and for a phone-state change without one, it is ignored.
        boolean isNumberlessOutgoingCall = !isIncomingCall && StringUtils.isBlank(phoneNumber);

        if (isIncomingCall && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { // incoming calls are not handled here on Android 7+
            return;
        }

        if (isNumberlessOutgoingCall) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && StringUtils.equalsIgnoreCaseTrimmed(Intent.ACTION_NEW_OUTGOING_CALL, intent.getAction())) {
                SharedPreferences prefs = context.getSharedPreferences(CallBlockConfig.dataFileNames[1], Context.MODE_PRIVATE);
                boolean blockAll = prefs.getBoolean("blockAll", false);

                if (blockAll) {
                    MNumberBlocker mNumberBlocker = new MNumberBlocker(context, false);

                    try {
                        mNumberBlocker.endCall();
                        setResultData(null);
                        setResultCode(0);
                    } catch (Exception e) {
                        Log.e("XCallReceiver", "Error", e);
                    } finally {
                        // Runs even when ending the call throws, so the attempt is still logged as
                        // "unknown".
                        mNumberBlocker.blockCall("unknown");
                        if (prefs.getBoolean("showToastOnOutBlock", false)) {
                            Toast.makeText(context, "Blocked outgoing call", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            return;
        }

        // Chosen by direction like MNumberBlocker's settings; read below for the outgoing toast
        // flag.
        SharedPreferences prefs = context.getSharedPreferences(isIncomingCall ?
                CallBlockConfig.dataFileNames[0] : CallBlockConfig.dataFileNames[1], Context.MODE_PRIVATE);

        MNumberBlocker mNumberBlocker = new MNumberBlocker(context, isIncomingCall);

        String toastMessage = null;

        if (mNumberBlocker.shouldBlock(phoneNumber)) {
            // The result of endCall is not checked; the call is logged and reported either way.
            mNumberBlocker.endCall();
            if (!isIncomingCall) {
                try {
                    setResultData(null);
                } catch (Throwable e) { // ignore and go on logging the blocked call
                    Log.e("XCallReceiver", "Error on setting result data when blocking outgoing call");
                }
            }
            toastMessage = mNumberBlocker.blockCall(phoneNumber);
        }

        if (StringUtils.isBlank(toastMessage)) { // don't do anything else
            return;
        }

        if (isIncomingCall) {
            SharedPreferences defaultPrefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            boolean isNotificationsEnabled = defaultPrefs.getBoolean("notifications", true);

            if (isNotificationsEnabled) {
                blockingUtils.showCallBlockedNotification(toastMessage);
            }
        } else {
            if (prefs.getBoolean("showToastOnOutBlock", false)) {
                Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
