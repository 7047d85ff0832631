/*
 * Holds one active subscription read from JSON, with unknown properties ignored, and exposes its
 * values through getters. When no name was set, the display name is built on first request from
 * the duration and its unit through SubscriptionWrapper.
 */
package com.selsaria.viewerplus.core.data.ws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.SubscriptionWrapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveSubscription
{
    String      sku;
    long        startDate;
    long        endDate;
    int         duration;
    String      durationUnit;
    String      store;
    String      name;
    String      description;
    String      magazineId;

    public String getSku()
    {
        return sku;
    }

    public int getDuration()
    {
        return duration;
    }

    public String getDurationUnit()
    {
        return durationUnit;
    }

    public long getEndDate()
    {
        return endDate;
    }

    public String getStore()
    {
        return store;
    }

    public long getStartDate()
    {
        return startDate;
    }

    public String getName(String locale)
    {
        // The composed name is stored in the field, so the locale of the first call decides it;
        // later calls with another locale return that same cached string.
        if(name == null)
            this.name = SubscriptionWrapper.composeSubscriptionName(this.duration, this.durationUnit, locale);

        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getMagazineId()
    {
        return magazineId;
    }

    @Override
    public String toString()
    {
        // Name, description and magazine id are left out of this text, which lists only the
        // product, term, dates and store.
        return String.format("SKU: %s, DURATION: %d %s, STARTDATE: %d, ENDDATE: %d, STORE: %s", sku, duration, durationUnit,
                startDate, endDate, store);
    }
}
