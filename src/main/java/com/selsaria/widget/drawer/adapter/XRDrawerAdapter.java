/*
 * Shows a list of drawer items in a RecyclerView, with an optional header row before the data and
 * an optional footer row after it, each present when its layout id is not -1. getItemCount and
 * getItemViewType map adapter positions onto list indices, shifting by one when a header exists.
 * onCreateViewHolder inflates a layout per view type, and onBindViewHolder fills in the title,
 * icon, selection style and click handling. Selection is kept as an item id in currentSelectedTag
 * and as each standard row's view tag, which setSelectedItemWithId uses to restyle rows that are
 * attached.
 */
package com.selsaria.widget.drawer.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsaria.widget.drawer.XRDrawer;
import com.selsaria.widget.drawer.holder.XRDrawerItemHolder;
import com.selsaria.widget.drawer.holder.XRDrawerSectionHeaderHolder;
import com.selsaria.widget.drawer.interfaces.XRDrawerItem;
import com.xrgraphics_lib.R;

import java.util.List;

public class XRDrawerAdapter<T extends XRDrawerItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Added to the adapter position to form each row id in getItemId.
     */
    private static final int ITEM_OFFSET_ID = 1000;

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    public static final int ITEM_VIEW_STANDARD_TYPE = 1;
    public static final int ITEM_SECTION_HEADER_TYPE = 2;
    public static final int ITEM_HEADER_TYPE = 3;
    public static final int ITEM_FOOTER_TYPE = 4;
    private RecyclerView recyclerView;
    /**
     * Receives clicks on standard rows; position is the index into the item list, not the adapter
     * position, and type is always ITEM_VIEW_STANDARD_TYPE, since only those rows attach the click
     * handler.
     */
    public interface OnDrawerItemClickListener {
        void onItemClick(View view, int position, int type);
    }

    private OnDrawerItemClickListener listener;
    /**
     * Must be set before a standard row is clicked, because the click handler calls the listener
     * without a null check.
     */
    public void setOnItemClickListener(OnDrawerItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Id of the selected item; onBindViewHolder compares it case-insensitively with each standard
     * row's id to restore the selected style after recycling.
     */
    private String currentSelectedTag = "";

    public XRDrawerAdapter(Context context, List<T> myItemList, XRDrawer p_drawer) {
        this.context = context;
        this.myItemList = myItemList;
        this.recyclerView = p_drawer.getRecyclerView();
    }

    /**
     * A layout id of -1 means there is no header or footer row; each resource is inflated only
     * when its row is created.
     */
    public XRDrawerAdapter(Context context, List<T> myItemList, int p_headerLayoutRes, int p_footerLayoutRes, XRDrawer p_drawer) {
        this(context, myItemList, p_drawer);
        this.mHeaderResId = p_headerLayoutRes;
        this.mFooterResId = p_footerLayoutRes;
    }

    private Context context;
    private List<T> myItemList;
    private int mHeaderResId = -1;
    private int mFooterResId = -1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        // Header and footer rows get anonymous plain holders because nothing is bound into them;
        // any other view type yields null.
        switch (viewType) {
            case ITEM_VIEW_STANDARD_TYPE:
                View standardLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item, parent, false);
                viewHolder = new XRDrawerItemHolder(standardLayoutView);
                break;
            case ITEM_SECTION_HEADER_TYPE:
                View headerSectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_section_header, parent, false);
                viewHolder = new XRDrawerSectionHeaderHolder(context, headerSectionView);
                break;
            case ITEM_HEADER_TYPE:
                View headerView = onCreateHeaderView(parent, viewType);
                viewHolder = new RecyclerView.ViewHolder(headerView) {};
                break;
            case ITEM_FOOTER_TYPE:
                View footerView = onCreateFooterView(parent, viewType);
                viewHolder = new RecyclerView.ViewHolder(footerView) {};
                break;
            default:
                viewHolder = null;
                break;
        }

        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // a header occupies adapter position 0, so data is shifted by one
        int dataPosition = position - (hasHeader() ? 1 : 0);

        final int itemViewType = getItemViewType(position);

        switch (itemViewType) {

            case ITEM_VIEW_STANDARD_TYPE:
                XRDrawerItemHolder standardHolder = ((XRDrawerItemHolder) holder);

                T item = myItemList.get(dataPosition);
                standardHolder.textView.setText(item.getTitle());

                // An icon id of -1 clears the image, so a recycled row does not keep the icon of
                // its previous item.
                if (item.getIconResId() != -1) {
                    standardHolder.imageView.setImageResource(item.getIconResId());
                } else {
                    standardHolder.imageView.setImageDrawable(null);
                }

                // Tagging the row with the item id lets setSelectedItemWithId find it among the
                // attached views.
                standardHolder.itemView.setTag(item.getId());
                if (currentSelectedTag.equalsIgnoreCase(item.getId())) {
                    setSelectedView(standardHolder.container);
                } else {
                    setUnselectedView(standardHolder.container);
                }

                // Captured on each bind so the click reports the list index; with a header,
                // adapter position 3 reports 2.
                final int finalDataPosition = dataPosition;
                standardHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, finalDataPosition, itemViewType);
                    }
                });

                break;
            case ITEM_SECTION_HEADER_TYPE:

                XRDrawerSectionHeaderHolder sectionHeaderHolder = ((XRDrawerSectionHeaderHolder) holder);

                T headerTitle = myItemList.get(dataPosition);
                sectionHeaderHolder.textView.setText(headerTitle.getTitle());

                break;
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // The default implementation forwards to the two-argument onBindViewHolder, so payloads
        // cause a full rebind.
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Public so a subclass can build the header view itself; the default inflates mHeaderResId, so
     * it needs hasHeader() to be true.
     */
    public View onCreateHeaderView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(parent.getContext()).inflate(mHeaderResId, parent, false);
    }

    public View onCreateFooterView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(parent.getContext()).inflate(mFooterResId, parent, false);
    }

    private ImageView getImageView(View view) {
        return (ImageView) view.findViewById(R.id.drawer_item_icon);
    }

    private TextView getTextView(View view) {
        return (TextView) view.findViewById(R.id.drawer_item_label);
    }

    public boolean hasHeader() {
        return mHeaderResId != -1;
    }

    public boolean hasFooter() {
        return mFooterResId != -1;
    }

    /**
     * Returns false when the view is null, meaning the row is not attached; otherwise it tints the
     * icon and label with the selected colours.
     */
    private boolean setSelectedView(View view) {
        if (view != null) {
            view.setSelected(true);
            getImageView(view).setColorFilter(ContextCompat.getColor(context, R.color.drawer_selection_image_color_selected), PorterDuff.Mode.SRC_ATOP);
            getTextView(view).setTextColor(ContextCompat.getColor(context, R.color.drawer_selection_text_color_selected));
            return true;
        } else {
            return false;
        }
    }

    private boolean setUnselectedView(View view) {
        if (view != null) {
            view.setSelected(false);
            getImageView(view).setColorFilter(ContextCompat.getColor(context, R.color.drawer_selection_image_color_not_selected), PorterDuff.Mode.SRC_ATOP);
            getTextView(view).setTextColor(ContextCompat.getColor(context, R.color.drawer_selection_text_color_not_selected));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Restyles the old and new selected rows if they are on screen, then records the new id so
     * later binds apply it; when the new row is not attached, the list scrolls to the top.
     */
    public void setSelectedItemWithId(String p_item_id) {

        View standardLayout = recyclerView.findViewWithTag(currentSelectedTag);
        setUnselectedView(standardLayout);

        View newSelectedView = recyclerView.findViewWithTag(p_item_id);

        boolean setOk = setSelectedView(newSelectedView);
        currentSelectedTag = p_item_id;
        if (!setOk) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Indexes the item list directly, so a caller holding an adapter position must subtract one
     * when a header is present.
     */
    public T getItem(int position) {
        return myItemList.get(position);
    }


    @Override
    public int getItemCount() {
        // The header and footer each add one row; for example, five items with both give seven
        // rows.
        int headerSize = 0, footerSize = 0;

        if (hasHeader())
            headerSize = 1;
        if (hasFooter())
            footerSize = 1;

        return myItemList.size() + headerSize + footerSize;
    }

    /**
     * With five items and a header, position 0 is the header, 1 to 5 map to items 0 to 4, and 6 is
     * the footer; without a header, 0 to 4 are items and 5 is the footer. The footer branch relies
     * on getItemCount adding that row only when hasFooter() is true.
     */
    @Override
    public int getItemViewType(int position) {

        if(hasHeader()) {
            if (position == 0) {
                return ITEM_HEADER_TYPE;
            } else if (position > myItemList.size() )
                return ITEM_FOOTER_TYPE;
            else if (!myItemList.get(position - 1).isSectionHeader())
                return ITEM_VIEW_STANDARD_TYPE;
            else
                return ITEM_SECTION_HEADER_TYPE;
        } else {
            if (position > myItemList.size() - 1)
                return ITEM_FOOTER_TYPE;
            else if (!myItemList.get(position).isSectionHeader())
                return ITEM_VIEW_STANDARD_TYPE;
            else
                return ITEM_SECTION_HEADER_TYPE;
        }
    }

    /**
     * Derived from the adapter position alone, so position 3 gets 1003 whichever item sits there.
     */
    @Override
    public long getItemId(int position) {
        return position + ITEM_OFFSET_ID;
    }
}
