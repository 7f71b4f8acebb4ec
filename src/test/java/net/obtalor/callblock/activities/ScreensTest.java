/*
 * Tests each settings, list and log screen with ads turned off, reading what they store in three
 * preference files. Incoming and outgoing data go to cbdata_in and cbdata_out; the allowed list
 * and the log go to devmaincallblock. Two helpers run the same steps for both directions.
 * Blocklist numbers are stored as "number" or "number:name" and shown as "name number". Log
 * entries are stored as "number[:name]#date#IN or OUT". The tests also cover the add dialog's
 * checks, the allowed list's hold over the blocklists, and the order of list rows.
 */
package net.obtalor.callblock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.obtalor.callblock.PhoneContacts;
import net.obtalor.callblock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings, list and log screens (J5 to J10), each opened from its own layout with ads off. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incoming settings and blocklist.
     */
    private final SharedPreferences in = app.getSharedPreferences("cbdata_in", Context.MODE_PRIVATE);
    /**
     * Outgoing settings and blocklist.
     */
    private final SharedPreferences out = app.getSharedPreferences("cbdata_out", Context.MODE_PRIVATE);
    /**
     * Holds the allowed list and the blocked calls log.
     */
    private final SharedPreferences main = app.getSharedPreferences("devmaincallblock", Context.MODE_PRIVATE);

    /**
     * With ads off, each screen loads without a consent form, so Host.load can wait on loading
     * alone.
     */
    @Before
    public void adsOff() {
        Host.adsOff();
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * Takes the next started activity off the queue and checks its class.
     */
    private static void assertNextScreen(Activity from, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * boxes and keys are parallel arrays: clicking box i must store keys[i] as true in the file.
     * The helper then reloads the screen, opens the blocklist and empties it with delete-all.
     */
    private void settingsJob(Class<? extends AbstractCallBlockActivity> screenClass, SharedPreferences file, int[] boxes,
                             String[] keys, int blocklistButton, Class<?> blocklist, int deleteButton) throws Exception {
        final AbstractCallBlockActivity screen = Host.load(screenClass);
        for (int i = 0; i < boxes.length; i++) {
            screen.findViewById(boxes[i]).performClick();
            assertTrue(keys[i], file.getBoolean(keys[i], false));
        }
        // A fresh instance shows that the ticks come from the stored file, not from the earlier
        // views.
        final AbstractCallBlockActivity again = Host.load(screenClass);
        for (int box : boxes) assertTrue(((CheckBox) again.findViewById(box)).isChecked());
        again.findViewById(blocklistButton).performClick();
        assertNextScreen(again, blocklist);
        // commit writes at once, so the delete sees this number.
        file.edit().putStringSet("mBlockedNums", set("5550001")).commit();
        again.findViewById(deleteButton).performClick();
        // Delete-all leaves an empty set under the key rather than removing it.
        assertTrue(file.getStringSet("mBlockedNums", null).isEmpty());
    }

    @Test
    public void incomingSettings() throws Exception {
        settingsJob(IncomingActivity.class, in, new int[]{R.id.chk1, R.id.chk2, R.id.chk3}, new String[]{"blockAll", "blockUnknown", "blockHidden"},
                R.id.btn_incoming_numbers_blocklist, BlockedNumsActivityIn.class, R.id.btn_delete_all_internal_in);
        final IncomingActivity screen = Host.load(IncomingActivity.class);
        final CheckBox notifications = screen.findViewById(R.id.chk4);
        // Notifications start ticked, and the setting lives in the default preferences, not in
        // cbdata_in.
        assertTrue(notifications.isChecked());
        notifications.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notifications", true));
        assertFalse(((CheckBox) Host.load(IncomingActivity.class).findViewById(R.id.chk4)).isChecked());
    }

    @Test
    public void outgoingSettings() throws Exception {
        settingsJob(OutgoingActivity.class, out, new int[]{R.id.chk1b, R.id.chk2b, R.id.chk3b}, new String[]{"blockAll", "blockUnknown", "showToastOnOutBlock"},
                R.id.btn_outgoing_numbers_blocklist, BlockedNumsActivityOut.class, R.id.btn_delete_all_internal_out);
        // After this run, the last dialog shown is the notice about 3-digit numbers.
        assertTrue(Host.lastMessage().startsWith("Outgoing calls to any 3-digit phone numbers"));
    }

    /**
     * Adds 5550002 and then 5550001 by typing, and Ann's 5550007 through the contact picker. Rows
     * come out in ascending number order, not in the order they were added. Deleting row 0 leaves
     * the stored set as numbers, with the name kept after a colon.
     */
    private void blocklistJob(Class<? extends AbstractCallBlockActivity> screenClass, SharedPreferences file, int add, int pick, int listId) throws Exception {
        PhoneContacts.install("7", "Ann", "5550007");
        final AbstractCallBlockActivity screen = Host.load(screenClass);
        screen.findViewById(add).performClick();
        Host.typeInAddDialog("5550002");
        screen.findViewById(add).performClick();
        Host.typeInAddDialog("5550001");

        screen.findViewById(pick).performClick();
        // Picking first asks for READ_CONTACTS; the test grants it and delivers the grant under
        // request code 123.
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        final Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The picked uri ends in 7, which PhoneContacts resolves to Ann with phone 5550007.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));

        final ListView list = screen.findViewById(listId);
        assertEquals(Arrays.asList("5550001", "5550002", "Ann 5550007"), Host.rows(list, R.id.number_text));
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_icon).performClick();
        assertEquals(Arrays.asList("5550002", "Ann 5550007"), Host.rows(list, R.id.number_text));
        assertEquals(set("5550002", "5550007:Ann"), file.getStringSet("mBlockedNums", null));
    }

    @Test
    public void incomingBlocklist() throws Exception {
        blocklistJob(BlockedNumsActivityIn.class, in, R.id.addBlockedNumBtn, R.id.pickNumberBlocked, R.id.list_blockednums);
    }

    @Test
    public void outgoingBlocklist() throws Exception {
        blocklistJob(BlockedNumsActivityOut.class, out, R.id.addBlockedNumBtnOut, R.id.pickNumberBlockedOut, R.id.list_blockednumsOut);
    }

    @Test
    public void allowingANumberUnblocksItEverywhere() throws Exception {
        // The stored forms differ from the allowed "7700900123" by a leading "+44" with spaces or
        // by a leading 0, and the test expects both to match it.
        in.edit().putStringSet("mBlockedNums", set("+44 7700 900123", "5550002")).commit();
        out.edit().putStringSet("mBlockedNums", set("07700900123")).commit();
        final AllowedNumsActivity screen = Host.load(AllowedNumsActivity.class);
        screen.findViewById(R.id.addAllowedNumBtn).performClick();
        Host.typeInAddDialog("7700900123");
        // Unrelated blocked numbers stay.
        assertEquals(set("5550002"), in.getStringSet("mBlockedNums", null));
        assertTrue(out.getStringSet("mBlockedNums", null).isEmpty());
        // The allowed number is stored without a name.
        assertEquals(set("7700900123"), main.getStringSet("allowedNums", null));
        final ListView list = screen.findViewById(R.id.list_allowednums);
        assertEquals(Collections.singletonList("7700900123"), Host.rows(list, R.id.number_text));
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_icon).performClick();
        assertTrue(main.getStringSet("allowedNums", null).isEmpty());
    }

    @Test
    public void blockedCallsLogNewestFirstThenCleared() throws Exception {
        // Bob's entry has the later time, so it is listed first and shown as "name number".
        main.edit().putStringSet("blockedCallsLogs", set("5550001#01/02/2026 10:00:00#IN", "5550002:Bob#01/02/2026 11:00:00#OUT")).commit();
        final BlockedCallsActivity screen = Host.load(BlockedCallsActivity.class);
        final ListView list = screen.findViewById(R.id.list_blockedcalls);
        assertEquals(Arrays.asList("Bob 5550002", "5550001"), Host.rows(list, R.id.blockedcall_text));
        // Each date is followed by its direction in words.
        assertEquals(Arrays.asList("01/02/2026 11:00:00 (outgoing)", "01/02/2026 10:00:00 (incoming)"), Host.rows(list, R.id.blockedcall_date));
        final ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.inout_icon);
        // The OUT entry uses the outgoing call icon.
        assertEquals(R.mipmap.sym_call_outgoing, shadowOf(icon.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.clearLogBtn).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // Clearing leaves an empty set rather than removing the key.
        assertTrue(main.getStringSet("blockedCallsLogs", null).isEmpty());
    }

    @Test
    public void addDialogIgnoresBlankAndRefusesShortAndDuplicateNumbers() throws Exception {
        final BlockedNumsActivityIn screen = Host.load(BlockedNumsActivityIn.class);
        screen.findViewById(R.id.addBlockedNumBtn).performClick();
        Host.typeInAddDialog("   ");
        // Blank input keeps the dialog open and saves nothing, so the next typing goes into the
        // same dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Host.typeInAddDialog("123");
        // Three digits are too few; at least 4 are needed.
        assertEquals("Number must be at least 4 digits", ShadowToast.getTextOfLatestToast());
        Host.typeInAddDialog("5550001");
        screen.findViewById(R.id.addBlockedNumBtn).performClick();
        Host.typeInAddDialog("5550001");
        assertEquals("5550001 already exists", ShadowToast.getTextOfLatestToast());
        // The refused duplicate is not stored a second time.
        assertEquals(set("5550001"), in.getStringSet("mBlockedNums", null));
    }

    @Test
    public void blocklistRefusesAnAllowedNumber() throws Exception {
        // The allowed entry has a space and a name, yet it still matches the typed "5550009".
        main.edit().putStringSet("allowedNums", set("555 0009:Zoe")).commit();
        final BlockedNumsActivityOut screen = Host.load(BlockedNumsActivityOut.class);
        screen.findViewById(R.id.addBlockedNumBtnOut).performClick();
        Host.typeInAddDialog("5550009");
        assertEquals("Number: 5550009 cannot be blocked because it's in the allowed list.", Host.lastMessage());
        // The refused number never creates the key.
        assertFalse(out.contains("mBlockedNums"));
    }

    @Test
    public void storedNumberFormsAreReadWithTheirNames() throws Exception {
        // "x:Eve" shows as "Eve", the ":true" suffix shows no name, and the spaces around "
        // 5550001 " are dropped. The rows then sort by number.
        out.edit().putStringSet("mBlockedNums", set("5550004:x:Eve", "5550003:true", "5550002:Bob", " 5550001 ")).commit();
        final BlockedNumsActivityOut screen = Host.load(BlockedNumsActivityOut.class);
        assertEquals(Arrays.asList("5550001", "Bob 5550002", "5550003", "Eve 5550004"),
                Host.rows(screen.findViewById(R.id.list_blockednumsOut), R.id.number_text));
    }

    @Test
    public void logEntriesWithoutAReadableDateComeFirst() throws Exception {
        // "yesterday" is not a readable date, so that entry comes first; dated entries follow
        // newest first, 12:00 before 10:00.
        main.edit().putStringSet("blockedCallsLogs", set("5550001#01/02/2026 10:00:00#IN", "5550002#yesterday#IN", "5550003#01/02/2026 12:00:00#OUT")).commit();
        final BlockedCallsActivity screen = Host.load(BlockedCallsActivity.class);
        assertEquals(Arrays.asList("5550002", "5550003", "5550001"), Host.rows(screen.findViewById(R.id.list_blockedcalls), R.id.blockedcall_text));
    }
}
