package com.ixdaren.mobileehr.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops every typed or pasted character that is not in the allowed set. The set is a plain list
 * of characters (e.g. ".0123456789"), not a regular expression.
 */
public class AllowedCharsInputFilter implements InputFilter {

    private final String _allowedChars;

    public AllowedCharsInputFilter(String allowedChars) {
        _allowedChars = allowedChars == null ? "" : allowedChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        boolean allKept = true;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (_allowedChars.indexOf(c) >= 0) {
                kept.append(c);
            } else {
                allKept = false;
            }
        }
        if (allKept) {
            return null; // accept the input unchanged
        }
        return kept;
    }
}
