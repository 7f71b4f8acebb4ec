/*
 * Screen for managing the allowed-numbers list, which is kept as a string set under "allowedNums"
 * in the "devmaincallblock" preferences. onCreate builds the layout and, when ads are off, calls
 * initContent, which sets up the ad views and starts the inherited task. onLoadFinished reads the
 * stored set and, on Android N and later, the system blocked numbers, then builds the list
 * adapter. Adding a number, by dialog or contact picker, also removes it from the system block
 * list and from both stored blocked lists, so allowed entries win over blocking; every change is
 * sorted, shown and written back.
 */
package net.obtalor.callblock.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.obtalor.callblock.R;
import net.obtalor.callblock.lists.ActionListener;
import net.obtalor.callblock.lists.CallNumber;
import net.obtalor.callblock.lists.NumberListAdapter;
import net.obtalor.callblock.text.StringUtils;

public class AllowedNumsActivity extends AbstractCallBlockActivity {

    /**
     * Views that showActionButtons makes visible: the add button, the allowed list and the
     * contact-pick button.
     */
    private static final int[] actionViewIds = {R.id.addAllowedNumBtn,
            R.id.list_allowednums,
            R.id.pickNumberAllowed};

    private ListView listView;
    /**
     * Snapshot of the system blocked numbers taken in onLoadFinished; it stays an empty set below
     * Android N.
     */
    private Set<String> blockedNumbers;
    private NumberListAdapter numberAdapter;
    /**
     * Allowed numbers, kept sorted by CallNumber.compareTo; the adapter renders this same list, so
     * both must be updated together.
     */
    private List<CallNumber> numbers = new ArrayList<>();
    private InterstitialAd interstitialAd;
    private AdView bottomAdView;
    private AdView topAdView;

    /**
     * Appends, re-sorts and refreshes the view; persisting is left to the caller, which is why the
     * adapter listener calls saveNumbers afterwards.
     */
    private void addNumber(CallNumber number) {
        numbers.add(number);
        Collections.sort(numbers);
        numberAdapter.setNumbers(numbers);
        numberAdapter.notifyDataSetChanged();
    }

    /**
     * Removal goes through CallNumber.equals, so the first entry whose number matches ignoring
     * case is dropped, and a blank number removes nothing.
     */
    private void removeNumber(CallNumber number) {
        numbers.remove(number);
        Collections.sort(numbers);
        numberAdapter.setNumbers(numbers);
        numberAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the stored incoming or outgoing blocked list, drops every entry that
     * StringUtils.isSameNumber matches to value, and saves the list back even when nothing
     * matched. Matches are collected first because removing inside the for-each loop would throw
     * ConcurrentModificationException.
     */
    private void removeMatchingNumbers(final String value, final boolean incoming) {
        List<CallNumber> loadedNums = loadBlockedNumbers(incoming);
        List<CallNumber> toRemove = new ArrayList<>();

        for (CallNumber blockedNumber : loadedNums) {
            if (StringUtils.isSameNumber(blockedNumber.getNumber(), value)) {
                toRemove.add(blockedNumber);
            }
        }

        loadedNums.removeAll(toRemove);
        saveBlockedNumbers(loadedNums, incoming);
    }

    /**
     * Acts only on Android 8.1 (O_MR1) and later; every entry in the blockedNumbers snapshot that
     * isSameNumber matches is removed, so differently formatted copies go too.
     */
    private void unblockNumber(String number) {
        if (blockingUtils.isSdkAtLeast(Build.VERSION_CODES.O_MR1)) {
            for (String num : blockedNumbers) {
                if (StringUtils.isSameNumber(num, number)) {
                    blockingUtils.removeBlockedNumber(num);
                }
            }
        }
    }

    /**
     * Replaces the whole stored set with the given list; does nothing before the adapter exists or
     * once the activity is gone.
     */
    private void saveNumbers(final List<CallNumber> numbers) {
        if (numbers == null || numberAdapter == null || !isActivityAlive()) {
            return;
        }

        // Keeps the field pointing at the saved list so later edits and saves see the same data.
        this.numbers = numbers;

        final SharedPreferences.Editor editor = getSharedPreferences(
                "devmaincallblock", Context.MODE_PRIVATE).edit();
        Set<String> items = new HashSet<>();
        for (CallNumber callNumber : numbers) {
            // Each entry becomes "number" or "number:name"; e.g. number 0123 with name Home is
            // stored as "0123:Home". The HashSet drops exact duplicates and loses order, which is
            // why loading sorts again.
            String item = callNumber.getNumber();
            if (StringUtils.isNotBlank(callNumber.getName())) {
                item += ":" + callNumber.getName();
            }
            items.add(item);
        }

        editor.putStringSet("allowedNums", items).apply();
    }

    /**
     * Each ad view is shown and loaded only when ads are enabled and hidden otherwise; ad load
     * failures are swallowed so the task below still starts.
     */
    @Override
    public void initContent() {
        // Load the ad
        bottomAdView = findViewById(R.id.adView_allowednums);
        if (bottomAdView != null) {
            if (adsEnabled) {
                bottomAdView.setVisibility(View.VISIBLE);
                try {
                    bottomAdView.loadAd(buildAdRequest());
                } catch (Exception ignored) {
                }
            } else {
                bottomAdView.setVisibility(View.GONE);
            }
        }

        topAdView = findViewById(R.id.adview_allowednums_top);
        if (topAdView != null) {
            if (adsEnabled) {
                topAdView.setVisibility(View.VISIBLE);
                try {
                    topAdView.loadAd(buildAdRequest());
                } catch (Exception ignored) {
                }
            } else {
                topAdView.setVisibility(View.GONE);
            }
        }

        // The interstitial exists only with ads on, so onBackPressed has to check it for null.
        if (adsEnabled) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.callblock_interstitial));
            try {
                interstitialAd.loadAd(buildAdRequest());
            } catch (Exception ignored) {
            }
        }

        task.execute(1500);
    }

    /**
     * The result string is not used; all state is rebuilt from preferences and the system list.
     */
    @Override
    public void onLoadFinished(String result) {
        setLoading(false);
        // Starts as an empty set, which is what remains below Android N; from N on it is replaced
        // by the system list.
        blockedNumbers = new HashSet<>();
        if (sdkVersion >= Build.VERSION_CODES.N) {
            blockedNumbers = blockingUtils.getBlockedNumbers();
        }

        final SharedPreferences prefs = getSharedPreferences("devmaincallblock", Context.MODE_PRIVATE);
        Set<String> allowedNums = prefs.getStringSet("allowedNums", new HashSet<String>());
        if (allowedNums == null) {
            allowedNums = new HashSet<>();
        }
        numbers = new ArrayList<>();
        final Iterator<String> allowedNumberIterator = allowedNums.iterator();

        while (allowedNumberIterator.hasNext()) {
            final CallNumber callNumber = new CallNumber();
            final String val = allowedNumberIterator.next();
            // "0123:Home" gives number 0123 and name Home; a two-part value whose name is "true"
            // or "false" gets an empty name; a three-part value such as "0123:x:Work" takes its
            // name from the third part and ignores the middle one; a one-part value keeps the
            // default empty name.
            final String[] parts = val.split(":");
            callNumber.setNumber(parts[0].trim());
            if (parts.length == 2) {
                String name = parts[1].trim();
                if ("false".equalsIgnoreCase(name) || "true".equalsIgnoreCase(name)) {
                    name = "";
                }
                callNumber.setName(name);
            }

            if (parts.length == 3) {
                callNumber.setName(parts[2].trim());
            }

            numbers.add(callNumber);
        }
        // Sorted because the stored set carries no order.
        Collections.sort(numbers);

        listView = findViewById(R.id.list_allowednums);
        // params[1] is the CallNumber and params[2] the operation, in the order NumberListAdapter
        // passes them. An "add" first unblocks the number and strips it from both stored blocked
        // lists, then lists it; after either operation the list is saved.
        numberAdapter = new NumberListAdapter(this, R.layout.number_item, numbers, new ActionListener() {
            @Override
            public void onAction(final Object... params) {
                final CallNumber number = (CallNumber) params[1];
                final String numStr = number.getNumber();
                final String ope = params[2].toString();
                if ("add".equalsIgnoreCase(ope)) {
                    unblockNumber(numStr);
                    removeMatchingNumbers(numStr, true);
                    removeMatchingNumbers(numStr, false);
                    addNumber(number);
                } else if ("del".equalsIgnoreCase(ope)) {
                    removeNumber(number);
                }
                saveNumbers(numbers);
            }
        });
        if (listView != null) {
            listView.setAdapter(numberAdapter);
        }

        showHintDialog("Info - allowed calls", "Here you can specify numbers that should be allowed. Those numbers will take priority over existing blocking settings.", "allowed-hint-1", null);
    }

    /**
     * Opens the empty add dialog; ignored while the progress bar shows or before onLoadFinished
     * has created the adapter.
     */
    public void addAllowedNum(View v) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }

        if (numbers == null || numberAdapter == null || !isActivityAlive()) {
            return;
        }
        numberAdapter.showAddDialog(null);
    }

    @Override
    void showActionButtons() {
        for (int actionViewId : actionViewIds) {
            final View view = findViewById(actionViewId);
            if (view != null && view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for request code 222 is handled here; other results go to the
        // superclass.
        if (requestCode == 222 && resultCode == RESULT_OK) {
            final CallNumber number = readContactFromIntent(data);

            if (number != null) {
                final String pickedNum = number.getNumber();
                if (StringUtils.isBlank(pickedNum)) {
                    showMessage("Unable to get the number from the selected contact", null);
                    return;
                }
                unblockNumber(pickedNum);
                removeMatchingNumbers(pickedNum, true);
                removeMatchingNumbers(pickedNum, false);
                // indexOf relies on CallNumber.equals, so a picked contact whose number matches an
                // existing entry ignoring case updates that entry's name and number instead of
                // adding a duplicate.
                int idx = numbers.indexOf(number);
                if (idx != -1) {
                    CallNumber num = numbers.get(idx);
                    num.setName(number.getName());
                    num.setNumber(number.getNumber());
                } else {
                    numbers.add(number);
                }
                Collections.sort(numbers);
                numberAdapter.setNumbers(numbers);
                listView.setAdapter(numberAdapter);
                numberAdapter.notifyDataSetChanged();
                saveNumbers(numbers);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // launchCount is inherited; e.g. a count of 10 shows a loaded ad, while 7 does not. Back
        // navigation proceeds either way.
        if (adsEnabled && launchCount > 1) {
            // Show the interstitial ad on every fifth count, if it is loaded
            if (launchCount % 5 == 0 && interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // progressBar is assigned here because addAllowedNum and pickNumber dereference it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.allowednums_activity);
        progressBar = findViewById(R.id.progressBar_allowedNums);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        androidx.appcompat.app.ActionBar actBar = getSupportActionBar();
        if (actBar != null) {
            actBar.setHomeButtonEnabled(true);
            actBar.setDisplayShowHomeEnabled(true);
            actBar.setDisplayUseLogoEnabled(true);
            actBar.setLogo(R.mipmap.ic_launcher);
            actBar.setIcon(R.mipmap.ic_launcher);
        }

        // Unless ads are enabled, load the content here
        if (!adsEnabled) {
            initContent();
        }
    }

    @Override
    public void onDestroy() {
        // The ad view fields are null when the layout lacks them or initContent has not run, hence
        // the checks here and in onPause and onResume.
        if (bottomAdView != null) {
            bottomAdView.destroy();
        }
        if (topAdView != null) {
            topAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (bottomAdView != null) {
            bottomAdView.pause();
        }
        if (topAdView != null) {
            topAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code and grant results are forwarded; the permissions array is not
        // used.
        handlePermissionResult(requestCode, grantResults);
    }

    @Override
    public void onResume() {
        if (bottomAdView != null) {
            bottomAdView.resume();
        }
        if (topAdView != null) {
            topAdView.resume();
        }
        super.onResume();
    }

    /**
     * Same guards as addAllowedNum, then delegates to the inherited pickContact.
     */
    public void pickNumber(View v) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }

        if (numbers == null || numberAdapter == null || !isActivityAlive()) {
            return;
        }

        pickContact();
    }

}
