package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;
import android.util.Patterns;

public class EmailUtil {

    /**
     * Checks the form of an email address.
     *
     * @param email      the address; surrounding spaces are ignored
     * @param allowEmpty true accepts an empty or null address as valid
     * @return a message telling what is wrong, for TextView.setError, or null when the address is
     * valid
     */
    public static String validateEmailAddress(String email, boolean allowEmpty) {
        String address = email == null ? "" : email.trim();
        if (address.isEmpty()) {
            return allowEmpty ? null : "Please enter an email address.";
        }
        for (int i = 0; i < address.length(); i++) {
            if (Character.isWhitespace(address.charAt(i))) {
                return "An email address cannot contain spaces.";
            }
        }
        int at = address.indexOf('@');
        if (at < 0 || at != address.lastIndexOf('@')) {
            return "An email address must contain exactly one @ sign.";
        }
        if (at == 0) {
            return "The part before the @ sign is missing.";
        }
        String domain = address.substring(at + 1);
        if (TextUtils.isEmpty(domain)) {
            return "The domain after the @ sign is missing.";
        }
        int lastDot = domain.lastIndexOf('.');
        if (lastDot <= 0 || lastDot == domain.length() - 1 || domain.contains("..")) {
            return "The domain after the @ sign must look like example.com.";
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            return "'" + address + "' is not a valid email address.";
        }
        return null;
    }
}
