/*
 * Implements a reading-options panel that keeps the current font size level, font family, text
 * style, colors and day or night mode in fields, marks the matching views as selected, and reports
 * each change to a Controller. setController is the entry point: it picks the SharedPreferences
 * file, loads stored values, applies each one to the controller and wires the click and radio
 * listeners. init runs it once with a controller that does nothing, so the panel works before the
 * owner supplies one. Changes stay in memory until savePreferences writes them back to the same
 * file.
 */
package com.selsaria.viewerplus.application.richtext.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.utils.VPGraphicUtils;

public class RichTextSettingsPopup extends LinearLayout {

    /**
     * Font choices offered by the panel; getValue returns the string held by each constant, while
     * preferences store the constant's name.
     */
    public enum FontFamily {
        SANS_SERIF("helvetica"),
        SERIF("garamond"),
        EASY_READING("easyReading");

        String value;

        FontFamily(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public enum FontStyle {
        NORMAL,
        LOWERCASE,
        UPPERCASE
    }

    /**
     * Size steps in order; a level's ordinal is also the index of its button in the radio group,
     * so these constants and the layout's buttons must keep the same order and count. zoomLevel
     * holds the percentage for each step, from 70 for A to 140 for G.
     */
    public enum FontSizeLevel {
        A(70),
        B(80),
        C(90),
        D(100),
        E(110),
        F(120),
        G(140),;

        int zoomLevel;

        FontSizeLevel(int zoomLevel) {
            this.zoomLevel = zoomLevel;
        }

        /**
         * Steps one level down and stops at the first: decrease(D) gives C, decrease(A) gives A.
         */
        public static FontSizeLevel decrease(FontSizeLevel current) {
            int ordinal = current.ordinal();
            if (ordinal >= 1) {
                return FontSizeLevel.values()[ordinal - 1];
            } else {
                return current;
            }
        }

        /**
         * Steps one level up and stops at the last: increase(F) gives G, increase(G) gives G.
         */
        public static FontSizeLevel increase(FontSizeLevel current) {
            int ordinal = current.ordinal();
            if (ordinal < FontSizeLevel.values().length - 1) {
                return FontSizeLevel.values()[ordinal + 1];
            } else {
                return current;
            }
        }

        public int getZoomLevel() {
            return this.zoomLevel;
        }
    }

    /**
     * Preference keys and the values used when a key is missing; size level, family and style are
     * stored by enum name, since these enums keep the default toString.
     */
    private static final String PREF_FONT_SIZE_LEVEL = "font_size_level";
    private static final FontSizeLevel DEFAULT_FONT_SIZE_LEVEL = FontSizeLevel.D;

    private static final String PREF_FONT_FAMILY = "font_family";
    private static final FontFamily DEFAULT_FONT_FAMILY = FontFamily.EASY_READING;

    private static final String PREF_FONT_STYLE = "font_style";
    private static final FontStyle DEFAULT_FONT_STYLE = FontStyle.NORMAL;

    private static final String PREF_FONT_COLOR = "font_color";
    private static final String DEFAULT_FONT_COLOR = "#000000";

    private static final String PREF_BACKGROUND_COLOR = "background_color";
    private static final String DEFAULT_BACKGROUND_COLOR = "#FFFFFF";

    private static final String PREF_NIGHT_MODE = "night_mode";
    private static final boolean DEFAULT_NIGHT_MODE = false;

    /**
     * Default preferences file, used by init; a caller can name another file in setController.
     */
    public static final String PREFS_RICHTEXT_OPTIONS = "richtext_txt_opt_prefs";

    /**
     * Current selections start at the defaults and are overwritten by loadPreferences when
     * setController runs.
     */
    private FontSizeLevel mCurrentFontSizeLevel = DEFAULT_FONT_SIZE_LEVEL;
    private RadioGroup fontSizeRadioGroup;
    private ImageButton decreaseFont, increaseFont;

    private FontFamily mCurrentFontFamily = DEFAULT_FONT_FAMILY;

    private TextView fontSansSerif, fontSerif, fontEasyReading;

    private FontStyle mCurrentFontStyle = DEFAULT_FONT_STYLE;
    private TextView styleNormal, styleLowerCase, styleUpperCase;

    private ImageView mDayMode, mNightMode;
    private LinearLayout mainContainer;

    /**
     * Receives every change; init sets it before anything else reads it, with a controller that
     * ignores all calls.
     */
    protected Controller mController;

    protected String mCurrentFontColor = DEFAULT_FONT_COLOR;

    protected String mCurrentBackgroundColor = DEFAULT_BACKGROUND_COLOR;

    protected boolean mCurrentNightMode = DEFAULT_NIGHT_MODE;

    private String mPreferences = PREFS_RICHTEXT_OPTIONS;

    private Context context;

    /**
     * Callbacks the panel fires when the user or loaded preferences change a setting.
     */
    public interface Controller {
        void onTtsSelected();

        void onFontSizeChanged(FontSizeLevel level);

        void onFontFamilyChanged(FontFamily font);

        void onFontStyleChanged(FontStyle style);

        void onFontAndBackgroundColorChange(String fontColor, String backgroundColor);
    }

    public RichTextSettingsPopup(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    public RichTextSettingsPopup(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public RichTextSettingsPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Inflates the layout into this view, so each id looked up below must exist in that layout.
     */
    public void init(Context context) {
        inflate(context, R.layout.view_richtext_options, this);

        fontSizeRadioGroup = findViewById(R.id.font_size_radio_group);
        decreaseFont = findViewById(R.id.richtext_font_size_decrease);
        increaseFont = findViewById(R.id.richtext_font_size_increase);

        fontSansSerif = findViewById(R.id.text_option_font_sans_serif);
        fontSerif = findViewById(R.id.text_option_font_serif);
        fontEasyReading = findViewById(R.id.text_option_font_easyreading);

        styleNormal = findViewById(R.id.text_option_font_normal);
        styleLowerCase = findViewById(R.id.text_option_font_lowercase_normal);
        styleUpperCase = findViewById(R.id.text_option_font_uppercase);

        mDayMode = findViewById(R.id.text_option_day_mode);
        mNightMode = findViewById(R.id.text_option_night_mode);

        mainContainer = findViewById(R.id.main_container);

        // Initialize with default $mController and preferences $mPreferences
        setController(new Controller() {
            @Override
            public void onTtsSelected() {
            }

            @Override
            public void onFontSizeChanged(FontSizeLevel level) {
            }

            @Override
            public void onFontFamilyChanged(FontFamily font) {
            }

            @Override
            public void onFontStyleChanged(FontStyle style) {
            }

            @Override
            public void onFontAndBackgroundColorChange(String fontColor, String backgroundColor) {
            }
        }, PREFS_RICHTEXT_OPTIONS);

        // By now setController has loaded mCurrentNightMode, so this picks the popup colors and
        // the selected mode button from the stored value.
        if (mCurrentNightMode) {
            setupPopupColor(false);
            mDayMode.setSelected(false);
            mNightMode.setSelected(true);
        } else {
            setupPopupColor(true);
            mDayMode.setSelected(true);
            mNightMode.setSelected(false);
        }
    }

    /**
     * Passes true for day mode and false for night mode to the color inversion of the main
     * container.
     */
    private void setupPopupColor(boolean positive) {
        VPGraphicUtils.invertViewColor(mainContainer, positive);
    }

    private void initUI() {
        // These three calls report the current size, style and family to the controller and mark
        // the matching views before any listener is attached.
        setFontSize(mCurrentFontSizeLevel);
        setFontStyle(mCurrentFontStyle);
        setFontFamily(mCurrentFontFamily);

        // Checks the radio button for the current level; performClick on a button that is already
        // checked changes nothing.
        setCheckedAtPosition(mCurrentFontSizeLevel.ordinal());

        fontSansSerif.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontFamily(FontFamily.SANS_SERIF);
            }
        });

        fontSerif.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontFamily(FontFamily.SERIF);
            }
        });

        fontEasyReading.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontFamily(FontFamily.EASY_READING);
            }
        });

        styleUpperCase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontStyle(FontStyle.UPPERCASE);
            }
        });
        styleLowerCase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontStyle(FontStyle.LOWERCASE);
            }
        });
        styleNormal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontStyle(FontStyle.NORMAL);
            }
        });

        // Turns the checked button back into a level by its index among the group's children, so
        // the fourth child gives D; this is the path by which the plus and minus buttons reach the
        // controller.
        fontSizeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int positionForId = getPositionForId(checkedId);
                FontSizeLevel fontSizeForPosition = FontSizeLevel.values()[positionForId];
                setFontSize(fontSizeForPosition);
            }
        });

        // The plus and minus buttons only move the radio check; the radio listener then calls
        // setFontSize. At G the matching button is already checked, so nothing is reported.
        increaseFont.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseFontSize();
            }
        });

        decreaseFont.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseFontSize();
            }
        });

        if (mNightMode != null) {
            mNightMode.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNightMode();
                }
            });
        }

        if (mDayMode != null) {
            mDayMode.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDayMode();
                }
            });
        }
    }

    private void loadPreferences() {
        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(mPreferences, Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException when a stored name matches no constant, for
        // example after a constant is renamed; missing keys fall back to the defaults.
        mCurrentFontSizeLevel = FontSizeLevel.valueOf(prefs.getString(PREF_FONT_SIZE_LEVEL, DEFAULT_FONT_SIZE_LEVEL.toString()));
        mCurrentFontFamily = FontFamily.valueOf(prefs.getString(PREF_FONT_FAMILY, DEFAULT_FONT_FAMILY.toString()));
        mCurrentFontStyle = FontStyle.valueOf(prefs.getString(PREF_FONT_STYLE, DEFAULT_FONT_STYLE.toString()));
        mCurrentFontColor = prefs.getString(PREF_FONT_COLOR, DEFAULT_FONT_COLOR);
        mCurrentBackgroundColor = prefs.getString(PREF_BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR);
        mCurrentNightMode = prefs.getBoolean(PREF_NIGHT_MODE, DEFAULT_NIGHT_MODE);

        XRLog.d("Preferences loaded: " + mCurrentFontFamily + " - " + mCurrentFontSizeLevel + " - " + mCurrentFontStyle);
    }

    /**
     * Writes every current value to the file chosen in setController; commit writes synchronously
     * on the calling thread.
     */
    public void savePreferences() {
        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(mPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(PREF_FONT_SIZE_LEVEL, mCurrentFontSizeLevel.toString());
        editor.putString(PREF_FONT_FAMILY, mCurrentFontFamily.toString());
        editor.putString(PREF_FONT_STYLE, mCurrentFontStyle.toString());
        editor.putString(PREF_FONT_COLOR, mCurrentFontColor);
        editor.putString(PREF_BACKGROUND_COLOR, mCurrentBackgroundColor);
        editor.putBoolean(PREF_NIGHT_MODE, mCurrentNightMode);

        editor.commit();

        XRLog.d("Preferences saved: " + mCurrentFontFamily + " - " + mCurrentFontSizeLevel + " - " + mCurrentFontStyle);
    }

    public FontFamily getFontFamily() {
        return mCurrentFontFamily;
    }

    public FontStyle getFontStyle() {
        return mCurrentFontStyle;
    }

    public FontSizeLevel getFontSizeLevel() {
        return mCurrentFontSizeLevel;
    }

    public String getFontColor() {
        return mCurrentFontColor;
    }

    public String getBackgroundColor() {
        return mCurrentBackgroundColor;
    }

    protected void setFontStyle(FontStyle style) {
        XRLog.d("setFontStyle: " + style);
        // Exactly one of the three style views ends up selected; the field and the controller are
        // updated after the views.
        switch (style) {
            case LOWERCASE: {
                styleLowerCase.setSelected(true);
                styleNormal.setSelected(false);
                styleUpperCase.setSelected(false);
            }
            break;
            case UPPERCASE: {
                styleUpperCase.setSelected(true);
                styleNormal.setSelected(false);
                styleLowerCase.setSelected(false);
            }
            break;
            case NORMAL: {
                styleNormal.setSelected(true);
                styleLowerCase.setSelected(false);
                styleUpperCase.setSelected(false);
            }
            break;
        }
        mCurrentFontStyle = style;
        mController.onFontStyleChanged(mCurrentFontStyle);
    }

    protected void setFontFamily(FontFamily family) {
        XRLog.d("setFontFamily: " + family);
        // Same pattern as setFontStyle, for the three font views.
        switch (family) {
            case EASY_READING: {
                fontEasyReading.setSelected(true);
                fontSerif.setSelected(false);
                fontSansSerif.setSelected(false);
            }
            break;
            case SANS_SERIF: {
                fontSansSerif.setSelected(true);
                fontSerif.setSelected(false);
                fontEasyReading.setSelected(false);
            }
            break;
            case SERIF: {
                fontSerif.setSelected(true);
                fontSansSerif.setSelected(false);
                fontEasyReading.setSelected(false);
            }
            break;
        }
        mCurrentFontFamily = family;
        mController.onFontFamilyChanged(mCurrentFontFamily);
    }

    /**
     * Records the level and reports it without moving the radio check; callers that need the check
     * moved use setCheckedAtPosition.
     */
    protected void setFontSize(FontSizeLevel size) {
        XRLog.d("setFontSize: " + size);
        mCurrentFontSizeLevel = size;
        mController.onFontSizeChanged(mCurrentFontSizeLevel);
    }

    /**
     * The new level is stored before the click, so the radio listener's setFontSize call records
     * the same level and reports it.
     */
    protected void increaseFontSize() {
        mCurrentFontSizeLevel = FontSizeLevel.increase(mCurrentFontSizeLevel);
        XRLog.d("increased to " + mCurrentFontSizeLevel);
        setCheckedAtPosition(mCurrentFontSizeLevel.ordinal());
    }

    protected void decreaseFontSize() {
        mCurrentFontSizeLevel = FontSizeLevel.decrease(mCurrentFontSizeLevel);
        XRLog.d("decreased to " + mCurrentFontSizeLevel);
        setCheckedAtPosition(mCurrentFontSizeLevel.ordinal());
    }

    /**
     * Clicking the child at this index checks it and fires the group's listener; the index must be
     * within the group's children, or getChildAt returns null.
     */
    protected void setCheckedAtPosition(int position) {
        fontSizeRadioGroup.getChildAt(position).performClick();
    }

    /**
     * Returns -1 when no child has this id, for example when the group reports that no button is
     * checked.
     */
    protected int getPositionForId(int checkedId) {
        View radioButton = fontSizeRadioGroup.findViewById(checkedId);
        return fontSizeRadioGroup.indexOfChild(radioButton);
    }

    /**
     * Day mode sets black text on white, replacing any colors loaded from preferences; the change
     * stays in memory until savePreferences runs.
     */
    protected void setDayMode() {
        XRLog.d("setDayMode");
        mCurrentBackgroundColor = "#FFFFFF";
        mCurrentFontColor = "#000000";
        mController.onFontAndBackgroundColorChange(mCurrentFontColor, mCurrentBackgroundColor);
        mDayMode.setSelected(true);
        mNightMode.setSelected(false);

        mCurrentNightMode = false;
        setupPopupColor(true);
    }

    /**
     * Night mode is the reverse: white text on black, with the popup colors inverted.
     */
    protected void setNightMode() {
        XRLog.d("setNightMode");
        mCurrentBackgroundColor = "#000000";
        mCurrentFontColor = "#FFFFFF";
        mController.onFontAndBackgroundColorChange(mCurrentFontColor, mCurrentBackgroundColor);
        mDayMode.setSelected(false);
        mNightMode.setSelected(true);

        mCurrentNightMode = true;
        setupPopupColor(false);
    }

    /**
     * Order matters: the file name is set before loading, and loading comes before initUI so the
     * views and the controller get stored values. initUI reports no colors, so the last line sends
     * them. Calling again re-reads preferences and replaces every listener.
     */
    public void setController(Controller controller, String preferences) {
        mPreferences = preferences;
        this.mController = controller;
        loadPreferences();
        initUI();

        mDayMode.setSelected(!mCurrentNightMode);
        mNightMode.setSelected(mCurrentNightMode);
        setupPopupColor(!mCurrentNightMode);
        mController.onFontAndBackgroundColorChange(mCurrentFontColor, mCurrentBackgroundColor);
    }

    public Controller getController() {
        return this.mController;
    }
}
