// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.helpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Table ids as documents carry them in "$tableId":
 * {@code <namespace><company>__<appId>__<normalized name>}. A normalized name keeps letters,
 * digits and '_' and turns every other character into '_'. A normalized name longer than
 * {@link #MAX_LENGTH} is replaced by its short form.
 */
public final class CouchRegistry {
    public static final int MAX_LENGTH = 120;
    private static String namespace = "";

    private CouchRegistry() {
    }

    /** Sets the namespace that every table id starts with ("" for none). */
    public static void initialize(String tableIdNamespace) {
        namespace = tableIdNamespace == null ? "" : tableIdNamespace;
    }

    public static String normalizeTableId(String tableId) {
        return tableId.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /** The first 79 characters of the normalized id, '_' and the SHA-1 of the id in hex. */
    public static String getShortTableId(String tableId) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(tableId.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return normalizeTableId(tableId).substring(0, 79) + "_" + hex;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The id of the table with the given name in the company's app. */
    public static String getTableId(String company, String appId, String tableName) {
        String name = normalizeTableId(tableName);
        return namespace + company + "__" + appId + "__" + (name.length() <= MAX_LENGTH ? name : getShortTableId(tableName));
    }
}
