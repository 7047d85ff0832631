/*
 * An ImageButton with the same attribute reading, selector building and long-press toast as
 * ToolbarButton. The one difference is that the state list becomes the button's image rather than
 * its background, so the state images sit inside the button's own background and padding. The
 * attribute constructors call init, which reads the styleable and then calls
 * setImageDrawableSelector; that method can also be called later to replace the image.
 */
package com.selsaria.viewerplus.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPToastUtils;

public class ToolbarImageButton extends ImageButton {
	/**
	 * -1 means no drawable for that state; it is also getResourceId's default when an attribute is
	 * missing.
	 */
	protected int mIdDrawableDefault = -1;
	protected int mIdDrawableSelected = -1;
	protected int mIdDrawableDisabled = -1;
	protected int mIdDrawablePressed = -1;
	protected String mDescription;

	/**
	 * No attributes means no selector image and no long-press listener.
	 */
	public ToolbarImageButton(Context context) {
		super(context);
	}

	public ToolbarImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ToolbarImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.ToolbarButton);
		int default_drawable = a.getResourceId(
				R.styleable.ToolbarButton_drawableDefault, -1);
		int selected_drawable = a.getResourceId(
				R.styleable.ToolbarButton_drawableSelected, -1);
		int disabled_drawable = a.getResourceId(
				R.styleable.ToolbarButton_drawableDisabled, -1);
		int pressed_drawable = a.getResourceId(
				R.styleable.ToolbarButton_drawablePressed, -1);
		mDescription = a
				.getString(R.styleable.ToolbarButton_descriptionLabel);
		a.recycle();
		// Argument order is default, selected, pressed, disabled.
		setImageDrawableSelector(default_drawable, selected_drawable,
				pressed_drawable, disabled_drawable);
		this.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				if (mDescription != null)
					VPToastUtils.showToast(mDescription);
				// The long press is consumed whether or not a label exists, so a click never
				// follows it.
				return true;
			}

		});
	}

	public void setImageDrawableSelector(int drawable1, int drawable2,
			int drawable3, int drawable4) {
		mIdDrawableDefault = drawable1;
		mIdDrawableSelected = drawable2;
		// The fourth parameter is disabled and the third is pressed.
		mIdDrawableDisabled = drawable4;
		mIdDrawablePressed = drawable3;
		// Matching is first-fit in insertion order: selected, then pressed, then disabled, then
		// the empty set, which matches anything and so comes last.
		StateListDrawable d = new StateListDrawable();

		if (mIdDrawableSelected != -1)
			d.addState(new int[] { android.R.attr.state_selected },
					getContext().getResources().getDrawable(
							mIdDrawableSelected));
		if (mIdDrawablePressed != -1)
			d.addState(new int[] { android.R.attr.state_pressed },
					getContext().getResources().getDrawable(
							mIdDrawablePressed));
		if (mIdDrawableDisabled != -1)
			d.addState(new int[] { -android.R.attr.state_enabled },
					getContext().getResources().getDrawable(
							mIdDrawableDisabled));
		if (mIdDrawableDefault != -1)
			d.addState(new int[] {}, getResources()
					.getDrawable(mIdDrawableDefault));

		setImageDrawable(d);
	}

	public void setDescriptionLabel(String description) {
		mDescription = description;
	}

	public String getDescriptionLabel() {
		return mDescription;
	}

}
