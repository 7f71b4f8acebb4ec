package net.obtalor.callblock.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import net.obtalor.callblock.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the host's part for the tests and for StartApp: opens a screen as the system would and
 * runs its main thread until its loading is over.
 */
public final class Host {

    private Host() {
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens a screen and lets its loading finish. */
    public static <T extends AbstractCallBlockActivity> T load(Class<T> screen) throws InterruptedException {
        final T activity = open(screen, null);
        finishLoading(activity);
        return activity;
    }

    public static void finishLoading(AbstractCallBlockActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && activity.progressBar.getVisibility() == View.VISIBLE; i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** As after a purchase: the screens opened from now on show no ads. */
    public static void adsOff() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ads_enabled", false).commit();
    }

    /** Types the text into the add dialog shown last and presses its OK. */
    public static void typeInAddDialog(String text) {
        idle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.numtxt_input)).setText(text);
        dialog.findViewById(R.id.buttonOK).performClick();
        idle();
    }

    /** The text of each row that the list shows, in order. */
    public static List<String> rows(ListView list, int textId) {
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    /** Answers the ad consent form, if it shows, with the option at the given place; gives that option. */
    public static Object answerConsentForm(int option) {
        idle();
        final AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (form == null || !form.isShowing() || form.getListView() == null) return null;
        shadowOf(form).clickOnItem(option);
        return form.getListView().getItemAtPosition(option);
    }

    /** The message of the dialog shown last. */
    public static String lastMessage() {
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each shown view of the tree, one a line, with its id and its text. */
    public static String describe(View view) {
        if (!view.isShown()) return "";
        String line = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) line += " " + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) line += ": " + ((TextView) view).getText();
        final StringBuilder out = new StringBuilder(view instanceof ViewGroup ? "" : line + "\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(describe(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
