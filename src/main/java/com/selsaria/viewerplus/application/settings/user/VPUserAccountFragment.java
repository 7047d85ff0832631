/*
 * Shows the account settings screen as preferences: the logged-in username as a read-only row, an
 * optional list of active subscriptions with their end dates, and a logout row. The host activity
 * must implement OnLogoutAction; logging out first calls the user manager and then notifies the
 * host.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.preferences.VPPreferenceCategory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class VPUserAccountFragment extends PreferenceFragment {
    protected AbstractVPUserManager userManager;

    private OnLogoutAction mOnLogoutActionListener;
    private List<ActiveSubscription> activeSubscriptionList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast at attach time if the host cannot receive the logout callback, naming the
            // host class in the message.
            mOnLogoutActionListener = (OnLogoutAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement " + OnLogoutAction.class.getName());
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.userManager = VPApplication.getInstance().getUserManager();

        // The fragment instance is kept across configuration changes of the host.
        setRetainInstance(true);
        // The preference XML must be loaded before any findPreference call, which would otherwise
        // return null.
        addPreferencesFromResource(R.xml.user_account);

        Preference prefLogout = findPreference("prefLogout");
        prefLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logoutAction();
                // Returning false leaves the click unhandled, so default preference click handling
                // still applies.
                return false;
            }
        });

        setupActiveSubs();

        Preference currentLoggedUser = findPreference("prefUsername");
        currentLoggedUser.setTitle(userManager.getUser().getUsername());
        // The username row is display only, so it is neither enabled nor selectable.
        currentLoggedUser.setEnabled(false);
        currentLoggedUser.setSelectable(false);
    }

    /**
     * Populate UI active subscriptions
     */
    private void setupActiveSubs() {
        VPPreferenceCategory activeSubscriptionList = (VPPreferenceCategory) findPreference("activeSubscriptionList");
        // If there are no active subscriptions, the whole category is removed from the screen
        // rather than shown empty.
        if (getActiveSubs() != null && getActiveSubs().size() > 0) {
            for (ActiveSubscription activeSub : getActiveSubs()) {
                String subscriptionName = userManager.getSubscriptionName(activeSub);

                Preference p = new Preference(getActivity());
                // Keys are the sku plus "_active", so each subscription row gets its own key.
                p.setKey(activeSub.getSku() + "_active");
                p.setTitle(subscriptionName);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(activeSub.getEndDate());
                // The end date shows a two-digit day, the full month name in the default locale
                // and a four-digit year; day 7 prints as "07".
                String endPeriod = String.format("%02d %s %04d",
                        calendar.get(Calendar.DAY_OF_MONTH),
                        new DateFormatSymbols(Locale.getDefault()).getMonths()[calendar.get(Calendar.MONTH)],
                        calendar.get(Calendar.YEAR)
                );
                String subtitle = getResources().getString(R.string.subscription_end_at) + " " + endPeriod;
                p.setSummary(subtitle);

                activeSubscriptionList.addPreference(p);
            }
        } else {
            getPreferenceScreen().removePreference(activeSubscriptionList);
        }
    }

    /**
     * Returns an empty list here, so setupActiveSubs removes the category unless a subclass
     * overrides this method to supply subscriptions.
     */
    protected List<ActiveSubscription> getActiveSubs() {
        return new ArrayList<ActiveSubscription>();
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = getActivity().getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.account);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void logoutAction() {
        // Logs out before notifying the host, so the host reacts to an already logged-out user.
        userManager.logout();
        mOnLogoutActionListener.onLogoutAction();
    }

    public interface OnLogoutAction {
        public void onLogoutAction();
    }
}
