/*
 * Builds the account settings screen from the inherited fragment and adds a read-only row showing
 * the user's full name. The row is added only when both name and surname pass
 * VPStringUtilities.checkString. getActiveSubs filters the receipt manager's cached active
 * subscriptions down to the ones this app should list. It uses the configured store and the
 * magazine each SKU maps to in the catalog.
 */
package com.selsaria.viewerplus.hearstcommons.settings.user;

import android.os.Bundle;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.settings.preferences.VPPreference;
import com.selsaria.viewerplus.application.settings.preferences.VPPreferenceCategory;
import com.selsaria.viewerplus.application.settings.user.VPUserAccountFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;

import java.util.ArrayList;
import java.util.List;

public class VPHearstUserAccountFragment extends VPUserAccountFragment {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The category must already exist in the preferences that super.onCreate loaded, since it
        // is cast and used without a null check.
        VPPreferenceCategory mVPPreferenceCategorySettings = (VPPreferenceCategory) findPreference("prefCategoryAccount");
        VPPreference prefNameSurname = new VPPreference(getActivity());
        prefNameSurname.setKey("prefNameSurname");
        // Order 0 places the name row first within the account category.
        prefNameSurname.setOrder(0);
        // Each part stays empty unless checkString accepts it, so an empty string below means the
        // check failed.
        String name = "";
        if (VPStringUtilities.checkString(userManager.getUser().getName(), 1)) {
            name = userManager.getUser().getName();
        }
        String surname = "";
        if (VPStringUtilities.checkString(userManager.getUser().getSurname(), 1)) {
            surname = userManager.getUser().getSurname();
        }
        boolean isNameValid = name.length() > 0;
        boolean isSurnameValid = surname.length() > 0;
        // Both parts are needed; a name with no surname shows no row at all. The row is disabled
        // and unselectable, so it only displays text.
        if (isNameValid && isSurnameValid) {
            prefNameSurname.setTitle(name + " " + surname);
            prefNameSurname.setEnabled(false);
            prefNameSurname.setSelectable(false);
            mVPPreferenceCategorySettings.addPreference(prefNameSurname);
        } else {
            // The row was created above but never added in this branch, so this call removes the
            // fresh instance.
            mVPPreferenceCategorySettings.removePreference(prefNameSurname);
        }
    }

    /**
     * Returns an empty list when the cache holds no rows, and never returns null.
     */
    @Override protected List<ActiveSubscription> getActiveSubs() {
        String magazineId = VPApplication.getInstance().getVPConfiguration().getAppId();
        List<ISubscription> subs =
                VPApplication.getInstance().getCatalogManager().getCatalog().getSubscriptions(magazineId);
        List<ActiveSubscription> rows = VPApplication.getInstance().getReceiptManager().getCachedActiveSubs();
        List<ActiveSubscription> activeSubscriptions = new ArrayList<ActiveSubscription>();
        XRLog.d("Active subs: " + rows);
        if (rows != null) {
            for (ActiveSubscription row : rows) {
                String mag = "";
                // There is no break, so if several catalog subscriptions share the row's SKU, the
                // last one's magazine wins. With no match, mag stays empty.
                for (ISubscription sub : subs) {
                    if (sub.getSku().equals(row.getSku())) {
                        mag = sub.getMagazine();
                    }
                }

                String storeString = VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString();
                // Rows from this app's own store are kept. When categorized subscriptions are on,
                // they are kept only if their SKU maps to this app's magazine; for example, a SKU
                // mapped to another magazine is dropped.
                if (row.getStore().equals(storeString)) {
                    if (VPApplication.getInstance().getVPConfiguration().isCategorizedSubscriptionsEnabled()) {
                        if (mag.equals(magazineId)) {
                            activeSubscriptions.add(row);
                        }
                    } else {
                        activeSubscriptions.add(row);
                    }
                } else if ((row.getStore().equals("itunes")
                        || row.getStore().equals("amazon")
                        || row.getStore().equals("play")
                        || row.getStore().equals("samsung"))) {
                    // subscriptions bought in the other app stores are not listed
                } else {
                    // Rows from any other store are kept when they carry no magazine id or one
                    // equal to this app id, ignoring case.
                    if (row.getMagazineId() == null || row.getMagazineId().equalsIgnoreCase(magazineId)) {
                        activeSubscriptions.add(row);
                    }
                }
            }
        }
        XRLog.d("onCreateActiveSubscriptionList: " + activeSubscriptions);
        return activeSubscriptions;
    }
}
