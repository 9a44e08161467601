// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.exception;

/** The table an entry should go to does not exist. */
public class TableNotFoundException extends Exception {
    public TableNotFoundException(String tableId) {
        super("Table not found: " + tableId);
    }
}
