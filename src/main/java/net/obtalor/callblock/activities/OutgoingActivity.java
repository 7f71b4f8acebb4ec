/*
 * Runs the outgoing-call blocking settings screen. onCreate binds three checkboxes to booleans in
 * the preferences file CallBlockConfig.dataFileNames[1] and, only when ads are off, calls
 * initContent itself. initContent optionally loads banner and interstitial ads, then starts the
 * inherited task. The overrides of onLoadFinished and showActionButtons show a hint and reveal the
 * action views. On API 28 exactly, the unknown-number checkbox and the delete-all button stay
 * hidden, and the per-number blocklist is replaced by a warning message.
 */
package net.obtalor.callblock.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import net.obtalor.callblock.R;
import net.obtalor.callblock.lists.CallBlockConfig;

import java.util.ArrayList;

public class OutgoingActivity extends AbstractCallBlockActivity {
    private InterstitialAd interstitialAd;
    // Views that are revealed once loading has finished.
    private static final int[] ACTION_VIEW_IDS = {R.id.btn_outgoing_numbers_blocklist, R.id.chk1b, R.id.chk2b, R.id.chk3b,
            R.id.btn_delete_all_internal_out};
    private AdView adViewTop, adViewBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.outgoing_activity);

        // The inherited progressBar is also read by onBlockedNumsOut, which ignores taps while it
        // is visible.
        progressBar = findViewById(R.id.progressBar_outgoing);

        setupCheckBoxes();

        // With ads enabled this class does not call initContent here, so content loading is
        // started from elsewhere.
        if (!adsEnabled) {
            initContent();
        }
    }

    @Override
    void onLoadFinished(String result) {
        super.onLoadFinished(result);
        // The hint describes the per-number outgoing blocklist, which is not offered on Android 9,
        // so it is skipped there.
        if (!isAndroid9()) {
            showHintDialog("Info - outgoing calls",
                    "Outgoing calls to any 3-digit phone numbers (or less) are allowed regardless of the " +
                            "outgoing number blocklist. This is to allow calling common emergency numbers.",
                    "out-main-hint-1", null);
        }
    }

    @Override
    public void initContent() {
        adViewTop = findViewById(R.id.adview_outgoing_top);
        if (adViewTop != null) {
            if (adsEnabled) {
                adViewTop.setVisibility(View.VISIBLE);
                // A failure while loading the banner is swallowed, so the screen still works
                // without ads.
                try {
                    adViewTop.loadAd(buildAdRequest());
                } catch (Exception x) {
                    // NOP.
                }
            } else {
                adViewTop.setVisibility(View.GONE);
            }
        }

        adViewBottom = findViewById(R.id.adview_outgoing_bottom);
        if (adViewBottom != null) {
            if (adsEnabled) {
                adViewBottom.setVisibility(View.VISIBLE);
                try {
                    adViewBottom.loadAd(buildAdRequest());
                } catch (Exception x) {
                    // NOP.
                }
            } else {
                adViewBottom.setVisibility(View.GONE);
            }
        }
        if (adsEnabled) {
            // The interstitial exists only when ads are on, which is why onBackPressed checks it
            // for null.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.callblock_interstitial));
            try {
                interstitialAd.loadAd(buildAdRequest());
            } catch (Exception x) {
                // NOP
            }
        }

        task.execute(1500);
    }

    public void onClear(View view) {
        // The blockingUtils list is cleared only on API 24 and up, but the saved list is replaced
        // with an empty one on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.blockingUtils.clearBlockedNumbers();
        }
        saveBlockedNumbers(new ArrayList<>(), false);
    }

    public void onBlockedNumsOut(View view) {
        // While the progress bar is visible, loading has not finished, so the tap is dropped.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }

        if (isAndroid9()) {
            showAndroid9Warning();
        } else {
            Intent i = new Intent(this, BlockedNumsActivityOut.class);
            // The popup-ads flag is passed on so the next screen can apply the same ad setting.
            i.putExtra("showPopupAds", showPopupAds);
            startActivity(i);
        }
    }

    @Override
    public void onResume() {
        // The ad views stay null until initContent runs, so each lifecycle call must check for
        // null.
        if (adViewTop != null) {
            adViewTop.resume();
        }

        if (adViewBottom != null) {
            adViewBottom.resume();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if (adViewTop != null) {
            adViewTop.pause();
        }

        if (adViewBottom != null) {
            adViewBottom.pause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adViewTop != null) {
            adViewTop.destroy();
        }

        if (adViewBottom != null) {
            adViewBottom.destroy();
        }

        super.onDestroy();
    }

    @Override
    void showActionButtons() {
        for (int id : ACTION_VIEW_IDS) {
            View view = findViewById(id);
            // Only views that are not yet visible are touched, so repeated calls leave already
            // shown views as they are.
            if (view != null && view.getVisibility() != View.VISIBLE) {
                // On Android 9 the unknown-numbers checkbox and the delete-all button stay hidden even after
                // loading finishes.
                if (isAndroid9() && (id == R.id.chk2b || id == R.id.btn_delete_all_internal_out)) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (adsEnabled) {
            // Show the interstitial on back only every now and then.
            if (launchCount > 1 && (launchCount % 3 == 0)) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        }

        // Runs whether or not an interstitial was shown, so back always leaves the screen.
        super.onBackPressed();
    }

    private void setupCheckBoxes() {
        // All three checkboxes share this file, and each uses its view's tag string as its
        // preference key.
        SharedPreferences prefs = getSharedPreferences(CallBlockConfig.dataFileNames[1], MODE_PRIVATE);

        CheckBox chkBlockAll = findViewById(R.id.chk1b);
        chkBlockAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag must be a String, or the cast throws.
                String key = (String) chkBlockAll.getTag();
                saveCheckState(key, isChecked);
            }
        });

        CheckBox chkBlockUnknown = findViewById(R.id.chk2b);
        if (isAndroid9()) {
            chkBlockUnknown.setEnabled(false);
            chkBlockUnknown.setActivated(false);
            chkBlockUnknown.setVisibility(View.GONE);
        } else {
            chkBlockUnknown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String key = (String) chkBlockUnknown.getTag();
                    saveCheckState(key, isChecked);
                }
            });
        }

        CheckBox chkShowToast = findViewById(R.id.chk3b);
        chkShowToast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String key = (String) chkShowToast.getTag();
                saveCheckState(key, isChecked);
            }
        });

        // The listeners are attached before the stored states are restored, so restoring a stored
        // true fires a listener that writes the same value back.
        chkBlockAll.setChecked(prefs.getBoolean((String) chkBlockAll.getTag(), false));
        chkBlockUnknown.setChecked(prefs.getBoolean((String) chkBlockUnknown.getTag(), false));
        chkShowToast.setChecked(prefs.getBoolean((String) chkShowToast.getTag(), false));
    }

    private boolean isAndroid9() {
        // Uses equality, so only API 28 matches, not later versions.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    private void saveCheckState(String key, boolean check) {
        // apply() writes in the background without reporting errors; the in-memory value is
        // updated at once.
        getSharedPreferences(CallBlockConfig.dataFileNames[1], MODE_PRIVATE).edit().putBoolean(key, check).apply();
    }

    private void showAndroid9Warning() {
        showMessage("Your phone is using Android 9. On this Android version blocking " +
                "calls to individual numbers will not work correctly, instead you can choose to block " +
                "all outgoing calls. We are sorry for inconvenience but feel free to contact us and we " +
                "might be able to help.\n\nContact:\nsupport@company.example", null);
    }
}
