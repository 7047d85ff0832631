// Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap, not served on Maven Central).
// It answers as a store that sells nothing: a fixed signed-in user, no products, no owned
// purchases, every purchase FAILED. Each request gets its response on the main thread, through the
// registered listener, as the real service does.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class PurchasingService {

    public static final boolean IS_SANDBOX_MODE = false;

    private static final UserData USER = new UserData("stand-in-user");
    private static PurchasingListener sListener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, USER));
            }
        });
        return id;
    }

    /**
     * The requested skus are ignored and the map is always empty; the real service looks each sku
     * up and reports unknown ones as unavailable.
     */
    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<String, Product>()));
            }
        });
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, USER, null));
            }
        });
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, new ArrayList<Receipt>(), false));
            }
        });
        return id;
    }

    /**
     * Does nothing here; the real service reports the fulfillment result for the receipt to the
     * Amazon store.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void post(Runnable response) {
        if (sListener != null) {
            new Handler(Looper.getMainLooper()).post(response);
        }
    }
}
