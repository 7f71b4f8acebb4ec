/*
 * Robolectric tests feed numbers to the screening service, the redirection service, the manifest
 * receivers and the blocker directly. Block lists and switches are written into the incoming,
 * outgoing and main preference files beforehand. Results are read from the service responses, the
 * blocked-call log string set in the main file, notification 9000 and the latest toast. Tests that
 * change Build.VERSION.SDK_INT put 35 back in a finally block, so a failed assertion cannot leave
 * the lowered value behind.
 */
package net.obtalor.callblock.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.BlockedNumberContract;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.ParcelableCall;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.obtalor.callblock.PhoneContacts;
import net.obtalor.callblock.services.AppWorker;
import net.obtalor.callblock.services.CallBlockService;
import net.obtalor.callblock.services.MyCallRedirectionService;
import net.obtalor.callblock.services.MyCallScreeningService;
import net.obtalor.callblock.services.ServiceStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCallRedirectionService.RedirectionResult.RedirectionResultType;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Call blocking (J11 to J13), the background service (J14) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BlockingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the incoming block list under mBlockedNums and the incoming switches blockAll,
     * blockHidden and blockUnknown.
     */
    private final SharedPreferences in = app.getSharedPreferences("cbdata_in", Context.MODE_PRIVATE);
    /**
     * The outgoing counterpart of the incoming file, with its own mBlockedNums, blockAll and
     * showToastOnOutBlock.
     */
    private final SharedPreferences out = app.getSharedPreferences("cbdata_out", Context.MODE_PRIVATE);
    /**
     * Holds the allowed list and the blocked-call log, whose entries take the form
     * number#dd/MM/yyyy HH:mm:ss#IN or #OUT.
     */
    private final SharedPreferences main = app.getSharedPreferences("devmaincallblock", Context.MODE_PRIVATE);
    /**
     * Read through its shadow to see which notifications the code under test posted.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * A HashSet keeps no order and drops duplicates, so callers compare whole sets and never rely
     * on position.
     */
    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * Builds an opaque tel: URI that keeps the number exactly as given, for example tel:555-0001.
     */
    private static Uri tel(String number) {
        return Uri.fromParts("tel", number, null);
    }

    /**
     * Call.Details has no public constructor, so the details are made from a ParcelableCall, with
     * the number serving as both the call id and the handle.
     */
    private static Call.Details call(String number, int direction) {
        return Call.Details.createFromParcelableCall(new ParcelableCall.ParcelableCallBuilder()
                .setId(number).setHandle(tel(number)).setCallDirection(direction).setCannedSmsResponses(Collections.<String>emptyList())
                .setChildCallIds(Collections.<String>emptyList()).setConferenceableCallIds(Collections.<String>emptyList()).createParcelableCall());
    }

    /**
     * Returns an empty set before anything is logged, so size() is 0 rather than failing.
     */
    private Set<String> log() {
        return main.getStringSet("blockedCallsLogs", Collections.<String>emptySet());
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void screeningRejectsBlockedIncomingCalls() {
        // The entry carries a space and a national prefix while the call arrives as +447700900123,
        // so a match is expected across the two formats.
        in.edit().putStringSet("mBlockedNums", set("07700 900123")).commit();
        final MyCallScreeningService service = Robolectric.setupService(MyCallScreeningService.class);

        service.onScreenCall(call("+447700900123", Call.Details.DIRECTION_INCOMING));
        final CallScreeningService.CallResponse rejected = shadowOf(service).getLastRespondToCallInput().get().getCallResponse();
        assertTrue(rejected.getDisallowCall() && rejected.getRejectCall());
        // With only one entry logged so far, the iterator's first element is that entry.
        assertTrue(log().iterator().next().startsWith("+447700900123#"));
        assertEquals("Call Block!", title(shadowOf(notifications).getNotification(9000)));

        // Kept so that a later check can show the last response still belongs to this call.
        final Call.Details other = call("5550001", Call.Details.DIRECTION_INCOMING);
        service.onScreenCall(other);
        assertFalse(shadowOf(service).getLastRespondToCallInput().get().getCallResponse().getDisallowCall());

        // No response is expected for an outgoing call, so the last response must still be the one
        // given to other.
        service.onScreenCall(call("07700900123", Call.Details.DIRECTION_OUTGOING));
        assertSame(other, shadowOf(service).getLastRespondToCallInput().get().getCallDetails());

        // With notifications off the call is still rejected, silently.
        notifications.cancelAll();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications", false).commit();
        service.onScreenCall(call("07700900123", Call.Details.DIRECTION_INCOMING));
        assertTrue(shadowOf(service).getLastRespondToCallInput().get().getCallResponse().getRejectCall());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void redirectionCancelsBlockedOutgoingCalls() {
        out.edit().putStringSet("mBlockedNums", set("5550001")).putBoolean("showToastOnOutBlock", true).commit();
        final MyCallRedirectionService service = Robolectric.setupService(MyCallRedirectionService.class);

        // The dialled form 555-0001 is expected to match the stored 5550001, and the toast shows
        // the number as dialled.
        assertEquals(RedirectionResultType.CANCEL_CALL, place(service, "555-0001"));
        assertEquals("Blocked outgoing call to 555-0001", ShadowToast.getTextOfLatestToast());
        assertTrue(log().iterator().next().endsWith("#OUT"));

        assertEquals(RedirectionResultType.PLACE_CALL_UNMODIFIED, place(service, "5550002"));
        // Even with blockAll on, 112 is expected to go through unmodified, and the log must stay
        // at the single earlier entry.
        out.edit().putBoolean("blockAll", true).commit();
        assertEquals(RedirectionResultType.PLACE_CALL_UNMODIFIED, place(service, "112"));
        assertEquals(1, log().size());
    }

    /** Delivers the broadcast to the receivers that the manifest registers for it, as the system does. */
    private void receive(Intent intent) throws Exception {
        // Receivers are resolved from the manifest and each is a fresh instance made through its
        // no-argument constructor. Idling afterwards runs work they posted, such as toasts.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after placing the call because the result may be posted. get() on the Optional fails
     * the test if the service gave no result.
     */
    private RedirectionResultType place(MyCallRedirectionService service, String number) {
        shadowOf(service).placeCall(tel(number), null, true);
        idle();
        return shadowOf(service).getRedirectionResult().get().getRedirectionResultType();
    }

    @Test
    public void legacyReceiverBlocksBelowAndroid10() throws Exception {
        // Grants the permissions the legacy receiver paths check before acting.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS);
        in.edit().putStringSet("mBlockedNums", set("5550001")).commit();
        out.edit().putStringSet("mBlockedNums", set("5550002")).putBoolean("showToastOnOutBlock", true).commit();
        try {
            // At SDK 23 the legacy broadcasts are the only path, so blocking must happen inside
            // the receivers.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
            receive(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550001"));
            assertEquals("Blocked incoming call from 5550001", shadowOf(notifications).getNotification(9000).extras.getString(Notification.EXTRA_TEXT));
            receive(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550002"));
            assertEquals("Blocked outgoing call to 5550002", ShadowToast.getTextOfLatestToast());
            // 5550003 is on no list, so the log must stay at the two earlier entries.
            receive(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550003"));
            assertEquals(2, log().size());

            // Android 9 gives no number for outgoing calls: all are blocked while blockAll is on.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            // A missing number with blockAll off is expected to log nothing.
            receive(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
            assertEquals(2, log().size());
            out.edit().putBoolean("blockAll", true).commit();
            // A phone-state change gives no number there either, and is no outgoing call.
            receive(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
            assertEquals(2, log().size());
            // With blockAll on, a numberless outgoing call is blocked and logged as unknown
            // number.
            receive(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
            assertEquals(3, log().size());
            assertTrue(log().toString().contains("unknown number#"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void bootStartsTheServiceInTheForeground() throws Exception {
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextStartedService removes the intent it returns, so each started service is read
        // once.
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallBlockService.class.getName(), started.getComponent().getClassName());
        // flags 0 and start id 1 stand for a first plain start of the service.
        final CallBlockService service = Robolectric.buildService(CallBlockService.class, started).create().startCommand(0, 1).get();
        assertEquals("Call Block started", title(shadowOf(service).getLastForegroundNotification()));
    }

    @Test
    public void aRefusedStartIsLeftToWorkManager() throws Exception {
        // WorkManager.getInstance throws unless WorkManager has been initialized; this provider,
        // under the app's authority, initializes it as the app's startup would.
        Robolectric.setupContentProvider(InitializationProvider.class, "net.obtalor.callblock.androidx-startup");
        // The wrapper throws the exception the platform raises for a background foreground-service
        // start. ServiceStarter is expected to catch it and enqueue unique work instead.
        new ServiceStarter(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("Not allowed to start service: app is in background");
            }
        }).startCallBlockService();
        assertNull(shadowOf(app).getNextStartedService());
        // get() blocks on the future; the list holds the work enqueued under that unique name.
        final List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("net.obtalor.callblock.appworker").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // Parameters are built by hand around the enqueued id with empty input, no tags and run
        // attempt 0. doWork then runs synchronously on the test thread and is expected to start
        // the service.
        new AppWorker(app, new WorkerParameters(work.get(0).getId(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, null, null, null, null, null)).doWork();
        assertEquals(CallBlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Plays the system's block list for Android 7 to 9: a number is stored once, and a new insert of it replaces its row. */
    public static class SystemBlockList extends ContentProvider {
        /**
         * Insertion order is kept, so query returns rows in ascending id order.
         */
        private final Map<Long, String> rows = new LinkedHashMap<>();
        /**
         * Only grows, so a deleted id is never given to another row.
         */
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Selection is ignored and every row is returned. Each row has three values, so the
            // projection must have three columns or addRow throws.
            final MatrixCursor result = new MatrixCursor(projection);
            for (Map.Entry<Long, String> row : rows.entrySet()) result.addRow(new Object[]{row.getKey(), row.getValue(), null});
            return result;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            final String number = values.getAsString(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER);
            // Removing the old row first keeps one row per number; inserting 5550001 twice leaves
            // only row 2.
            rows.values().remove(number);
            rows.put(++lastId, number);
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes by the id at the end of the URI and ignores the selection, giving 1 if a row
            // went and 0 if none had that id.
            return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void blockingKeepsNumbersInTheSystemBlockList() {
        // Registered under the platform authority so that BlockingUtils' resolver calls reach this
        // provider.
        Robolectric.setupContentProvider(SystemBlockList.class, BlockedNumberContract.AUTHORITY);
        final BlockingUtils utils = new BlockingUtils(app);
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            utils.blockNumber("5550001");
            utils.blockNumber("5550002");
            // Syncing after both inserts must leave both numbers stored, compared as a set
            // regardless of order.
            utils.syncBlockedNumbers();
            assertEquals(set("5550001", "5550002"), utils.getBlockedNumbers());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void allowedListComesBeforeTheSwitches() {
        // Allowed entries take the form number:name, and 555 0001 is expected to match 5550001
        // despite the space.
        main.edit().putStringSet("allowedNums", set("555 0001:Ann")).commit();
        in.edit().putBoolean("blockAll", true).commit();
        // true selects the incoming lists and switches, false the outgoing ones.
        final MNumberBlocker blocker = new MNumberBlocker(app, true);
        // The allowed number wins over blockAll while other numbers are still blocked.
        assertFalse(blocker.shouldBlock("5550001"));
        assertTrue(blocker.shouldBlock("5550002"));

        in.edit().putBoolean("blockAll", false).commit();
        // A hidden caller passes while blockHidden is off.
        assertFalse(blocker.shouldBlock(null));
        in.edit().putBoolean("blockHidden", true).commit();
        assertTrue(blocker.shouldBlock(null));
        // PRIVATE counts as hidden, but an ordinary number is not blocked by blockHidden alone.
        assertTrue(blocker.shouldBlock("PRIVATE"));
        assertFalse(blocker.shouldBlock("5550002"));
    }

    @Test
    public void blocklistMatchesAcrossPrefixes() {
        in.edit().putStringSet("mBlockedNums", set("+44 7700 900123")).commit();
        out.edit().putStringSet("mBlockedNums", set("07700900123")).commit();
        final MNumberBlocker incoming = new MNumberBlocker(app, true);
        final MNumberBlocker outgoing = new MNumberBlocker(app, false);
        assertTrue(incoming.shouldBlock("07700 900123"));
        assertTrue(incoming.shouldBlock("+447700900123"));
        assertFalse(incoming.shouldBlock("07700900124"));
        assertTrue(outgoing.shouldBlock("+44 7700 900123"));
        // The outgoing entry 07700900123 is also expected to match the form without its trunk
        // zero.
        assertTrue(outgoing.shouldBlock("7700900123"));
    }

    @Test
    public void blockUnknownNeedsContacts() {
        in.edit().putBoolean("blockUnknown", true).commit();
        // With no contacts present, blockUnknown is expected to block nothing.
        assertFalse(new MNumberBlocker(app, true).shouldBlock("5550001"));
        // Installs one contact with id, name and number; a fresh blocker is then built to read it.
        PhoneContacts.install("1", "Ann", "555-0007");
        final MNumberBlocker blocker = new MNumberBlocker(app, true);
        assertFalse(blocker.shouldBlock("5550007"));
        assertTrue(blocker.shouldBlock("5550001"));
        // A three-digit number is expected to pass even though it is in no contact.
        assertFalse(blocker.shouldBlock("555"));
    }

    @Test
    public void aCallIsLoggedOnceInSevenSeconds() {
        final MNumberBlocker blocker = new MNumberBlocker(app, true);
        assertEquals("Blocked incoming call from 555 0001", blocker.blockCall("555 0001"));
        // A repeat within seven seconds is not logged, so the log stays at one entry.
        blocker.blockCall("555 0001");
        assertEquals(1, log().size());
        // A timestamp 8000 ms back, in the log's own format, replaces the log, so the next call
        // falls outside the window and adds a second entry.
        final String earlier = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 8000));
        main.edit().putStringSet("blockedCallsLogs", set("555 0001#" + earlier + "#IN")).commit();
        blocker.blockCall("555 0001");
        assertEquals(2, log().size());
        // An empty number is reported as private number.
        assertEquals("Blocked incoming call from private number", blocker.blockCall(""));
    }

    @Test
    public void numbersAreNormalized() {
        // With false the input is returned unchanged; with true spaces, brackets and dashes go and
        // the leading plus stays.
        assertEquals("+44 (20) 7946-0000", BlockingUtils.normalizeNumber("+44 (20) 7946-0000", false));
        assertEquals("+442079460000", BlockingUtils.normalizeNumber("+44 (20) 7946-0000", true));
        // The tel: scheme and dashes are stripped, leaving 5550001.
        assertEquals("5550001", BlockingUtils.normalizeNumber("tel:555-0001", true));
        // Text with no digits, or only a blank, normalizes to an empty string.
        assertEquals("", BlockingUtils.normalizeNumber("Withheld", true));
        assertEquals("", BlockingUtils.normalizeNumber(" ", true));
    }

    @Test
    public void contactsFallBackToTheSavedCopy() {
        PhoneContacts.install("1", "Ann", "555-0007");
        // Contact numbers come back normalized, so 555-0007 is keyed as 5550007.
        assertEquals(Collections.singletonMap("5550007", "Ann"), BlockingUtils.loadContactNumbers(app));
        // This call must come after the successful load above, because the fallback can only
        // return a copy saved by that earlier read.
        final Context withoutPermission = new ContextWrapper(app) {
            @Override
            public ContentResolver getContentResolver() {
                throw new SecurityException("Permission Denial: reading contacts");
            }
        };
        assertEquals(Collections.singletonMap("5550007", "Ann"), BlockingUtils.loadContactNumbers(withoutPermission));
    }
}
