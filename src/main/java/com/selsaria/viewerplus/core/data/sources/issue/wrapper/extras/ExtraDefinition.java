/*
 * Holds one extra definition read from JSON, with unknown properties ignored: a list of ExtraData
 * items and an icon string, plus a shortcut to the first item.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtraDefinition
{
    //region Variables
    private ArrayList<ExtraData> items;
    private String icon;
    //endregion

    //region Constructors
    public ExtraDefinition()
    {
    }
    //endregion

    public ArrayList<ExtraData> getItems()
    {
        return items;
    }

    public void setItems(ArrayList<ExtraData> items)
    {
        this.items = items;
    }

    public ExtraData getFirstItem()
    {
        // An empty list gives null instead of an exception, so callers of getFirstItem have to
        // check the result for null.
        return this.items.size() > 0 ? this.items.get(0) : null;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public String getIcon()
    {
        return icon;
    }
}
