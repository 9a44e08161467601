/*
 * Checks that DatabaseManager opens an app's Couchbase Lite database and that a general
 * design-document view, set up by ensureViewExists, returns its keys in collation order. Four
 * table documents with numeric and string names are written, and the name element of each row key
 * must come back as the numbers 2 then 10, in numeric order, before the strings.
 */
package com.obrolio.storage.converters;

import static org.junit.Assert.assertEquals;

import com.couchbase.lite.Database;
import com.couchbase.lite.QueryEnumerator;
import com.obrolio.TestSupport;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void opensTheAppDatabaseAndItsViewsReturnKeysInCollationOrder() throws Exception {
        TestSupport.resetStorage();
        DatabaseManager manager = StorageHandler.getInstance(RuntimeEnvironment.getApplication()).getCouchManager();
        Database database = manager.openDatabase("contacts");
        for (Object name : new Object[]{10, 2, "b", "A"}) {
            // The documents share type, company and app id and differ only in name, so the key
            // element read below is the only one that varies.
            Map<String, Object> table = new HashMap<>(Map.of("$type", "table", "$company", "acme", "appId", "contacts"));
            table.put("name", name);
            database.createDocument().putProperties(table);
        }

        String view = Constants.DESIGN_DOC_GENERAL + "/by_company_and_app_id_and_name";
        // ensureViewExists runs before the query so the view is set up when getView is queried.
        manager.ensureViewExists("contacts", view);
        List<Object> names = new ArrayList<>();
        for (QueryEnumerator rows = database.getView(view).createQuery().run(); rows.hasNext(); ) {
            names.add(((List<?>) rows.next().getKey()).get(2));
        }
        // 2 precedes 10 numerically, and every number precedes every string.
        assertEquals(Arrays.asList(2, 10, "A", "b"), names);
    }
}
