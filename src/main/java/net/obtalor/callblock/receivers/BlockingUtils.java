/*
 * Helpers shared by the call-blocking receivers: they read the phone's contacts into a
 * number-to-name map, normalize dialed or stored numbers, copy numbers into the Android system
 * block list, check runtime permissions and post a notification when a call is blocked.
 * loadContactNumbers caches the map it reads in the "devmaincallblock" preferences under
 * "phone-nums", and returns that cache instead when the contacts query throws. The system block
 * list is only read on API 24 to 28: getBlockedNumbers returns an empty set outside that range and
 * syncBlockedNumbers returns at once.
 */
package net.obtalor.callblock.receivers;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.BlockedNumberContract;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obtalor.callblock.R;
import net.obtalor.callblock.lists.CallBlockConfig;
import net.obtalor.callblock.activities.MainActivity;
import net.obtalor.callblock.text.StringUtils;

public class BlockingUtils {
    /**
     * Group 2 captures the first run of digits, plus, minus, spaces and parentheses, and
     * normalizeNumber keeps only that group; for "Tel: +1 (555) 123" the run starts at the space
     * after the colon, giving " +1 (555) 123" before trimming.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\.*)?([+\\-0-9\\ )(]+)(\\.*)?");
    /**
     * Used by the instance methods for the content resolver, permission checks and system
     * services.
     */
    private final Context context;

    public BlockingUtils(Context context) {
        this.context = context;
    }

    /**
     * Keys are numbers normalized with symbols removed, values are display names (empty when
     * null); numbers shorter than 3 characters after normalization are skipped, and when two
     * contacts normalize to the same number the one read last keeps its name. A null context gives
     * an empty map and nothing is saved.
     */
    public static Map<String, String> loadContactNumbers(Context context) {
        Map<String, String> loadedMap = new HashMap<>();

        if (context == null) {
            return loadedMap;
        }

        boolean loadFailed = false;

        Cursor phones = null;

        try {
            // A null projection reads every column; any exception from this loop, such as one
            // caused by a missing contacts permission, sets loadFailed.
            phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            while (phones != null && phones.moveToNext()) {
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (phoneNumber != null && phoneNumber.length() > 0) {
                    phoneNumber = normalizeNumber(phoneNumber, true);
                    if (phoneNumber.length() >= 3) {
                        String contactName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        if (contactName == null) {
                            contactName = "";
                        }
                        loadedMap.put(phoneNumber, contactName);
                    }
                }
            }
            if (phones != null) {
                phones.close();
            }
        } catch (Exception e) {
            Log.e("BlockingUtils", "Error on getting phone numbers");
            loadFailed = true;
        } finally {
            if (phones != null) {
                try {
                    phones.close();
                } catch (Exception ignored) {
                }
            }
        }

        // On failure the saved map replaces any rows read before the exception, so the last
        // successful contact list is still used.
        if (loadFailed) {
            loadedMap = loadSavedNumbers(context);
        } else {
            Set<String> savedSet = new HashSet<>();
            for (String number : loadedMap.keySet()) {
                // Each entry is stored as number, "-:-", name, for example "+4930123-:-Ann";
                // loadSavedNumbers splits on the same separator, so the two must change together.
                savedSet.add(number + "-:-" + loadedMap.get(number));
            }
            SharedPreferences prefs = context.getSharedPreferences("devmaincallblock", Context.MODE_PRIVATE);
            prefs.edit().putStringSet("phone-nums", savedSet).apply();
        }

        return loadedMap;
    }

    private static Map<String, String> loadSavedNumbers(Context context) {
        if (context == null) {
            return new HashMap<>();
        }

        SharedPreferences prefs = context.getSharedPreferences("devmaincallblock", Context.MODE_PRIVATE);

        Set<String> savedSet = prefs.getStringSet("phone-nums", new HashSet<String>());

        Map<String, String> nums = new HashMap<>();

        if (savedSet != null) {
            for (String num : savedSet) {
                // A contact saved with an empty name, such as "123-:-", splits into one part
                // because split drops trailing empty strings, so it is not restored.
                String[] arr = num.split("-:-");
                if (arr.length == 2) {
                    nums.put(arr[0], arr[1]);
                }
            }
        }

        return nums;
    }

    /**
     * A blank input, or one in which no character matches NUMBER_PATTERN, gives ""; the result is
     * trimmed and uppercased. Traced with removeMoreSymbols true, " +1 (555) 123" becomes
     * "+1555123"; with false it stays "+1 (555) 123".
     */
    public static String normalizeNumber(String rawNum, boolean removeMoreSymbols) {
        if (StringUtils.isBlank(rawNum)) {
            return "";
        }

        Matcher matcher = NUMBER_PATTERN.matcher(rawNum);
        String num = "";

        if (matcher.find()) {
            String group = matcher.group(2);
            if (group != null) {
                num = group.trim().toUpperCase(Locale.US);
            }
        }

        if (!removeMoreSymbols) {
            return num;
        }

        // Removes whitespace, parentheses and dashes, leaving plus signs and digits.
        num = num.replaceAll("[\\s\\t)(\\-]", "");
        return num;
    }


    /**
     * Each number read from the system block list is passed back to blockNumber; on API levels
     * outside 24 to 28 nothing happens.
     */
    public void syncBlockedNumbers() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return;
        }

        Set<String> blockedNumbers = getBlockedNumbers();

        for (String number : blockedNumbers) {
            blockNumber(number);
        }
    }

    /**
     * Returns the first set element, in the set's iteration order, for which
     * StringUtils.isSameNumber holds, or null. Since that test checks containment, "123" matches
     * "0551234".
     */
    public String findMatchingNumber(Set<String> blockedNums, String number) {
        for (String num : blockedNums) {
            if (StringUtils.isSameNumber(num, number)) {
                return num;
            }
        }
        return null;
    }

    public boolean hasCallPermissions() {
        String[] permissions = CallBlockConfig.requiredPermissions();

        return hasPermissions(permissions);
    }

    /**
     * Below API 23 permissions are granted at install, so true is returned; otherwise true only
     * when each listed permission is granted, and true for an empty list.
     */
    public boolean hasPermissions(String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        List<String> notGrantedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            int result = androidx.core.content.ContextCompat.checkSelfPermission(context, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(permission);
            }
        }

        return notGrantedPermissions.isEmpty();
    }

    public boolean isSdkAtLeast(int minVersion) {
        return Build.VERSION.SDK_INT >= minVersion;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public Set<String> getBlockedNumbers() {
        // Same API range as syncBlockedNumbers; outside API 24 to 28 an empty set is returned
        // without a query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return new HashSet<>();
        }

        Set<String> blockedNums = new HashSet<>();

        Cursor cursor =
                context.getContentResolver().query(
                        BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                        new String[]{
                                BlockedNumberContract.BlockedNumbers.COLUMN_ID,
                                BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
                                BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER
                        },
                        null,
                        null,
                        null
                );

        // Only the original-number column is read; a null cursor gives an empty set, and blank
        // entries are skipped.
        while (cursor != null && cursor.moveToNext()) {
            String number = cursor.getString(cursor.getColumnIndexOrThrow(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER));
            if (StringUtils.isNotBlank(number)) {
                blockedNums.add(number);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return blockedNums;
    }

    /**
     * Inserts the number into the system block list, where it stays. A number already there keeps
     * one entry.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void blockNumber(String number) {
        if (StringUtils.isBlank(number)) {
            return;
        }

        // Unlike getBlockedNumbers there is no API level check here; @TargetApi only silences
        // lint, so callers must run on API 24 or higher.
        ContentValues values = new ContentValues();
        values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number);
        context.getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);
    }

    /**
     * Removes every number that getBlockedNumbers finds, so it acts on API 24 to 28 only.
     */
    public void clearBlockedNumbers() {
        for (String number : getBlockedNumbers()) {
            removeBlockedNumber(number);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void removeBlockedNumber(String number) {
        // Passes the number exactly as stored in the original-number column by getBlockedNumbers.
        BlockedNumberContract.unblock(context, number);
    }

    /**
     * The message is shown as both short text and expanded big text; tapping opens MainActivity
     * and dismisses the notification. After posting, a wake lock is taken so the device stays
     * awake briefly after a blocked call.
     */
    public void showCallBlockedNotification(String blockedNumber) {
        if (blockedNumber == null) {
            return;
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent launchAppIntent = PendingIntent.getActivity(context, 9001, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "internal-9adb6c083a384885bc5bdcf5d7e9cb8a")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Call Block!")
                .setContentText(blockedNumber)
                .setAutoCancel(true)
                .setSound(defaultRingtoneUri)
                .setContentIntent(launchAppIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(blockedNumber))
                .setOngoing(false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // A fixed notification id makes each new block replace the previous notification
            // instead of adding another.
            notificationManager.notify(9000, notificationBuilder.build());
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {
            try {
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "callblockapp:wakelocktag");
                // The 7000 ms timeout releases the lock by itself, so no release call follows; any
                // exception is ignored so the notification already posted stands.
                wakeLock.acquire(7000L);
            } catch (Exception ignore) {
            }
        }
    }
}
