package com.ixdaren.mobileehr.utilities;

import android.os.Looper;

import java.util.List;

public class Util {

    /**
     * Null gives 0.
     */
    public static int getValueOrDefault(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * Null gives 0.
     */
    public static float getValueOrDefault(Float value) {
        return value == null ? 0f : value;
    }

    /**
     * Null gives false.
     */
    public static boolean getValueOrDefault(Boolean value) {
        return value != null && value;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * The English ordinal of a number: 1st, 2nd, 3rd, 4th ... 11th, 12th, 13th ... 21st, 22nd.
     */
    public static String getNumberString(int number) {
        int lastTwo = Math.abs(number) % 100;
        String suffix;
        if (lastTwo >= 11 && lastTwo <= 13) {
            suffix = "th";
        } else {
            switch (lastTwo % 10) {
                case 1: suffix = "st"; break;
                case 2: suffix = "nd"; break;
                case 3: suffix = "rd"; break;
                default: suffix = "th"; break;
            }
        }
        return number + suffix;
    }

    /**
     * Null for a null or empty list.
     */
    public static <T> T getFirstOrNull(List<T> list) {
        return (list == null || list.isEmpty()) ? null : list.get(0);
    }
}
