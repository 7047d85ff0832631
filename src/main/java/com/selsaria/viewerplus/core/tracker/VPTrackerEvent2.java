/*
 * Builds one analytics event from an event code, a creation timestamp, a start/end/punctual state
 * and a set of string fields keyed by the ordinal of the private EventData enum. Callers create
 * the event and fill fields through the setters; setDeviceStatus gathers orientation, connection,
 * network location and logged-in user by itself. The event is read back through getDataToString as
 * a comma-separated record, or through getKey as a hash of its content fields. All setters write
 * into one SparseArray, so setting a field twice keeps only the last value, and null values are
 * dropped rather than stored. The nested enums supply the codes, ordinals and names written into
 * those fields.
 */
package com.selsaria.viewerplus.core.tracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.SparseArray;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class VPTrackerEvent2 {
    /**
     * Set only by setResult; the same result also goes into the data as its ordinal.
     */
    VPTrackerEventResult mResult;
    VPTrackerEventCode mCode;
    /**
     * Wall-clock milliseconds taken at construction, not when the event is serialized or sent.
     */
    long               mTimestamp;

    VPTrackerInterface2.EventState mState;
    int                            mDeviceOrientation;
    int                            mDeviceConnection;

    private static final DecimalFormatSymbols symbols       = new DecimalFormatSymbols();
    /**
     * Gives up to seven fractional digits with no grouping, for latitude and longitude, e.g.
     * 45.123456789 becomes "45.1234568" and 12.0 becomes "12". The static block forces '.' as the
     * separator so the output does not depend on the device locale.
     */
    private static final DecimalFormat        decimalFormat = new DecimalFormat("#.#######");

    static {
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);
    }

    // null values are never stored
    private SparseArray<String> mDataSparse = new SparseArray<String>() {
        @Override
        public void put(int key, String value) {
            // Skipping null makes a null argument look the same as an unset field: the key is
            // absent and getDataToString emits no slot for it. A null also leaves any earlier
            // value for that key in place. Setters that need a slot map null to "" before calling
            // put.
            if (value != null) super.put(key, value);
        }
    };

    /**
     * Stores code and state and stamps the time but sets no data fields, so a fresh event
     * serializes to just the code and timestamp.
     */
    public VPTrackerEvent2(VPTrackerEventCode code, VPTrackerInterface2.EventState state) {
        mState = state;
        mCode = code;
        mTimestamp = System.currentTimeMillis();
    }

    /**
     * Joins the code's enum name with each stored value whose key is above 9, that is MAGAZINE
     * (ordinal 10) onward, in ascending key order, and returns VPUtilities.md5 of that string.
     * Device, duration, toggle, result and app-section fields and the timestamp are left out. So
     * two PAGE_VIEW events with magazine "Mag" and page 3 both hash "PAGE_VIEW|Mag|3".
     */
    public String getKey() {
        String key = "" + mCode;
        for (int i = 0; i < mDataSparse.size(); i++) {
            int idx = mDataSparse.keyAt(i);
            // The threshold depends on EventData declaration order; adding a constant before
            // MAGAZINE shifts which fields count toward the key.
            if (idx > 9) {
                key += "|" + mDataSparse.get(idx);
            }
        }
        return VPUtilities.md5(key);
    }

    @Override
    public String toString() {
        // Debug text, e.g. " EVENT | code: PAGE_VIEW, timestamp: T data: {10=Mag 12=3 }", where
        // keys are EventData ordinals and the code prints as its enum name.
        String description = " EVENT | ";
        description += "code: " + mCode + ", timestamp: " + mTimestamp + " data: " + printSparseArray(mDataSparse);
        return description;
    }

    /**
     * SparseArray keeps keys sorted, so entries come out in ascending key order, each followed by
     * a space.
     */
    private String printSparseArray(SparseArray<?> array) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        for (int i = 0; i < array.size(); i++) {
            int idx = array.keyAt(i);
            builder.append(idx + "=" + array.get(idx) + " ");
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Each constant's ordinal is the SparseArray key for its field, and the string argument is not
     * stored. Declaration order therefore fixes both the key numbers and each field's position in
     * getDataToString. getKey relies on ordinals 0 to 9 being the device, duration, toggle, result
     * and app-section fields.
     */
    private enum EventData {
        DEVICE_ORIENTATION("device_orientation"),
        DEVICE_CONNECTION("device_connection"),
        USER("user"),
        LATITUDE("latitude"),
        LONGITUDE("longitude"),

        DURATION("duration"),
        TOGGLE("toggle"),
        RESULT("result"),
        APP_SECTION("app_section"),
        APP_SECTION_SOURCE("app_section_source"),

        MAGAZINE("magazine"),
        ISSUE("issue"),
        PAGE("page"),
        EXTRA_CONTENT("extra_content"),
        EXTRA_CONTENT_ITEM("extra_content_item"),
        EXTRA_CONTENT_ITEM_VIEW_MODE("extra_content_item_view_mode"),
        ISSUE_SECTION("issue_action"),

        ARTICLE("article"),
        ARTICLE_FRAGMENT("article_fragment"),

        ITEM("item"),
        ITEM_TYPE("item_type"),
        ITEM_ACTION("item_action"),

        PRODUCT_SKU("product_sku"),
        PURCHASE_PRICE("purchase_price"),
        PURCHASE_CURRENCY("purchase_currency"),
        STORE("store"),
        COUPON_TEXT("coupon_text"),

        TEXT_TOOL("text_tool"),

        PROVIDER("provider"),

        TEXT("text"),

        BANNER_CAMPAIGN("banner_campaign"),
        BANNER_NAME("banner_name"),
        BANNER_POSITION("banner_position"),
        BANNER_ACTION("banner_action"),
        BANNER_ACTION_DESCRIPTION("banner_action_description");

        EventData(String name) {}
    }

    //method to set duration with long value
    public void setDuration(long durationInMilliSeconds) {
        // Stored as a decimal string, e.g. 1500 becomes "1500". The String overload writes the
        // same key.
        mDataSparse.put(EventData.DURATION.ordinal(), String.valueOf(durationInMilliSeconds));
    }

    /**
     * A null duration is not stored, so a duration set earlier stays.
     */
    public void setDuration(String duration) {
        mDataSparse.put(EventData.DURATION.ordinal(), duration);
    }

    /**
     * Written as "true" or "false".
     */
    public void setToggle(boolean toggleNewValue) {
        mDataSparse.put(EventData.TOGGLE.ordinal(), String.valueOf(toggleNewValue));
    }

    /**
     * Stores the ordinal, e.g. SUCCESS as "1", and keeps the enum for getResult; result must not
     * be null.
     */
    public void setResult(VPTrackerEventResult result) {
        mDataSparse.put(EventData.RESULT.ordinal(), String.valueOf(result.ordinal()));
        mResult = result;
    }

    /**
     * A null section is stored as "" so the field still takes a slot in the record; otherwise the
     * section's ordinal is written.
     */
    public void setAppSection(VPAppSection appSection) {
        String appSectionStr = appSection != null ? String.valueOf(appSection.ordinal()) : "";
        mDataSparse.put(EventData.APP_SECTION.ordinal(), appSectionStr);
    }

    public void setAppSectionSource(VPAppSection appSection) {
        String appSectionStr = appSection != null ? String.valueOf(appSection.ordinal()) : "";
        mDataSparse.put(EventData.APP_SECTION_SOURCE.ordinal(), appSectionStr);
    }

    /**
     * Fills the orientation, connection, latitude, longitude and user fields from current device
     * state. Latitude, longitude and user are written as "" when unknown, so their slots are
     * present.
     */
    public void setDeviceStatus() {
        //get device orientation on the fly
        int orientation = VPUtilities.getDeviceOrientation();
        // The raw orientation value is used directly as an index into VPTrackerDeviceOrientation,
        // so it must be 0, 1 or 2.
        mDataSparse.put(EventData.DEVICE_ORIENTATION.ordinal(),
                String.valueOf(VPTrackerDeviceOrientation.getEnum(orientation).ordinal()));

        //get connection type an put corresponding enum value
        String connection = VPUtilities.getConnectionTypeName();
        // Any name other than the three matched strings falls back to UNKNOW, ordinal 0; "WIFI" is
        // written as "2".
        VPTrackerDeviceConnection connectionEnum = VPTrackerDeviceConnection.UNKNOW;
        if (connection.equals("WIFI")) connectionEnum = VPTrackerDeviceConnection.WIFI;
        else if (connection.equals("MOBILE")) connectionEnum = VPTrackerDeviceConnection.MOBILE;
        else if (connection.equals("NO_CONNECTION")) connectionEnum = VPTrackerDeviceConnection.NO_CONNECTION;
        mDataSparse.put(EventData.DEVICE_CONNECTION.ordinal(), String.valueOf(connectionEnum.ordinal()));

        //get location only from network not with gps
        String latitude = "";
        String longitude = "";
        LocationManager locationManager = (LocationManager) VPApplication.staticContext.getSystemService(Context.LOCATION_SERVICE);
        Location lastLocation = null;
        try {
            //a failing lookup is treated as no known location
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            XRLog.w("Exception: " + ex.getMessage());
        }
        // Only a fix the network provider already holds is read, and no new location request is
        // made. With no cached fix the coordinates stay empty strings.
        if (lastLocation != null) {
            latitude = decimalFormat.format(lastLocation.getLatitude());
            longitude = decimalFormat.format(lastLocation.getLongitude());
        }

        mDataSparse.put(EventData.LATITUDE.ordinal(), latitude);
        mDataSparse.put(EventData.LONGITUDE.ordinal(), longitude);

        //retrieve logged user
        String userId = VPApplication.getInstance().getUserManager().isUserLoggedIn() ? VPApplication.getInstance().getUserManager().getUser().getId() : "";
        // The id comes from the user manager when someone is logged in, otherwise "" keeps the
        // USER slot.
        mDataSparse.put(EventData.USER.ordinal(), userId);
    }

    /**
     * Writes the same key as setDeviceStatus, so whichever of the two runs last decides the stored
     * orientation.
     */
    public void setDeviceOrientation(VPTrackerDeviceOrientation deviceOrientation) {
        mDataSparse.put(EventData.DEVICE_ORIENTATION.ordinal(), String.valueOf(deviceOrientation.ordinal()));
    }

    public void setDeviceConnection(VPTrackerDeviceConnection deviceConnection) {
        mDataSparse.put(EventData.DEVICE_CONNECTION.ordinal(), String.valueOf(deviceConnection.ordinal()));
    }

    /**
     * Unlike setDeviceStatus, a null user leaves the field unset or unchanged.
     */
    public void setUser(String user) {
        mDataSparse.put(EventData.USER.ordinal(), user);
    }

    /**
     * Null becomes "" so the magazine slot is kept.
     */
    public void setMagazine(String magazineName) {
        String magazine = magazineName == null ? "" : magazineName;
        mDataSparse.put(EventData.MAGAZINE.ordinal(), magazine);
    }

    /**
     * Written via Long.toString, e.g. 1234 as "1234"; null becomes "".
     */
    public void setIssue(Long issueId) {
        String issue = issueId != null ? issueId.toString() : "";
        mDataSparse.put(EventData.ISSUE.ordinal(), issue);
    }

    public void setPage(Long pageNumber) {
        String page = pageNumber != null ? pageNumber.toString() : "";
        mDataSparse.put(EventData.PAGE.ordinal(), page);
    }

    /**
     * Writes three fields. The item id is written as given, e.g. 0 as "0". The view mode is stored
     * as its ordinal (THUMBNAIL as "2") and must not be null.
     */
    public void setExtraData(Long extraContentId, int extraContentItemId, VPTrackerExtraContentViewMode extraContentItemViewMode) {
        String extraContent = extraContentId != null ? extraContentId.toString() : "";
        mDataSparse.put(EventData.EXTRA_CONTENT.ordinal(), extraContent);
        mDataSparse.put(EventData.EXTRA_CONTENT_ITEM.ordinal(), String.valueOf(extraContentItemId));
        mDataSparse.put(EventData.EXTRA_CONTENT_ITEM_VIEW_MODE.ordinal(), String.valueOf(extraContentItemViewMode.ordinal()));
    }

    /**
     * Does not touch EXTRA_CONTENT_ITEM, so an item id set earlier on this event stays in the
     * data.
     */
    public void setExtraData(Long extraContentId, VPTrackerExtraContentViewMode extraContentItemViewMode) {
        String extraContent = extraContentId != null ? extraContentId.toString() : "";
        mDataSparse.put(EventData.EXTRA_CONTENT.ordinal(), extraContent);
        mDataSparse.put(EventData.EXTRA_CONTENT_ITEM_VIEW_MODE.ordinal(), String.valueOf(extraContentItemViewMode.ordinal()));
    }

    /**
     * A null name is dropped rather than stored as "", unlike setMagazine.
     */
    public void setIssueSection(String issueSectionName) {
        mDataSparse.put(EventData.ISSUE_SECTION.ordinal(), issueSectionName);
    }

    /**
     * Null arguments are skipped one by one, so either value can be stored without the other.
     */
    public void setArticleData(String articleId, String articleFragment) {
        mDataSparse.put(EventData.ARTICLE.ordinal(), articleId);
        mDataSparse.put(EventData.ARTICLE_FRAGMENT.ordinal(), articleFragment);
    }

    /**
     * Leaves any ARTICLE_FRAGMENT set earlier in place.
     */
    public void setArticleData(String articleId) {
        mDataSparse.put(EventData.ARTICLE.ordinal(), articleId);
    }

    public void setItemData(String itemId, String itemType, String itemAction) {
        mDataSparse.put(EventData.ITEM.ordinal(), itemId);
        mDataSparse.put(EventData.ITEM_TYPE.ordinal(), itemType);
        mDataSparse.put(EventData.ITEM_ACTION.ordinal(), itemAction);
    }

    /**
     * Leaves ITEM_TYPE and ITEM_ACTION as previously set.
     */
    public void setItemData(String itemId) {
        mDataSparse.put(EventData.ITEM.ordinal(), itemId);
    }

    /**
     * Price and currency are stored as the caller's strings, unformatted. The store is written by
     * name (PLAY as "play"), not by ordinal, and must not be null.
     */
    public void setPurchaseData(String productSku, String purchasePrice, String purchaseCurrency, VPTrackerStore store) {
        mDataSparse.put(EventData.PRODUCT_SKU.ordinal(), productSku);
        mDataSparse.put(EventData.PURCHASE_PRICE.ordinal(), purchasePrice);
        mDataSparse.put(EventData.PURCHASE_CURRENCY.ordinal(), purchaseCurrency);
        mDataSparse.put(EventData.STORE.ordinal(), store.getName());
    }

    public void setCoupon(String couponText) {
        mDataSparse.put(EventData.COUPON_TEXT.ordinal(), couponText);
    }

    /**
     * Stored by name, e.g. FONT_SIZE as "font_size"; textTool must not be null.
     */
    public void setTextTool(VPTrackerTextTool textTool) {
        mDataSparse.put(EventData.TEXT_TOOL.ordinal(), textTool.getName());
    }

    public void setText(String text) {
        mDataSparse.put(EventData.TEXT.ordinal(), text);
    }

    /**
     * Both overloads write the PROVIDER key. This one stores the enum's name (TWITTER as
     * "twitter"); the String one stores the id as given.
     */
    public void setSharingProvider(VPTrackerShareProvider provider) {
        mDataSparse.put(EventData.PROVIDER.ordinal(), provider.getName());
    }

    public void setSharingProvider(String providerId) {
        mDataSparse.put(EventData.PROVIDER.ordinal(), providerId);
    }

    /**
     * Position is the banner type's code, not its ordinal (PROMOBOX is written as "53"), while the
     * action is its ordinal (URL as "1").
     */
    public void setBannerData(String campaignId, String bannerId, VPTrackerBannerType bannerType, VPTrackerBannerAction bannerAction, String actionDescription) {
        mDataSparse.put(EventData.BANNER_CAMPAIGN.ordinal(), campaignId);
        mDataSparse.put(EventData.BANNER_NAME.ordinal(), bannerId);
        mDataSparse.put(EventData.BANNER_POSITION.ordinal(), String.valueOf(bannerType.getCode()));
        mDataSparse.put(EventData.BANNER_ACTION.ordinal(), String.valueOf(bannerAction.ordinal()));
        mDataSparse.put(EventData.BANNER_ACTION_DESCRIPTION.ordinal(), actionDescription);
    }

    /**
     * Leaves BANNER_ACTION and BANNER_ACTION_DESCRIPTION as previously set.
     */
    public void setBannerData(String campaignId, String bannerId, VPTrackerBannerType bannerType) {
        mDataSparse.put(EventData.BANNER_CAMPAIGN.ordinal(), campaignId);
        mDataSparse.put(EventData.BANNER_NAME.ordinal(), bannerId);
        mDataSparse.put(EventData.BANNER_POSITION.ordinal(), String.valueOf(bannerType.getCode()));
    }

    /**
     * Builds "code,timestamp", appends each stored value URL-encoded as UTF-8 in ascending key
     * order, and ends with "/". Absent fields add nothing, so a value's position depends on which
     * fields were set. For example, PAGE_VIEW with magazine "My Mag" and page 3 gives
     * "6021,T,My+Mag,3/", where T is the timestamp.
     */
    public String getDataToString() {
        String data = String.format("%d,%d", mCode.getCode(), mTimestamp);
        for (int i = 0; i < mDataSparse.size(); i++) {
            int idx = mDataSparse.keyAt(i);
            try {
                // Encoding turns ',' into "%2C" and '/' into "%2F", so values cannot break the
                // separators. UTF-8 is a standard Java charset, so the exception is not expected
                // here.
                data += "," + URLEncoder.encode(mDataSparse.get(idx), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        data += "/";
        return data;
    }

    public VPTrackerEventCode getCode() {
        return mCode;
    }

    public VPTrackerInterface2.EventState getState() {
        return mState;
    }

    /**
     * Returns null when the field was never set or only null was passed for it.
     */
    public String getEventData(EventData eventData) {
        return mDataSparse.get(eventData.ordinal());
    }

    public VPTrackerEventResult getResult() {
        return mResult;
    }

    //================================ENUM SECTION=========================================================================================

    public enum VPTrackerEventCode {
        /**
         * Each code is an explicit number independent of declaration order. getDataToString writes
         * this number, while getKey and toString use the constant name.
         */
        APP_INSTALL(1001),
        APP_UPDATE(1002),
        APP_OPEN(1011),
        APP_BACKGROUND(1021),
        APP_FOREGROUND(1022),
        APP_PRELOAD(1023),
        APP_ROTATION(1031),

        APP_SECTION_OPEN(2001),
        TRAY_OPEN(2011),
        TRAY_ITEM_INTERACTION(2012),
        CATALOG_PANEL_SELECTION(2021),
        CATALOG_PANEL_ISSUE_SELECTION(2022),
        CATALOG_PANEL_ITEM_INTERACTION(2023),
        CATALOG_UPDATE(2024),

        USER_LOGIN(3001),
        USER_REGISTRATION(3011),
        USER_ACCOUNT_EDIT(3012),

        ISSUE_BASE_DOWNLOAD(4001),
        ISSUE_PROGRESSIVE_DOWNLOAD(4002),
        ISSUE_PROGRESSIVE_PAGE_DOWNLOAD(4003),
        ISSUE_DELETION(4011),

        PURCHASE_ISSUE(5001),
        PURCHASE_SUBSCRIPTION(5002),
        PURCHASES_RESTORE(5003),
        COUPON_ACTIVATION(5201),

        ISSUE_VIEW(6011),
        PAGE_VIEW(6021),
        EXTRA_CONTENT_VIEW(6031),
        EXTRA_CONTENT_ITEM_VIEW(6032),
        ISSUE_SECTION_VIEW(6041),

        ARTICLE_VIEW(6051),

        PAGE_ZOOM(6111),
        PAGE_BOOKMARK(6112),
        PAGE_BIND(6113),
        PAGE_MARKER_SESSION(6114),
        PAGE_NOTE(6115),
        PAGE_SHARE(6116),

        ARTICLE_TEXT_VIEW(6211),
        ARTICLE_TEXT_BOOKMARK(6311),
        ARTICLE_TEXT_NOTE(6312),
        ARTICLE_TEXT_TOOL(6313),
        ARTICLE_TEXT_HIGHLIGHT(6314),
        ARTICLE_TEXT_SPEECH(6315),

        ISSUE_TEXT_SEARCH(6401),

        ISSUE_NAVIGATION(6501),

        BANNER_VIEW(9011),
        BANNER_ACTION(9021);

        private final int mCode;

        VPTrackerEventCode(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    /**
     * Ordinals are the values written to the data: UNKNOW 0, PORTRAIT 1, LANDSCAPE 2.
     */
    public enum VPTrackerDeviceOrientation {
        UNKNOW, PORTRAIT, LANDSCAPE;

        /**
         * Maps an index straight to a constant; any value outside 0 to 2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static VPTrackerDeviceOrientation getEnum(int i) {
            VPTrackerDeviceOrientation[] orientations = values();
            return orientations[i];
        }
    }

    /**
     * Written as its ordinal: FAIL 0, SUCCESS 1, CANCEL 2.
     */
    public enum VPTrackerEventResult {
        FAIL, SUCCESS, CANCEL
    }

    /**
     * These ordinals are what setDeviceStatus and setDeviceConnection write, e.g. MOBILE as "3".
     */
    public enum VPTrackerDeviceConnection {
        UNKNOW,
        NO_CONNECTION,
        WIFI,
        MOBILE
    }

    /**
     * Stored by ordinal in setExtraData, so reordering constants changes recorded values.
     */
    public enum VPTrackerExtraContentViewMode {
        UNKNOW,
        ICON,
        THUMBNAIL,
        IN_PLACE,
        BACKGROUND,
        CLEAR
    }

    /**
     * Stored by the lower-case name, not by ordinal.
     */
    public enum VPTrackerStore {
        PLAY("play"),
        AMAZON("amazon"),
        SAMSUNG("samsung");

        private final String mName;

        VPTrackerStore(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    public enum VPTrackerTextTool {
        FONT_SIZE("font_size"),
        FONT_FACE("font_face"),
        VIEW_STYLE("view_style");

        private final String mName;

        VPTrackerTextTool(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    public enum VPTrackerShareProvider {
        FACEBOOK("facebook"),
        TWITTER("twitter"),
        MAIL("mail"),
        TENCENT("tencent"),
        SEINA("seina"),
        FLICKR("flickr"),
        INSTAGRAM("instagram");

        private final String mName;

        VPTrackerShareProvider(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Stored as its ordinal by setBannerData, e.g. VIDEO as "3".
     */
    public enum VPTrackerBannerAction {
        UNKNOW,
        URL,
        APP_SECTION,
        VIDEO
    }

    /**
     * Codes are explicit and not in declaration order (KIOSK_BOTTOM 201 precedes
     * SECOND_EXPERIENCE_PROMOBOX 54). Only the code is written, so reordering constants does not
     * change the output.
     */
    public enum VPTrackerBannerType {
        UNKNOW(0),
        SPONSOR_LOGO(1),
        SPLASH_PAGE(2),
        CATALOG_BOTTOM_TALL(51),
        CATALOG_BOTTOM_SHORT(52),
        PROMOBOX(53),
        KIOSK_BOTTOM(201),
        SECOND_EXPERIENCE_PROMOBOX(54),
        VIEWER_PRE_COVER(101),
        VIEWER_INTERSTITIAL(102),
        VIEWER_FOOTER_FIXED(103),
        VIEWER_FOOTER_EXPANDABLE(104),
        VIEWER_SPLASH(105),
        VIEWER_TEXT_VERSION(106);

        private final int mCode;

        VPTrackerBannerType(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }
}
