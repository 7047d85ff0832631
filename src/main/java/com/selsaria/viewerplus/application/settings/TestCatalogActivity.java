/*
 * Screen for logging into or out of a test catalog with an app id and password. On creation it
 * reads the stored catalog credentials from WebServiceManager. If both are present, the fields are
 * filled and locked and only logout is shown; otherwise the fields are editable and only the ok
 * button is shown. Login and logout each show a progress dialog, then ask the catalog manager to
 * fetch the catalog and close the screen once that fetch reports back, whatever its result.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPFragmentActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.ws.WebServiceManager;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;

public class TestCatalogActivity extends VPFragmentActivity {
	EditText appIdEditText;
	EditText passwordEditText;
	WebServiceManager wsm;
	Button ok;
	Button cancel;
	Button logout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.init();
	}

	private void init() {
		this.setContentView(R.layout.activity_test_catalog);
		this.setTitle(getResources().getString(R.string.pref_testcatalog));
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		appIdEditText = (EditText) this.findViewById(R.id.dialog_test_catalog_app_id);
		passwordEditText = (EditText) this.findViewById(R.id.dialog_test_catalog_password);

		// Cast so the WebServiceManager login and logout calls are reachable; it throws if the
		// application returns another implementation.
		wsm = (WebServiceManager) VPApplication.getInstance().getWebservice();

		Pair<String, String> credentials = wsm.getCatalogCredentials();
		final String appId = credentials.first;
		final String password = credentials.second;

		ok = (Button) this.findViewById(R.id.dialog_test_catalog_ok);
		cancel = (Button) this.findViewById(R.id.dialog_test_catalog_cancel);
		logout = (Button) this.findViewById(R.id.dialog_test_catalog_logout);
		// One progress dialog is shared by login and logout, and each path dismisses it only in
		// its own callbacks.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Attendere...");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Rejects only empty strings; whitespace-only input is passed to the login call
				// unchanged.
				if (appIdEditText.getText().toString().equals("") || passwordEditText.getText().toString().equals("")) {
					VPAlertsUtils.showAlert(TestCatalogActivity.this, "Dati inseriti non validi");
				}
				else {
					dialog.show();
					wsm.loginTestCatalog(appIdEditText.getText().toString(), passwordEditText.getText()
							.toString(), new WebServiceManager.LoginCatalogListener() {

						@Override
							public void onLoginSuccess() {
									// Posting through the clicked view runs the UI changes on the
									// UI thread, whatever thread calls the listener.
									v.post(new Runnable() {
										@Override
										public void run() {
											logout.setVisibility(View.VISIBLE);
											ok.setVisibility(View.GONE);

											VPApplication.getInstance().getCatalogManager()
													.fetchCatalog(new CatalogFetchCompleteListener() {
														@Override
														public void onFetchComplete(ICatalogNew catalog, DownloadResult res) {
															// Runs for any DownloadResult, so a failed fetch
															// still closes the screen.
															dialog.dismiss();
															finish();
														}
													});
										}
									});
								}

						@Override
						public void onLoginFail() {
							// On failure ok stays visible and the fields keep their text, so the
							// user can retry.
							v.post(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
									VPAlertsUtils.showAlert(TestCatalogActivity.this,
											"Accesso all'area di test fallito");
								}
							});
						}
					});
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.show();
				// Logout is issued and the form is reset at once, without waiting for a result;
				// only the catalog fetch is awaited before closing.
				wsm.logoutTestCatalog();
				logout.setVisibility(View.GONE);
				ok.setVisibility(View.VISIBLE);
				appIdEditText.setText("");
				passwordEditText.setText("");

				VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
					@Override
					public void onFetchComplete(ICatalogNew catalog, DownloadResult res) {
						dialog.dismiss();
						finish();
					}
				});

			}
		});

		// Both values must be non-null to count as logged in; if either is null the editable state
		// is used.
		if (appId != null && password != null) {
			appIdEditText.setText(appId);
			passwordEditText.setText(password);
			appIdEditText.setEnabled(false);
			passwordEditText.setEnabled(false);
			logout.setVisibility(View.VISIBLE);
			ok.setVisibility(View.GONE);
		}
		else {
			appIdEditText.setEnabled(true);
			passwordEditText.setEnabled(true);
			logout.setVisibility(View.GONE);
			ok.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
			// The action bar up arrow, enabled in init, only closes the screen.
			case android.R.id.home: {
				this.finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

}
