/*
 * Converts layout dimension text to whole pixels. A regex splits the text into a number and an
 * optional unit, the unit is mapped to a TypedValue unit, and applyDimension scales the number by
 * the given DisplayMetrics before rounding.
 */
package com.obrolio.utils;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dimension text of the layouts ("5dp", "12sp", "3px", "2mm", "1in", "4pt") in pixels.
 */
public class TableBootstrap {

    /**
     * The number needs a digit after any decimal point, so ".5dp" matches but "5.dp" gives 0.
     * Units are case-sensitive, so "5DP" also gives 0.
     */
    private static final Pattern DIMENSION = Pattern.compile("\\s*(-?[0-9]*\\.?[0-9]+)\\s*(dp|dip|sp|px|pt|mm|in)?\\s*");

    // A plain number counts as pixels; text that is no dimension gives 0.
    public static int toPixels(String dimension, DisplayMetrics metrics) {
        Matcher matcher = DIMENSION.matcher(dimension);
        if (!matcher.matches()) {
            return 0;
        }
        float value = Float.parseFloat(matcher.group(1));
        String unit = matcher.group(2) == null ? "px" : matcher.group(2);
        int typedUnit;
        switch (unit) {
            case "dp":
            case "dip":
                typedUnit = TypedValue.COMPLEX_UNIT_DIP;
                break;
            case "sp":
                typedUnit = TypedValue.COMPLEX_UNIT_SP;
                break;
            case "pt":
                typedUnit = TypedValue.COMPLEX_UNIT_PT;
                break;
            case "mm":
                typedUnit = TypedValue.COMPLEX_UNIT_MM;
                break;
            case "in":
                typedUnit = TypedValue.COMPLEX_UNIT_IN;
                break;
            default:
                typedUnit = TypedValue.COMPLEX_UNIT_PX;
        }
        // With density 2.0, "5dp" gives 10.0, which rounds to 10, and "1.25dp" gives 2.5, which
        // Math.round rounds up to 3.
        return Math.round(TypedValue.applyDimension(typedUnit, value, metrics));
    }
}
