// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.store;

import com.enaikoon.ag.storage.api.entity.Table;

/** Looks up a table definition by company, app and table name; null when there is none. */
public interface TableSource {
    Table getTableByCompanyAndAppIdAndName(String company, String appId, String name);
}
