/*
 * Decides whether one call should be blocked, ends it and records it. A caller builds one per call
 * with its direction, which picks the settings file (CallBlockConfig.dataFileNames index 0 for
 * incoming, 1 for outgoing) and the logged direction; the constructor loads the contact map once.
 * XCallReceiver calls shouldBlock, then endCall, then blockCall, which logs the call and returns
 * the message to show. Numbers are compared by numbersMatch, which tries exact equality and then
 * forms with a leading zero, a plus sign or a three-character international prefix removed.
 */
package net.obtalor.callblock.receivers;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.obtalor.callblock.activities.CallLogEntry;
import net.obtalor.callblock.lists.CallBlockConfig;
import net.obtalor.callblock.text.StringUtils;

public class MNumberBlocker {
	private final Context context;
	/**
	 * Read by findContactName and by the blockUnknown rule in shouldBlock.
	 */
	private final Map<String, String> contactNumbers;
	private final boolean incomingCall;

	public MNumberBlocker(Context context, boolean isIncomingCall) {
		this.context = context;
		this.contactNumbers = BlockingUtils.loadContactNumbers(context);
		this.incomingCall = isIncomingCall;
	}

	/**
	 * Calls the private getITelephony method through reflection; true only when ITelephony.endCall
	 * reports true, and any exception is logged and gives false.
	 */
	private boolean endCallViaTelephonyManager(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return false;
		}

		try {
			// Get the getITelephony() method
			final Class<?> tmClass = Class.forName(tm.getClass().getName());
			final Method method = tmClass.getDeclaredMethod("getITelephony");

			// Ignore that the method is supposed to be private
			method.setAccessible(true);

			// Invoke getITelephony() to get the ITelephony interface
			final ITelephony tele = (ITelephony) method.invoke(tm);

			if (tele == null) {
				return false;
			}

			return tele.endCall();
		} catch (Exception e) {
			Log.e("MNumberBlocker", "Error on blocking number.", e);
			return false;
		}
	}

	/**
	 * Gets the "phone" service binder through the hidden ServiceManager, wraps it with the static
	 * asInterface of the first public nested class of ITelephony and invokes endCall. True means
	 * no exception was thrown; endCall's own return value is not checked.
	 */
	private boolean endCallViaServiceManager() {
		try {
			Class<?> c = Class.forName("com.android.internal.telephony.ITelephony");
			Class<?> stub = c.getClasses()[0];
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Class<?> serviceManagerNative = Class.forName("android.os.ServiceManagerNative");
			Method getService =
					serviceManager.getMethod("getService", String.class);
			Method tempInterfaceMethod = serviceManagerNative.
					getMethod("asInterface", IBinder.class);
			Method getITelephony =
					stub.getMethod("asInterface", IBinder.class);
			Method endCall =
					c.getMethod("endCall");

			getService.setAccessible(true);
			tempInterfaceMethod.setAccessible(true);
			getITelephony.setAccessible(true);
			endCall.setAccessible(true);

			// a placeholder binder is wrapped to get a ServiceManager instance
			Binder tmpBinder = new Binder();
			tmpBinder.attachInterface(null, "fake");
			Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);

			IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
			Object retITelephony = getITelephony.invoke(null, retbinder);
			endCall.invoke(retITelephony);

			return true;
		} catch (Exception e) {
			Log.e("MNumberBlocker", "Exception object: " + e);
		}

		return false;
	}

	/**
	 * Returns the name of the first contact key, in map iteration order, that numbersMatch pairs
	 * with phoneNum; "" when none matches or phoneNum is blank.
	 */
	private String findContactName(String phoneNum) {
		if (StringUtils.isBlank(phoneNum)) {
			return "";
		}

		for (String numToCheck : contactNumbers.keySet()) {
			if (numbersMatch(numToCheck, phoneNum)) {
				return contactNumbers.get(numToCheck);
			}
		}

		return "";
	}

	private Context getContext() {
		return context;
	}

	/**
	 * Removes at most one leading c, so "007" with '0' gives "07"; blank input gives "".
	 */
	private String stripLeadingChar(String str, char c) {
		if (StringUtils.isBlank(str)) {
			return "";
		}

		if (str.charAt(0) != c) {
			return str;
		}

		return str.substring(1);
	}

	private boolean isShortNumber(String num) {
		// "112" has length 3 and counts as short; "1234" does not.
		return num != null && num.trim().length() < 4; // assume short numbers are like 112 or 911 etc
	}

	/**
	 * Adds one entry to the "blockedCallsLogs" set unless the same number was logged less than 7
	 * seconds earlier. The loop expects each stored entry split on "#" to have the number
	 * (optionally followed by ":" and a name) first and the date in dd/MM/yyyy HH:mm:ss second.
	 */
	private void logBlockedCall(String num, String name, final Date callDate) {
		SharedPreferences prefs = getContext().getSharedPreferences("devmaincallblock", Context.MODE_PRIVATE);

		final String KEY_LOGS = "blockedCallsLogs";

		Set<String> logs = prefs.getStringSet(KEY_LOGS, new HashSet<String>());
		if (logs == null) {
			logs = new HashSet<>();
		}
		// A copy is changed because SharedPreferences does not allow changing the set getStringSet
		// returns; writing a new set also makes the change be saved.
		final Set<String> newLogs = new HashSet<>(logs);

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

		String formatCallDate = dateFormat.format(callDate);

		// date format should be longer than 4 characters to be considered as valid
		if (formatCallDate.length() > 4) {
			for (final String previousCallLogItem : logs) { // if more than 1 call are logged within 7 seconds, then don't add more logs
				String[] logsArr = previousCallLogItem.split("#");

				String loggedNum = logsArr[0];
				if (StringUtils.containsText(loggedNum, ":")) {
					loggedNum = loggedNum.split(":")[0].trim();
				}

				// check if previously logged call num is the same as current one
				if (loggedNum.equals(num)) {
					String previousLoggedCallDateStr = logsArr[1];
					Date dPreviousDate = null;
					try {
						dPreviousDate = dateFormat.parse(previousLoggedCallDateStr);
					} catch (Exception ignore) {
					}

					// -1 marks a date that could not be parsed, which never suppresses a new
					// entry. Example: logged at 10:00:00 and called again at 10:00:05 gives 5000
					// ms, under 7000, so nothing is added; dates have second resolution.
					long diff = -1;

					if (dPreviousDate != null) {
						diff = callDate.getTime() - dPreviousDate.getTime();
					}

					if (diff != -1 && diff < 7000) {
						return; // don't add another item to the list
					}
				}
			}

			String itemVal = num;

			if (name != null && name.length() > 0) {
				itemVal = num + ":" + name;
			}

			String direction = incomingCall ? "IN" : "OUT";

			CallLogEntry entry = new CallLogEntry(itemVal, formatCallDate, callDate, direction);
			// Identical keys collapse in the set, so an exact duplicate adds nothing.
			newLogs.add(entry.toKey());

			prefs.edit().putStringSet(KEY_LOGS, newLogs).apply();
		}
	}

	/**
	 * The allow list lives in the "devmaincallblock" file under "allowedNums" and is shared by
	 * both directions, unlike the block lists.
	 */
	private boolean isAllowed(String num) {
		SharedPreferences prefs = context.getSharedPreferences("devmaincallblock", Context.MODE_PRIVATE);
		Set<String> numsToAllow = prefs.getStringSet("allowedNums", new HashSet<String>());

		return containsMatchingNumber(numsToAllow, num);
	}

	/**
	 * Incoming and outgoing calls each have their own "mBlockedNums" set, in the file chosen by
	 * incomingCall.
	 */
	private boolean isBlocked(String num) {
		SharedPreferences prefs = context.getSharedPreferences(incomingCall ?
				CallBlockConfig.dataFileNames[0] : CallBlockConfig.dataFileNames[1], Context.MODE_PRIVATE);

		Set<String> numsToBlock = prefs.getStringSet("mBlockedNums", new HashSet<String>());

		return containsMatchingNumber(numsToBlock, num);
	}

	/**
	 * Each list entry is normalized with symbols removed before comparing; number is expected to
	 * be normalized by the caller already.
	 */
	private boolean containsMatchingNumber(Set<String> list, String number) {
		if (list == null || list.isEmpty() || StringUtils.isBlank(number)) {
			return false;
		}

		for (String listNum : list) {
			listNum = BlockingUtils.normalizeNumber(listNum, true);

			if (numbersMatch(listNum, number)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks in order: exact equality, one leading '0' removed from both, one leading '+' removed
	 * from both, then for each number that starts with '+' its first three characters are dropped
	 * and compared again, also with a leading zero removed. Example: "+49301234" and "0301234"
	 * give "301234" both ways at the second-to-last check.
	 */
	private boolean numbersMatch(String first, String second) {
		if (first.equals(second)) {
			return true;
		}

		if (stripLeadingChar(first, '0').equals(stripLeadingChar(second, '0'))) {
			return true;
		}

		if (stripLeadingChar(first, '+').equals(stripLeadingChar(second, '+'))) {
			return true;
		}

		if (first.startsWith("+") && second.startsWith("+")) {
			if (first.substring(3).equals(second.substring(3))) {
				return true;
			}

			if (stripLeadingChar(first.substring(3), '0').equals(stripLeadingChar(second.substring(3), '0'))) {
				return true;
			}
		} else if (first.startsWith("+")) {
			if (first.substring(3).equals(second)) {
				return true;
			}

			if (stripLeadingChar(first.substring(3), '0').equals(stripLeadingChar(second, '0'))) {
				return true;
			}
		} else if (second.startsWith("+")) {
			if (first.equals(second.substring(3))) {
				return true;
			}

			if (stripLeadingChar(first, '0').equals(stripLeadingChar(second.substring(3), '0'))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * On API 28 the ANSWER_PHONE_CALLS permission is required; the service-manager path is tried
	 * with its result ignored, and TelecomManager.endCall decides the answer. Below 28 the
	 * service-manager path is tried first and, below API 26, the TelephonyManager path next. API
	 * 29 and above always return false.
	 */
	public boolean endCall() {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
			TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

			final boolean hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(context,
					Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED;
			if (!hasPermission) {
				return false;
			}

			endCallViaServiceManager();

			if (telecomManager == null) {
				return false;
			}

			return telecomManager.endCall();
		}

		// Below Android API 28
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			if (endCallViaServiceManager()) {
				return true;
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // fall back to the TelephonyManager's ITelephony
				if (endCallViaTelephonyManager(context)) {
					return true;
				}
			}
		}

		return false;
	}

	public String blockCall(String number) {
		// The contact name is looked up with symbols stripped, while the log entry and message
		// keep the number with spaces, dashes and parentheses.
		final String matchingName = findContactName(BlockingUtils.normalizeNumber(number, true));

		number = BlockingUtils.normalizeNumber(number, false);

		String callTypeLbl = incomingCall ? "incoming" : "outgoing";

		String msg = "Blocked " + callTypeLbl + " call ";

		Date callDate = new Date();

		if (StringUtils.isBlank(number)) {
			// A blank number is logged and shown as "private number" for incoming calls or
			// "unknown number" for outgoing ones, giving for example "Blocked incoming call from
			// private number".
			number = incomingCall ? "private number" : "unknown number";
		}
		msg += (incomingCall ? "from " : "to ") + number;

		logBlockedCall(number, matchingName, callDate);

		return msg;
	}

	/**
	 * Rules in order: outgoing numbers under 4 characters are always allowed; a missing number is
	 * blocked when any of blockAll, blockUnknown or blockHidden is set; the allow list overrides
	 * blockAll, blockHidden and the block list; blockUnknown then blocks numbers not found among
	 * contacts.
	 */
	public boolean shouldBlock(String num) {
		num = BlockingUtils.normalizeNumber(num, true);

		if (!incomingCall && isShortNumber(num)) { // allow short outgoing calls (112,911, etc)
			return false;
		}

		SharedPreferences prefs = context.getSharedPreferences(incomingCall ?
				CallBlockConfig.dataFileNames[0] : CallBlockConfig.dataFileNames[1], Context.MODE_PRIVATE);

		boolean blockAllNumbers = prefs.getBoolean("blockAll", false);
		boolean blockUnknown = prefs.getBoolean("blockUnknown", false);
		boolean blockHidden = prefs.getBoolean("blockHidden", false);

		// The literal text "null", in any case, counts as no number.
		boolean hasNoNum = num == null || num.trim().length() < 1 || num.equalsIgnoreCase("null");

		if (hasNoNum && (blockAllNumbers || blockUnknown || blockHidden)) {
			return true;
		}

		if (hasNoNum) {
			return false;
		}

		if (isAllowed(num)) { // allow explicitly allowed numbers
			return false;
		}

		if (blockAllNumbers) { // block everything that is not explicitly allowed
			return true;
		}

		if (blockHidden) { // numbers reported as hidden
			if (num.contains("UNKNOWN") || num.contains("WITHHELD") || num.contains("PRIVATE") || num.contains("HIDDEN")) {
				return true;
			}
		}

		if (isBlocked(num)) { // block the explicitly blocked numbers
			return true;
		}

		Set<String> all = contactNumbers.keySet();

		// An empty contact map turns this rule off, so no contact list never makes every number
		// blocked; numbers of 3 characters or fewer are not blocked by it.
		if (blockUnknown && num.length() > 3 && !all.isEmpty()) {
			return !containsMatchingNumber(all, num);
		}

		return false;
	}
}
