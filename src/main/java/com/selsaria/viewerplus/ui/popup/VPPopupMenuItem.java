/*
 * Draws one popup menu row from a VPMenuItem. It inflates an icon and a title into itself and
 * switches the icon between its normal and selected resources as the row's selected state changes.
 */
package com.selsaria.viewerplus.ui.popup;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

public class VPPopupMenuItem extends LinearLayout {

    VPMenuItem item;
    private ImageView icon;
    private TextView title;
    private Context context;

    public VPPopupMenuItem(Context context, VPMenuItem item) {
        super(context);
        this.item = item;
        this.context = context;

        init();
    }

    private void init() {
        inflate(context, R.layout.view_popup_menu_item, this);

        icon = (ImageView) findViewById(R.id.view_popup_item_icon);
        title = (TextView) findViewById(R.id.view_popup_item_title);
        int iconRes = item.getIcon();
        // -1 marks an item with no icon, so the image view is removed from the layout rather than
        // left blank.
        if (iconRes != -1) {
            icon.setImageResource(iconRes);
        } else {
            icon.setVisibility(GONE);
        }
        title.setText(item.getTitle());
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (isSelected()) {
            int iconRes = item.getIconSelected();
            // When this state has no icon of its own (-1), the image already shown is kept.
            if (iconRes != -1) {
                icon.setImageResource(iconRes);
            }
        } else {
            int iconRes = item.getIcon();
            if (iconRes != -1) {
                icon.setImageResource(iconRes);
            }
        }
    }
}
