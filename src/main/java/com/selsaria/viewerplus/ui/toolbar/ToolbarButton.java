/*
 * A Button whose background is a state list built from up to four drawable resources given as XML
 * attributes, and whose long press shows its description label as a toast. The two attribute
 * constructors read the styleable, build the selector and set the listener.
 * setBackgroundDrawableSelector can also be called later to replace the background.
 */
package com.selsaria.viewerplus.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPToastUtils;

public class ToolbarButton extends Button {
	/**
	 * -1 marks a state with no drawable; getResourceId returns it when the attribute is absent.
	 */
	protected int mIdDrawableDefault = -1;
	protected int mIdDrawableSelected = -1;
	protected int mIdDrawableDisabled = -1;
	protected int mIdDrawablePressed = -1;
	protected String mDescription;

	/**
	 * With no attributes, neither the selector nor the long-press listener is set up.
	 */
	public ToolbarButton(Context context) {
		super(context);
	}

	public ToolbarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ToolbarButton(Context context, AttributeSet attrs, int defStyle) {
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

		// Arguments go in the order default, selected, pressed, disabled.
		setBackgroundDrawableSelector(default_drawable, selected_drawable,
				pressed_drawable, disabled_drawable);

		this.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				if (mDescription != null)
					VPToastUtils.showToast(mDescription);
				// Returns true even when there is no description, so every long press is consumed
				// and no click follows.
				return true;
			}

		});

	}

	public void setBackgroundDrawableSelector(int drawable1, int drawable2,
			int drawable3, int drawable4) {
		mIdDrawableDefault = drawable1;
		mIdDrawableSelected = drawable2;
		// The fourth parameter is the disabled drawable and the third the pressed one.
		mIdDrawableDisabled = drawable4;
		mIdDrawablePressed = drawable3;
		// The first state set that matches wins, so selected beats pressed and pressed beats
		// disabled; the empty default set matches every state, so it is added last.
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

		setBackgroundDrawable(d);
	}

	public void setDescriptionLabel(String description) {
		mDescription = description;
	}

	public String getDescriptionLabel() {
		return mDescription;
	}

}
