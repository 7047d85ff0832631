/*
 * Shows the catalog's issue languages as a single-choice list, checks the stored content language
 * whenever the activity resumes, and saves whichever row is checked each time it pauses. Tapping a
 * row sets RESULT_OK and finishes. Finishing runs onPause, and that is where the tapped language
 * is actually written. The result starts as RESULT_CANCELED, so leaving by back or up reports no
 * choice. mLanguagesList is built once in onCreate. onResume uses its order to find the row to
 * check, and the adapter backed by it supplies the object that gets saved.
 */
package com.selsaria.viewerplus.application.settings.language;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPUserPreference;
import com.selsaria.viewerplus.application.settings.VPUserPreference.VPLanguage;
import com.selsaria.viewerplus.core.VPApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * activity that provides a interface to select the language which
 * is used for the app content.
 */
public class VPLanguageSelectionActivity extends Activity {

	/**
	 * Raw language codes as delivered by the catalog, before they are mapped to VPLanguage values.
	 */
	private List<String> mAvailableLanguages;
	/**
	 * Holds only the codes that map to a VPLanguage, in catalog order; a list row's position is an
	 * index into this list.
	 */
	private ArrayList<VPLanguage> mLanguagesList = new ArrayList<VPLanguage>();

	private ListView mLanguagesListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_select_language);

		// Stays the result unless a row is tapped.
		setResult( Activity.RESULT_CANCELED );

		mLanguagesListView = (ListView) findViewById( R.id.languages_list );
		mLanguagesListView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		mLanguagesListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In single-choice mode the tapped row is already checked here, so the onPause
				// caused by finish() saves that language.
				setResult( Activity.RESULT_OK );
				finish();
			}
		} );

		mAvailableLanguages = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueLanguages();
		XRLog.d("available issue languages: " + mAvailableLanguages.toString() );
		// Codes for which valueFromCode returns null are dropped, so positions can shift: three
		// codes with an unknown middle one give a two-entry list.
		for(String languageCode : mAvailableLanguages) {
			final VPLanguage language = VPLanguage.valueFromCode(languageCode);
			if (language != null) {
				mLanguagesList.add( language );
			}
		}
		// Each row shows the VPLanguage's toString() text.
		ArrayAdapter<VPLanguage> adapter = new ArrayAdapter<VPLanguage>(this, android.R.layout.simple_list_item_single_choice, mLanguagesList);
		mLanguagesListView.setAdapter( adapter );

		ActionBar actionBar = getActionBar();
		if( actionBar != null )
			actionBar.setDisplayHomeAsUpEnabled( true );
	}

	/**
	 * Up behaves like back, so the result stays whatever was set before; every item is reported as
	 * handled by returning true.
	 */
	@Override
	public boolean onMenuItemSelected( int featureId, MenuItem item ) {
		int id = item.getItemId();
		if( id == android.R.id.home ) {
			onBackPressed();
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// update user interface
		VPLanguage language = VPUserPreference.getContentsLanguage( VPLanguageSelectionActivity.this );
		XRLog.d("fetched user language code: " + language + " [" + (language != null ? language.getCode() : null) + "]");
		// With nothing stored, no row is checked and saveLanguageCode writes nothing unless the
		// user taps a row.
		if( language != null ) {
			// find the position of the stored language in the list of available languages
			boolean found = false;
			// After the loop index equals the list size when there is no match, which is why the
			// separate found flag decides whether to check a row.
			int index = 0;
			for (VPLanguage lang : mLanguagesList) {
				if (language.equals(lang)) {
					found = true;
					break;
				}
				index++;
			}
			if (found) {
				// set language as selected language
				mLanguagesListView.setItemChecked( index, true );
			}
		}
	}

	@Override
	protected void onPause() {
		// Runs on every pause, not only after a tap, so a preselected language is simply saved
		// again unchanged.
		saveLanguageCode();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void saveLanguageCode() {
		// ListView returns -1 here when no row is checked.
		int checkedIndex = mLanguagesListView.getCheckedItemPosition();

		if( checkedIndex != -1 ) {
			Object checkedObject = mLanguagesListView.getAdapter().getItem( checkedIndex );
			// The instanceof test also rejects a null item.
			if( checkedObject instanceof VPLanguage) {
				VPUserPreference.saveContentsLanguage( this, (VPLanguage) checkedObject );
			}
		}
	}
	
}
