package com.obrolio.services;

/**
 * Global state of the background work: whether the database views are being re-indexed.
 */
public class ServiceState {
    private static volatile boolean reindexing = false;

    public static boolean isReindexing() {
        return reindexing;
    }

    public static void setReindexing(boolean reindexing) {
        ServiceState.reindexing = reindexing;
    }
}
