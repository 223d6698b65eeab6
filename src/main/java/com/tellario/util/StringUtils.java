/*
 * String checks that accept null without throwing.
 */
package com.tellario.util;

import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern ALPHA_NUMERIC_WITH_UNDERSCORE = Pattern.compile("[A-Za-z0-9_]+");

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * matches() requires the whole string to fit the pattern, and the + needs at least one
     * character. So "a_1" passes, while "" and "a-1" fail.
     */
    public static boolean isAlphaNumericWithUnderscore(String value) {
        return value != null && ALPHA_NUMERIC_WITH_UNDERSCORE.matcher(value).matches();
    }
}
