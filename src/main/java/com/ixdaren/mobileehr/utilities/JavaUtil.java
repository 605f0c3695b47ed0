package com.ixdaren.mobileehr.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Plain Java helpers for parsing, trimming and converting values.
 */
public class JavaUtil {

    /**
     * Null when the text is null or not a whole number. Surrounding spaces are ignored.
     */
    public static Integer tryParseInt(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null when the text is null or not a whole number. Surrounding spaces are ignored.
     */
    public static Long tryParseLong(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null when the text is null or not a number.
     *
     * @param invariant true parses the invariant form ("1234.5", as Double.parseDouble does); false
     *                  parses the device locale's number format (e.g. "1.234,5" in German).
     */
    public static Double tryParseDouble(String s, boolean invariant) {
        if (s == null) {
            return null;
        }
        String text = s.trim();
        if (invariant) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ParsePosition position = new ParsePosition(0);
        Number number = NumberFormat.getInstance().parse(text, position);
        return (number == null || position.getIndex() != text.length()) ? null : number.doubleValue();
    }

    /**
     * Invariant form without a trailing ".0", so that Double.parseDouble reads it back unchanged:
     * 8.0 gives "8", 2.5 gives "2.5".
     */
    public static String formatDoubleAsString(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Like Math.toIntExact (API 24 and later): throws ArithmeticException when the value does not
     * fit in an int.
     */
    public static int toIntExact(long value) {
        if ((int) value != value) {
            throw new ArithmeticException("integer overflow");
        }
        return (int) value;
    }

    /**
     * Null-safe String.trim.
     */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Removes from the end of s every trailing character that is in chars.
     */
    public static String trimEnd(String s, String chars) {
        if (s == null || chars == null) {
            return s;
        }
        int end = s.length();
        while (end > 0 && chars.indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Removes from both ends of s every character that is in chars.
     */
    public static String strip(String s, String chars) {
        if (s == null || chars == null) {
            return s;
        }
        int start = 0;
        while (start < s.length() && chars.indexOf(s.charAt(start)) >= 0) {
            start++;
        }
        return trimEnd(s.substring(start), chars);
    }

    /**
     * True when s is null or holds only whitespace characters.
     */
    public static boolean isWhitespace(String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String extractDigits(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String extractAlphaNumericCharacters(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String getStringFromStream(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Keeps the first occurrence of each value, in the original order.
     */
    public static String[] removeDuplicates(String[] values) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String value : values) {
            set.add(value);
        }
        return set.toArray(new String[0]);
    }

    public static float[] convertToFloatArray(List<Float> list) {
        float[] result = new float[list.size()];
        for (int i = 0; i < result.length; i++) {
            Float value = list.get(i);
            result[i] = value == null ? 0f : value;
        }
        return result;
    }
}
