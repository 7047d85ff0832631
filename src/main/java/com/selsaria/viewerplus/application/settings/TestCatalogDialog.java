/*
 * Dialog form for logging into or out of a test catalog, following the same flow as the test
 * catalog screen but dismissing itself instead of finishing an activity. init runs from every
 * constructor: it inflates the layout, reads the stored credentials from WebServiceManager and
 * sets the fields and buttons from them. Ok checks the fields, shows a progress dialog and calls
 * loginTestCatalog. Success swaps ok for logout, fetches the catalog and dismisses both dialogs
 * when the fetch reports back, while failure dismisses the progress dialog and shows an alert.
 * Logout clears the stored login and the fields, fetches the catalog, then closes.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.ws.WebServiceManager;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;

public class TestCatalogDialog extends Dialog {
	EditText appIdEditText;
	EditText passwordEditText;
	WebServiceManager wsm;
	Button ok;
	Button cancel;
	Button logout;
    public TestCatalogDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		this.init(context);
	}

	public TestCatalogDialog(Context context, int theme) {
		super(context, theme);

		this.init(context);
	}

	public TestCatalogDialog(Context context) {
		super(context);

		this.init(context);
	}

	/**
	 * Called from each constructor, so views and listeners exist as soon as the dialog is built,
	 * before show.
	 */
	private void init(Context context) {
		this.setContentView(R.layout.dialog_test_catalog);
		this.setTitle(getContext().getResources().getString(R.string.pref_testcatalog));

		appIdEditText = (EditText)this.findViewById(R.id.dialog_test_catalog_app_id);
		passwordEditText = (EditText)this.findViewById(R.id.dialog_test_catalog_password);

        // Cast needed for the catalog login calls; another webservice implementation would throw
        // here.
        wsm = (WebServiceManager) VPApplication.getInstance().getWebservice();

		Pair<String, String> credentials = wsm.getCatalogCredentials();
		final String appId = credentials.first;
        final String password = credentials.second;

		ok = (Button)this.findViewById(R.id.dialog_test_catalog_ok);
		cancel = (Button)this.findViewById(R.id.dialog_test_catalog_cancel);
        logout = (Button)this.findViewById(R.id.dialog_test_catalog_logout);
		// Built on this dialog's context and shared by both login and logout; only their callbacks
		// dismiss it.
		final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage("Attendere...");
        ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                // Only exactly empty strings are rejected; a field holding spaces is sent as
                // typed.
                if (appIdEditText.getText().toString().equals("") || passwordEditText.getText().toString().equals("")) {
                    VPAlertsUtils.showAlert(TestCatalogDialog.this.getContext(), "Dati inseriti non validi");
                }
				else {
                    dialog.show();
                    wsm.loginTestCatalog(appIdEditText.getText().toString(), passwordEditText.getText().toString(),
                            new WebServiceManager.LoginCatalogListener() {
                    	
								public void onLoginSuccess() {

									// Posting through the clicked view moves the UI work to the UI
									// thread, whatever thread reports the login result.
									v.post(new Runnable() {
										@Override
										public void run() {
											logout.setVisibility(View.VISIBLE);
											ok.setVisibility(View.GONE);

                                            VPApplication.getInstance().getCatalogManager()
                                                    .fetchCatalog(new CatalogFetchCompleteListener() {
                                                        @Override
                                                        public void onFetchComplete(ICatalogNew catalog, DownloadResult res) {
                                                            // Called for every DownloadResult, so the dialog
                                                            // closes even when the fetch fails.
                                                            dialog.dismiss();
                                                            TestCatalogDialog.this.dismiss();
                                                        }
                                                    });
                                        }
                                    });
                                }
								@Override
                            public void onLoginFail() {
									// On failure ok stays visible and the fields keep their text,
									// so the user can retry.
									v.post(new Runnable() {
										@Override
										public void run() {
                                    dialog.dismiss();
                                    VPAlertsUtils.showAlert(TestCatalogDialog.this.getContext(),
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
            public void onClick(View view) {
                TestCatalogDialog.this.dismiss();
            }
        });
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.show();
                // No result is awaited for the logout call itself; the form is reset at once and
                // only the catalog fetch gates closing.
                wsm.logoutTestCatalog();
                logout.setVisibility(View.GONE);
                ok.setVisibility(View.VISIBLE);
                appIdEditText.setText("");
                passwordEditText.setText("");

                VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                    @Override
                    public void onFetchComplete(ICatalogNew catalog, DownloadResult res) {
                        dialog.dismiss();
                        TestCatalogDialog.this.dismiss();
                    }
                });

            }
        });

        // Both credentials must be non-null for the logged-in state, which locks the fields and
        // shows only logout.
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

	
}
