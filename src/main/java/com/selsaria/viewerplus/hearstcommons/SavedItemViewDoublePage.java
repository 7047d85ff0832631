/*
 * Draws a saved item as a row that holds up to two page images, each with its own overlay, plus an
 * icon, a bar title, a title and body text. init inflates view_saved_item_double into this
 * LinearLayout and caches the child views once. setItem then fills them in. Each optional part
 * whose argument is null is hidden, so one view can show a single page, two pages, or no images.
 */
package com.selsaria.viewerplus.hearstcommons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.hearst.commons.R;

public class SavedItemViewDoublePage extends LinearLayout {
    private ImageView icon;
    private ImageView page;
    private ImageView page2;
    private TextView barTitle;
    private TextView title;
    private TextView text;
    private ImageView overlay;
    private ImageView overlay2;

    public SavedItemViewDoublePage(Context context) {
        super(context);
        init(context);
    }

    public SavedItemViewDoublePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SavedItemViewDoublePage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors end up here. Because inflate uses this view as the root, the
     * findViewById calls below search only this view's own children.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_saved_item_double, this);

        icon = (ImageView)findViewById(R.id.saved_item_icon);
        page = (ImageView)findViewById(R.id.saved_item_cover);
        page2 = (ImageView)findViewById(R.id.saved_item_cover2);
        barTitle = (TextView)findViewById(R.id.saved_item_bar_title);
        title = (TextView)findViewById(R.id.saved_item_title);
        text = (TextView)findViewById(R.id.saved_item_text);
        overlay = (ImageView)findViewById(R.id.saved_item_overlay);
        overlay2 = (ImageView)findViewById(R.id.saved_item_overlay2);
    }

    /**
     * The bar title and the icon resource are always applied. Each of the six nullable arguments
     * separately decides whether its view is shown.
     */
    public void setItem(String barTitle, int patternId, Bitmap page, Bitmap page2, String title, String text, Bitmap overlay, Bitmap overlay2) {
        this.barTitle.setText(barTitle);
        this.icon.setImageResource(patternId);

        // A null bitmap sets the view to GONE so it takes no layout space, and also clears the old
        // image so a reused view drops the previous item's bitmap. For example, page set and page2
        // null shows only the first page image.
        if (page != null) {
            this.page.setVisibility(VISIBLE);
            this.page.setImageBitmap(page);
        } else {
            this.page.setVisibility(GONE);
            this.page.setImageBitmap(null);
        }

        if (page2 != null) {
            this.page2.setVisibility(VISIBLE);
            this.page2.setImageBitmap(page2);
        } else {
            this.page2.setVisibility(GONE);
            this.page2.setImageBitmap(null);
        }

        if (overlay != null) {
            this.overlay.setVisibility(VISIBLE);
            this.overlay.setImageBitmap(overlay);
        } else {
            this.overlay.setVisibility(GONE);
            this.overlay.setImageBitmap(null);
        }

        if (overlay2 != null) {
            this.overlay2.setVisibility(VISIBLE);
            this.overlay2.setImageBitmap(overlay2);
        } else {
            this.overlay2.setVisibility(GONE);
            this.overlay2.setImageBitmap(null);
        }

        // A null title or text both hides the view and empties it, so stale text from an earlier
        // item cannot reappear later.
        if (title != null) {
            this.title.setVisibility(VISIBLE);
            this.title.setText(title);
        } else {
            this.title.setVisibility(GONE);
            this.title.setText("");
        }

        if (text != null) {
            this.text.setVisibility(VISIBLE);
            this.text.setText(text);
        } else {
            this.text.setVisibility(GONE);
            this.text.setText("");
        }
    }

}
