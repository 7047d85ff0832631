/*
 * Binds a list of catalog issues to RecyclerView rows that show a cover, a label and a status tag,
 * and tracks which rows are selected by their adapter position. onBindViewHolder loads the cover
 * and fills the label. It styles the tag through refreshItemState from the issue state the catalog
 * reports. It forwards cover and menu-button clicks to a replaceable OnItemClickListener. The
 * selection set holds positions, not items, so the insert and remove methods shift it to keep each
 * selection on the same issue, while setData drops it.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.HashSet;
import java.util.List;

public class ArchiveAdapter extends RecyclerView.Adapter<ArchiveAdapter.IssueViewHolder> {

    /**
     * Text colours for the status tag: refreshItemState uses the first for the downloaded-style
     * tags and the second for the free, purchased and price tags.
     */
    private static final int COLOR_DOWNLOADED = -12995254;
    private static final int COLOR_NOT_DOWNLOADED = -0x10000;

    /**
     * A no-op default, so binding and clicks work before setOnItemClickListener is called; the
     * long-click returns false, so a long press is not consumed.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onCoverClick(View view, int position, ICatalogItem item) {}

        @Override
        public boolean onCoverLongClick(View view, int position, ICatalogItem item) {
            return false;
        }

        @Override
        public void onMenuButtonClick(View view, int position, ICatalogItem item) {}
    };

    /**
     * Holds the row's child views, looked up once when the row is inflated so binding does not
     * search for them again; progress is a plain View because only its visibility is changed.
     */
    public static class IssueViewHolder extends RecyclerView.ViewHolder {

        private TextView label;
        private ImageButton menuButton;
        private ImageView cover;
        private TextView issueTag;
        private View progress;

        public IssueViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            this.label = (TextView) itemView.findViewById(R.id.view_purchased_issue_label);
            this.cover = (ImageView) itemView.findViewById(R.id.view_purchased_issue_cover);
            this.menuButton = (ImageButton) itemView.findViewById(R.id.view_purchased_issue_button_menu);
            this.issueTag = (TextView) itemView.findViewById(R.id.view_purchased_issue_tag);
            this.progress = itemView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Kept by reference, not copied, so the add and remove methods below change the caller's list
     * too.
     */
    private List<ICatalogItem> mItems;
    /**
     * Holds positions of selected rows, not ids, and stays correct only while the insert and
     * remove methods keep it in step with mItems.
     */
    private HashSet<Integer> mSelectedItems;

    public ArchiveAdapter(List<ICatalogItem> splittedItems) {
        this.mItems = splittedItems;
        this.mSelectedItems = new HashSet<>();
    }

    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.view_archive_issue2, viewGroup, false);
        IssueViewHolder issueViewHolder = new IssueViewHolder(v);
        return issueViewHolder;
    }

    @Override
    public void onBindViewHolder(IssueViewHolder holder, final int position) {
        final ICatalogItem item = mItems.get(position);
        // Covers are loaded with no memory or disk cache and decoded as RGB_565, two bytes per
        // pixel instead of four for ARGB_8888.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader.getInstance().displayImage(
                item.getCoverSmallUrl(),
                holder.cover,
                options
        );

        holder.label.setText(item.getLabel());

        // Tag text, colour and progress visibility come from the issue state, looked up again on
        // every bind.
        refreshItemState(holder, item);

        // Holders are recycled, so listeners are set again on each bind; position is captured now,
        // and the item is read from mItems only when the click happens.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onMenuButtonClick(v, position, mItems.get(position));
            }
        });

        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onCoverClick(v, position, mItems.get(position));
            }
        });

        holder.cover.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return mOnItemClickListener.onCoverLongClick(v, position, mItems.get(position));
            }
        });

        // The row's selected look follows mSelectedItems; after selectAllItems, for example, every
        // bound row reports selected.
        holder.itemView.setSelected(mSelectedItems.contains(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the catalog item; getItemPosition(long) does the reverse lookup.
        return mItems.get(position).getId();
    }

    public int getItemPosition(ICatalogItem catalogItem) {
        // Matches with the item's equals and returns -1 when the item is absent.
        return mItems.indexOf(catalogItem);
    }

    /**
     * A linear scan that returns the first position whose id matches, or -1; its cost grows with
     * the list size.
     */
    public int getItemPosition(long id) {
        int itemCount = mItems.size();
        XRLog.d("SIZE: " + itemCount);
        for(int i = 0; i < itemCount; i++) {
            if(mItems.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }
    /**
     * An out-of-range index, negative or at least the size, is logged and gives null instead of an
     * exception.
     */
    public ICatalogItem getItemInPosition(int pos) {
        try {
            return mItems.get(pos);
        } catch (IndexOutOfBoundsException e) {
            XRLog.e("IndexOutOfBoundsException -> " + e.getMessage());
            return null;
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void unselectAllItems() {
        // notifyDataSetChanged rebinds every row so that setSelected picks up the cleared set.
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    public void selectAllItems() {
        // Rebuilds the set as 0 to size-1; with three items it becomes {0, 1, 2}.
        mSelectedItems.clear();
        int count = mItems.size();
        for(int i = 0; i < count; i++) {
            mSelectedItems.add(i);
        }
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /**
     * Returns the live set, not a copy, so changes a caller makes alter this adapter's selection.
     */
    public HashSet<Integer> getSelectedPositions() {
        return mSelectedItems;
    }

    /**
     * Selected positions at or after this position move down one, so each still marks its item.
     */
    public void addItemInPosition(ICatalogItem item, int position) {
        mItems.add(position, item);
        // For example, selection {1, 3} with an insert at 2 becomes {1, 4}, and both still mark
        // the same issues.
        shiftSelectedPositions(position, 1);
        notifyItemInserted(position);
    }

    /**
     * The removed item leaves the selection, and the selected positions after it move up one.
     */
    public void removeItemInPosition(int position) {
        // mItems.remove(int) removes by index, while HashSet only has remove(Object), so the int
        // is boxed and that position value is dropped.
        mItems.remove(position);
        mSelectedItems.remove(position);
        // For example, selection {1, 2, 3} with position 2 removed becomes {1, 3} and then {1, 2}
        // after the shift.
        shiftSelectedPositions(position, -1);
        notifyItemRemoved(position);
    }

    private void shiftSelectedPositions(int position, int delta) {
        // A new set is built because changing a HashSet while iterating it throws
        // ConcurrentModificationException, and shifting in place could merge values, e.g. moving 1
        // to 2 while 2 is still selected.
        HashSet<Integer> shifted = new HashSet<>();
        for (Integer selected : mSelectedItems) {
            shifted.add(selected >= position ? selected + delta : selected);
        }
        mSelectedItems.clear();
        mSelectedItems.addAll(shifted);
    }

    /**
     * Returns the new state, true when the position is now selected; nothing is notified here, so
     * the row's look changes only when it is rebound.
     */
    public boolean toggleItemSelectionState(int position) {
        boolean isSelected;
        if (mSelectedItems.contains(position)) {
            isSelected = false;
            mSelectedItems.remove(position);
        } else {
            isSelected = true;
            mSelectedItems.add(position);
        }
        return isSelected;
    }

    /**
     * Clears the selection because positions from the old list would mark unrelated items; no
     * notify call is made here, so the redraw waits for the caller.
     */
    public void setData(List<ICatalogItem> items) {
        mSelectedItems.clear();
        this.mItems = items;
    }

    /**
     * Each callback receives the clicked view, the position captured at bind time and the item now
     * at that position; the return value of onCoverLongClick goes back to Android as the
     * long-click result.
     */
    public interface OnItemClickListener {

        public void onCoverClick(View v, int position, ICatalogItem item);

        public void onMenuButtonClick(View v, int position, ICatalogItem item);

        public boolean onCoverLongClick(View v, int position, ICatalogItem item);
    }

    /**
     * Reads the app id, the issue's state from the catalog and its price, then sets the tag text,
     * the tag colour and progress bar visibility for that state.
     */
    public void refreshItemState(IssueViewHolder holder, ICatalogItem item){
        final String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        final IssueState state = VPApplication.getInstance()
                .getCatalogManager()
                .getCatalog()
                .getIssueState(appId, item);
        // The price is looked up for every state but used only for NOT_PURCHASED, where null gives
        // an empty tag.
        final String price = VPApplication.getInstance().getPurchaseManager().getPrice(item);

        switch(state){
            case FREE:
                holder.issueTag.setText(R.string.tag_issue_free);
                holder.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                holder.progress.setVisibility(View.GONE);
                break;

            case PURCHASED:
                holder.issueTag.setText(R.string.tag_issue_purchased);
                holder.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                holder.progress.setVisibility(View.GONE);
                break;

            // NEED_UPDATE falls through and looks the same as DOWNLOADED.
            case NEED_UPDATE:
            case DOWNLOADED:
                holder.issueTag.setText(R.string.tag_issue_downloaded);
                holder.issueTag.setTextColor(COLOR_DOWNLOADED);
                holder.progress.setVisibility(View.GONE);
                break;

            case NOT_PURCHASED:
                holder.issueTag.setText(price != null ? price : "");
                holder.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                holder.progress.setVisibility(View.GONE);
                break;

                // While downloading, the tag says free or purchased depending on item.isFree, and
                // the progress bar is shown.
                case DOWNLOADING:
                    if(item.isFree()){
                        holder.issueTag.setText(R.string.tag_issue_free);
                        holder.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                    } else {
                        holder.issueTag.setText(R.string.tag_issue_purchased);
                        holder.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                    }
                    holder.progress.setVisibility(View.VISIBLE);
                    break;

            // READABLE and DELETING show the downloaded tag with the progress bar visible, while
            // INCOMPLETE shows it without.
            case READABLE:
                holder.issueTag.setText(R.string.tag_issue_downloaded);
                holder.issueTag.setTextColor(COLOR_DOWNLOADED);
                holder.progress.setVisibility(View.VISIBLE);
                break;

            case DELETING:
                holder.issueTag.setText(R.string.tag_issue_downloaded);
                holder.issueTag.setTextColor(COLOR_DOWNLOADED);
                holder.progress.setVisibility(View.VISIBLE);
                break;

            case INCOMPLETE:
                holder.issueTag.setText(R.string.tag_issue_downloaded);
                holder.issueTag.setTextColor(COLOR_DOWNLOADED);
                holder.progress.setVisibility(View.GONE);
                break;

            // Any other state, such as MANAGED, changes nothing, so a recycled holder keeps the
            // tag and progress bar of the issue it showed before.
            default:
                break;

        }
    }
}
