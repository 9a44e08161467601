/*
 * Builds the Couchbase Lite map/reduce views that the storage layer queries on one Database. Each
 * create method builds a "designDoc/viewName" path, records it through registerViewName, gets the
 * View from the database and installs a Mapper with a version string. One method adds a Reducer as
 * well. createOrUpdateView builds its keys from a QuerySchema and gets its version from
 * resolveViewVersion, which keeps a schema hash and a counter per view in Preferences. The other
 * views use fixed version strings and filter documents by $type, $tableId, _id or company fields.
 * getViewNames returns every path registered so far, each prefixed with the database name.
 */
package com.obrolio.storage.converters;

import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Reducer;
import com.couchbase.lite.View;
import com.enaikoon.ag.storage.api.forms.ViewType;
import com.enaikoon.ag.storage.couch.helpers.CouchRegistry;
import com.obrolio.entities.QuerySchema;
import com.obrolio.files.AppFiles;
import com.obrolio.logging.Logger;
import com.obrolio.utils.Constants;
import com.obrolio.utils.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one database and a design document prefix. Each create method registers its view path
 * before it asks the database for the view, so getViewNames lists each distinct path set up
 * through this instance once.
 */
class ViewManager {

    /**
     * Tag passed with every Logger.log call in this class, including the per-emit log lines
     * written from inside the mappers.
     */
    private static String logTag = "com.obrolio.storage.a.f";
    /**
     * Every getView call goes to this database, and its name prefixes the registered view names
     * and the preference keys in resolveViewVersion. Only createOrUpdateView checks it for null;
     * every other create method needs it non-null.
     */
    private Database database = null;
    /**
     * Design document part of the paths built by createOrUpdateView only; every other view uses a
     * fixed design document constant from Constants.
     */
    private String designDocPrefix;
    /**
     * Entries look like "<dbName>_<designDoc>/<view>". registerViewName skips duplicates, and
     * getViewNames returns this same list object.
     */
    private List<String> viewNames;

    /**
     * Constructor.
     *
     * @param database the database
     */
    ViewManager(Database database, String designDocPrefix) {
        // A null database is accepted here; createOrUpdateView then logs and returns instead of
        // creating a view.
        this.database = database;
        this.designDocPrefix = designDocPrefix;

        // Starts empty and only grows, through registerViewName.
        viewNames = new ArrayList<>();
    }

    /**
     * Creates and updates Map only query view.
     *
     * @param schema Schema for view
     */
    void createOrUpdateView(QuerySchema schema, String tableId) {

        // With no database there is nothing to get a view from, so the call only logs and returns,
        // and no name is registered.
        if (database == null) {
            Logger.log(Logger.LogGroup.DATABASE, logTag, "createUpdateView: db is NULL!");
            return;
        }

        String dataViewPath;
        // The view name gets the schema's app id as its prefix when one is set, and the passed
        // table id otherwise. For example, prefix "p", a null app id, table "t1" and view name "v"
        // give "p/t1_v". The same view name under two tables therefore gives two separate views.
        if (schema.getAppId() != null) {
            dataViewPath = String.format("%s/%s", designDocPrefix, schema.getAppId() + "_" + schema.getViewName());
        } else {
            dataViewPath = String.format("%s/%s", designDocPrefix, tableId + "_" + schema.getViewName());
        }

        // Registration happens before the null check below, so the path is listed even when
        // getView returns null.
        registerViewName(database, dataViewPath);
        final View view = database.getView(dataViewPath);

        // No mapper can be set on a missing view, so the call logs and stops.
        if (view == null) {
            Logger.log(Logger.LogGroup.DATABASE, logTag, "createUpdateView: dataView is NULL!");
            return;
        }

        // An exception from resolveViewVersion or from setMapReduce, such as a non-numeric
        // fallback version string, is printed by the catch below, and the method then returns
        // normally.
        try {
            // update the view map and reduce
            String viewVersion = resolveViewVersion(view, schema);
            // The mapper reads schema each time it indexes a document, so the keys it emits follow
            // that schema object as it is at indexing time.
            view.setMapReduce(new Mapper() {

                @Override
                public void map(Map<String, Object> document, Emitter emitter) {

                    // request documents are skipped
                    String type = (String) document.get("$type");
                    if (type != null && type.equals("request")) {
                        return;
                    }

                    // document table id is compared with table id without company
                    // if table id is null, we are migrating document tables documents. And compare it by
                    // checking if document has any hashcode fields in it.
                    boolean continueWork;
                    if (schema.getTableIdWithoutCompany() == null) {
                        continueWork = false;
                        // Any one listed column present in the document is enough to index it.
                        // With an empty column list no document passes.
                        for (String hashCodeField : schema.getColumns()) {
                            if (document.containsKey(hashCodeField)) {
                                continueWork = true;
                                break;
                            }
                        }
                    } else {
                        // Because of endsWith, the match is a suffix test: a $tableId of
                        // "c1_orders" matches a table id without company of "orders". A document
                        // with no $tableId is skipped.
                        continueWork = document.containsKey("$tableId") && ((String) document.get("$tableId")).endsWith(schema.getTableIdWithoutCompany());
                    }

                    if (!continueWork) {
                        return;
                    }

                    // In the AND branch this list is filled once. The OR/INDEX branch rebuilds it
                    // for every key, and the custom branch appends to it.
                    ArrayList<Object> outKeys = new ArrayList<>();
                    // A schema with no view type is handled as an AND view.
                    if (schema.getViewType() == null || schema.getViewType() == ViewType.AND) {
                        // AND views emit composite keys shaped [table id, converted value of each
                        // query key in schema order]. For keys ["a","b"] and a document with a=1
                        // and b=2, the list is [tid, conv(1), conv(2)]. Unlike the OR branch, null
                        // converted values stay in the list.
                        ValueConverter converter = new ValueConverter();

                        // identifier
                        outKeys.add(document.get(Constants.TABLE_ID));

                        // query keys
                        if (schema.getKeys() != null) {
                            for (String key : schema.getKeys()) {
                                outKeys.add(converter.convertValue(key, document.get(key)));
                            }
                        }

                        // get all combinations and emit them
                        ListCombinations combinations = new ListCombinations(outKeys);
                        // Each list returned by getCombinations is emitted as one key, with the
                        // document _id as the value, so one document can add several rows.
                        for (ArrayList<Object> comb : combinations.getCombinations()) {
                            emitter.emit(comb, document.get("_id"));
                            Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + comb + ", VALUE:" + document.get("_id"));
                        }
                    } else if (schema.getViewType() == ViewType.OR || schema.getViewType() == ViewType.INDEX) {
                        // With no query keys, an OR or INDEX view emits nothing for any document.
                        if (schema.getKeys() != null) {
                            ValueConverter converter = new ValueConverter();

                            // Each query key gets its own two-element key [table id, converted
                            // value]. For example, with keys ["a","b"], where a converts to null
                            // and b to "X", only [tid, "X"] is emitted.
                            for (String key : schema.getKeys()) {
                                // build the key
                                if (outKeys == null) {
                                    // outKeys is set to null after each key, so a new list is made
                                    // here. The first pass reuses the empty list created above.
                                    outKeys = new ArrayList<>();
                                }

                                // identifier first
                                outKeys.add(document.get(Constants.TABLE_ID));

                                // add key value
                                Object convertedValue = converter.convertValue(key, document.get(key));
                                // A null converted value emits nothing for this key; the later
                                // keys of schema.getKeys() are still emitted.
                                if (convertedValue == null) {
                                    // Dropping the list also discards the table id already added
                                    // to it, so the next key starts fresh.
                                    outKeys = null;
                                    continue;
                                }

                                outKeys.add(convertedValue);

                                // one key is emitted per query key
                                emitter.emit(outKeys, document.get("_id"));
                                Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + outKeys + ", VALUE:" + document.get("_id"));
                                // Because of this reset, the next key builds a new list and never
                                // appends to the one just emitted.
                                outKeys = null;
                            }
                        }
                    } else if (schema.getViewType() == ViewType.NFZEVENTCUSTOM) {
                        // The custom view emits up to two keys per document: [table id, first
                        // name, age group] and [table id, last name, age group]. Each is emitted
                        // only when both of its parts are non-null, and the age group is read from
                        // attendee_expirationDate.
                        ArrayList<Object> outInternalKeys = new ArrayList<>();

                        ValueConverter converter = new ValueConverter();
                        outKeys.add(document.get(Constants.TABLE_ID));
                        outInternalKeys.add(document.get(Constants.TABLE_ID));
                        Object firstName = converter.convertValue("attendee_firstName", document.get("attendee_firstName"));
                        Object lastName = converter.convertValue("attendee_lastName", document.get("attendee_lastName"));
                        Object ageGroup = converter.convertValue("attendee_expirationDate", document.get("attendee_expirationDate"));

                        //to determine correct type of agegroup
                        if (ageGroup instanceof String) {
                            // String age groups are upper-cased so that they match without regard
                            // to case, like the names.
                            ageGroup = ageGroup.toString().toUpperCase();
                        } else if (ageGroup instanceof Double) {
                            Double agegroupDouble = (Double) ageGroup;
                            // The Double is unboxed and compared with its own long value, so a
                            // whole number such as 12.0 becomes the Long 12, while 12.5 stays a
                            // Double.
                            if (agegroupDouble == agegroupDouble.longValue()) {
                                ageGroup = agegroupDouble.longValue();
                            }
                        }

                        // Names are upper-cased so that "Ann" and "ANN" give the same key.
                        if (firstName instanceof String) {
                            firstName = firstName.toString().toUpperCase();
                        }
                        if (lastName instanceof String) {
                            lastName = lastName.toString().toUpperCase();
                        }

                        // query keys
                        if (firstName != null && ageGroup != null) {
                            // outKeys and outInternalKeys differ only in the name part, so a
                            // document with both names adds two rows that point to the same _id.
                            outKeys.add(firstName);
                            outKeys.add(ageGroup);
                            emitter.emit(outKeys, document.get("_id"));
                            Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + outKeys + ", VALUE:" + document.get("_id"));
                        }

                        // query keys
                        if (lastName != null && ageGroup != null) {
                            outInternalKeys.add(lastName);
                            outInternalKeys.add(ageGroup);
                            emitter.emit(outInternalKeys, document.get("_id"));
                            Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + outInternalKeys + ", VALUE:" + document.get("_id"));
                        }
                    }
                }
            }, null, viewVersion);

        } catch (Exception e) {
            // Any failure is printed and swallowed; the caller gets no signal that the view was
            // not updated.
            e.printStackTrace();
        }
    }

    /**
     * Returns [table id, converted value of each key in order]. Null converted values are kept, so
     * the list always has keys.size() + 1 entries, and the unique views read the field value at
     * index 1.
     */
    private ArrayList<Object> extractValues(Map<String, Object> document, List<String> keys) {
        ArrayList<Object> out = new ArrayList<>();
        out.add(document.get(Constants.TABLE_ID));
        ValueConverter valueConverter = new ValueConverter();
        for (String key : keys) {
            out.add(valueConverter.convertValue(key, document.get(key)));
        }

        return out;
    }

    /**
     * Creates and updates the view emitting the values of one field of a table.
     *
     * @param companyName the company
     * @param tableId     the table id
     * @param field       the field
     */
    void createUniqueView(String companyName, String tableId, final String field) {

        // For company "c", table "t" and field "f", the path is DESIGN_DOC_UNIQUE +
        // "/c_t_f_unique". designDocPrefix is not used here, and neither database nor the returned
        // view is checked for null.
        String dataViewPath = String.format("%s/%s", Constants.DESIGN_DOC_UNIQUE, companyName + "_" + tableId + "_" + field + "_unique");
        Logger.log(Logger.LogGroup.DATABASE, logTag, dataViewPath);
        registerViewName(database, dataViewPath);
        final View view = database.getView(dataViewPath);

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // Only documents that contain the field as a key are considered, even when its
                // value is null.
                if (document.containsKey(field)) {
                    String documentTableId = (String) document.get("$tableId");
                    // If the normalized table id is at most 120 characters, documents are matched
                    // by suffix on it. Otherwise they are matched by suffix on
                    // CouchRegistry.getShortTableId(tableId).
                    if (documentTableId != null && documentTableId.endsWith(CouchRegistry.normalizeTableId(tableId).length() <= 120
                            ? CouchRegistry.normalizeTableId(tableId) : CouchRegistry.getShortTableId(tableId))) {
                        // keys is [table id, converted field value], and index 1 decides which
                        // branch below runs.
                        List<Object> keys = extractValues(document, Collections.singletonList(field));
                        // email, phone number and assignment lists emit one key per entry
                        if (ValueConverter.isEmailList(keys.get(1))) {
                            try {
                                for (HashMap<String, String> email : (ArrayList<HashMap<String, String>>) keys.get(1)) {
                                    List<Object> out = new ArrayList<>();
                                    out.add(document.get(Constants.TABLE_ID));
                                    out.add(email.get("email").toString().toUpperCase());
                                    emitter.emit(out, document.get("_id"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (ValueConverter.isPhoneNumberList(keys.get(1))) {
                            try {
                                for (HashMap<String, String> phoneNumber : (ArrayList<HashMap<String, String>>) keys.get(1)) {
                                    List<Object> out = new ArrayList<>();
                                    out.add(document.get(Constants.TABLE_ID));
                                    // Phone numbers keep their case but lose every space, so "+1
                                    // 555 12" gives the key [table id, "+155512"].
                                    out.add(phoneNumber.get("phoneNumber").toString().replace(" ", ""));
                                    emitter.emit(out, document.get("_id"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (ValueConverter.isAssignmentList(keys.get(1))) {
                            try {
                                ArrayList assignmentRef = (ArrayList) keys.get(1);

                                for (int i = 0; i < assignmentRef.size(); i++) {
                                    HashMap<String, String> ref = (HashMap<String, String>) assignmentRef.get(i);

                                    List<Object> out = new ArrayList<>();
                                    out.add(document.get(Constants.TABLE_ID));
                                    // Unlike the email and phone keys, an assignment key nests the
                                    // upper-cased id in a one-element list, for example [tid,
                                    // ["ABC"]].
                                    ArrayList<Object> ref_ = new ArrayList<>();
                                    ref_.add(ref.get("id").toString().toUpperCase());
                                    out.add(ref_);

                                    emitter.emit(out, document.get("_id"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other value is emitted as the whole [table id, value] list from
                            // extractValues.
                            emitter.emit(keys, document.get("_id"));
                        }

                        // Logged once per matching document with the unsplit keys list, not once
                        // per emitted list entry.
                        Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + keys + ", VALUE:" + document.get("_id"));
                    }
                }
            }
        }, null, "104");
    }

    /**
     * The view is looking for unique list of keys.
     *
     * @param companyName the company
     * @param tableId     the table id
     * @param fields      the fields whose values form the key
     */
    void createUniqueListView(String companyName, String tableId, final List<String> fields, String dimensionsCount) {

        // The path names only dimensionsCount, not the fields. Two field lists of the same count
        // for one company and table therefore map to the same view path.
        String dataViewPath = String.format("%s/%s", Constants.DESIGN_DOC_UNIQUE, companyName + "_" + tableId + "_" + dimensionsCount + "_unique");
        Logger.log(Logger.LogGroup.DATABASE, logTag, dataViewPath);
        registerViewName(database, dataViewPath);
        final View view = database.getView(dataViewPath);

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // There is no field-presence check here, so every document with a matching table
                // id is emitted, and missing fields are passed to the converter as null.
                String documentTableId = (String) document.get("$tableId");
                if (documentTableId != null && documentTableId.endsWith(CouchRegistry.normalizeTableId(tableId).length() <= 120
                        ? CouchRegistry.normalizeTableId(tableId) : CouchRegistry.getShortTableId(tableId))) {
                    // The key is [table id, converted value of each field in list order], and the
                    // value is the document _id.
                    ArrayList<Object> keys = extractValues(document, fields);
                    emitter.emit(keys, document.get("_id"));
                    Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + keys + ", VALUE:" + document.get("_id"));
                }
            }
        }, null, "100");
    }

    /**
     * Creates and updates Map only query view.
     */
    void createByCompanyAndAppIdAndNameView() {

        // Indexes "table" documents by company, app id and name. Each key is [$company, appId,
        // name] and each value is the _id.
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : by_company_and_app_id_and_name on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "by_company_and_app_id_and_name"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "by_company_and_app_id_and_name"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                try {
                    // All four fields must be non-null before emitting. An exception for one
                    // document is printed inside the mapper, and that document emits nothing.
                    if (document.get("$type") == null || !document.get("$type").equals("table"))
                        return;
                    if (document.get("$company") == null)
                        return;
                    if (document.get("name") == null)
                        return;
                    if (document.get("appId") == null)
                        return;

                    List<Object> out = new ArrayList<>(Arrays.asList(document.get("$company"), document.get("appId"), document.get("name")));
                    emitter.emit(out, document.get("_id"));
                    Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + document.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null, "100");
    }

    /**
     * Creates and updates Map only query view.
     */
    void createByCompanyAndAppIdView() {

        // Same filter as the view above but without the name check, so each key is [$company,
        // appId].
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : by_company_and_appId on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "by_company_and_appId"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "by_company_and_appId"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                if (document.get("$type") == null || !document.get("$type").equals("table"))
                    return;
                if (document.get("$company") == null)
                    return;
                if (document.get("appId") == null)
                    return;

                List<Object> out = new ArrayList<>(Arrays.asList(document.get("$company"), document.get("appId")));
                emitter.emit(out, document.get("_id"));
                Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + document.toString());
            }
        }, null, "100");
    }

    /**
     * The aim of this view is to get configurationSet with time latest version.
     */
    void createLatestVersionView() {

        // The mapper emits [company] with the value {version, _id} for each versioned
        // configuration set. The reducer keeps the value with the highest version.
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : latest_version on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_CONFIGURATION, "latest_version"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_CONFIGURATION, "latest_version"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String type = (String) document.get("$type");
                // -1.0 marks a missing version. The stored version is a String that is parsed, so
                // "3" becomes 3.0, and a document whose version is "-1" is skipped like one with
                // no version.
                Double version = -1.0;
                if (document.containsKey("version"))
                    version = Double.parseDouble((String) document.get("version"));
                // This view reads "company", not the "$company" field used by the general views.
                String company = (String) document.get("company");

                if (type == null || !type.equals("configurationSet") || company == null || version == -1.0)
                    return;

                // The key is the company checked above; the value holds the version and the id.
                List<Object> out = Collections.singletonList(document.get("company"));
                Map<String, Object> value = new HashMap<>();
                value.put("version", version);
                value.put("_id", document.get("_id"));
                emitter.emit(out, value);

                Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + document.toString());
            }
        }, new Reducer() {

            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                // out starts as null and outVersion as 0.0, so only versions above zero can be
                // chosen; if every version is zero or less, the result is null.
                Object out = null;
                Double outVersion = 0.0;

                // keep the value with the highest version
                for (Object value : values) {
                    Object tmpValue = value;
                    // Math.max keeps tmpVersion at or above outVersion, so the strict comparison
                    // below takes a value only when its version is higher. For versions [2, 5, 5],
                    // the first map with version 5 is kept.
                    Double tmpVersion = Math.max(((Number) ((Map) tmpValue).get("version")).doubleValue(), outVersion * 1.0);

                    if (tmpVersion > outVersion) {
                        out = tmpValue;
                        outVersion = tmpVersion;
                    }
                }

                return out;
            }
        }, "100");
    }

    /**
     * The aim of this view is to get configurationSets by app id.
     */
    void createConfigurationSetByAppIdView() {

        // Indexes configuration sets by app id. The key is [appId] and the value is the _id.
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : configurationSetByAppId on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_CONFIGURATION, "configurationSetByAppId"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_CONFIGURATION, "configurationSetByAppId"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String type = (String) document.get("$type");

                if (type == null || document.get("appId") == null || !type.equals("configurationSet"))
                    return;

                List<Object> out = Collections.singletonList(document.get("appId"));
                emitter.emit(out, document.get("_id"));

                Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + document.toString());
            }
        }, null, "100");
    }

    /**
     * The aim of this view is to get configurationSets by app id.
     */
    void createConfigurationSetByNameNoCompanyView() {

        // Emits the same key [appId] and value _id as createConfigurationSetByAppIdView, under its
        // own view name.
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : configurationSetByNameNoCompany on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_CONFIGURATION, "configurationSetByNameNoCompany"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_CONFIGURATION, "configurationSetByNameNoCompany"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String type = (String) document.get("$type");

                if (type == null || document.get("appId") == null || !type.equals("configurationSet"))
                    return;

                List<Object> out = Collections.singletonList(document.get("appId"));
                emitter.emit(out, document.get("_id"));

                Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + document.toString());
            }
        }, null, "100");
    }

    /**
     * Creates the launcherCommandsView.
     */
    void createLauncherCommandsView() {

        // Matches the table id exactly, not by suffix. The key is ["LauncherCommands", _id], so
        // rows sort by document id within the constant.
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : LauncherCommands on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "LauncherCommands"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "LauncherCommands"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String tableId = (String) document.get("$tableId");
                if (tableId == null || !tableId.equals("mainUser__system__LauncherCommands"))
                    return;

                List<Object> out = new ArrayList<Object>(Arrays.asList("LauncherCommands", document.get("_id")));
                emitter.emit(out, document.get("_id"));

                Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + document.toString());
            }
        }, null, "100");
    }

    /**
     * Creates the launcherPreparedCommandsView.
     */
    void createLauncherPreparedCommandsView() {

        // Every matching document gets the same single-constant key, so a key lookup returns all
        // prepared commands.
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : LauncherPreparedCommands on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "LauncherPreparedCommands"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "LauncherPreparedCommands"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String tableId = (String) document.get("$tableId");
                if (tableId == null || !tableId.equals("mainUser__system__LauncherPreparedCommands"))
                    return;

                List<Object> out = Collections.singletonList("LauncherPreparedCommands");
                emitter.emit(out, document.get("_id"));

                Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + document.toString());
            }
        }, null, "100");
    }

    /**
     * Creates the mirrorDocumentsViewByRealDocId View.
     */
    void createMirrorDocumentsByRealDocIdView() {

        // Maps a mirror document back to its source id. "mirror_abc" gives the key ["abc"] with
        // "mirror_abc" as the value. replace removes every occurrence, so "mirror_x_mirror_y"
        // gives "x_y".
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : MirrorDocumentsByRealDocId on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "MirrorDocumentsByRealDocId"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "MirrorDocumentsByRealDocId"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String id = (String) document.get("_id");
                if (id == null || !id.startsWith("mirror_"))
                    return;

                List<Object> out = Collections.singletonList(document.get("_id").toString().replace("mirror_", ""));
                emitter.emit(out, id);

                Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + document.toString());
            }
        }, null, "100");
    }

    /**
     * Creates the modificationRequestsByOriginalDocIdView View.
     */
    void createModificationRequestsByOriginalDocIdView() {

        // Indexes request documents by the docId they refer to. The key is [docId as a string] and
        // the value is the request's _id.
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : modificationRequestsByOriginalDocId on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "modificationRequestsByOriginalDocId"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "modificationRequestsByOriginalDocId"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String type = (String) document.get("$type");
                if (type == null || !type.equals("request"))
                    return;

                if (document.get("docId") == null) // no docId in request document
                    return;

                List<Object> out = Collections.singletonList(document.get("docId").toString());
                emitter.emit(out, document.get("_id").toString());

                Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + document.toString());
            }
        }, null, "100");
    }

    /**
     * Creates the anonymousCommandExecutionRequests View.
     */
    void createAnonymousCommandExecutionRequestsView() {

        // Emits command-execution requests whose company is "mainUser". Calling equals on the
        // literal means a missing company is filtered out without error, and every row shares the
        // key ["mainUser"].
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : anonymousCommandExecutionRequests on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "anonymousCommandExecutionRequests"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "anonymousCommandExecutionRequests"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String type = (String) document.get("$type");
                if (type == null || !type.equals("request"))
                    return;

                String requestType = (String) document.get("requestType");
                if (requestType == null || !requestType.equals("commandExecution"))
                    return;

                if (!"mainUser".equals(document.get("company")))
                    return;

                List<Object> out = Collections.singletonList(document.get("company").toString());
                emitter.emit(out, document.get("_id").toString());

                Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + document.toString());
            }
        }, null, "100");
    }

    /**
     * Creates the documentsByTableId View.
     */
    void createDocumentsByTableIdView() {

        // Lists documents per table. The key is [the value under Constants.TABLE_ID] and the value
        // is the _id as a string, and documents missing either field are skipped.
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : documentsByTableId on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "documentsByTableId"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "documentsByTableId"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String tableId = (String) document.get(Constants.TABLE_ID);
                if (tableId == null) // document without table id
                    return;

                if (document.get("_id") == null)
                    return;

                List<Object> out = Collections.singletonList(tableId);
                emitter.emit(out, document.get("_id").toString());

                Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + document.toString());
            }
        }, null, "100");
    }

    /**
     * Creates the documentReferrals View.
     */
    void createDocumentReferralsView() {

        // Scans only top-level values. A map with at most three entries and a non-null "id" counts
        // as a reference, and so does such a map held directly in a top-level list. Each reference
        // adds the row [id] → document _id. For example, {owner: {id: "u1", name: "x"}} gives
        // ["u1"], while maps nested any deeper are not examined.
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : documentReferrals on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "documentReferrals"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "documentReferrals"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                for (Object value : document.values()) {
                    if (value instanceof Map) {
                        Map referralMap = (Map) value;
                        if (referralMap.size() <= 3 && referralMap.containsKey("id")) {
                            if (referralMap.get("id") == null) continue;

                            List<Object> out = Collections.singletonList(referralMap.get("id").toString());
                            emitter.emit(out, document.get("_id").toString());

                            Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + referralMap.get("id"));
                        }
                    } else if (value instanceof List) {
                        for (Object listValue : (List) value) {
                            if (listValue instanceof Map) {
                                Map referralMap = (Map) listValue;
                                if (referralMap.size() <= 3 && referralMap.containsKey("id")) {
                                    if (referralMap.get("id") == null) continue;

                                    List<Object> out = Collections.singletonList(referralMap.get("id").toString());
                                    emitter.emit(out, document.get("_id").toString());

                                    Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + referralMap.get("id"));
                                }
                            }
                        }
                    }
                }
            }
        }, null, "101");
    }

    /**
     * Creates the translationsByTableAndResourceId View.
     */
    void createTranslationsByTableAndResourceIdView() {

        // Indexes translation documents. The key is [table id, resourceId] and the value is the
        // _id, and all three fields must be non-null.
        Logger.log(Logger.LogGroup.DATABASE, logTag, "Method create/update view : translationsByTableAndResourceId on DB : " + database.getName());
        registerViewName(database, String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "translationsByTableAndResourceId"));
        final View view = database.getView(String.format("%s/%s", Constants.DESIGN_DOC_GENERAL, "translationsByTableAndResourceId"));

        // update the view map and reduce
        view.setMapReduce(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String tableId = (String) document.get(Constants.TABLE_ID);
                if (tableId == null) // document without table id
                    return;
                if (document.get("_id") == null)
                    return;
                if (document.get("resourceId") == null)
                    return;

                List<Object> out = new ArrayList<Object>(Arrays.asList(tableId, document.get("resourceId")));
                emitter.emit(out, document.get("_id"));

                Logger.log(Logger.LogGroup.DATABASE, logTag, "EMMITED(" + database.getName() + "/" + view.getName() + "): " + out + ", VALUE:" + document.toString());
            }
        }, null, "100");
    }

    private void registerViewName(Database db, String viewName) {
        // The database name prefix keeps paths from different databases apart. contains is a
        // linear scan of the list.
        String viewNameFull = db.getName() + "_" + viewName;
        if (!viewNames.contains(viewNameFull))
            viewNames.add(viewNameFull);
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it also change this manager's
     * list.
     */
    List<String> getViewNames() {
        return viewNames;
    }

    /**
     * Derives the version string for a schema's view; Couchbase Lite rebuilds a view's index when
     * the version passed to setMapReduce changes, so this must change exactly when the query
     * changes. Both counters are keyed by the database and full view path, so same-named views of
     * different tables keep their own.
     */
    private String resolveViewVersion(View view, QuerySchema schema) {
        // Preference keys are built from the database and view names. For database "d" and view
        // "p/t_v", the keys are "view_d/p/t_v_hashcode" and "view_d/p/t_v_version", and 0 is
        // passed as the default for both reads.
        String viewKey = database.getName() + "/" + view.getName();
        Integer viewHashcode = Preferences.getInt("view_" + viewKey + "_hashcode", 0);
        Integer viewVerRes = Preferences.getInt("view_" + viewKey + "_version", 0);

        // previous DB version
        if (viewVerRes == 0) {
            // With no per-view counter stored, the shared "queriesVer" value for the root
            // directory path seeds the counter. Integer.parseInt throws if that string is not
            // numeric.
            viewVerRes = Integer.parseInt(Preferences.getString("queriesVer" + AppFiles.INSTANCE.getRootDirectory().getPath(), "0"));
        }

        // update view if query is changed
        if (viewHashcode.intValue() != schema.getHashcode()) {
            viewVerRes += 1;
            Preferences.putInt("view_" + viewKey + "_hashcode", schema.getHashcode());
            Preferences.putInt("view_" + viewKey + "_version", viewVerRes);
            Logger.log(Logger.LogGroup.DATABASE, logTag, "View update: " + schema.getViewName() + " is updating to " + viewVerRes);
        }

        // The counter is returned as a string because setMapReduce takes its version as a String.
        return Integer.toString(viewVerRes);
    }
}
