package com.obrolio.utils;

import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.storage.GnValue;

/**
 * Value comparison for the comparator validator: a widget's value against a target widget's.
 */
public class ComparatorUtils {

    public enum ComparatorType {
        EQUAL("equal"), NOT_EQUAL("notEqual"), LESS("less"), LESS_OR_EQUAL("lessOrEqual"),
        GREATER("greater"), GREATER_OR_EQUAL("greaterOrEqual");

        private final String name;

        ComparatorType(String name) {
            this.name = name;
        }

        // The comparator named in a definition ("equal", "lessOrEqual", ...), null when unknown
        public static ComparatorType fromName(String name) {
            for (ComparatorType type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return null;
        }

        // String key of the comparator's display name, "@string/$comparator_<name>"; "" for none
        public static String toName(ComparatorType type) {
            return type == null ? "" : "@string/$comparator_" + type.name;
        }
    }

    /**
     * Whether value relates to target as type says. Numbers (also numeric text) compare by
     * value, dates and times by instant, anything else as text. With a regex pattern (built
     * from pattern widgets) EQUAL means the value's text matches it and NOT_EQUAL that it does
     * not. Without a target widget there is nothing to compare and the value passes; an unknown
     * comparator fails.
     */
    public static boolean compare(ComparatorType type, String regexPattern, GnValue value, GnValue target) {
        if (type == null) {
            return false;
        }
        if (regexPattern != null && (type == ComparatorType.EQUAL || type == ComparatorType.NOT_EQUAL)) {
            Object raw = value.getValue();
            boolean matches = String.valueOf(raw instanceof DtText ? ((DtText) raw).getText() : key(value))
                    .matches(regexPattern);
            return type == ComparatorType.EQUAL ? matches : !matches;
        }
        if (target == null) {
            return true;
        }
        Object left = key(value);
        Object right = key(target);
        if (left == null || right == null) {
            boolean same = left == right;
            return type == ComparatorType.EQUAL ? same : type == ComparatorType.NOT_EQUAL && !same;
        }
        int order = left instanceof Double && right instanceof Double
                ? Double.compare((Double) left, (Double) right)
                : left.toString().compareTo(right.toString());
        switch (type) {
            case EQUAL:
                return order == 0;
            case NOT_EQUAL:
                return order != 0;
            case LESS:
                return order < 0;
            case LESS_OR_EQUAL:
                return order <= 0;
            case GREATER:
                return order > 0;
            default:
                return order >= 0;
        }
    }

    // The value as Double (numbers, numeric text, dates and times as milliseconds) or as text
    private static Object key(GnValue gnValue) {
        Object value = gnValue.getValue();
        if (value instanceof DtNumber) {
            return ((DtNumber) value).getNumber();
        } else if (value instanceof DtDate) {
            return (double) ((DtDate) value).getDate();
        } else if (value instanceof DtDateTime) {
            return (double) ((DtDateTime) value).getDateTime();
        } else if (value instanceof DtTime) {
            return (double) ((DtTime) value).getTime();
        } else if (value instanceof DtText) {
            String text = ((DtText) value).getText();
            if (text != null && NumberUtils.isNumeric(text.replace(",", "."))) {
                return Double.parseDouble(text.replace(",", ".").trim());
            }
            return text;
        }
        return value != null ? value.toString() : null;
    }
}
