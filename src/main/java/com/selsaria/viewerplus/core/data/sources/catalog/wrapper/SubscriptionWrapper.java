/*
 * Exposes one subscription row, a string-keyed map, as an ISubscription that the purchase layer
 * sees as a subscription item with a subscription receipt. Getters cast the stored values, filling
 * in defaults when the active flag, store or name is missing. When the name is missing or empty,
 * composeSubscriptionName turns the duration and its unit into a localized label from the app's
 * string resources, or falls back to a given default.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubscriptionWrapper implements ISubscription {


    /**
     * Store names a subscription row can carry; getStore returns the same text as
     * SUBSCRIPTION_STORE_ALL when the row has none.
     */
    public static final String SUBSCRIPTION_STORE_AMAZON = "amazon";
    public static final String SUBSCRIPTION_STORE_PLAY = "play";
    public static final String SUBSCRIPTION_STORE_KOBO = "kobo";
    public static final String SUBSCRIPTION_STORE_SAMSUNG = "samsung";
    public static final String SUBSCRIPTION_STORE_ALL = "all";


    private Map<String, Object> map;

    public SubscriptionWrapper(Map<String, Object> map) {
        this.map = map;
    }

    public static List<ISubscription> wrap(List<Map<String, Object>> maps) {

        List<ISubscription> subscriptions = new ArrayList<ISubscription>();
        for (Map<String, Object> item : maps)
            subscriptions.add(new SubscriptionWrapper(item));
        return subscriptions;

    }

    @Override
    public String getSku() {
        // A missing SKU throws NullPointerException here, unlike CatalogItemWrapper.getSku, which
        // passes null through.
        return ((String) map.get("sku")).toLowerCase();
    }

    @Override
    public String getAppName() {
        return (String) map.get("app_name");
    }

    @Override
    public int getDuration() {
        return (Integer) map.get("duration");
    }

    @Override
    public String getDurationUnit() {
        return (String) map.get("duration_unit");
    }

    @Override
    public String getMagazine() {
        return (String) map.get("magazine");
    }

    @Override
    public String getName() {
        String name = (String) map.get("name");
        // Example: an empty name with duration 6 and unit "month" gives the subscription_6_month
        // string, while duration 5 gives "Unknown". The fallback unboxes the duration, so a row
        // missing it throws here.
        if (name == null || name.equals(""))
            return composeSubscriptionName(getDuration(), getDurationUnit(), "Unknown");
        return name;
    }

    @Override
    public boolean isActive() {
        // A row without the key counts as active.
        return map.get("active") == null ? true : (Boolean) map.get("active");
    }

    @Override
    public String getStore() {
        return map.get("store") == null ? "all" : (String) map.get("store");
    }

    @Override
    public PurchasableItemType getPurchasableItemType() {
        return PurchasableItemType.SUBSCRIPTION;
    }

    @Override
    public Values.ReceiptType getReceiptType() {
        return Values.ReceiptType.SUBSCRIPTION;
    }

    // get subscription name
    public static String composeSubscriptionName(int duration, String unit, String defaultString) {
        // Only these unit and duration pairs map to a label: week with 1 or 2, month with 1, 2, 3
        // or 6, and year with 1. Any other pair, or a unit in other case such as "Month", returns
        // defaultString.
        String result = defaultString;

        // Returning here keeps equals from being called on a null unit.
        if (unit == null)
            return result;

        if (unit.equals("week")) {
            if (duration == 1)
                result = VPApplication.getInstance().getResources().getString(R.string.subscription_1_week);
            else if (duration == 2)
                result = VPApplication.getInstance().getResources().getString(R.string.subscription_2_week);
        } else if (unit.equals("month")) {
            if (duration == 1)
                result = VPApplication.getInstance().getResources().getString(R.string.subscription_1_month);
            else if (duration == 2)
                result = VPApplication.getInstance().getResources().getString(R.string.subscription_2_month);
            else if (duration == 3)
                result = VPApplication.getInstance().getResources().getString(R.string.subscription_3_month);
            else if (duration == 6)
                result = VPApplication.getInstance().getResources().getString(R.string.subscription_6_month);
        } else if (unit.equals("year")) {
            if (duration == 1)
                result = VPApplication.getInstance().getResources().getString(R.string.subscription_1_year);
        }

        return result;
    }

}
