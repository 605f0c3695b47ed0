package com.ixdaren.mobileehr.utilities;

import java.util.Comparator;

/**
 * Helpers for multi-select (toggle button) questions.
 */
public final class MultiSelectUtil {

    private MultiSelectUtil() {
    }

    /**
     * Orders multi-select choices alphabetically, ignoring case and the blanks the comma-separated
     * options keep around each choice (" b" sorts with "b"). Ties fall back to the exact text, so
     * the order is stable for equal-looking choices.
     *
     * @return the comparator
     */
    public static Comparator<String> getMultiSelectStringComparator() {
        return new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                String left = lhs == null ? "" : lhs.trim();
                String right = rhs == null ? "" : rhs.trim();
                int result = left.compareToIgnoreCase(right);
                if (result == 0) {
                    result = (lhs == null ? "" : lhs).compareTo(rhs == null ? "" : rhs);
                }
                return result;
            }
        };
    }
}
