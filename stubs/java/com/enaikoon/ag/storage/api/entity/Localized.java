// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity;

import java.util.Map;

/** Picks a localized text: the exact locale ("de_AT"), then its language ("de"), then the fallback. */
public final class Localized {
    private Localized() {
    }

    public static String pick(Map<String, ?> texts, String localeCode, String fallback) {
        if (texts == null || localeCode == null) return fallback;
        Object text = texts.get(localeCode);
        if (text == null) text = texts.get(localeCode.split("[_-]")[0]);
        return text != null ? text.toString() : fallback;
    }
}
