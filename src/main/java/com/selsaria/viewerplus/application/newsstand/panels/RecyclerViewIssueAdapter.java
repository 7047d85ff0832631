/*
 * Shows catalog issues as selectable thumbnails and keeps one selected position in sync with a
 * large MainIssueView. The constructors pick the app id used for issue lookups, and setSelection
 * moves the selection from outside. Each bound holder gets a cover click that updates the main
 * view, moves the selection shape from the old holder to the new one and notifies both listeners.
 * mViewGroup, saved when holders are created, is the RecyclerView used to find the previously
 * selected holder.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class RecyclerViewIssueAdapter extends VPNewsstandPanelAdapter<IssueViewSmallHolder> {

    private List<ICatalogItem> mIssues;
    private MainIssueView mainIssueView;
    ViewGroup mViewGroup;
    private VPPanel mPanel;

    String appId;
    private OnIssueSelectedListener mOnIssueSelectedListener;



    /**
     * currentSelection is stored as given; -1 means no selection.
     */
    public RecyclerViewIssueAdapter(VPPanel panel, List<ICatalogItem> issues, MainIssueView mainIssueView, int currentSelection) {
        mIssues = issues;
        this.mainIssueView = mainIssueView;
        mPanel = panel;
        mCurrentSelection = currentSelection;
        // VP_DEMO panels use the first value of the webservice catalog credentials as app id, and
        // every other item type uses the configured app id; the panel's item type must be
        // non-null.
        if (mPanel.getItemType().equals("VP_DEMO")){
            appId = VPApplication.getInstance().getWebservice().getCatalogCredentials().first;
        }else{
            appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        }
    }

    /**
     * Same app id choice, starting with no selection (-1), so no row is drawn selected until a
     * click or setSelection.
     */
    public RecyclerViewIssueAdapter(VPPanel panel, List<ICatalogItem> issues, MainIssueView mainIssueView) {
        mIssues = issues;
        this.mainIssueView = mainIssueView;
        mPanel = panel;
        mCurrentSelection  = -1;
        if (mPanel.getItemType().equals("VP_DEMO")){
            appId = VPApplication.getInstance().getWebservice().getCatalogCredentials().first;
        }else{
            appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        }
    }


    @Override
    public void setSelection(int selection) {
        super.setSelection(selection);
        // Only in-range selections other than -1 reach the main view; with three issues,
        // setSelection(3) stores 3 but leaves the main view unchanged. No holder is redrawn here,
        // so the selection shape changes on the next bind.
        if (mIssues!=null && mIssues.size()>selection && selection!=-1)
            mainIssueView.setItem(appId,mIssues.get(selection));
    }


    @Override
    public int getItemCount() {
        // Requires a non-null issue list.
        return mIssues.size();
    }

    @Override
    public void onBindViewHolder(final IssueViewSmallHolder issueViewSmallHolder, final int i) {
        final ICatalogItem item = (getItem(i));
        // The holder's refreshItemState then replaces this price with a fresh lookup of its own.
        String price = VPApplication.getInstance().getPurchaseManager().getPrice(item);
        issueViewSmallHolder.setItem(item, price, false);
        // Selection follows the adapter's position, so a recycled holder drops a shape left over
        // from its previous position.
        issueViewSmallHolder.setIssueSelected(i == mCurrentSelection);
        // Fires on every bind of the selected position, not only on clicks, so it can run more
        // than once for the same selection as rows are rebound.
        if (mOnItemSelectedListener != null && i == mCurrentSelection) {
            mOnItemSelectedListener.onItemSelected(mViewGroup, mCurrentSelection, issueViewSmallHolder);
        }
        issueViewSmallHolder.getView().setTag(item.getId());
        issueViewSmallHolder.setOnCoverClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // i is the position captured at bind time; clicking the row that is already
                // selected does nothing.
                if (i != mCurrentSelection) {
                    mainIssueView.setItem(appId, item);
                    // Used to avoid flash of unselected shape
                    issueViewSmallHolder.setIssueSelected(true);
                    int prevSelection = mCurrentSelection;
                    mCurrentSelection = i;
                    // Returns null when the previous row is off screen or prevSelection is -1;
                    // such a row loses its shape when it is next bound, because onBindViewHolder
                    // compares against the new mCurrentSelection. The cast requires the parent
                    // saved in onCreateViewHolder to be a RecyclerView.
                    IssueViewSmallHolder previousHolder = (IssueViewSmallHolder) ((RecyclerView) mViewGroup).findViewHolderForLayoutPosition(prevSelection);
                    if (previousHolder != null) {
                        previousHolder.setIssueSelected(false);
                    }
                    if (mOnItemSelectedListener != null) {
                        mOnItemSelectedListener.onItemSelected(mViewGroup, mCurrentSelection, issueViewSmallHolder);
                    }
                    if (mOnIssueSelectedListener != null) {
                        // Clicks always pass true for restoreTransactions.
                        mOnIssueSelectedListener.onIssueSelected(appId, item, true);
                    }
                }
            }
        });
    }

    @Override
    public IssueViewSmallHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Saved for the click handler's holder lookup and for listener calls.
        mViewGroup = viewGroup;
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_newsstand_issue_small_holder, viewGroup, false);
        IssueViewSmallHolder holder = new IssueViewSmallHolder(v);
        return holder;
    }

    public ICatalogItem getItem(int position) {
        return mIssues.get(position);

    }
    public void setOnIssueSelectedListener(OnIssueSelectedListener listener) {
        mOnIssueSelectedListener = listener;
    }

    public interface OnIssueSelectedListener {
        void onIssueSelected(String appId, ICatalogItem item, boolean restoreTransactions);
    }

}
