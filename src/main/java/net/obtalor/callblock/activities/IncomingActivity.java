/*
 * Settings screen for incoming-call blocking. Three checkboxes store their state in the preference
 * file CallBlockConfig.dataFileNames[0], each under the key held in its view tag; a fourth writes
 * "notifications" into the default shared preferences. onCreate wires the checkboxes before
 * initContent sets up the ads and starts the inherited task. A button opens BlockedNumsActivityIn,
 * and onClear empties the stored incoming block list.
 */
package net.obtalor.callblock.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import net.obtalor.callblock.R;
import net.obtalor.callblock.lists.CallBlockConfig;
import net.obtalor.callblock.lists.CallNumber;

public class IncomingActivity extends AbstractCallBlockActivity {
	
	private AdView topAd;
	private AdView bottomAd;
	private InterstitialAd interstitialAd;
	
	private static final int[] buttonIds = {
			R.id.btn_incoming_numbers_blocklist,
			R.id.chk1, R.id.chk2, R.id.chk3, R.id.chk4, R.id.btn_delete_all_internal_in
	};
	
	/**
	 * The listeners are attached before the saved values are applied, so restoring a true value
	 * fires its listener, which writes the same value back.
	 */
	private void setupCheckboxes() {
		SharedPreferences prefs = getSharedPreferences(CallBlockConfig.dataFileNames[0], Context.MODE_PRIVATE);
		
		final CheckBox checkBox1 = findViewById(R.id.chk1);
		checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The tag must be a String, since it is cast and used as the preference key.
				String tag = (String) checkBox1.getTag();
				saveCheckState(tag, isChecked);
			}
		});
		
		final CheckBox checkBox2 = findViewById(R.id.chk2);
		checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String tag = (String) checkBox2.getTag();
				saveCheckState(tag, isChecked);
			}
		});
		
		final CheckBox checkBox3 = findViewById(R.id.chk3);
		checkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String tag = (String) checkBox3.getTag();
				saveCheckState(tag, isChecked);
			}
		});

		final CheckBox checkBox4 = findViewById(R.id.chk4);
		checkBox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// This box writes to the default preferences instead of the file used by the other
				// three.
				final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(IncomingActivity.this);
				defaultPrefs.edit().putBoolean("notifications", isChecked).apply();
			}
		});
		
		// The first three boxes default to unchecked when no value is stored.
		boolean value = prefs.getBoolean((String) checkBox1.getTag(), false);
		checkBox1.setChecked(value);
		value = prefs.getBoolean((String) checkBox2.getTag(), false);
		checkBox2.setChecked(value);
		value = prefs.getBoolean((String) checkBox3.getTag(), false);
		checkBox3.setChecked(value);
		
		final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(IncomingActivity.this);
		// Notifications default to on when the key is absent.
		boolean showNotifications = defaultPrefs.getBoolean("notifications", true);
		checkBox4.setChecked(showNotifications);
	}
	
	/**
	 * Each call writes one boolean under the given tag; apply writes in the background.
	 */
	private void saveCheckState(String tag, boolean isChecked) {
		SharedPreferences prefs = getSharedPreferences(CallBlockConfig.dataFileNames[0], Context.MODE_PRIVATE);
		prefs.edit().putBoolean(tag, isChecked).apply();
	}
	
	@Override public void initContent() {
		topAd = findViewById(R.id.adview_incoming_top);
		if (topAd != null) {
			// The banners are loaded only with ads enabled, and load errors are swallowed.
			if (adsEnabled) {
				topAd.setVisibility(View.VISIBLE);
				try {	topAd.loadAd(buildAdRequest());	}
				catch (Exception ignored) {	}
			} else {
				topAd.setVisibility(View.GONE);
			}
		}
		
		bottomAd = findViewById(R.id.adview_incoming_bottom);
		if (bottomAd != null) {
			if (adsEnabled) {
				bottomAd.setVisibility(View.VISIBLE);
				try {	bottomAd.loadAd(buildAdRequest());	}
				catch (Exception ignored) {	}
			} else {
				bottomAd.setVisibility(View.GONE);
			}
		}
		
		// Without ads the interstitial stays null, which onBackPressed checks.
		if (adsEnabled) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.callblock_interstitial));
			
			try {
				interstitialAd.loadAd(buildAdRequest());
			} catch (Exception ignored) {	}
		}
		
		task.execute(1500);
	}
	
///// Implementation of AbstractCallBlockActivity
	
	@Override void showActionButtons() {
		for (int id : buttonIds) {
			View v = findViewById(id);
			if (v != null && v.getVisibility() != View.VISIBLE) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	
///// Callbacks

	@Override public void onBackPressed() {
		if (adsEnabled) {
			// Shown on launch counts that are multiples of 4, such as 4 and 8; counts 2 and 6 do
			// not show it. Back navigation proceeds either way.
			if (launchCount > 1 && launchCount % 4 == 0) {
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
			}
		}
		super.onBackPressed();
	}
	
	public void onBlockedNums(View view) {
		// Ignored while loading; otherwise opens the incoming list and passes showPopupAds on to
		// it.
		if (progressBar.getVisibility() == View.VISIBLE) {
			return;
		}
		Intent intent = new Intent(this, BlockedNumsActivityIn.class);
		intent.putExtra("showPopupAds", showPopupAds);
		startActivity(intent);
	}

	public void onClear(View view) {
		// The blockingUtils list is cleared only on Android N (API 24) and later, while the app's
		// stored incoming list is emptied on every version. Unlike the other buttons, this is not
		// held back while loading.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			blockingUtils.clearBlockedNumbers();
		}
		saveBlockedNumbers(new ArrayList<CallNumber>(), true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incoming_activity);
		
		progressBar = findViewById(R.id.progressBar_incoming);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			
			actionBar.setLogo(R.mipmap.ic_launcher);
			actionBar.setIcon(R.mipmap.ic_launcher);
		}
		
		// Runs whether or not ads are enabled, before initContent.
		setupCheckboxes();
		
		// With ads enabled, initContent is not called from this method.
		if (!adsEnabled) {
			initContent();
		}
	}

	@Override public void onDestroy() {
		// The ad views stay null until initContent runs, so each lifecycle hook checks them.
		if (topAd != null) {
			topAd.destroy();
		}
		if (bottomAd != null) {
			bottomAd.destroy();
		}
		super.onDestroy();
	}
	
	@Override public void onPause() {
		if (topAd != null) {
			topAd.pause();
		}
		if (bottomAd != null) {
			bottomAd.pause();
		}
		super.onPause();
	}

	@Override public void onResume() {
		if (topAd != null) {
			topAd.resume();
		}
		if (bottomAd != null) {
			bottomAd.resume();
		}
		super.onResume();
	}

}
