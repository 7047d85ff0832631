package com.selsaria.viewerplus.core.utils;

/**
 * Helper class for string checks
 */
public final class VPStringUtilities {

    private VPStringUtilities() {
    }

    /**
     * @return true if s is not null and, leading and trailing blanks removed, has at least
     * minLength characters
     */
    public static boolean checkString(String s, int minLength) {
        // "  ab " passes for minLength 2; "   " fails even for minLength 1.
        return s != null && s.trim().length() >= minLength;
    }

    /**
     * @return true if s is not empty and made of digits only (no sign, no blanks)
     */
    public static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Character.isDigit also accepts digits of other scripts, not only 0-9.
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the part of s after the last separator, or s itself when it holds no separator,
     * e.g. "a/b/c.png" gives "c.png" for "/"
     */
    public static String getLastElementAfterSplitByChar(String s, String separator) {
        int index = s.lastIndexOf(separator);
        // The whole separator is skipped, so longer ones work: "a--b" with "--" gives "b".
        return index < 0 ? s : s.substring(index + separator.length());
    }
}
