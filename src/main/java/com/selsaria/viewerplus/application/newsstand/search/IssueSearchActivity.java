/*
 * Lets the user filter the catalog's issues by label in a grid. onCreate loads every issue for the
 * configured app id into an IssueSearchResultAdapter. The clear button and a text watcher are
 * wired up later, in onCreateOptionsMenu, and drive that adapter: three or more characters run a
 * filter, while anything shorter restores the full list. The home button goes back.
 */
package com.selsaria.viewerplus.application.newsstand.search;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;

/**
 * 
 * Activity that displays local search results
 * 
 */
public class IssueSearchActivity extends Activity {

	/** Menu item for search */
	private MenuItem mSearchItem = null;

	/** Search Text Box */
	private EditText searchText;
	/** Search Cancel button */
	private Button clearBtn;
	private GridView resultsGridView;
	private IssueSearchResultAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_issue);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Set correct orientation for Search
		if (VPUtilities.isSmartphone()) {
			// Smartphones are locked to portrait; other devices keep their default orientation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} 

		// Search Results Grid
		resultsGridView = (GridView) findViewById(R.id.results_grid);
		searchText = (EditText) findViewById(R.id.search_text);
		clearBtn = (Button) findViewById(R.id.clear_button);

		String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
		// This list is the unfiltered source that every later search and clear works from.
		List<ICatalogItem> allIssues = VPApplication.getInstance().getCatalogManager().getCatalog().getAllIssues(appId);

		// Create the default adapter - all issues
		adapter = new IssueSearchResultAdapter(this, 0, allIssues);

		// The grid starts out showing all issues, because the adapter's filtered list begins as a
		// copy of the full list.
		resultsGridView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The column count is read again from an integer resource, so per-configuration resource
		// values pick the columns after the change.
		super.onConfigurationChanged(newConfig);

		// Adjust Grid columns
		resultsGridView.setNumColumns(getResources().getInteger(R.integer.issue_search_grid_rows));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The listeners are attached here rather than in onCreate, so typing and the clear button
		// do nothing until the options menu has been created. Emptying the text also fires the
		// watcher below, whose length check clears the results as well.
		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				searchText.setText("");
				clearResults();

			}
		});

		/** Search triggered by text changes */
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				// The whole current text is searched, not only the changed part: typing "c" after
				// "ab" gives length 3 and filters on "abc", while deleting back to "ab" restores
				// every issue.
				XRLog.v("onTextChanged: %s count %d", sequence, count);
				// Begin new search after 3 characters are entered
				if (sequence.length() > 2) {
					performSearch(sequence);
				} else {
					clearResults();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
				XRLog.v(String.format("beforeTextChanged - Start: %d Count %d After %d", start, count, after));
			}

			@Override
			public void afterTextChanged(Editable editable) {
				XRLog.v("afterTextChanged");
			}
		});

		return true;
	}

	private void performSearch(CharSequence sequence) {
		// The adapter filters its full list by case-insensitive label match and then refreshes the
		// grid.
		adapter.performSearch(sequence.toString());
	}

	private void clearResults() {
		adapter.clearResults();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// True is returned for every item, so each selection counts as handled; only home has an
		// action, which goes back like the back key.
		if (item.getItemId() == android.R.id.home) {
            // Go Back
            onBackPressed();
		}

		return true;
	}
}
