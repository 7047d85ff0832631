package com.selsaria.viewerplus.core.data.ws;

/**
 * Platform information parameters
 */
public final class Params
{
    /**
     * Name of the caller application
     */
    public static final String APP_NAME = "app_name";

    /**
     * Version of the caller application
     */
    public static final String APP_VERSION = "app_version";

    /**
     * The device code
     */
    public static final String DEVICE_ID = "device_id";

    /**
     * The device brand and model
     */
    public static final String DEVICE_MODEL = "device_model";

    /**
     * Authentication data code
     */
    public static final String AUTH_ID = "auth_id";

    /**
     * Platform running the application
     */
    public static final String PLATFORM = "platform";

    /**
     * Store originating the purchase
     */
    public static final String STORE = "store";

    /**
     * Type of the resource to get
     */
    public static final String TYPE = "type";

    /**
     * Resource format to get
     */
    public static final String FORMAT = "format";


    /**
     * Web services endpoint
     */
    public static final String DOMAIN = "domain";

    /**
     * Product
     */
    public static final String SKU = "sku";

    /**
     * Key for sending receipts; unlike the others it has no doc comment, and its callers are
     * outside these files.
     */
    public static final String RECEIPTS = "receipts";
}
