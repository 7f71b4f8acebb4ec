/*
 * Base activity for the call-blocking screens. It reads and writes the blocked-number lists and
 * the allowed-number set in SharedPreferences, builds ad requests that follow the personalized-ads
 * consent, and shows the shared OK, yes/no, hint, rating, update and consent dialogs. A
 * DelayedResultTask held per instance runs in two steps: onLoadStarted shows the progress bar, and
 * after a background sleep onLoadFinished reloads allowed numbers, hides the bar and reveals the
 * action buttons. Contact picking uses permission request code 123 and contact-pick request code
 * 222, so handlePermissionResult and readContactFromIntent must be fed from the matching result
 * callbacks. The dialog helpers check isActivityAlive, directly or through showYesNoDialog, so
 * nothing is shown on a finishing or destroyed activity.
 */
package net.obtalor.callblock.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obtalor.callblock.R;
import net.obtalor.callblock.lists.ActionListener;
import net.obtalor.callblock.lists.CallBlockConfig;
import net.obtalor.callblock.lists.CallNumber;
import net.obtalor.callblock.receivers.BlockingUtils;
import net.obtalor.callblock.services.ConsentManager;
import net.obtalor.callblock.text.StringUtils;

public abstract class AbstractCallBlockActivity extends AppCompatActivity {

    /**
     * Views that showActionButtons reveals once loading ends; btn_buy is also relabelled there
     * when ads are disabled.
     */
    private final static int[] BUTTON_IDS = {R.id.btn_incoming, R.id.btn_outgoing, R.id.allowedBtn, R.id.btn_viewLogs, R.id.btn_buy};

    private String packageName;

    /**
     * Built with this activity, but the task keeps only a weak reference to it. An AsyncTask
     * instance can be executed once, so executing this same field a second time throws
     * IllegalStateException.
     */
    final DelayedResultTask task = new DelayedResultTask(this);

    long startTime;
    ProgressBar progressBar;
    ConsentManager adService;
    String rateUrl;
    String title;
    int sdkVersion;
    /**
     * Saved and restored across instance state under the "started" key.
     */
    boolean started;
    BlockingUtils blockingUtils;
    String message;
    boolean showPopupAds;
    String positiveLabel;
    String negativeLabel;
    String updateMessage;
    /**
     * Read from the "launch-count-x" preference in onCreate and only read here; it drives when
     * maybeShowRatingPrompt may fire.
     */
    long launchCount;
    String versionName;
    /**
     * Stays -1, with versionName empty, when package info cannot be read; both are set only after
     * loadPackageInfo runs.
     */
    long versionCode;
    /**
     * Null until the first onLoadFinished, then replaced by a fresh set on every finished load.
     */
    Set<String> allowedNumbers;
    /**
     * Replaced in onCreate by the ads preference; when false, adService is never created and the
     * buy button gets the coffee label.
     */
    boolean adsEnabled = true;

    /**
     * Loads allowed numbers
     *
     * @return A set of numbers or an empty set
     */
    private Set<String> loadAllowedNumbers() {
        // Entries are stored as "number:name". Only the number part is kept, with all whitespace
        // stripped, so "12 34 56:Work" becomes "123456". Entries that reduce to the same number
        // collapse into one.
        final SharedPreferences preferences = getSharedPreferences("devmaincallblock", Context.MODE_PRIVATE);
        final Set<String> numbers = preferences.getStringSet("allowedNums", Collections.<String>emptySet());
        // The empty result is the shared immutable set, so callers must not add to it.
        if (numbers == null || numbers.isEmpty()) return Collections.emptySet();
        final Set<String> results = new HashSet<String>();
        for (String number : numbers) results.add(number.split(":")[0].trim().replaceAll("\\s", ""));
        return results;
    }

    /**
     * Uses rateUrl when it is set, otherwise a market: URI. If startActivity throws (for example,
     * no app handles market:), it falls back to the web Play Store page. A second failure is only
     * logged.
     */
    private void openStorePage() {
        String attemptedUrl = "market://details?id=" + getPackageName();
        if (StringUtils.isNotBlank(this.rateUrl))
            attemptedUrl = this.rateUrl;
        boolean failed = false;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(attemptedUrl)));
        } catch (Exception e) {
            failed = true;
            Log.e("MAbstractActivity", "Cannot start RATE activity");
        }
        if (failed) {
            attemptedUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(attemptedUrl)));
            } catch (Exception f) {
                Log.e("MAbstractActivity", "Cannot start RATE activity");
            }
        }
    }

    /**
     * Adds the npa=1 extra, which asks for non-personalized ads, only when ads are on, a
     * ConsentManager exists and it reports personalized ads off. In every other case the request
     * is built plain.
     */
    AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (adsEnabled && adService != null && !adService.isPersonalizedAdsEnabled()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * Loads blocked numbers
     *
     * @return A list of Numbers or an empty list
     */
    List<CallNumber> loadBlockedNumbers(final boolean incoming) {
        // Index 0 is the incoming list and index 1 is outgoing; saveBlockedNumbers picks the file
        // the same way, so the two must stay in step.
        final String fileName = incoming ? CallBlockConfig.dataFileNames[0] : CallBlockConfig.dataFileNames[1];
        final SharedPreferences preferences = getSharedPreferences(fileName, Context.MODE_PRIVATE);
        Set<String> numbers = preferences.getStringSet("mBlockedNums", new HashSet<String>());
        if (numbers == null) numbers = new HashSet<String>();

        final List<CallNumber> results = new ArrayList<CallNumber>();
        CallNumber callNumber;
        for (String number : numbers) {
            callNumber = new CallNumber();
            // Parts are split on ':'. "123" gives a number only; "123:Home" gives name Home;
            // "123:true" gives an empty name; "123:x:Office" takes the third part, Office. Four or
            // more parts leave the name unset.
            String[] items = number.split(":");
            callNumber.setNumber(items[0].trim());

            if (items.length == 2) {
                String name = items[1].trim();
                // Ignore boolean values stored in the name slot
                if (name.equalsIgnoreCase("false") || name.equalsIgnoreCase("true")) name = "";
                callNumber.setName(name);
            }

            if (items.length == 3) {
                callNumber.setName(items[2].trim());
            }

            results.add(callNumber);
        }

        // Uses CallNumber's natural ordering, so the list comes back sorted regardless of the
        // set's iteration order.
        Collections.sort(results);
        return results;
    }

    /**
     * Subclasses build their screen content here.
     */
    public abstract void initContent();

    /**
     * Below API 17 isDestroyed does not exist, so only the finishing check applies there.
     */
    boolean isActivityAlive() {
        if (this.isFinishing()) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed();
    }

    /**
     * Any failure is swallowed. Callers detect it by versionCode -1 and an empty versionName.
     */
    void loadPackageInfo() {
        this.packageName = getPackageName();
        PackageInfo info = null;
        try {
            PackageManager packageManager = getPackageManager();
            info = packageManager.getPackageInfo(this.packageName, 0);
        } catch (Exception e) {
        }
        this.versionCode = info == null ? -1 : PackageInfoCompat.getLongVersionCode(info);
        this.versionName = info == null ? "" : info.versionName;
    }

    boolean isAdsPreferenceEnabled() {
        final Context appContext = getApplicationContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Defaults to true when the preference has never been written.
        return preferences.getBoolean(CallBlockConfig.adsEnabledKey, true);
    }

    /**
     * Returns null on a missing intent, missing data, an empty cursor or a contact without a
     * phone. Only the empty-cursor case returns without showing a message. When the contact has
     * several phone numbers, the first row returned is used.
     */
    CallNumber readContactFromIntent(Intent intent) {
        CallNumber number = null;

        if (intent == null) {
            showMessage("Something went wrong, please try again.", null);
            return number;
        }

        final Uri data = intent.getData();
        if (data == null) {
            showMessage("Something went wrong, please try again.", null);
            return number;
        }

        final Cursor cursor = getContentResolver().query(data, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            final String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            final String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            final String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // The contact cursor is closed before the phone query so the two cursors are never
            // open together.
            cursor.close();
            // HAS_PHONE_NUMBER is read as text and compared with "1".
            if (hasPhone.equals("1")) {
                Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id}, null);
                if (phones != null && phones.moveToFirst()) {
                    final String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    number = new CallNumber(phoneNumber, displayName);
                }

                if (phones != null) {
                    phones.close();
                }
            } else {
                showMessage("Cannot find phone number for the selected contact.", null);
                return number;
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return number;
    }

    /**
     * Does nothing once the activity is finishing or destroyed. If no app can open the URL, the
     * exception becomes a generic message.
     */
    void openUrl(String url) {
        if (isActivityAlive()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                showMessage("Something went wrong. Please try again later.", null);
            }
        }
    }

    /**
     * Handles the result of the contacts permission request
     *
     * @param requestCode  The request code passed in requestPermissions
     * @param grantResults Contains PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED
     * @return true if the request code was handled, false otherwise
     */
    boolean handlePermissionResult(int requestCode, int[] grantResults) {
        // 123 is the code pickContact passes. Returning true tells the caller the result was
        // consumed here, whether or not it was granted.
        if (requestCode == 123) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            // 222 is the request code under which the picked contact comes back.
            if (allGranted)
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 222);
            else showMessage("To use this feature please grant the required permissions.", null);
            return true;
        }

        return false;
    }

    /**
     * A delayed done action, triggered by DelayedResultTask
     *
     * @param result the task result
     */
    void onLoadFinished(String result) {
        // Allowed numbers are reloaded before the spinner is hidden; the task result string is not
        // used.
        this.allowedNumbers = loadAllowedNumbers();
        setLoading(false);
    }

    /**
     * Called when loading activity started
     */
    public void onLoadStarted() {
        setLoading(true);
    }

    void pickContact() {
        // Only READ_CONTACTS is checked here, but the whole CallBlockConfig.requiredPermissions
        // list is checked and requested. The callback runs only when none of that list is missing;
        // otherwise the answer arrives through handlePermissionResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !blockingUtils.hasPermissions(Manifest.permission.READ_CONTACTS))
            requestMissingPermissions(CallBlockConfig.requiredPermissions(), 123,
                    new ActionListener() {
                        @Override
                        public void onAction(Object... params) {
                            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(contactPickerIntent, 222);
                        }
                    });
        else
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 222);
    }

    /**
     * A blank message skips the dialog and acts as though the user agreed. "Rate me" stores
     * dontshowagain=true and opens the store, while "No, thanks" stores nothing. The listener
     * receives the choice either way.
     */
    void showRatingDialog(final String message, final ActionListener listener) {
        if (StringUtils.isNotBlank(message)) {
            final String title = "App Rating";
            showYesNoDialog(title, message, "Rate me", "No, thanks", new ActionListener() {
                @Override
                public void onAction(Object... params) {
                    boolean rate = (Boolean) params[0];
                    if (rate) {
                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbstractCallBlockActivity.this);
                        preferences.edit().putBoolean("dontshowagain", true).apply();
                        openStorePage();
                    }
                    if (listener != null) {
                        listener.onAction(rate);
                    }
                }
            });
        } else {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbstractCallBlockActivity.this);
            preferences.edit().putBoolean("dontshowagain", true).apply();
            openStorePage();
            if (listener != null) {
                listener.onAction(true);
            }
        }
    }

    /**
     * Request permissions that have been denied / not granted
     *
     * @param permissions A list of permissions to check
     */
    void requestMissingPermissions(String[] permissions, int requestCode, ActionListener callback) {
        // Collects only the permissions not yet granted and requests those under requestCode.
        // Below API 23 nothing is requested, and the callback is not called while anything is
        // missing. The callback runs with no arguments only when everything is already granted.
        final List<String> deniedPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            final boolean isGranted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) deniedPermissions.add(permission);
        }

        if (!deniedPermissions.isEmpty()) {
            final String[] items = new String[deniedPermissions.size()];
            for (int i = 0; i < deniedPermissions.size(); i++) {
                items[i] = deniedPermissions.get(i);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ActivityCompat.requestPermissions(this, items, requestCode);

        } else if (callback != null) {
            callback.onAction();
        }
    }

    /**
     * Saves blocked numbers
     *
     * @return The given list of numbers
     */
    List<CallNumber> saveBlockedNumbers(final List<CallNumber> numbers, final boolean incoming) {
        // Writes "number" or "number:name", the format loadBlockedNumbers splits. Duplicate
        // entries collapse in the set and list order is not stored; loading sorts again. apply()
        // writes asynchronously.
        final String fileName = incoming ? CallBlockConfig.dataFileNames[0] : CallBlockConfig.dataFileNames[1];
        final SharedPreferences preferences = getSharedPreferences(fileName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        final Set<String> items = new HashSet<String>();
        for (CallNumber callNumber : numbers) {
            String item = callNumber.getNumber();
            if (StringUtils.isNotBlank(callNumber.getName()))
                item += ":" + callNumber.getName();
            items.add(item);
        }

        editor.putStringSet("mBlockedNums", items).apply();

        return numbers;
    }

    /**
     * Acts only when a subclass has set progressBar. Buttons are revealed only when loading ends.
     */
    void setLoading(final boolean isLoading) {
        if (!isActivityAlive()) return;
        if (progressBar != null) {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            if (!isLoading)
                showActionButtons();
        }
    }

    /**
     * A cancelable dialog with a single OK button; with a null listener, OK just dismisses.
     */
    public final void showMessage(final String message, final DialogInterface.OnClickListener listener) {
        showDialog(message, listener, null, true);
    }

    /**
     * Shows no title. The cancel listener fires on back or an outside tap, which only happens when
     * cancelable is true.
     */
    final void showDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener, final boolean cancelable) {
        if (!isActivityAlive()) return;
        final String buttonTitle = "OK";
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setNeutralButton(buttonTitle, listener)
                .setCancelable(cancelable);
        if (cancelListener != null) dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }

    /**
     * Prompts the app consent dialog
     *
     * @param key      A preference key that, when set, skips the prompt
     * @param callback A callback used after the user reacted to the dialog
     * @return true if show was OK, false otherwise
     */
    boolean showConsentDialog(final String key, final ActionListener callback) {
        // When the skip key is already set, the callback gets false and false is returned.
        if (!isActivityAlive()) return false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Check if we should skip the prompt
        if (StringUtils.isNotBlank(key) && preferences.getBoolean(key, false)) {
            if (callback != null)
                callback.onAction(false);
            return false;
        }
        // Html.fromHtml with FROM_HTML_MODE_LEGACY exists from API 24; older devices use the
        // single-argument form.
        String message = getString(R.string.consentPolicy);
        final CharSequence spannedText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spannedText = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spannedText = Html.fromHtml(message);
        }
        // The hint uses its own fixed key, so "Don't show again" here suppresses later consent
        // prompts no matter which key the caller passed.
        return showHintDialog(getString(R.string.app_name), spannedText, "app-consent-hint-1", callback);
    }

    /**
     * Prompts a one time popup
     * @param title    Popup window title
     * @param message  Popup window body
     * @param key      A value to identify that the popup has been shown before
     * @param listener A callback used after the user reacted to the dialog
     * @return True on success. If it returns false then dialog was already shown
     */
    boolean showHintDialog(final String title, final CharSequence message, final String key, final ActionListener listener) {
        // Unlike showRepeatDialog, a true preference here means skip. The listener gets false on
        // the skip path.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Check if we should skip the prompt
        if (StringUtils.isNotBlank(key) && preferences.getBoolean(key, false)) {
            if (listener != null)
                listener.onAction(false);
            return false;
        }

        showYesNoDialog(title, message, "OK", "Don't show again", new ActionListener() {
            @Override
            public void onAction(Object... params) {
                boolean value = (Boolean) params[0];
                // Only "Don't show again" (false) stores the key. OK stores nothing, so the hint
                // appears again next time.
                if (!value) preferences.edit().putBoolean(key, true).apply();
                if (listener != null) {
                    listener.onAction(value);
                }
            }
        });

        return true;
    }

    /**
     * Touches only buttons present in the layout and not already visible, so repeated calls do
     * nothing after the first reveal.
     */
    void showActionButtons() {
        for (int id : BUTTON_IDS) {
            final View button = findViewById(id);
            if (button != null && button.getVisibility() != View.VISIBLE) {
                if (id == R.id.btn_buy) {
                    final Button b = (Button) button;
                    if (!adsEnabled)
                        b.setText(getString(R.string.btn_buy_just_coffee));
                }
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Here the preference defaults to true and means "still show". Yes always clears it and opens
     * the url when one is given. No clears it unless dontModifyPref is set, so with dontModifyPref
     * the dialog keeps returning after each No.
     */
    void showRepeatDialog(final String key, final String title, final String message, final String url, final String yesTitle, final String noTitle, final boolean dontModifyPref) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean shouldShow = preferences.getBoolean(key, true);
        if (!shouldShow) return;
        showYesNoDialog(title, message, yesTitle, noTitle, new ActionListener() {
            @Override
            public void onAction(Object... params) {
                // parseBoolean on toString accepts either a Boolean or a String argument.
                boolean choice = Boolean.parseBoolean(params[0].toString());
                if (choice) {
                    // Avoid future popup notices
                    preferences.edit().putBoolean(key, false).apply();
                    if (StringUtils.isNotBlank(url))
                        openUrl(url);
                } else {
                    if (!dontModifyPref) preferences.edit().putBoolean(key, false).apply();
                }
            }
        });
    }

    /**
     * Prompts the user to rate the app
     */
    boolean maybeShowRatingPrompt(final ActionListener listener) {
        // Only launches that are multiples of 3, from 3 upward, qualify. For example, launchCount
        // 4 gives 4 % 3 = 1 and returns false. Every path that skips the dialog reports false to
        // the listener.
        if (launchCount < 3) {
            if (listener != null)
                listener.onAction(false);
            return false;
        }

        if (launchCount % 3 != 0) {
            if (listener != null)
                listener.onAction(false);
            return false;
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String pref_key = "dontshowagain";
        boolean dontShowAgain = preferences.getBoolean(pref_key, false);
        final String attemptKey = "rateAttempt";
        long rateAttemptCount = preferences.getLong(attemptKey, 0);
        // The attempt counter rises on every qualifying launch, even after dontshowagain is
        // already set.
        rateAttemptCount++;

        preferences.edit().putLong(attemptKey, rateAttemptCount).apply();

        // With the counter starting at 0, attempts 1 to 3 may show the dialog and attempt 4 sets
        // dontshowagain, so the prompt appears at most three times.
        if (rateAttemptCount > 3) {
            preferences.edit().putBoolean(pref_key, true).apply();
            dontShowAgain = true;
        }

        if (dontShowAgain) {
            if (listener != null)
                listener.onAction(false);
            return false;
        }

        showRatingDialog("If you like this app please take a moment to rate it. Thank you for your support.", listener);
        return true;
    }

    /**
     * Prompts the user to update the app
     */
    void showUpdateDialog(final ActionListener listener) {
        // "Update" opens the store through openStorePage; the listener receives the user's choice
        // in both cases.
        if (!isActivityAlive()) return;

        showYesNoDialog("App Update", "You are running an older version of this app. Some functions might not work as expected. Newer version is available, would you like to upgrade?",
                "Update", "No, thanks", new ActionListener() {
                    @Override
                    public void onAction(Object... params) {
                        boolean update = (Boolean) params[0];
                        if (update) {
                            openStorePage();
                        }
                        if (listener != null)
                            listener.onAction(update);
                    }
                });
    }

    /**
     * The listener gets true for the positive button and false for the negative one. The dialog
     * stays cancelable, so dismissing it with back calls neither and the listener may never run.
     */
    void showYesNoDialog(final String title, final CharSequence message, final String yesLabel, final String noLabel, final ActionListener listener) {
        if (!isActivityAlive()) return;
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (listener != null)
                            listener.onAction(true);
                    }
                })
                .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (listener != null)
                            listener.onAction(false);
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the full-screen flag is set before any subclass sets
        // its content.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayUseLogoEnabled(true);
            actionbar.setLogo(R.mipmap.ic_launcher);
            actionbar.setIcon(R.mipmap.ic_launcher);
        }

        this.packageName = getPackageName();
        // Only read here; nothing in this class increments it.
        this.launchCount = PreferenceManager.getDefaultSharedPreferences(this).getLong("launch-count-x", 0);

        // Handle received parameters
        if (getIntent() != null)
            this.showPopupAds = getIntent().getBooleanExtra("showPopupAds", true);

        this.sdkVersion = Build.VERSION.SDK_INT;
        this.blockingUtils = new BlockingUtils(this);
        this.adsEnabled = isAdsPreferenceEnabled();
        // adService stays null when ads are disabled, which is why buildAdRequest checks it.
        if (this.adsEnabled)
            this.adService = ConsentManager.create(this);
    }

    /**
     * Handles the hardware menu key on LG devices running API 16 or lower.
     *
     * @param keyCode the key that was pressed
     * @param event   the event object associated with the event
     * @return if the key was handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When options menu is invoked, handle the event. Fix for LG devices only.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) && (Build.MANUFACTURER.compareTo("LGE") == 0)) {
            // Consuming the down event keeps the default handler from acting on it; onKeyUp then
            // opens the menu.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the options menu for the hardware menu key on LG devices running API 16 or lower.
     *
     * @param keyCode the key that was pressed
     * @param event   the event object associated with the event
     * @return if the key was handled
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // When options menu is invoked, handle the event. Fix for LG devices only.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) && (Build.MANUFACTURER.compareTo("LGE") == 0)) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to false when the key is absent.
        started = savedInstanceState.getBoolean("started");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("started", started);
    }

    /**
     * onPreExecute runs on the UI thread and calls onLoadStarted. doInBackground only sleeps, and
     * onPostExecute returns to the UI thread to call onLoadFinished. Both callbacks are skipped
     * when the weakly held activity has been collected, is finishing or is destroyed.
     */
    static final class DelayedResultTask extends AsyncTask<Integer, String, String> {

        private final WeakReference<AbstractCallBlockActivity> activityRef;

        DelayedResultTask(AbstractCallBlockActivity activity) {
            this.activityRef = new WeakReference<AbstractCallBlockActivity>(activity);
        }

        private boolean isActivityAlive(AbstractCallBlockActivity activity) {
            // Same rule as the outer isActivityAlive, with a null check added for a collected
            // reference.
            final boolean isAlive = activity != null && !activity.isFinishing();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (isAlive && !activity.isDestroyed()) return true;
                return false;
            }
            return isAlive;
        }

        @Override
        protected String doInBackground(Integer... sleepTime) {
            // Sleeps 2000 ms when no argument is passed; execute(500) waits half a second. An
            // interrupt ends the wait early, but "OK" is still returned, so the load finishes
            // normally.
            int time = 2000;
            try {
                if (sleepTime != null && sleepTime.length > 0) time = sleepTime[0];
                Thread.sleep(time);

            } catch (InterruptedException e) {
            }
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            final AbstractCallBlockActivity activity = activityRef.get();
            if (isActivityAlive(activity)) {
                activity.onLoadFinished(result);
            }
        }

        @Override
        protected void onPreExecute() {
            final AbstractCallBlockActivity activity = activityRef.get();
            if (isActivityAlive(activity)) {
                activity.onLoadStarted();
            }
        }

    }

}
