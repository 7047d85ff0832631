package com.selsaria.viewerplus.core.data.ws;

/**
 * Values exchanged with the web services
 */
public final class Values
{
    /**
     * Kind of purchased item a receipt is for; the number is what the server receives.
     */
    public enum ReceiptType
    {
        /**
         * Sent as 0, as PlaystorePurchaseManager does when a purchase has no loaded product
         * details.
         */
        UNKOWN(0),
        ISSUE(1),
        SUBSCRIPTION(2),
        BUNDLE(3);

        private final int mValue;

        ReceiptType(int value)
        {
            mValue = value;
        }

        public int getValue()
        {
            return mValue;
        }
    }

    /**
     * Holder of nested types only; never instantiated.
     */
    private Values()
    {
    }
}
