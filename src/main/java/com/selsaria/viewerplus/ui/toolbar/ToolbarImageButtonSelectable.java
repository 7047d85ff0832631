/*
 * Adds to ToolbarImageButton a colored line drawn over the image while the button is selected,
 * along its bottom or top edge. Each constructor runs the parent's setup first, then this class's
 * own init, which creates the paint and reads the marker color and position from the same
 * styleable. Because both init methods are private, neither overrides the other, and both run.
 */
package com.selsaria.viewerplus.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.selsaria.viewerplus.R;

public class ToolbarImageButtonSelectable extends ToolbarImageButton {

	/** The selection marker color. */
	private int selectionMarkerColor = 0;

	/**
	 * Stroke thickness in pixels; the line's center sits half of this, 3, from the edge, so the
	 * stroke spans from 0 to 6 and stays inside the view.
	 */
	private static final int SELECTION_MARKER_HEIGHT = 6;

	/** The paint. */
	private Paint paint;

	public static final int SELECTION_MARKER_POSITION_TOP = 0;
	public static final int SELECTION_MARKER_POSITION_BOTTOM = 1;

	private int selectionPosition = SELECTION_MARKER_POSITION_BOTTOM;

	public ToolbarImageButtonSelectable(Context context) {
		super(context);
		// Passing null skips the attribute reads, so only the paint is created and the marker
		// stays off until setSelectionMarkerColor supplies a nonzero color.
		init(context, null);
	}

	public ToolbarImageButtonSelectable(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ToolbarImageButtonSelectable(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// A color of 0 turns the marker off entirely.
		if (selectionMarkerColor != 0 && isSelected()) {
			paint.setColor(selectionMarkerColor);
			paint.setStrokeWidth(SELECTION_MARKER_HEIGHT);
			paint.setAntiAlias(true);

			switch (selectionPosition) {
			case SELECTION_MARKER_POSITION_BOTTOM:
				// Uses getHeight and getWidth, which match the canvas's own coordinates,
				// so the line is placed right wherever the view sits in its parent.
				canvas.drawLine(0, getHeight() - SELECTION_MARKER_HEIGHT / 2,
						getWidth(), getHeight() - SELECTION_MARKER_HEIGHT / 2,
						paint);
				break;
			case SELECTION_MARKER_POSITION_TOP:
				canvas.drawLine(0, SELECTION_MARKER_HEIGHT / 2,
						getWidth(), SELECTION_MARKER_HEIGHT / 2,
						paint);
				break;

			// Any position value other than 0 or 1 falls back to the bottom edge.
			default:
				canvas.drawLine(0, getHeight() - SELECTION_MARKER_HEIGHT / 2,
						getWidth(), getHeight() - SELECTION_MARKER_HEIGHT / 2,
						paint);
				break;
			}
		}
	}

	private void init(Context context, AttributeSet attrs) {

		// create the paint object for our separator
		paint = new Paint();

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.ToolbarButton);
			selectionMarkerColor = a.getInteger(
					R.styleable.ToolbarButton_selectionMarkerColor, -1);
			selectionPosition = a.getInt(
					R.styleable.ToolbarButton_selectionMarkerPosition,
					SELECTION_MARKER_POSITION_BOTTOM);
			a.recycle();
		}
	}

	/**
	 * No redraw is requested here; the new color shows on the next draw.
	 */
	public void setSelectionMarkerColor(int selectionMarkerColor) {
		this.selectionMarkerColor = selectionMarkerColor;
	}

	public void setSelectionPosition(int selectionPosition) {
		this.selectionPosition = selectionPosition;
	}

}
