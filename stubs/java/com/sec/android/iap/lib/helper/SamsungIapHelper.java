// Stand-in for the Samsung IAP helper library (com.sec.android.iap.lib, never served on a Maven repository).
// It answers as a store that sells nothing: payments refused, an empty inbox, an empty item list.
// Each listener is called back on the main thread.
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.ArrayList;

public class SamsungIapHelper {

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_ERROR_PAYMENT_IS_CANCELED = 1;

    private static SamsungIapHelper sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private SamsungIapHelper() {
    }

    /**
     * The context and mode are ignored and the first instance is reused for every call; the real
     * helper uses the mode to choose commercial or test purchasing.
     */
    public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
        if (sInstance == null) {
            sInstance = new SamsungIapHelper();
        }
        return sInstance;
    }

    public void startPayment(String itemGroupId, String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(new ErrorVo(IAP_ERROR_PAYMENT_IS_CANCELED, "Payment not available"), null);
            }
        });
    }

    public void getItemInboxList(String itemGroupId, int startNum, int endNum, String startDate, String endDate, final OnGetInboxListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItemInbox(new ErrorVo(IAP_ERROR_NONE, ""), new ArrayList<InboxVo>());
            }
        });
    }

    public void getItemList(String itemGroupId, int startNum, int endNum, String itemType, int mode, final OnGetItemListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItem(new ErrorVo(IAP_ERROR_NONE, ""), new ArrayList<ItemVo>());
            }
        });
    }
}
