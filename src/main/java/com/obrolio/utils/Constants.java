package com.obrolio.utils;

/**
 * Couchbase design-document and view names shared by the code that registers views and the code
 * that queries them.
 */
public class Constants {

    // design document of the data views (documentsByTableId, documentReferrals, launcher commands)
    public static final String DESIGN_DOC_GENERAL = "AgGeneral";

    // design document of the configuration-set views of the "system" database
    public static final String DESIGN_DOC_CONFIGURATION = "AgConfiguration";

    // design document of the unique-key views; queried by full name, so it starts with
    // QUALIFIED_VIEW_PREFIX
    public static final String DESIGN_DOC_UNIQUE = "AgViews/AgUnique";

    // view names already qualified with the query design document
    public static final String QUALIFIED_VIEW_PREFIX = "AgViews/";

    // document property holding the table id
    public static final String TABLE_ID = "$tableId";
}
