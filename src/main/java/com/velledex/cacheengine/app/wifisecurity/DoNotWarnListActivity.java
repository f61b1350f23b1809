/*
 * Shows the SSIDs held by the injected store as a sorted, searchable list and lets the user remove
 * one through a confirmation dialog. onCreate injects dependencies and builds the toolbar, the
 * list, its adapter and the row click handler. onCreateOptionsMenu later wires the search box to
 * the adapter filter, so removals work on whatever rows the filter currently shows. A removal
 * changes the store first and touches the adapter only if the store reports success. Tapping the
 * header text many times in quick succession also writes the developer-mode preference.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.common.app.AppConfig2;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class DoNotWarnListActivity extends AppCompatActivity {

	protected static final Logger log = LoggerProvider.INSTANCE.getLogger(DoNotWarnListActivity.class.getName());

	@Inject
	protected CaptivePortalState doNotWarnStore;

	@Inject
	protected SettingsStore sharedPrefs;
	
	@Inject
	protected AppConfig2 appConfig;

	private ListView listView;

	/**
	 * Package-private adapter shared by the row click handler, the removal dialog and the search
	 * filter; it is assigned late in onCreate, which is why the search listener checks it for
	 * null.
	 */
	ArrayAdapter<String> adapter;

	/**
	 * Used for sorting in a case-insensitive manner.
	 */
	private Comparator<String> caseInsensitiveComparator = (Comparator<String>) (data1, data2) -> {
		int cmpIns = String.CASE_INSENSITIVE_ORDER.compare(data1, data2);
		// Ties under case-insensitive order are broken by plain compareTo, so the order is total:
		// "Cafe" and "cafe" are equal ignoring case, then 'C' (67) sorts before 'c' (99), so
		// "Cafe" comes first.
		return (cmpIns == 0 ? data1.compareTo(data2) : cmpIns);
	};

	/**
	 * Time of the first tap in the current tap sequence; it is set only when clickCount becomes 1.
	 */
	private Date lastClickTime;

	/**
	 * Taps on the header text since the last reset; it goes back to zero only when a ninth or
	 * later tap comes 10 seconds or more after the first.
	 */
	private int clickCount = 0;
	
    private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// dependency injection
		CacheEngineComponent component = (CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent();
		// Injection must run before the store is read further down in onCreate; until then the
		// injected fields are null.
		component.inject(this);

		// The layout must be set before the findViewById calls below, which would otherwise find
		// nothing.
		setContentView(R.layout.do_not_warn_list);

		// set a custom toolbar
		toolbar = (Toolbar) findViewById(R.id.do_not_warn_list_toolbar);
		toolbar.setTitle(R.string.do_not_warn_title);
		toolbar.setNavigationIcon(R.drawable.ic_action_back_dark);

        // Registering the toolbar as the action bar is what makes the menu built in
        // onCreateOptionsMenu appear on it.
        setSupportActionBar(toolbar);		
		
		listView = (ListView) findViewById(R.id.do_not_warn_list_listview);

		listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position refers to the adapter's current, possibly filtered, rows, so the SSID
            // is read from the adapter and not from the unfiltered list.
            String ssid = adapter.getItem(position);
            LayoutInflater li = LayoutInflater.from(DoNotWarnListActivity.this);
            View title = li.inflate(R.layout.remove_from_do_not_warn_dialog_title, null);
            TextView titleText = (TextView)title.findViewById(R.id.remove_from_do_not_warn_dialog_title_text);
            titleText.setText(ssid);
            View dialogView = li.inflate(R.layout.remove_from_do_not_warn_dialog, null);
            Button forgetButton = (Button)dialogView.findViewById(R.id.remove_from_do_not_warn_dialog_forget_button);
            Button cancelButton = (Button)dialogView.findViewById(R.id.remove_from_do_not_warn_dialog_cancel_button);
            
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(DoNotWarnListActivity.this, R.style.myDialog));
            // Not cancelable, so the dialog closes only through the forget or cancel buttons
            // below, and each of them dismisses it.
            alertDialogBuilder.setCustomTitle(title)
            .setView(dialogView)
            .setCancelable(false);
            
            // The dialog is created before the button listeners are attached so both closures can
            // capture and dismiss it.
            final AlertDialog alertDialog = alertDialogBuilder.create();

            forgetButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The store is changed first; the row is removed only when this returns true,
                    // so a failed delete leaves the row in place and is only logged.
                    boolean deletedFromDB = doNotWarnStore.deleteSSID(ssid);

                    if (deletedFromDB) {
                        boolean deleted = false;
                        final int count = listView.getCount();
                        // Scans only the visible, possibly filtered, rows. It removes just the
                        // first entry that matches exactly.
                        for (int i = 0; i < count; i++) {
                            String item = (String) listView.getItemAtPosition(i);
                            if (item.equals(ssid)) {
                                deleted = true;
                                listView.requestFocusFromTouch();
                                adapter.remove(item);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }

                        if (!deleted) {
                            log.debug("ListView task to unhook SSID: [ {} ] failed", ssid);
                        }
                    } else {
                    	log.debug("SSID: [ {} ] delete from DB failed", ssid);
                    }
                    
                    // Dismissed in every outcome, including a failed store delete or a row that
                    // could not be found.
                    alertDialog.dismiss();
                }
            });
            
            cancelButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
	                alertDialog.dismiss();
				}
			});
            alertDialog.show();
        });

		// The same list object is sorted in place and then handed to the adapter below as its
		// data.
		List<String> notSecureSSID = doNotWarnStore.getSsidsOverThreshold();

		if (notSecureSSID.size() > 0) {
			// Apply Comparator sort to list
			Collections.sort(notSecureSSID, caseInsensitiveComparator);
		}

        int listItemLayoutId = R.layout.do_not_warn_list_item;
        int listItemTextViewId = R.id.do_not_warn_list_item_text;		
        // Each row inflates do_not_warn_list_item and shows its SSID in the text view with the
        // given id.
        adapter = new ArrayAdapter<String>(this, listItemLayoutId, listItemTextViewId, notSecureSSID);

		listView.setAdapter(adapter);

		// Easter egg for enabling developer options
        int doNotWarnWifiListTextId = R.id.do_not_warn_list_text_id;
        findViewById(doNotWarnWifiListTextId).setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickCount++;

                    // The first tap starts the timer. Example: if the ninth tap comes 6 s after
                    // the first, clickCount is 9 and seconds is 6, so the flag is set; if it comes
                    // at 12 s, the count drops to 0 and the next tap starts a new sequence.
                    if (clickCount == 1) {
                        lastClickTime = new Date();
                    }

                    // compute the number of seconds since the first tap
                    int seconds = (int) ((new Date().getTime() - lastClickTime.getTime()) / 1000);

                    // more than 8 taps within 10 seconds set the developer mode flag
                    if (clickCount > 8 && seconds < 10) {

                        Toast.makeText(getApplicationContext(), "Dev options activated.", Toast.LENGTH_SHORT).show();

                        // The count is not reset here, so every further tap inside the same
                        // 10-second window shows the toast and writes the value again.
                        sharedPrefs.putInt(PreferenceKey.DEVELOPER_MODE, 9);
                    } else if (clickCount > 8) {
                        clickCount = 0;
                    }
                }
            });
	}

	@Override
	public void onResume() {
		super.onResume();

		// Counter kept in SecureWifiSettings and shared by all instances; it goes up on every
		// resume and is logged at warn level.
		SecureWifiSettings.resumeCount++;

        log.warn("DNWL: onResume, count: " + SecureWifiSettings.resumeCount);
		
	}

	@Override
	public void onStop() {
		super.onStop();
		log.debug("DNWL: onStop");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item whose order is 0 triggers back navigation; the call still goes on to the
		// superclass afterwards.
		if(item.getOrder() == 0) onBackPressed();
		
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.do_not_warn_list_menu, menu);

        int actionItemId = R.id.action_search;
        MenuItem menuItem = menu.findItem(actionItemId);
		
		// The search action's view is a SearchView; its inner text field (search_src_text) is
		// looked up so that its text changes can be watched directly.
		SearchView sv = (SearchView) menuItem.getActionView();
		
		int searchEditTextId = R.id.search_src_text;
		TextView searchEditText = (TextView) sv.findViewById(searchEditTextId);

		searchEditText.addTextChangedListener(new TextWatcher() {

            // Every text change refilters the adapter by the current text; rows hidden by the
            // filter are also skipped by the removal loop.
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                if(adapter != null) adapter.getFilter().filter(cs);
            }


            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
            }


            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
		
        // Returning true makes the inflated menu visible.
        return true;
		
	}

}
