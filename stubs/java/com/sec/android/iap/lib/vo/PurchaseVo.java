// Stand-in for the Samsung IAP helper library (com.sec.android.iap.lib, never served on a Maven repository).
package com.sec.android.iap.lib.vo;

import org.json.JSONException;

public class PurchaseVo extends ItemVo {
    public PurchaseVo(String jsonString) throws JSONException {
        super(jsonString);
    }
}
