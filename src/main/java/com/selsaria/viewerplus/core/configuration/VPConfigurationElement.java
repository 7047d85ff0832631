/*
 * Parses one encoded configuration string of the form @kind/value into a typed value, setting at
 * most one is-flag and the matching field. The constructor tries the patterns in a fixed order and
 * hands the string to a handler. The handler strips the prefix, converts the rest and records
 * rawValue and type for getTypeValuePair. Drawable names stay as text and become an id only when
 * drawableValue is called, while string resources are resolved at construction through
 * VPApplication.staticContext.
 */
package com.selsaria.viewerplus.core.configuration;

import android.content.Context;
import android.util.Pair;

import com.selsaria.viewerplus.core.VPApplication;

import java.util.regex.Pattern;

/**
 * This class parses an encoded configuration value and stores it with its type.
 * This currently supports INT / BOOLEAN / FLOAT / STRING / STRING RESOURCE / DRAWABLE / CLASS references
 */
public class VPConfigurationElement {
    private static final String INT_KEY = "@int/";
    private static final String BOOL_KEY = "@bool/";
    private static final String STRING_KEY = "@string/";
    private static final String FLOAT_KEY = "@float/";
    private static final String DRAWABLE_KEY = "@drawable/";
    private static final String STRING_RESOURCE_KEY = "@string_resource/";
    private static final String CLASS_KEY = "@class/";

    private static final String INT_REGEX = "^(@int/\\d+)";
    private static final String BOOL_REGEX = "^(@bool/(true|false))";
    private static final String STRING_REGEX = "^(@string/.*)";
    private static final String FLOAT_REGEX = "^(@float/\\d+\\.?\\d*)";
    private static final String DRAWABLE_REGEX = "^(@drawable/.*)";
    private static final String STRING_RESOURCE_REGEX = "^(@string_resource/.*)";
    private static final String CLASS_REGEX = "^(@class/.*)";

    private static final Pattern INT_PATTERN = Pattern.compile(INT_REGEX);
    private static final Pattern BOOL_PATTERN = Pattern.compile(BOOL_REGEX);
    private static final Pattern STRING_PATTERN = Pattern.compile(STRING_REGEX);
    private static final Pattern FLOAT_PATTERN = Pattern.compile(FLOAT_REGEX);
    private static final Pattern DRAWABLE_PATTERN = Pattern.compile(DRAWABLE_REGEX);
    private static final Pattern STRING_RESOURCE_PATTERN = Pattern.compile(STRING_RESOURCE_REGEX);
    private static final Pattern CLASS_PATTERN = Pattern.compile(CLASS_REGEX);

    private Class<?> type;
    private Object rawValue;

    /**
     * The flags default to false. For null input, or a class that fails to load, every flag stays
     * false and the accessors return 0, 0f, false or null.
     */
    boolean isBool = false;
    private boolean boolValue;
    boolean isString = false;
    private String stringValue;
    boolean isFloat = false;
    private float floatValue;
    boolean isInt = false;
    private int intValue;
    boolean isDrawable = false;
    private String drawableValue;
    boolean isClass = false;
    private Class<?> classValue;

    public VPConfigurationElement(String rawValue) throws Exception {
		// A null value leaves the element empty instead of throwing: toString then gives
		// UnrecognizedValue and getTypeValuePair gives a pair of nulls.
		if (rawValue == null) {
			return;
		}

        if (INT_PATTERN.matcher(rawValue).matches()) {
            handleIntType(rawValue);
        } else if (STRING_PATTERN.matcher(rawValue).matches()) {
            handleStringType(rawValue);
        } else if (BOOL_PATTERN.matcher(rawValue).matches()) {
            handleBoolType(rawValue);
        } else if (FLOAT_PATTERN.matcher(rawValue).matches()) {
            handleFloatType(rawValue);
        } else if (DRAWABLE_PATTERN.matcher(rawValue).matches()) {
            handleDrawableType(rawValue);
        } else if (STRING_RESOURCE_PATTERN.matcher(rawValue).matches()) {
            handleStringResourceType(rawValue);
        } else if (CLASS_PATTERN.matcher(rawValue).matches()) {
            handleClassType(rawValue);
        } else {
            throw new Exception("Illegal value " + rawValue);
        }
    }

    public String stringValue() {
        return stringValue;
    }

    public int intValue() {
        return intValue;
    }

    public boolean boolValue() {
        return boolValue;
    }

    public float floatValue() {
        return floatValue;
    }

    /**
     * Resolves the stored name against the caller's package on each call; getIdentifier returns 0
     * when no drawable of that name exists.
     */
    public int drawableValue(Context context) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(drawableValue, "drawable", packageName);
    }

    public Class<?> classValue() {
        return classValue;
    }

    private void handleIntType(String value) {
        isInt = true;
        // parseInt throws NumberFormatException for digit runs beyond the int range, for example
        // @int/3000000000, and the exception propagates out of the constructor.
        intValue = Integer.parseInt(value.replace(INT_KEY, ""));
        rawValue = intValue;
        type = Integer.class;
    }

    private void handleStringType(String value) {
        isString = true;
        // replace strips the prefix wherever it appears, not only at the start: @string/a@string/b
        // becomes ab.
        stringValue = value.replace(STRING_KEY, "");
        rawValue = stringValue;
        type = String.class;
    }

    private void handleBoolType(String value) {
        isBool = true;
        boolValue = Boolean.parseBoolean(value.replace(BOOL_KEY, ""));
        rawValue = boolValue;
        type = Boolean.class;
    }

    private void handleFloatType(String value) {
        isFloat = true;
        floatValue = Float.parseFloat(value.replace(FLOAT_KEY, ""));
        rawValue = floatValue;
        type = Float.class;
    }

    private void handleDrawableType(String value) {
        isDrawable = true;
        drawableValue = value.replace(DRAWABLE_KEY, "");
        rawValue = drawableValue;
        // type is Integer.class while rawValue holds the drawable name, so the pair from
        // getTypeValuePair carries the name; drawableValue(Context) gives the id.
        type = Integer.class;
    }

    private void handleStringResourceType(String value) {
        isString = true;
        String resourceName = value.replace(STRING_RESOURCE_KEY, "");
        String packageName = VPApplication.staticContext.getPackageName();
        // VPApplication.staticContext must be set before this element is built. An unknown name
        // gives id 0, and getString(0) throws Resources.NotFoundException out of the constructor.
        int resourceId = VPApplication.staticContext.getResources().getIdentifier(resourceName, "string", packageName);
        stringValue = VPApplication.staticContext.getResources().getString(resourceId);
        rawValue = stringValue;
        type = String.class;
    }

    /**
     * If the class cannot be loaded, the stack trace is printed and classValue, rawValue and type
     * all stay null while isClass stays false.
     */
    private void handleClassType(String value) {
        String className = value.replace(CLASS_KEY, "");
        try {
            classValue = Class.forName(className);
            isClass = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        rawValue = classValue;
        type = classValue;
    }

    public boolean isBool() {
        return isBool;
    }

    public boolean isString() {
        return isString;
    }

    public boolean isFloat() {return isFloat;}

    public boolean isInt() {return isInt;}

    public boolean isClass() {return isClass;}

    @Override
    public String toString() {
        // Drawable elements set no flag tested here, so they print UnrecognizedValue. String
        // resources print their resolved text through the isString branch.
        if (isInt) {
            return intValue + "\n";
        } else if (isFloat) {
            return floatValue + "\n";
        } else if (isBool) {
            return boolValue + "\n";
        } else if (isString) {
            return stringValue + "\n";
        } else if (isClass) {
            // classValue is non-null here, since isClass is only set once the class has loaded.
            return classValue.getName() + "\n";
        }
        return "UnrecognizedValue\n";
    }

    public Pair<Class<?>, Object> getTypeValuePair() {
        return new Pair<Class<?>, Object>(type, rawValue);
    }
}
