/*
 * Base card for one catalog issue. Subclasses build the layout in inflate and render it in
 * populateLayout and onIssueStateChanged. setItem requests the item's descriptor, caches its price
 * and issue state, then draws the card. refreshItemState re-reads the price and state and notifies
 * the subclass. The hosting Context is expected to implement IIssueActions.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

public abstract class AbstractIssueView extends LinearLayout {

    private static final VPApplication mApplication = VPApplication.getInstance();
    protected Context mContext;
    private ICatalogItem item;
    private String price;
    private IssueState currentState = IssueState.NOT_PURCHASED;
    /**
     * Field initializers run before the constructor body, so this value is already set when init
     * and inflate run.
     */
    protected String mPreviewMagazineId = mApplication.getVPConfiguration().getPreviewMagazineId();
    IIssueActions mIssueActions;
    String appId;

    public AbstractIssueView(Context context) {
        super(context);
        init(context);
    }

    public AbstractIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbstractIssueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // Actions are resolved before inflate, so a subclass can already see mIssueActions while
        // it builds its layout.
        initActions();
        inflate();
    }

    private void initActions() {
        try {
            mIssueActions = (IIssueActions)mContext;
        } catch (ClassCastException e) {
            // If the cast fails, mIssueActions stays null and getActions returns null.
            XRLog.e("Activity must implement IIssueActions interface!!");
        }
    }

    protected abstract void inflate();

    public void refreshItemState(){

        // The price is refreshed even when no item is bound. The state below is updated only when
        // an item is bound.
        this.price = VPApplication.getInstance().getPurchaseManager().getPrice(getItem());

        if (item != null) {
            this.currentState = mApplication.getCatalogManager().getCatalog().getIssueState(appId, item);

            XRLog.d("refreshItemState " + item.getId() + " currentState " + currentState + " isFree: " + item.isFree());
            onIssueStateChanged(currentState);
        }
    }

    protected abstract void onIssueStateChanged(IssueState currentState);

    public IssueState getCurrentState() {
        return currentState;
    }

    public String getPrice() {
        return price;
    }

    public void setItem(String appId, ICatalogItem item) {
        this.item = item;
        this.appId = appId;
        // A null item clears the binding but keeps the previous price and state, and skips
        // populateLayout.
        if (item == null)
            return;

        XRLog.d("setItem: " + item.getId());

        mApplication.getCatalogManager().requestDescriptor(item);

        this.price = mApplication.getPurchaseManager().getPrice(item);

        ICatalogNew catalog = mApplication.getCatalogManager().getCatalog();

        if (item != null) {
            this.setVisibility(View.VISIBLE);
        }

        currentState = catalog.getIssueState(appId, item);

        // Draws using the price and state cached just above. Unlike refreshItemState, this path
        // does not call onIssueStateChanged.
        populateLayout();
    }

    protected abstract void populateLayout();

    public ICatalogItem getItem() {
        return item;
    }

    public abstract void lockButtons();

    public abstract void unlockButtons();

    public boolean hasPreview() {
        // If a preview magazine id is configured, every issue reports a preview. Otherwise the
        // bound item decides, so an item must be set.
        return (mPreviewMagazineId == null || mPreviewMagazineId.equals("")) ? item.hasPreview() : true;
    }

    public IIssueActions getActions() {
        return mIssueActions;
    }

    public abstract void setProgress(int progress);

}
