/*
 * Shows the account password-recovery web page inside a WebView. onCreate caches the user manager.
 * onCreateView inflates the layout, enables JavaScript, warns by toast when there is no
 * connection, then builds the recovery URL and loads it. The URL starts from the template in
 * getRecoverPasswordURL, which buildRecoverPasswordUrl fills with app id, country and domain; both
 * methods are protected, so a subclass can replace the template or its arguments. onResume sets
 * the action bar title.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBaseFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.Locale;

public class VPRecoverPasswordFragment extends VPBaseFragment {

    ///////////////////////////////////////////////////////////////////////////
    // Class Properties
    ///////////////////////////////////////////////////////////////////////////
    protected AbstractVPUserManager loginManager;

    ///////////////////////////////////////////////////////////////////////////
    // Class methods
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginManager = VPApplication.getInstance().getUserManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.dialog_recover_password, container, false);

        WebView recoverPasswordWebView = (WebView)viewRoot.findViewById(R.id.web_view);

        recoverPasswordWebView.getSettings().setJavaScriptEnabled(true);

        // The connection check only shows a toast; the URL below is still built and loaded either
        // way.
        if(!VPUtilities.isConnectionAvailable())
        {
            VPToastUtils.showToastWithDuration(R.string.connection_not_available, Toast.LENGTH_LONG);
        }

        // The page loads only when checkString accepts the URL with argument 1; otherwise an error
        // is logged and the WebView is returned with nothing loaded.
        String requestUrl = buildRecoverPasswordUrl();
        if(VPStringUtilities.checkString(requestUrl, 1)) {
            recoverPasswordWebView.loadUrl(requestUrl);
        } else {
            XRLog.e("error");
        }

        return viewRoot;
    }

    protected String buildRecoverPasswordUrl() {
        // The placeholders are positional: %1$s is the app id, %2$s is the default locale's
        // country in lower case, and %3$s is the domain. For example, a country of "IT" becomes
        // l=it.
        String url = String.format(getRecoverPasswordURL(),
                                   VPApplication.getInstance().getVPConfiguration().getAppId(),
                                   Locale.getDefault().getCountry().toLowerCase(),
                                   VPApplication.getInstance().getVPConfiguration().getDomain());

        return url;
    }

    /**
     * Returns a template, not a finished URL; its three positional placeholders must stay in step
     * with the arguments passed in buildRecoverPasswordUrl.
     */
    protected String getRecoverPasswordURL() {
        return VPApplication.getInstance().getVPConfiguration().getPurchasesURL() + "/user/recoverPassword?app_name=%1$s&l=%2$s&domain=%3$s";
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses the host activity's platform action bar, which can be null, so the title is set
        // only when one exists.
        final ActionBar actionBar = getActivity().getActionBar();
        if(actionBar!=null) {
            actionBar.setTitle(R.string.recover_password);
        }
    }

    @Override
    public void onPause () {
        super.onPause();
    }

}
