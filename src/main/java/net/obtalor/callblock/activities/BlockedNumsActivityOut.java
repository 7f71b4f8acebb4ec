/*
 * Manages the list of numbers blocked for outgoing calls; it mirrors the incoming screen but reads
 * and writes with the false flag and uses its own view ids and layout. onLoadFinished loads the
 * list with loadBlockedNumbers(false) and binds a NumberListAdapter whose listener applies "add"
 * and "del" actions. The contact picker feeds onActivityResult under request code 222. Any number
 * that blockingUtils.findMatchingNumber matches in allowedNumbers is refused. Each accepted change
 * re-sorts the list, refreshes the adapter and persists it.
 */
package net.obtalor.callblock.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obtalor.callblock.R;
import net.obtalor.callblock.lists.ActionListener;
import net.obtalor.callblock.lists.CallNumber;
import net.obtalor.callblock.lists.NumberListAdapter;
import net.obtalor.callblock.text.StringUtils;

public class BlockedNumsActivityOut extends AbstractCallBlockActivity {
	
	private AdView adView;
	private ListView listView;
	private NumberListAdapter adapter;
	/**
	 * Replaced by the loaded list in onLoadFinished and shared with the adapter from then on.
	 */
	private List<CallNumber> numbers = new ArrayList<>();
	
	private static final int[] buttonIds = {
		R.id.addBlockedNumBtnOut, R.id.pickNumberBlockedOut, R.id.list_blockednumsOut
	};
	
	/**
	 * Appends, then re-sorts by CallNumber's natural ordering before the adapter redraws.
	 */
	private void addNumber(CallNumber number) {
		numbers.add(number);
		Collections.sort(numbers);
		adapter.setNumbers(numbers);
		adapter.notifyDataSetChanged();
	}
	
	private void removeNumber(CallNumber number) {
		// Only the first element equal to the argument is removed.
		numbers.remove(number);
		Collections.sort(numbers);
		adapter.setNumbers(numbers);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void initContent() {
		adView = findViewById(R.id.adView2x);
		if (adView != null) {
			if (adsEnabled) {
				adView.setVisibility(View.VISIBLE);
				// Loaded only when ads are enabled; a failing load is ignored.
				try { adView.loadAd(buildAdRequest()); }
				catch (Exception ignored) { }
			} else {
				adView.setVisibility(View.GONE);
			}
		}
		
		task.execute(1500);
	}
	
	@Override
	public void onLoadFinished(String result) {
		// The superclass handling runs first, then the outgoing list is read.
		super.onLoadFinished(result);
		
		numbers = loadBlockedNumbers(false);
		
		listView = findViewById(R.id.list_blockednumsOut);
		adapter = new NumberListAdapter(BlockedNumsActivityOut.this, R.layout.number_item, numbers, new ActionListener() {
			@Override
			public void onAction(Object... params) {
				// params[1] carries the changed number and params[2] the action name.
				CallNumber changedNumber = (CallNumber) params[1];
				String number = changedNumber.getNumber();
				
				String action = params[2].toString();
				if ("add".equalsIgnoreCase(action)) {
					String allowedNumber = blockingUtils.findMatchingNumber(allowedNumbers, number);
					// Rejected numbers return before the save, so nothing is stored for them.
					if (StringUtils.isNotBlank(allowedNumber)) {
						showMessage("Number: " + number + " cannot be blocked because it's in the allowed list.", null);
						return;
					}
					
					addNumber(changedNumber);
				
				} else if ("del".equalsIgnoreCase(action)) {
					removeNumber(changedNumber);
				}
				
				// Runs after deletions and accepted additions, writing the outgoing list.
				saveBlockedNumbers(numbers, false);
			}
		});
		if (listView != null) {
			listView.setAdapter(adapter);
		}
		
		showHintDialog("Info - outgoing calls", "Here you can specify numbers for blocking outgoing calls. You can add a number " +
				"manually or choose it from the contact list. ", "out-hint-1", null);
	}
	
///// Callbacks
	
	public void addBlockedNum(View view) {
		// Ignored while the progress bar is visible.
		if (progressBar.getVisibility() == View.VISIBLE) {
			return;
		}
		adapter.showAddDialog(null);
	}
	
	public void pickNumber(View view) {
		if (progressBar.getVisibility() == View.VISIBLE) {
			return;
		}
		// Results arrive in onActivityResult as request 222.
		pickContact();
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful request 222 results are handled here; other results are forwarded to the
		// superclass.
		if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
			CallNumber number = readContactFromIntent(data);
			if (number != null) {
				String num = number.getNumber();
				if (StringUtils.isBlank(num)) {
					showMessage("Unable to get the number from the selected contact", null);
				} else {
					String allowedNumber = blockingUtils.findMatchingNumber(allowedNumbers, num);
					if (StringUtils.isNotBlank(allowedNumber)) {
						showMessage("Number: " + num + " cannot be blocked because it's in the allowed list.", null);
						return;
					}
					// With an equal entry already present, its name and number are overwritten;
					// otherwise the contact is appended.
					int idx = numbers.indexOf(number);
					if (idx != -1) {
						CallNumber n = numbers.get(idx);
						n.setName(number.getName());
						n.setNumber(number.getNumber());
					} else {
						numbers.add(number);
					}
					Collections.sort(numbers);
					adapter.setNumbers(numbers);
					// The adapter is set on the list view again before notifying it.
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					
					saveBlockedNumbers(numbers, false);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blockednums_out_activity);
		
		progressBar = findViewById(R.id.progressBar_blockedNumsOut);
		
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
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	@Override public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Forwarded to the inherited handler without calling the superclass.
		handlePermissionResult(requestCode, grantResults);
	}
	
	@Override public void onResume() {
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}

}
