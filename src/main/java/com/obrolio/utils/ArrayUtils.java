package com.obrolio.utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads the XML attribute map (HashMap<String,String>) that the layout parser stores in each
 * view's tag, plus small string helpers for action and validation definitions.
 */
public class ArrayUtils {

    /**
     * The value of one XML attribute of a view, or null when the tag is not an attribute map or
     * lacks the attribute.
     */
    public static String getTagValue(String key, Object viewTag) {
        if (!(viewTag instanceof Map)) {
            return null;
        }
        Object value = ((Map<?, ?>) viewTag).get(key);
        return value != null ? value.toString() : null;
    }

    public static boolean hasTagKey(String key, Object viewTag) {
        return viewTag instanceof Map && ((Map<?, ?>) viewTag).containsKey(key);
    }

    // "[key" gives "key"
    public static String removeOpeningBracket(String text) {
        return text.startsWith("[") ? text.substring(1) : text;
    }

    // "value]" gives "value"
    public static String removeClosingBracket(String text) {
        return text.endsWith("]") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Splits the text of an attribute map ("{gn:act_validate=[name:X],[a=b], android:id=@+id/y}")
     * into its "key=value" entries. An entry ends where ", " is followed by the next "key=".
     */
    public static ArrayList<String> splitDefinitions(String definitions) {
        String text = definitions.trim();
        if (text.startsWith("{") && text.endsWith("}")) {
            text = text.substring(1, text.length() - 1);
        }
        ArrayList<String> entries = new ArrayList<>();
        for (String entry : text.split(", (?=[\\w:.\\-]+=)")) {
            if (!entry.isEmpty()) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * "key=value" (or "key:value" when there is no '=') as a pair; null when neither separator
     * is present.
     */
    public static AbstractMap.SimpleEntry<String, String> parseEntry(String entry) {
        int index = entry.indexOf('=');
        if (index < 0) {
            index = entry.indexOf(':');
        }
        if (index < 0) {
            return null;
        }
        return new AbstractMap.SimpleEntry<>(entry.substring(0, index).trim(), entry.substring(index + 1));
    }

    // A missing pattern matches every value.
    public static boolean matchesPattern(String regex, String value) {
        return regex == null || Pattern.compile(regex).matcher(value).matches();
    }

    // "@+id/name" gives "name"
    public static String stripIdPrefix(String idName) {
        return idName.replace("@+id/", "");
    }

    /**
     * NFC tag id for display: upper-case hex bytes separated by ':' ("04a1b2" gives "04:A1:B2").
     */
    public static String formatTagId(String rawTagId) {
        String hex = rawTagId.replace(":", "").replace(" ", "").toUpperCase();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (builder.length() > 0) {
                builder.append(':');
            }
            builder.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return builder.toString();
    }

    // Keeps the lines of text that match regex as a whole, each ending with a line break.
    public static String filterLines(String regex, String text) {
        Pattern pattern = Pattern.compile(regex);
        StringBuilder builder = new StringBuilder();
        // SystemLog.dumpLogcat gives null when logcat can't be read: no lines then
        if (text == null) return "";
        for (String line : Arrays.asList(text.split("\\r?\\n"))) {
            if (pattern.matcher(line).matches()) {
                builder.append(line).append('\n');
            }
        }
        return builder.toString();
    }
}
