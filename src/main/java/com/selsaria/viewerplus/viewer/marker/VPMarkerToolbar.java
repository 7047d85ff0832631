/*
 * Builds a horizontal toolbar for a drawing overlay that works either as a translucent marker or
 * as an opaque pen, and exposes the chosen style (color, thickness, alpha, stroke cap,
 * straight-line mode, delete state) to the code that draws paths. The constructors read feature
 * flags from the application configuration and create the delete-all button, but add no children.
 * setMode clears the children, loads that mode's saved settings and rebuilds the other buttons and
 * their popups. Each button toggles its selected state and opens a popup; a choice in the popup
 * updates the shared style fields and the popup's dismiss listener clears the button's selection.
 * Settings are kept per mode in shared preferences and are written back only when savePreferences
 * is called.
 */
package com.selsaria.viewerplus.viewer.marker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.popup.VPMenuEntry;
import com.selsaria.viewerplus.ui.popup.VPMenuItem;
import com.selsaria.viewerplus.ui.popup.VPPopupMenu;
import com.selsaria.viewerplus.ui.toolbar.ToolbarButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Special toolbar which controls the marker/pen.
 */
public class VPMarkerToolbar extends LinearLayout {

	/**
	 * Alpha values returned by getSelectedAlpha. 130 out of 255 makes marker strokes partly
	 * transparent, while pen strokes use the full 255.
	 */
	public static final int PEN_ALPHA    = 255;
	public static final int MARKER_ALPHA = 130;
	public static final int DEFAULT_ALPHA = 255;

	private Context context;
	/**
	 * Application configuration, read once in init for the four feature flags.
	 */
	protected VPConfiguration config;
	/**
	 * -------------------------
	 * Marker style attributes
	 * -------------------------
	 */
	public enum MarkerMode {
		/**
		 * Decides which preference keys, popup entries, alpha and stroke cap apply. The toolbar
		 * has no mode until setMode is called, so methods that call mode.equals need setMode to
		 * have run first.
		 */
		MARKER, PEN
	}

	/**
	 * Each constant carries a packed integer color that getColor returns. The color popup uses
	 * ordinal() as the menu item id and maps ids back by position, so reordering constants breaks
	 * selection. Preferences store the constant name, so renaming a constant makes previously
	 * stored values fail in valueOf.
	 */
	public enum MarkerColor {
		RED(0xff0000),
		BLUE(0x38aee8),
		GREEN(0x31db41),
		YELLOW(0xffffff00),
		BLACK(0xff000000),
		DARK_BLUE(0x2c349b),
		DARK_GREEN(0x15721e),
		PINK(0xee4598);

		private int value;

		MarkerColor(int intid) {
			value = intid;
		}

		public int getColor() {
			return value;
		}
	}

	/**
	 * Stroke widths returned by getThickness: 8, 12 and 16 for the marker and 2, 3 and 4 for the
	 * _PEN variants. The same rules as MarkerColor apply: the thickness popup's ids are ordinals 0
	 * to 5, and preferences hold the constant name.
	 */
	public enum Thickness {
		THIN(8f),
		NORMAL(12f),
		THICK(16f),
		THIN_PEN(2f),
		NORMAL_PEN(3f),
		THICK_PEN(4f);

		float value;

		Thickness(float id) {
			value = id;
		}

		public float getThickness() {
			return value;
		}
	}

	/**
	 * Feature flags from the configuration. On every setMode, each flag decides whether the
	 * matching button and its popup are built into the toolbar. The delete-all button has no flag
	 * and is always added.
	 */
	private boolean manhattanModeEnabled;
	private boolean colorsEnabled;
	private boolean thicknessEnabled;
	private boolean deleteSinglePathEnabled;

	/**
	 * Shared preferences file name. Marker and pen settings use separate keys in it, so switching
	 * mode restores that mode's own last choices.
	 */
	public static final String PREFERENCES = "marker_widget";

	public static final String COLOR_PREF = "color";
	public static final String THICKNESS_PREF = "thickness";
	public static final String MANHATTAN_PREF = "manhattan";

	public static final String COLOR_PEN_PREF = "color_pen";
	public static final String THICKNESS_PEN_PREF = "thickness_pen";
	public static final String MANHATTAN_PEN_PREF = "manhattan_pen";

	/**
	 * Fallbacks used when a key is absent: the marker starts yellow, NORMAL and freehand. Values
	 * are strings (the enum name, or "true"/"false"), in the same form that savePreferences
	 * writes.
	 */
	private static final Map<String, String> markerPrefs = new HashMap<String, String>();

	static {
		markerPrefs.put(COLOR_PREF, MarkerColor.YELLOW.toString());
		markerPrefs.put(THICKNESS_PREF, Thickness.NORMAL.toString());
		markerPrefs.put(MANHATTAN_PREF, Boolean.valueOf(false).toString());
	}

	/**
	 * Pen fallbacks. For example, the first use in PEN mode with an empty preferences file yields
	 * BLUE, NORMAL_PEN and manhattanMode false.
	 */
	private static final Map<String, String> penPrefs = new HashMap<String, String>();

	static {
		penPrefs.put(COLOR_PEN_PREF, MarkerColor.BLUE.toString());
		penPrefs.put(THICKNESS_PEN_PREF, Thickness.NORMAL_PEN.toString());
		penPrefs.put(MANHATTAN_PEN_PREF, Boolean.valueOf(false).toString());
	}

	// Widgets
	private VPMarkerWidget selectColorTool;
	/**
	 * initMarker recreates these buttons on every setMode, except deleteAllTool, which init
	 * creates once and initMarker only rewires and re-icons. deleteModeTool is created even when
	 * its flag is off, so unselectDeleteSingleIfSelected can always call it.
	 */
	private VPMarkerWidget manhattanModeTool;
	private VPMarkerWidget deleteModeTool;
	private VPMarkerWidget deleteAllTool;
	private VPMarkerWidget selectThicknessTool;
	/**
	 * Assigned only when VPUtilities.isTablet() is true, and otherwise left null.
	 */
	private ToolbarButton saveButton;

	// The current marker MarkerMode
	private MarkerMode mode;
	/**
	 * Current style. setMode loads it from preferences, the popups change it, and the drawing side
	 * reads it through the getters. selectedColor is null until the first setMode;
	 * selectedThickness starts as NORMAL.
	 */
	private MarkerColor selectedColor;
	private Thickness selectedThickness = Thickness.NORMAL;

	// Booleans to check which setting is selected
	private boolean manhattanMode = false;
	/**
	 * True only while the delete-single button is selected. It is reset on every setMode and
	 * whenever another tool is tapped.
	 */
	private boolean deleteActive = false;

	// Popups
	public VPPopupMenu selectColorPopup;
	/**
	 * The init*Popup methods create these per mode. The color, thickness and straight-line popups
	 * exist only when their flag is on, because only then is their button attached and clickable.
	 * The delete-all popup is always built.
	 */
	public VPPopupMenu selectThicknessPopup;
	public VPPopupMenu manhattanModePopup;
	public VPPopupMenu deleteAllPopup;

	/**
	 * Invoked with deleteAllTool as the view when the delete-all entry is chosen. If it is null,
	 * choosing the entry does nothing.
	 */
	View.OnClickListener onDeleteAllClickListener;

	/**
	 * Invoked by the tablet-only save button; tapping does nothing while it is unset.
	 */
	private OnDoneClickListener onDoneClickListener;

	public VPMarkerToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public VPMarkerToolbar(Context context) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * Called from both constructors. Reads the four feature flags, sets the toolbar to wrap its
	 * width and take the toolbar_size dimension as height, centers children vertically and creates
	 * the delete-all button. It attaches no children; that happens in setMode.
	 */
	private void init() {
		// Load configuration


		config = VPApplication.getInstance().getVPConfiguration();
		manhattanModeEnabled = config.getValueForKey("marker.enableManhattanMode").boolValue();
		colorsEnabled = config.getValueForKey("marker.enableColors").boolValue();
		thicknessEnabled = config.getValueForKey("marker.enableThickness").boolValue();
		deleteSinglePathEnabled = config.getValueForKey("marker.enableDeleteSinglePath").boolValue();
		XRLog.d("manhattanModeEnabled: " + manhattanModeEnabled);
		XRLog.d("colorsEnabled: " + colorsEnabled);
		XRLog.d("thicknessEnabled: " + thicknessEnabled);
		XRLog.d("deleteSinglePathEnabled: " + deleteSinglePathEnabled);


		/**
		 * -------------------------
		 * DRAW TOOLBAR BUTTONS
		 * -------------------------
		 */
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.toolbar_size));
		setLayoutParams(params);
		setGravity(Gravity.CENTER_VERTICAL);


		// Delete all mode
		deleteAllTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
		// Created here rather than in initMarker so the same instance survives mode changes.
		// initMarker later sets its click listener and switches its icon to the pen variant in PEN
		// mode.
		deleteAllTool.setImageDrawableSelector(R.drawable.icon_widget_marker_delete_all, -1, -1, -1);
		deleteAllTool.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
	}

	/**
	 * Sets a listener which is executed when clicking on the save button
	 *
	 * @param onDoneClickListener
	 */
	public void setOnDoneClickListener(OnDoneClickListener onDoneClickListener) {
		this.onDoneClickListener = onDoneClickListener;
	}

	/**
	 * Returns MARKER_ALPHA (130) in MARKER mode and PEN_ALPHA (255) otherwise. Throws if setMode
	 * has never been called, because equals is invoked on mode.
	 */
	public int getSelectedAlpha() {
		if (this.mode.equals(MarkerMode.MARKER)) {
			return MARKER_ALPHA;
		} else if (this.mode.equals(MarkerMode.PEN)) {
			return PEN_ALPHA;
		}
		return PEN_ALPHA;
	}

	/**
	 * The order matters. removeAllViews detaches the previous mode's buttons, and initPreferences
	 * must run before initMarker because the icons and popup check states are built from the
	 * loaded selections. The old mode's changes are not saved here, so call savePreferences before
	 * switching to keep them.
	 */
	public void setMode(MarkerMode mode) {
		// Set the mode and re-init the tool
		this.mode = mode;
		removeAllViews();
		initPreferences();
		initMarker();
	}

	/**
	 * Retrieves the marker settings from the preferences.
	 * Each setting is saved separately for pen and marker.
	 */
	private void initPreferences() {
		// Mode 0 is Context.MODE_PRIVATE. Each value falls back to the mode's fallback map. A
		// stored string that names no constant makes valueOf throw IllegalArgumentException, and
		// Boolean.valueOf treats any string other than "true" (ignoring case) as false.
		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(PREFERENCES, 0);
		switch (mode) {
			case MARKER:
				this.selectedColor = MarkerColor.valueOf(prefs.getString(COLOR_PREF, markerPrefs.get(COLOR_PREF)));
				this.selectedThickness = Thickness.valueOf(prefs.getString(THICKNESS_PREF, markerPrefs.get(THICKNESS_PREF)));
				XRLog.d("Manhattanmode" + prefs.getString(MANHATTAN_PREF, markerPrefs.get(MANHATTAN_PREF)));
				this.manhattanMode = Boolean.valueOf(prefs.getString(MANHATTAN_PREF, markerPrefs.get(MANHATTAN_PREF)));
				break;
			case PEN:
				XRLog.d(prefs.getString(COLOR_PEN_PREF, penPrefs.get(COLOR_PEN_PREF)));
				this.selectedColor = MarkerColor.valueOf(prefs.getString(COLOR_PEN_PREF, penPrefs.get(COLOR_PEN_PREF)));
				this.selectedThickness = Thickness.valueOf(prefs.getString(THICKNESS_PEN_PREF, penPrefs.get(THICKNESS_PEN_PREF)));
				this.manhattanMode = Boolean.valueOf(prefs.getString(MANHATTAN_PEN_PREF, penPrefs.get(MANHATTAN_PEN_PREF)));
				break;
			default:
				break;
		}
		// Delete-single mode is never carried over into a new mode.
		deleteActive = false;
	}

	/**
	 * Saves the marker settings to the preferences.
	 * Each setting is saved separately for pen and marker.
	 */
	public void savePreferences() {
		// Make sure no changes are made if no mode is set
		if (this.mode == null) {
			return;
		}

		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(PREFERENCES, 0);
		SharedPreferences.Editor editor = prefs.edit();

		// Writes only the current mode's three keys and leaves the other mode's values untouched.
		// For example, in PEN mode with RED and THICK_PEN, color_pen becomes "RED" and
		// thickness_pen "THICK_PEN", while the marker's color key keeps its value.
		switch (this.mode) {
			case MARKER:
				editor.putString(COLOR_PREF, this.selectedColor.toString());
				editor.putString(THICKNESS_PREF, this.selectedThickness.toString());
				editor.putString(MANHATTAN_PREF, Boolean.valueOf(this.manhattanMode).toString());
				break;
			case PEN:
				editor.putString(COLOR_PEN_PREF, this.selectedColor.toString());
				editor.putString(THICKNESS_PEN_PREF, this.selectedThickness.toString());
				editor.putString(MANHATTAN_PEN_PREF, Boolean.valueOf(this.manhattanMode).toString());
				break;
			default:
				break;
		}
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * Initialize the marker
	 */
	private void initMarker() {

		// Set icon for the manhattan mode depending on the status
		int drawable;
		// Both branches pick the same pair of icons (straight when manhattanMode is on, free
		// otherwise), so the result depends only on manhattanMode.
		if (this.mode.equals(MarkerMode.MARKER)) {
			drawable = this.manhattanMode ? R.drawable.icon_widget_line_straight : R.drawable.icon_widget_line_free;
		} else {
			drawable = this.manhattanMode ? R.drawable.icon_widget_line_straight : R.drawable.icon_widget_line_free;
		}

		/**
		 * -------------------------
		 * Manhattan mode
		 * -------------------------
		 */
		manhattanModeTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
		manhattanModeTool.setTag("manhattanMode");
		manhattanModeTool.setImageDrawableSelector(drawable, -1, -1, -1);
		// A tap toggles the selected state and opens the popup anchored at the button only when
		// the tap selected it. The popup's dismiss listener clears the state, so the next tap
		// opens it again. Delete-single mode is ended first so that it never stays on while
		// another tool is used.
		manhattanModeTool.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectDeleteSingleIfSelected();

				// state the button to selected and show the popup
				VPMarkerToolbar.this.manhattanModeTool.setSelected(!VPMarkerToolbar.this.manhattanModeTool.isSelected());
				if (VPMarkerToolbar.this.manhattanModeTool.isSelected()) {
					VPMarkerToolbar.this.manhattanModePopup.show(v);
				}

			}
		});

		/**
		 * -------------------------
		 * Select color
		 * -------------------------
		 */
		int icon = 0;
		// Picks the button icon from the loaded color. The four marker colors use marker_color
		// icons and the four pen colors use pen_color icons; each of the eight constants has its
		// own case.
		switch (this.selectedColor) {
			case YELLOW:
				icon = R.drawable.icon_widget_marker_color01;
				break;
			case PINK:
				icon = R.drawable.icon_widget_marker_color02;
				break;
			case GREEN:
				icon = R.drawable.icon_widget_marker_color03;
				break;
			case BLUE:
				icon = R.drawable.icon_widget_marker_color04;
				break;
			case DARK_BLUE:
				icon = R.drawable.icon_widget_pen_color01;
				break;
			case RED:
				icon = R.drawable.icon_widget_pen_color02;
				break;
			case DARK_GREEN:
				icon = R.drawable.icon_widget_pen_color03;
				break;
			case BLACK:
				icon = R.drawable.icon_widget_pen_color04;
				break;
			default:
				icon = R.drawable.icon_widget_marker_color01;
				break;
		}

		selectColorTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
		selectColorTool.setTag("selectColor");
		selectColorTool.setImageDrawableSelector(icon, -1, -1, -1);
		selectColorTool.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectDeleteSingleIfSelected();

				// state the button to selected and show the popup
				VPMarkerToolbar.this.selectColorTool.setSelected(!VPMarkerToolbar.this.selectColorTool.isSelected());

				if (VPMarkerToolbar.this.selectColorTool.isSelected()) {
					VPMarkerToolbar.this.selectColorPopup.show(v);
				}
			}
		});

		/**
		 * -------------------------
		 * Select thickness
		 * -------------------------
		 */
		icon = 0;
		// Marker and pen sizes share the three weight icons by rank: THIN and THIN_PEN show
		// weight01, NORMAL and NORMAL_PEN weight02, THICK and THICK_PEN weight03.
		switch (this.selectedThickness) {
			case THIN:
				icon = R.drawable.icon_widget_weight01;
				break;
			case NORMAL:
				icon = R.drawable.icon_widget_weight02;
				break;
			case THICK:
				icon = R.drawable.icon_widget_weight03;
				break;
			case THIN_PEN:
				icon = R.drawable.icon_widget_weight01;
				break;
			case NORMAL_PEN:
				icon = R.drawable.icon_widget_weight02;
				break;
			case THICK_PEN:
				icon = R.drawable.icon_widget_weight03;
				break;
			default:
				icon = R.drawable.icon_widget_weight02;
				break;
		}

		selectThicknessTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
		selectThicknessTool.setTag("selectThickness");
		selectThicknessTool.setImageDrawableSelector(icon, -1, -1, -1);
		selectThicknessTool.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectDeleteSingleIfSelected();

				// state the button to selected and show the popup
				VPMarkerToolbar.this.selectThicknessTool.setSelected(!VPMarkerToolbar.this.selectThicknessTool.isSelected());
				if (VPMarkerToolbar.this.selectThicknessTool.isSelected()) {
					VPMarkerToolbar.this.selectThicknessPopup.show(v);
				}
			}
		});

		/**
		 * -------------------------
		 * Delete single path mode
		 * -------------------------
		 */
		deleteModeTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
		// Unlike the other tools, this one opens no popup. A tap toggles selection and
		// deleteActive mirrors it, so isDeleteActive stays true until this button is tapped again,
		// another tool is tapped or the mode changes.
		deleteModeTool.setTag("deleteSingle");
		deleteModeTool.setImageDrawableSelector(R.drawable.icon_widget_delete_single, -1, -1, -1);
		deleteModeTool.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle the single path delete mode
				VPMarkerToolbar.this.deleteModeTool.setSelected(!VPMarkerToolbar.this.deleteModeTool.isSelected());
				VPMarkerToolbar.this.deleteActive = VPMarkerToolbar.this.deleteModeTool.isSelected();
			}
		});

		/**
		 * -------------------------
		 * Delete all mode
		 * -------------------------
		 */
		deleteAllTool.setOnClickListener(new OnClickListener() {
			// A tap only opens the delete-all popup. Paths are removed through
			// onDeleteAllClickListener when its single entry is chosen.
			@Override
			public void onClick(View v) {
				unselectDeleteSingleIfSelected();

				// state the button to selected and show the popup
				VPMarkerToolbar.this.deleteAllTool.setSelected(!VPMarkerToolbar.this.deleteAllTool.isSelected());
				if (VPMarkerToolbar.this.deleteAllTool.isSelected()) {
					VPMarkerToolbar.this.deleteAllPopup.show(v);
				}
			}
		});

		// Menu items
		initDeleteAllPopup();

		// Set icon for the marker
		if (this.mode.equals(MarkerMode.PEN))
			deleteAllTool.setImageDrawableSelector(R.drawable.icon_widget_pen_delete_all, -1, -1, -1);
		else
			deleteAllTool.setImageDrawableSelector(R.drawable.icon_widget_marker_delete_all, -1, -1, -1);

		/**
		 * -------------------------
		 * Save button (only on big screens)
		 * -------------------------
		 */
		if (VPUtilities.isTablet()) {
			// Rebuilt on each setMode, and only on tablets. The tap checks onDoneClickListener for
			// null at click time, so the listener may be set before or after setMode.
			saveButton = new ToolbarButton(context, null, R.style.ToolbarButton);
			saveButton.setTag("closeMode");

			saveButton.setBackgroundDrawableSelector(R.drawable.icon_widget_marker_save, -1, -1, -1);
			saveButton.setGravity(Gravity.CENTER);
			saveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
			saveButton.setText(R.string.marker_widget_save);

			saveButton.setTextSize(15);

			saveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onDoneClickListener != null)
						onDoneClickListener.onDone();
				}
			});
		}

		/**
		 * -------------------------
		 * Add views enabled by the configuration
		 * -------------------------
		 */

		if (manhattanModeEnabled) {
			// A popup is built only for an enabled feature, just before its button is added. A
			// disabled feature's button is still created and wired but never attached, so its
			// listener, which would use a null popup, cannot be reached. Children are added in
			// this order: straight-line, thickness, color, delete single, delete all, then save on
			// tablets.
			initManhattanModePopup();
			addView(manhattanModeTool);
		}
		if (thicknessEnabled) {
			initSelectThicknessPopup();
			addView(selectThicknessTool);
		}
		if (colorsEnabled) {
			initSelectColorPopup();
			addView(selectColorTool);
		}
		if (deleteSinglePathEnabled) {

			addView(deleteModeTool);
		}

		// Added regardless of configuration.
		addView(deleteAllTool);

		if (VPUtilities.isTablet()) {
			addView(saveButton);
		}
	}

	/**
	 * When one tool is selected and the user selects another tool the rest should be unselected.
	 * Only used for the delete single path button because it, unlike the other buttons, is not
	 * hidden behind a popup which unselects the button once opend.
	 */
	private void unselectDeleteSingleIfSelected() {
		// The button is known to be selected here, so the toggle unselects it, and deleteActive is
		// cleared to match.
		if (deleteModeTool.isSelected()) {
			deleteModeTool.setSelected(!deleteModeTool.isSelected());
			VPMarkerToolbar.this.deleteActive = false;
		}
	}

	/**
	 * Sets a listener which is executed when deleting all paths
	 */
	public void setOnDeleteAllClickListener(View.OnClickListener listener) {
		this.onDeleteAllClickListener = listener;
	}

	/**
	 * --------------
	 * Popups
	 * --------------
	 */
	/**
	 * Popup to enable the manhattan mode
	 */
	private void initManhattanModePopup() {

		// Ids 0 and 1 stand for freehand and straight lines in onItemSelected below. The last
		// argument is true for the entry that matches the current manhattanMode.
		List<VPMenuItem> items = new ArrayList<>();
		VPMenuEntry freeLineItem = new VPMenuEntry(0, context.getResources()
		                                                     .getString(R.string.marker_widget_free_line_option), R.drawable.icon_widget_line_free, R.drawable.icon_widget_line_free, !this.manhattanMode);
		VPMenuEntry straightLineItem = new VPMenuEntry(1, context.getResources()
		                                                         .getString(R.string.marker_widget_straights_line_option), R.drawable.icon_widget_line_straight, R.drawable.icon_widget_line_straight, this.manhattanMode);

		items.add(freeLineItem);
		items.add(straightLineItem);

		this.manhattanModePopup = new VPPopupMenu(context, items);
		this.manhattanModePopup.setOnPopupItemSelected(new VPPopupMenu.OnPopupItemSelected() {
			@Override
			public void onItemSelected(VPMenuItem item) {
				// Any other id leaves manhattanMode unchanged. The button icon is then refreshed
				// from the new value and the popup is dismissed.
				switch (item.getId()) {
					case 0:
						VPMarkerToolbar.this.manhattanMode = false;
						break;
					case 1:
						VPMarkerToolbar.this.manhattanMode = true;
						break;
					default:
						break;
				}

				int drawable;
				if (VPMarkerToolbar.this.mode.equals(MarkerMode.MARKER)) {
					drawable = VPMarkerToolbar.this.manhattanMode ? R.drawable.icon_widget_line_straight : R.drawable.icon_widget_line_free;
				} else {
					drawable = VPMarkerToolbar.this.manhattanMode ? R.drawable.icon_widget_line_straight : R.drawable.icon_widget_line_free;
				}

				VPMarkerToolbar.this.manhattanModeTool.setImageResource(drawable);
				VPMarkerToolbar.this.manhattanModePopup.dismiss();
			}
		});

		// Unselects the button when the popup closes, so the toggle in the button's click listener
		// opens it again on the next tap.
		this.manhattanModePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				VPMarkerToolbar.this.manhattanModeTool.setSelected(false);
			}
		});
	}

	/**
	 * Popup to select the marker or pen color
	 */
	private void initSelectColorPopup() {

		// Only the current mode's four colors are offered. Each uses the constant's ordinal as its
		// id and is flagged when it equals selectedColor. The popup order (blue, green, pink,
		// yellow for the marker) differs from the enum order; this works because ids, not
		// positions, are matched.
		List<VPMenuItem> items = new ArrayList<>();
		if (this.mode.equals(MarkerMode.MARKER)) {
			VPMenuEntry blueItem = new VPMenuEntry(MarkerColor.BLUE.ordinal(), this.context.getResources().getString(R.string.marker_widget_blue_option), R.drawable.icon_widget_marker_color04, R.drawable.icon_widget_marker_color04, MarkerColor.BLUE
					                                                                                                                                                                                                                                                                             .equals(this.selectedColor));
			VPMenuEntry greenItem = new VPMenuEntry(MarkerColor.GREEN.ordinal(), this.context.getResources().getString(R.string.marker_widget_green_option), R.drawable.icon_widget_marker_color03, R.drawable.icon_widget_marker_color03, MarkerColor.GREEN
					                                                                                                                                                                                                                                                                               .equals(this.selectedColor));
			VPMenuEntry pinkItem = new VPMenuEntry(MarkerColor.PINK.ordinal(), this.context.getResources().getString(R.string.marker_widget_pink_option), R.drawable.icon_widget_marker_color02, R.drawable.icon_widget_marker_color02, MarkerColor.PINK
					                                                                                                                                                                                                                                                                               .equals(this.selectedColor));
			VPMenuEntry yellowItem = new VPMenuEntry(MarkerColor.YELLOW.ordinal(), this.context.getResources()
			                                                                                   .getString(R.string.marker_widget_yellow_option), R.drawable.icon_widget_marker_color01, R.drawable.icon_widget_marker_color01, MarkerColor.YELLOW.equals(this.selectedColor));
			items.add(blueItem);
			items.add(greenItem);
			items.add(pinkItem);
			items.add(yellowItem);
		} else if (this.mode.equals(MarkerMode.PEN)) {
			VPMenuEntry darkBlueItem = new VPMenuEntry(MarkerColor.DARK_BLUE.ordinal(), this.context.getResources()
			                                                                                        .getString(R.string.marker_widget_dark_blue_option), R.drawable.icon_widget_pen_color01, R.drawable.icon_widget_pen_color01, MarkerColor.DARK_BLUE.equals(this.selectedColor));
			VPMenuEntry redItem = new VPMenuEntry(MarkerColor.RED.ordinal(), this.context.getResources()
			                                                                          .getString(R.string.marker_widget_red_option), R.drawable.icon_widget_pen_color02, R.drawable.icon_widget_pen_color02, MarkerColor.RED.equals(this.selectedColor));
			VPMenuEntry darkGreenItem = new VPMenuEntry(MarkerColor.DARK_GREEN.ordinal(), this.context.getResources().getString(R.string.marker_widget_dark_green_option), R.drawable.icon_widget_pen_color03, R.drawable.icon_widget_pen_color03, MarkerColor.DARK_GREEN
					                                                                                                                                                                                                                                                                                       .equals(this.selectedColor));
			VPMenuEntry blackItem = new VPMenuEntry(MarkerColor.BLACK.ordinal(), this.context.getResources().getString(R.string.marker_widget_black_option), R.drawable.icon_widget_pen_color04, R.drawable.icon_widget_pen_color04, MarkerColor.BLACK
					                                                                                                                                                                                                                                                                         .equals(this.selectedColor));
			items.add(darkBlueItem);
			items.add(redItem);
			items.add(darkGreenItem);
			items.add(blackItem);
		}

		this.selectColorPopup = new VPPopupMenu(getContext(), items);
		this.selectColorPopup.setOnPopupItemSelected(new VPPopupMenu.OnPopupItemSelected() {
			@Override
			public void onItemSelected(VPMenuItem item) {
				// Item ids are the ordinals of MarkerColor
				switch (item.getId()) {
					// For example, the pink entry carries id MarkerColor.PINK.ordinal(), which is
					// 7, and case 7 turns it back into PINK. The button icon is then taken from
					// the chosen item, so it matches the popup entry.
					case 0:
						VPMarkerToolbar.this.selectedColor = MarkerColor.RED;
						break;
					case 1:
						VPMarkerToolbar.this.selectedColor = MarkerColor.BLUE;
						break;
					case 2:
						VPMarkerToolbar.this.selectedColor = MarkerColor.GREEN;
						break;
					case 3:
						VPMarkerToolbar.this.selectedColor = MarkerColor.YELLOW;
						break;
					case 4:
						VPMarkerToolbar.this.selectedColor = MarkerColor.BLACK;
						break;
					case 5:
						VPMarkerToolbar.this.selectedColor = MarkerColor.DARK_BLUE;
						break;
					case 6:
						VPMarkerToolbar.this.selectedColor = MarkerColor.DARK_GREEN;
						break;
					case 7:
						VPMarkerToolbar.this.selectedColor = MarkerColor.PINK;
						break;
				}
				VPMarkerToolbar.this.selectColorTool.setImageResource(item.getIcon());
				VPMarkerToolbar.this.selectColorPopup.dismiss();
			}
		});

		this.selectColorPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				VPMarkerToolbar.this.selectColorTool.setSelected(false);
			}
		});
	}

	/**
	 * Popup to select the marker or pen thickness
	 */
	private void initSelectThicknessPopup() {

		// Marker mode offers THIN, NORMAL and THICK (ids 0 to 2), and pen mode offers THIN_PEN,
		// NORMAL_PEN and THICK_PEN (ids 3 to 5), so the two modes never share an id. Both modes
		// use the same small, normal and big labels; only the icons differ.
		List<VPMenuItem> items = new ArrayList<>();
		if (this.mode.equals(MarkerMode.MARKER)) {
			VPMenuEntry smallItem = new VPMenuEntry(Thickness.THIN.ordinal(), this.context.getResources()
			                                                                              .getString(R.string.marker_widget_small_weight_option), R.drawable.icon_widget_marker_weight01, R.drawable.icon_widget_marker_weight01, Thickness.THIN.equals(this.selectedThickness));
			VPMenuEntry normalItem = new VPMenuEntry(Thickness.NORMAL.ordinal(), this.context.getResources()
			                                                                                 .getString(R.string.marker_widget_normal_weight_option), R.drawable.icon_widget_marker_weight02, R.drawable.icon_widget_marker_weight02, Thickness.NORMAL.equals(this.selectedThickness));
			VPMenuEntry bigItem = new VPMenuEntry(Thickness.THICK.ordinal(), this.context.getResources().getString(R.string.marker_widget_big_weight_option), R.drawable.icon_widget_marker_weight03, R.drawable.icon_widget_marker_weight03, Thickness.THICK
					                                                                                                                                                                                                                                                            .equals(this.selectedThickness));
			items.add(smallItem);
			items.add(normalItem);
			items.add(bigItem);
		} else if (this.mode.equals(MarkerMode.PEN)) {
			VPMenuEntry smallItem = new VPMenuEntry(Thickness.THIN_PEN.ordinal(), this.context.getResources()
			                                                                                  .getString(R.string.marker_widget_small_weight_option), R.drawable.icon_widget_pen_weight01, R.drawable.icon_widget_pen_weight01, Thickness.THIN_PEN.equals(this.selectedThickness));
			VPMenuEntry normalItem = new VPMenuEntry(Thickness.NORMAL_PEN.ordinal(), this.context.getResources()
			                                                                                     .getString(R.string.marker_widget_normal_weight_option), R.drawable.icon_widget_pen_weight02, R.drawable.icon_widget_pen_weight02, Thickness.NORMAL_PEN.equals(this.selectedThickness));
			VPMenuEntry bigItem = new VPMenuEntry(Thickness.THICK_PEN.ordinal(), this.context.getResources().getString(R.string.marker_widget_big_weight_option), R.drawable.icon_widget_pen_weight03, R.drawable.icon_widget_pen_weight03, Thickness.THICK_PEN
					                                                                                                                                                                                                                                                            .equals(this.selectedThickness));
			items.add(smallItem);
			items.add(normalItem);
			items.add(bigItem);
		}

		this.selectThicknessPopup = new VPPopupMenu(getContext(), items);
		this.selectThicknessPopup.setOnPopupItemSelected(new VPPopupMenu.OnPopupItemSelected() {
			@Override
			public void onItemSelected(VPMenuItem item) {
				// Item ids are the ordinals of Thickness
				switch (item.getId()) {
					// Each case sets both the stored thickness and the shared weight icon. For
					// example, the pen's big entry has id THICK_PEN.ordinal(), which is 5, so case
					// 5 selects THICK_PEN and shows weight03.
					case 0:
						VPMarkerToolbar.this.selectThicknessTool.setImageResource(R.drawable.icon_widget_weight01);
						VPMarkerToolbar.this.selectedThickness = Thickness.THIN;
						break;
					case 1:
						VPMarkerToolbar.this.selectThicknessTool.setImageResource(R.drawable.icon_widget_weight02);
						VPMarkerToolbar.this.selectedThickness = Thickness.NORMAL;
						break;
					case 2:
						VPMarkerToolbar.this.selectThicknessTool.setImageResource(R.drawable.icon_widget_weight03);
						VPMarkerToolbar.this.selectedThickness = Thickness.THICK;
						break;
					case 3:
						VPMarkerToolbar.this.selectThicknessTool.setImageResource(R.drawable.icon_widget_weight01);
						VPMarkerToolbar.this.selectedThickness = Thickness.THIN_PEN;
						break;
					case 4:
						VPMarkerToolbar.this.selectThicknessTool.setImageResource(R.drawable.icon_widget_weight02);
						VPMarkerToolbar.this.selectedThickness = Thickness.NORMAL_PEN;
						break;
					case 5:
						VPMarkerToolbar.this.selectThicknessTool.setImageResource(R.drawable.icon_widget_weight03);
						VPMarkerToolbar.this.selectedThickness = Thickness.THICK_PEN;
						break;
				}
				VPMarkerToolbar.this.selectThicknessPopup.dismiss();
			}
		});

		this.selectThicknessPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				VPMarkerToolbar.this.selectThicknessTool.setSelected(false);
			}
		});
	}

	/**
	 * Initialize the delete all popup
	 */
	private void initDeleteAllPopup() {

		// One entry with id 0, recreated on every setMode. Choosing it forwards to
		// onDeleteAllClickListener with deleteAllTool as the view; without a listener the choice
		// has no effect.
		List<VPMenuItem> items = new ArrayList<>();
		VPMenuEntry deleteAllItem    = new VPMenuEntry(0, this.context.getResources()
				 .getString(R.string.marker_widget_delete_all_option), -1, -1);

		items.add(deleteAllItem);
		this.deleteAllPopup = new VPPopupMenu(this.context, items);
		this.deleteAllPopup.setOnPopupItemSelected(new VPPopupMenu.OnPopupItemSelected() {
			@Override
			public void onItemSelected(VPMenuItem item) {
				if (item.getId() == 0 && VPMarkerToolbar.this.onDeleteAllClickListener != null) {
					VPMarkerToolbar.this.onDeleteAllClickListener.onClick(VPMarkerToolbar.this.deleteAllTool);
				}
			}
		});

		// Unselects the delete-all button when the popup closes, so the next tap opens it again.
		this.deleteAllPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				VPMarkerToolbar.this.deleteAllTool.setSelected(false);
			}
		});
	}

	/**
	 * Callback for the save button, which exists only on tablets, so it never fires on other
	 * devices.
	 */
	public interface OnDoneClickListener {
		void onDone();
	}

	/**
	 * -------------------------
	 * Widget default attribute functions
	 * -------------------------
	 */
	/**
	 * Getters for marker style attributes
	 */
	public MarkerColor getSelectedColor() {
		// Null before the first setMode. Drawing code reads the packed color through getColor.
		return this.selectedColor;
	}

	/**
	 * Replaced by the mode's saved value on each setMode. Callers read the width through
	 * getThickness.
	 */
	public Thickness getSelectedThickness() {
		return this.selectedThickness;
	}

	/**
	 * BUTT (flat ends) for the marker and ROUND for the pen. Like getSelectedAlpha, it needs a
	 * mode to have been set.
	 */
	public Paint.Cap getPaintCap() {
		if (this.mode.equals(MarkerMode.MARKER)) {
			return Paint.Cap.BUTT;
		} else if (this.mode.equals(MarkerMode.PEN)) {
			return Paint.Cap.ROUND;
		}
		return Paint.Cap.BUTT;
	}

	/**
	 * Checks if the manhattan mode is activated
	 */
	public boolean isManhattanMode() {
		// Loaded per mode from preferences and changed by the straight-line popup.
		return this.manhattanMode;
	}

	/**
	 * Checks if one of the deletion modes are active
	 */
	public boolean isDeleteActive() {
		// Reflects only the delete-single toggle. Delete-all never sets it and acts through
		// onDeleteAllClickListener instead.
		return this.deleteActive;
	}
}
