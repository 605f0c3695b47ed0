package com.ixdaren.mobileehr.utilities;

import java.security.SecureRandom;

public class PasswordGenerator {

    // Letters and digits that are hard to confuse when read aloud or copied by hand (no 0/O, 1/l/I).
    private static final String CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A random password of minLength to maxLength characters (both inclusive).
     */
    public static String Generate(int minLength, int maxLength) {
        if (minLength < 1 || maxLength < minLength) {
            throw new IllegalArgumentException("invalid password length range " + minLength + ".." + maxLength);
        }
        int length = minLength + RANDOM.nextInt(maxLength - minLength + 1);
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
