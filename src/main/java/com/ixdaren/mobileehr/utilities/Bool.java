package com.ixdaren.mobileehr.utilities;

import java.util.Locale;

/**
 * Null-safe tests of Boolean values. A null Boolean counts as false.
 */
public class Bool {

    public static boolean isTrue(Boolean value) {
        return value != null && value;
    }

    public static boolean isNullOrFalse(Boolean value) {
        return value == null || !value;
    }

    /**
     * "true", "yes", "y" and "1" (any case, surrounding spaces ignored) give true; anything else,
     * including null, gives false.
     */
    public static boolean booleanFromString(String value) {
        if (value == null) {
            return false;
        }
        String s = value.trim().toLowerCase(Locale.US);
        return s.equals("true") || s.equals("yes") || s.equals("y") || s.equals("1");
    }
}
