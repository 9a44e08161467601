package com.obrolio.storage.database.query;

/**
 * The local data layer behind the queries: prepared at start and refreshed after new data was
 * replicated.
 */
public interface DataService {

    void prepare();

    void refresh();
}
