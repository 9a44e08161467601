// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.forms;

/** How a configured query's map function combines its key columns. */
public enum ViewType {
    AND, OR, INDEX, NFZEVENTCUSTOM;

    /** The constant named by the value, ignoring case; null for an unknown value. */
    public static ViewType getEnumByValue(String value) {
        for (ViewType type : values()) {
            if (type.name().equalsIgnoreCase(value)) return type;
        }
        return null;
    }
}
