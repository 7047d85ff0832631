/*
 * Shows one saved entry as a row: the layout view_saved_item is inflated into this LinearLayout,
 * and setItem fills it. Every constructor ends in init, so the child view fields are set before
 * setItem can be called. Four parts are optional: the page image, the overlay, the title and the
 * text. Each is shown when its argument is non-null, and set to GONE and emptied when it is null,
 * so a reused row keeps nothing from the item it showed before.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

public class SavedItemView extends LinearLayout {

	/*
	 * Constructor(s)
	 */

	public SavedItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public SavedItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SavedItemView(final Context context) {
		super(context);
		init(context);
	}

	private ImageView icon;
	private ImageView page;
	private ImageView overlay;
	private TextView barTitle;
	private TextView title;
	private TextView text;

	private void init(final Context context) {
		// Passing this as the root attaches the inflated children to this layout, which is why
		// findViewById on this view finds them below.
		inflate(context, R.layout.view_saved_item, this);
		
		icon = (ImageView) findViewById(R.id.saved_item_icon);
		page = (ImageView) findViewById(R.id.saved_item_cover);
		barTitle = (TextView) findViewById(R.id.saved_item_bar_title);
		title = (TextView) findViewById(R.id.saved_item_title);
		text = (TextView) findViewById(R.id.saved_item_text);
		overlay = (ImageView) findViewById(R.id.saved_item_overlay);
		
	}

	/**
	 * The Bitmap parameter icon shadows the field of the same name. The bitmap goes to the page
	 * view, while fromBarIcon is a drawable resource set on the icon field, reached through
	 * this.icon.
	 */
	public void setItem(String barText, int fromBarIcon, Bitmap icon, String title, String text, Bitmap overlay){
		barTitle.setText(barText);
		this.icon.setImageResource(fromBarIcon);
		
		//PAGE
		if(icon != null){
			this.page.setVisibility(VISIBLE);
			this.page.setImageBitmap(icon);
		}
		else{
			this.page.setVisibility(GONE);
			this.page.setImageBitmap(null);
		}
		
		//OVERLAY
		if(overlay != null){
			this.overlay.setVisibility(VISIBLE);
			this.overlay.setImageBitmap(overlay);
		}
		else{
			this.overlay.setVisibility(GONE);
			this.overlay.setImageBitmap(null);
		}
		
		//TITLE
		if(title != null){
			this.title.setVisibility(VISIBLE);
			this.title.setText(title);
		}
		else{
			this.title.setVisibility(GONE);
			this.title.setText("");
		}
		
		//TEXT
		if(text != null){
			this.text.setVisibility(VISIBLE);
			this.text.setText(text);
		}
		else{
			this.text.setVisibility(GONE);
			this.text.setText("");
		}
	}
}
