// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.store;

import com.enaikoon.ag.storage.api.entity.Table;

/** The table definitions of one database. */
public interface TableStore extends TableSource {
    /** The table with the given id, or null. */
    Table getTableById(String tableId);
}
