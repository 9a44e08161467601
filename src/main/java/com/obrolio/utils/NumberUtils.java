package com.obrolio.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberUtils {

    // A decimal number such as "12", "-3.5" or "1e3"; null, empty text and "NaN" are not.
    public static boolean isNumeric(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            return !Double.isNaN(Double.parseDouble(text.trim()));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isInteger(String text) {
        if (text == null) {
            return false;
        }
        try {
            Long.parseLong(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Formats number text with a DecimalFormat pattern such as "0.00" ("3.14159" gives "3.14"),
     * with '.' as decimal separator. Without a pattern, or for text that is not a number, the
     * text is returned as given.
     */
    public static String formatNumber(String pattern, String number) {
        if (pattern == null || pattern.isEmpty() || !isNumeric(number)) {
            return number;
        }
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(Double.parseDouble(number.trim()));
    }
}
