package com.android.internal.telephony;

/**
 * The phone service's interface, as MNumberBlocker reaches it through TelephonyManager.
 */
public interface ITelephony {

    boolean endCall();
}
