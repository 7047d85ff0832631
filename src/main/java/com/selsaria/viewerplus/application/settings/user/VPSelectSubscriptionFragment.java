/*
 * Fills a preference screen with one clickable row per magazine that has subscriptions for the
 * configured app, and reports the chosen magazine id to the host activity. onAttach binds the host
 * as an OnSelectMagazineListener and fails early if it does not implement that interface. onCreate
 * loads the XML preferences, finds the "magazinesList" category and calls initOrRefreshLayout.
 * That method empties the category and rebuilds its rows from the catalog. Each row's click
 * handler calls onSelectMagazine with that row's magazine id.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBasePreferenceFragment;
import com.selsaria.viewerplus.application.settings.preferences.VPPreference;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;

import java.util.ArrayList;

public class VPSelectSubscriptionFragment  extends VPBasePreferenceFragment {

    ///////////////////////////////////////////////////////////////////////////
    // Internal declarations
    ///////////////////////////////////////////////////////////////////////////
    private static class VPSubscriptionMagazine {
        private String mLabel;
        private String mCode;

        public VPSubscriptionMagazine(String label, String code) {
            mLabel = label;
            mCode = code;
        }

        public String getLabel() {
            return mLabel;
        }

        public String getCode() {
            return mCode;
        }

        @Override
        public String toString() {
            return mLabel;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Class Properties
    ///////////////////////////////////////////////////////////////////////////
    PreferenceCategory magazinesPreCategory;

    /**
     * An entry is appended here alongside each preference row added in initOrRefreshLayout.
     */
    private ArrayList<VPSubscriptionMagazine> magazines = new ArrayList<VPSubscriptionMagazine>();

    // listeners
    private OnSelectMagazineListener mOnSelectMagazineListener;


    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // listeners
        try {
            // The host is cast here, so the listener is already set when onCreate builds the rows.
            // A host that does not implement the interface makes attaching fail with a
            // ClassCastException naming both the host class and the interface.
            mOnSelectMagazineListener = (OnSelectMagazineListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName()
                    + " must implement " + OnSelectMagazineListener.class.getName());
        }
    }


        ///////////////////////////////////////////////////////////////////////////
    // PreferenceFragment Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.magazine_subscriptions);

        // The key must match the category declared in R.xml.magazine_subscriptions.
        // initOrRefreshLayout calls removeAll on the result, so a missing key fails there.
        magazinesPreCategory = (PreferenceCategory) findPreference("magazinesList");

        initOrRefreshLayout();
    }

    protected void initOrRefreshLayout() {
        // Clears the previous rows first, so a repeated call replaces them instead of adding a
        // second set.
        magazinesPreCategory.removeAll();

        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        for(String magazineId : VPApplication.getInstance().getCatalogManager().getCatalog().getMagazineSubscriptionsMap(appId).keySet())
        {
            // Each subscription map key is resolved to its magazine. This final local is captured
            // by the click handler below, so each row reports its own id.
            final IMagazine magazine = VPApplication.getInstance().getCatalogManager().getCatalog().getMagazine(VPApplication.getInstance().getVPConfiguration().getAppId(), magazineId);

            magazines.add(new VPSubscriptionMagazine(magazine.getName(), magazine.getId()));

            // The row is a VPPreference built with the host activity as its context and titled
            // with the magazine name.
            Preference preference = new VPPreference(getActivity());
            preference.setTitle(magazine.getName());
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                                                public boolean onPreferenceClick(Preference preference) {
                                                                    // notify
                                                                    if(mOnSelectMagazineListener!=null) {
                                                                        mOnSelectMagazineListener.onSelectMagazine(magazine.getId());
                                                                    }

                                                                    // Returning true marks the click as handled.
                                                                    return true;
                                                                }
                                                             });

            magazinesPreCategory.addPreference(preference);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the title on the host's platform action bar, only when the activity has one.
        final ActionBar actionBar = getActivity().getActionBar();
        if(actionBar!=null) {
            actionBar.setTitle(R.string.subscriptions);
        }
    }

    /**
     * Any activity hosting this fragment must implement this; it receives the id of the tapped
     * magazine.
     */
    public interface OnSelectMagazineListener  {
        void onSelectMagazine(String magazineId);
    };
}
