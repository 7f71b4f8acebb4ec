/*
 * Shows the log of blocked calls kept in the "devmaincallblock" preferences and lets the user
 * clear it. initContent sets up the banner and interstitial ads and starts the inherited task;
 * onLoadFinished then hides the progress bar, reads the stored entries into logEntries, sorts them
 * and binds them to the list view through a BlockedCallsAdapter. logEntries is shared by loadLogs,
 * clearLog and the adapter, so all three see the same list.
 */
package net.obtalor.callblock.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.obtalor.callblock.R;
import net.obtalor.callblock.lists.BlockedCallsAdapter;

public class BlockedCallsActivity extends AbstractCallBlockActivity {
	
	private InterstitialAd interstitialAd;
	private BlockedCallsAdapter adapter;
	/**
	 * Starts empty so that clearLog, if reached before loadLogs, returns early instead of touching
	 * the still-null adapter.
	 */
	private List<CallLogEntry> logEntries = new ArrayList<>();
	
	private AdView bottomAd;
	private AdView topAd;
	
	/**
	 * Views that showActionButtons makes visible.
	 */
	private static final int[] buttonIds = { R.id.clearLogBtn, R.id.list_blockedcalls };
	
	/**
	 * Empties the shown list and the stored log together; the stored key is overwritten with an
	 * empty set rather than removed.
	 */
	private void clearLog() {
		if (logEntries.isEmpty()) {
			return;
		}
		logEntries.clear();
		adapter.notifyDataSetChanged();
		
		SharedPreferences prefs = getSharedPreferences("devmaincallblock", Context.MODE_PRIVATE);
		prefs.edit().putStringSet("blockedCallsLogs", new HashSet<String>()).apply();
	}
	
	private void loadLogs() {
		// A fresh list on each call keeps a repeated load from duplicating entries; the adapter
		// built below receives this same object.
		logEntries = new ArrayList<>();
		
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		
		SharedPreferences prefs = getSharedPreferences("devmaincallblock", Context.MODE_PRIVATE);
		Set<String> data = prefs.getStringSet("blockedCallsLogs", new HashSet<String>());
		
		// Guards against a null set coming back from the preferences, so the loop below never sees
		// null.
		if (data == null) {
			data = new HashSet<>();
		}
		
		// Each entry is stored as "number#date#direction"
		Iterator<String> it = data.iterator();
		while (it.hasNext()) {
			String entry = it.next();
			
			// Fields are taken by position: 0 is the number, 1 the date text, 2 the direction.
			String[] fields = entry.split("#");
			String number = fields[0];
			String dateText = fields[1];
			String direction = fields[2];
			
			// The date stays null when the text does not match the pattern; the raw text is still
			// kept for display.
			Date date = null;
			try {
				date = format.parse(dateText);
			} catch (Exception ignored) {
			}
			
			logEntries.add(new CallLogEntry(number, dateText, date, direction));
		}
		
		// Newest first, entries without a date at the front
		Collections.sort(logEntries, new Comparator<CallLogEntry>() {
			@Override
			public int compare(CallLogEntry a, CallLogEntry b) {
				// An undated entry sorts before a dated one, and two undated entries count as
				// equal.
				if (a.getDate() == null) {
					return b.getDate() == null ? 0 : -1;
				}
				if (b.getDate() == null) {
					return 1;
				}
				// Comparing b to a reverses the natural order: with a at 10:00 and b at 11:00 the
				// result is positive, so b is placed first.
				return b.getDate().compareTo(a.getDate());
			}
		});

		ListView view = findViewById(R.id.list_blockedcalls);
		// The adapter is created even when the list view is missing, so clearLog can always notify
		// it after a load.
		adapter = new BlockedCallsAdapter(BlockedCallsActivity.this, R.layout.blockedcalls_item, logEntries);
		if (view != null) {
			view.setAdapter(adapter);
		}
	}
	
	@Override
	public void initContent() {
		bottomAd = findViewById(R.id.adView_blockedcalls);
		if (bottomAd != null) {
			// Each ad view is loaded only when ads are enabled; load errors are swallowed so the
			// screen still opens.
			if (adsEnabled) {
				bottomAd.setVisibility(View.VISIBLE);
				try { bottomAd.loadAd(buildAdRequest()); }
				catch (Exception ignored) { }
			} else {
				bottomAd.setVisibility(View.GONE);
			}
		}
		
		topAd = findViewById(R.id.adView_blockedcalls_top);
		if (topAd != null) {
			if (adsEnabled) {
				topAd.setVisibility(View.VISIBLE);
				try { topAd.loadAd(buildAdRequest()); }
				catch (Exception ignored) { }
			} else {
				topAd.setVisibility(View.GONE);
			}
		}
		
		// Without ads the interstitial stays null, which onBackPressed checks.
		if (adsEnabled) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.callblock_interstitial));
			
			try { interstitialAd.loadAd(buildAdRequest()); }
			catch (Exception ignored) { }
		}
		
		task.execute(1500);
	}
	
	@Override
	public void onLoadFinished(String result) {
		setLoading(false);
		// The loading state is cleared before the list is filled.
		loadLogs();
		
		showHintDialog("Info - blocked calls", "Here you can see outgoing and incoming calls that were blocked.", "blocked-hint-1", null);
	}
	
///// Callbacks
	
	public void clearLogBtnClick(View view) {
		// Clearing is ignored while the progress bar is showing.
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
			return;
		}
		clearLog();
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
	
///// Overrides

	@Override public void onBackPressed() {
		if (adsEnabled) {
			// Shows the interstitial on even launch counts above 1: counts 2 and 4 show it, 1 and
			// 3 do not. Back navigation proceeds either way.
			if (launchCount > 1 && launchCount % 2 == 0) {
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
			}
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blockedcalls_activity);
		
		// progressBar must be set before initContent, since the button callbacks read it.
		progressBar = findViewById(R.id.progressBar_blockedCalls);
		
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
		
		// With ads enabled, initContent is not called from this method.
		if (!adsEnabled) {
			initContent();
		}
	}

	@Override public void onDestroy() {
		// The ad views are null until initContent runs, hence the checks in each lifecycle hook.
		if (bottomAd != null) {
			bottomAd.destroy();
		}
		if (topAd != null) {
			topAd.destroy();
		}
		super.onDestroy();
	}
	
	@Override public void onPause() {
		if (bottomAd != null) {
			bottomAd.pause();
		}
		if (topAd != null) {
			topAd.pause();
		}
		super.onPause();
	}

	@Override public void onResume() {
		if (bottomAd != null) {
			bottomAd.resume();
		}
		if (topAd != null) {
			topAd.resume();
		}
		super.onResume();
	}

}
