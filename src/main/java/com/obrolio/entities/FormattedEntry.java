package com.obrolio.entities;

import java.util.Map;

/**
 * Fills a format text in which "{key}" stands for the entry's value under key; a missing value
 * gives "".
 */
final class FormattedEntry
{
    private FormattedEntry() {}

    static String format(String format, Map<String, Object> entry) {
        String text = format;
        for (Map.Entry<String, Object> e : entry.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue().toString());
        }
        return text.replaceAll("\\{[A-Za-z]+\\}", "");
    }
}
