// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.exception;

import java.util.List;

/** Another entry of the table already holds the values of a unique column or unique-key group. */
public class NotUniqueException extends Exception {
    private final List<String> fields;

    public NotUniqueException(List<String> fields) {
        super("Not unique: " + fields);
        this.fields = fields;
    }

    public List<String> getFields() { return fields; }
}
