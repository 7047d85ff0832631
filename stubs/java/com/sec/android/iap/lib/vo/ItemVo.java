// Stand-in for the Samsung IAP helper library (com.sec.android.iap.lib, never served on a Maven repository).
// Built, as the real one, from the store's item JSON (mItemId, mType, mItemPriceString).
package com.sec.android.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemVo {
    protected final String mJsonString;
    protected final JSONObject mJson;

    public ItemVo(String jsonString) throws JSONException {
        mJsonString = jsonString;
        mJson = new JSONObject(jsonString);
    }

    public String getJsonString() {
        return mJsonString;
    }

    public String getItemId() {
        return mJson.optString("mItemId");
    }

    public String getType() {
        return mJson.optString("mType");
    }

    public String getItemPriceString() {
        return mJson.optString("mItemPriceString");
    }

    public Double getItemPrice() {
        return mJson.optDouble("mItemPrice", 0);
    }

    public String dump() {
        return mJsonString;
    }
}
