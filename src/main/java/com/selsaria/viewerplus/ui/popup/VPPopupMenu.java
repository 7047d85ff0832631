/*
 * Shows a list of VPMenuItem choices as a drop-down popup and reports taps to one listener. The
 * constructor builds a vertical LinearLayout with one VPPopupMenuItem row per item, sizes the
 * window to that layout and installs it as content. Each row's click listener first notifies the
 * listener, then moves the selected state to the tapped row. Call setOnPopupItemSelected before
 * taps are expected, and call show to anchor the popup under a view.
 */
package com.selsaria.viewerplus.ui.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;

public class VPPopupMenu extends PopupWindow {

    LinearLayout contentView;

    public interface OnPopupItemSelected {
        void onItemSelected(VPMenuItem item);
    }

    OnPopupItemSelected onPopupItemSelected;

    public VPPopupMenu(Context context, List<VPMenuItem> items) {

        super(context);
        contentView = new LinearLayout(context);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.setOrientation(LinearLayout.VERTICAL);

        contentView.setPadding(0,0,0, VPUtilities.dpToPx(context,5));
        // Every item whose defaultSelected is true starts selected, so more than one row can be
        // selected until the first tap.
        for (final VPMenuItem item : items) {

            VPPopupMenuItem viewItem = new VPPopupMenuItem(context, item);
            viewItem.setOnClickListener(getOnItemClickListener(items.get(items.indexOf(item))));
            viewItem.setSelected(item.defaultSelected());

            contentView.addView(viewItem);
        }

        contentView.setBackgroundResource(R.drawable.popup_background);

        // Measuring with an unspecified spec lets the layout report its natural size, which
        // becomes the window size below; before any measure pass the measured size is zero.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        setWidth(contentView.getMeasuredWidth());
        setHeight(contentView.getMeasuredHeight());

        setFocusable(true);

        // set the built view as content view of this popup window
        setContentView(contentView);
    }

    View.OnClickListener getOnItemClickListener(final VPMenuItem item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPopupItemSelected != null) {
                    onPopupItemSelected.onItemSelected(item);
                }
                // Clearing every row before selecting the tapped view leaves exactly one row
                // selected, and each setSelected call swaps that row's icon.
                unselectAll();

                v.setSelected(true);
            }
        };
    }


    public void setOnPopupItemSelected(OnPopupItemSelected listener) {
        this.onPopupItemSelected = listener;
    }


    public void show(View rootView) {
        showAsDropDown(rootView);
    }

    private void unselectAll() {
        for (int i = 0; i < contentView.getChildCount(); i++) {
            contentView.getChildAt(i).setSelected(false);
        }
    }

}
