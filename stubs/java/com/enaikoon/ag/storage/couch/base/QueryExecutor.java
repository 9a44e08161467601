// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.base;

import com.couchbase.lite.Database;

/** Gives the base stores the Couchbase Lite database their queries and attachment reads run on. */
public interface QueryExecutor {
    Database getDatabase();
}
