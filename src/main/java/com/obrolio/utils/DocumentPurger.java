package com.obrolio.utils;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.obrolio.files.AppFiles;
import com.obrolio.logging.Logger;
import com.obrolio.storage.PurgeFilterLoader;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.filters.ConfigurationEntry;
import com.obrolio.storage.converters.DatabaseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Purges documents from the local Couchbase Lite database by table and by the rules loaded from
 * PurgeFilterLoader. Purging removes a document locally instead of leaving a deletion tombstone.
 */
public class DocumentPurger {


    private static final String TAG = "com.obrolio.utils.u";

    /*
        Purges all documents of tables with replication type 'table', unless the table is listed
        in 'disablePurgingNonReplicatedTables' of common.xml
    */
    public static void purgeNonReplicatedTables(Database db) {

        try {

            ArrayList<String> tableIds = new ArrayList<String>();

            String category = Constants.DESIGN_DOC_GENERAL;
            Iterator<QueryRow> it = StorageHandler.getInstance().createDocumentService(DatabaseManager.appIdOf(db))
                    .runView(category + "/by_company_and_appId", null);
            while (it.hasNext()) {
                QueryRow row = it.next();
                Document doc = row.getDocument();
                if (doc != null) {
                    // Design docs without replicationType or name are skipped.
                    String replicationType = java.util.Objects.toString(doc.getProperty("replicationType"), null);
                    if (replicationType != null && replicationType.equals("table")) {
                        String tableName = java.util.Objects.toString(doc.getProperty("name"), null);
                        if (tableName != null && shouldPurgeTable(tableName)) {
                            tableIds.add(doc.getProperty("_id").toString());
                        }
                    }
                }

            }

            // The IDs are collected first and purged in a second pass, so the design-document
            // query is complete before any document is removed.
            for (String tableId: tableIds) {
                // The view key is a one-element list holding the table id.
                ArrayList<Object> tableIdKey = new ArrayList<Object>();
                tableIdKey.add(tableId);
                Iterator<QueryRow> it2 = StorageHandler.getInstance().createDocumentService(DatabaseManager.appIdOf(db))
                        .runView(category + "/documentsByTableId", tableIdKey);
                while (it2.hasNext()) {
                    QueryRow row = it2.next();
                    Document doc = row.getDocument();

                    doc.purge();
                    Logger.log(Logger.LogGroup.DATABASE, TAG, "purgeNonReplicatedTables() Document purged! " + doc.getId());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void compactDatabase(Database db, String userId) {

        try {

            Query queryDocuments = db.createAllDocumentsQuery();
            queryDocuments.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
            // Deleted documents are included so their tombstones are returned and purged here.
            queryDocuments.setIncludeDeleted(true);
            Iterator<QueryRow> it = queryDocuments.run();
            // Counts every row, including rows without a document. It is used only in the log
            // line.
            int q = 0;
            while (it.hasNext()) {
                q++;
                QueryRow row = it.next();
                Document doc = row.getDocument();
                if (doc != null) {
                    if (doc.isDeleted()) {
                        doc.purge();
                        Logger.log(Logger.LogGroup.DATABASE, TAG, "compactDatabase() Document purged!: " + q + " : " + doc.getId());
                        continue;
                    }
                    // Runs for every live document that has properties and checks it against the
                    // configured purge filters.
                    purgeByFilters(doc, userId);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private static boolean shouldPurgeTable(String tableName) {

        boolean ret = true;

        String disabledPurgingTables = XmlUtils.getStringResource(AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("common.xml"), "disablePurgingNonReplicatedTables");
        // Entries are matched exactly and case-sensitively without trimming, so the list must not
        // contain spaces after commas. The file is read again for every table.
        String[] disabledPurgingList = disabledPurgingTables.split(",");

        for (String t: disabledPurgingList) {
            if (tableName.equals(t)) {
                ret = false; break;
            }
        }

        return ret;
    }



    private static void purgeByFilters(Document doc, String userId) {

        try {
            if (doc.getProperties() != null) {
                String documentOwnerAppId = (String) doc.getProperty("$appId");
                String documentOwnerTableId = (String) doc.getProperty("$tableId");

                ArrayList<ConfigurationEntry> filters = PurgeFilterLoader.getPurgeFilters();
                if (filters != null && filters.size()>0) {
                    for (ConfigurationEntry filter: filters) {

                        // A null app id or an empty or null table list, on either the document or
                        // the filter, counts as a match. An unrestricted filter therefore applies
                        // to every document and is decided by its condition alone.
                        boolean filterPassed = true; // Look for the exceptions in the filter, not in the document
                        // Check app match
                        if (documentOwnerAppId == null || filter.getAppId() == null || documentOwnerAppId.equals(filter.getAppId())) {
                            // ok
                        } else {
                            filterPassed = false;
                        }

                        if (filterPassed) { // Still not discarded

                            // Check table match
                            if (documentOwnerTableId == null || filter.getTableIds() == null || filter.getTableIds().size()<1) {
                                // ok
                            } else {
                                boolean insideList = false;
                                for (String tableId: filter.getTableIds()) {
                                    if (documentOwnerTableId.equals(tableId)) {
                                        insideList = true; break;
                                    }
                                }
                                if (!insideList) {
                                    filterPassed = false;
                                }
                            }

                            if (filterPassed) { // Still not discarded

                                // Check filter conditions
                                if (filter.getCondition() == null) {
                                    // ok
                                } else {
                                    String[] conditions;
                                    ArrayList<String> operators = new ArrayList<String>();
                                    // Terms and operators come from the same pattern, AND or OR
                                    // between spaces (not inside words), so n operators give n+1
                                    // terms.
                                    conditions = filter.getCondition().split("\\s(AND|OR)\\s");

                                    // Trying to get the operators
                                    Matcher matcher = null;
                                    String patternString = "\\s(AND|OR)\\s";

                                    Pattern pattern = Pattern.compile(patternString);
                                    matcher = pattern.matcher(filter.getCondition());

                                    while(matcher.find()) {
                                        operators.add(matcher.group(1));
                                    }

                                    ArrayList<Boolean> conditionResult = new ArrayList<Boolean>();

                                    for (String condition: conditions) {
                                        boolean eval = evaluateFilterCondition(doc, userId, condition);
                                        conditionResult.add(eval);
                                    }

                                    // Terms are combined strictly left to right with no
                                    // AND-over-OR precedence, so "A OR B AND C" means "(A OR B)
                                    // AND C". Operator i-1 joins the running result with term i.
                                    // Every term is consulted, so a later OR term can still make
                                    // the result true.
                                    Boolean automataResult = true;
                                    int iOperation = 0;
                                    for (Boolean conditionStatus: conditionResult) {
                                        if (iOperation == 0) {
                                            automataResult = conditionStatus;
                                        } else {
                                            if (operators.get(iOperation-1).equals("AND")) {
                                                if (automataResult && conditionStatus) {
                                                    automataResult = true;
                                                } else {
                                                    automataResult = false;
                                                }
                                            } else if (operators.get(iOperation-1).equals("OR")) {
                                                if (automataResult || conditionStatus) {
                                                    automataResult = true;
                                                } else {
                                                    automataResult = false;
                                                }
                                            }
                                        }
                                        iOperation++;
                                    }
                                    filterPassed = automataResult;
                                }

                                if (filterPassed) {

                                    doc.purge();
                                    Logger.log(Logger.LogGroup.DATABASE, TAG, "purgeFiltersExecution() FILTER: " + filter.getAppId() + " : " +
                                            filter.getTableIds() + " : " + filter.getCondition());
                                    Logger.log(Logger.LogGroup.DATABASE, TAG, "purgeFiltersExecution() Document purged!: " + doc.getId());
                                    // Only the first matching filter purges the document. Later
                                    // filters are not checked against a document that is already
                                    // gone.
                                    break;
                                }

                            }

                        }


                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }


    ///////////////////////////////////////////////////////////////////////////////////////////

    private static long resolveTimeValue(String documentProperty) {

        // Convert a date macro or a plain number to a numeric value
        long value = 0;

        // Check if wrapped into a macro
        if (documentProperty.startsWith("$DAYSINPAST")) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(new Date() );

            int daysInPast = Integer.parseInt(documentProperty.split("_")[1]);
            // For example, $DAYSINPAST_7 at Wednesday 15:00 UTC yields the previous Wednesday at
            // 00:00 UTC.
            cal.add(Calendar.DATE, -daysInPast);

            // Reset time
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            value = cal.getTime().getTime();
        }
        else if (documentProperty.startsWith("$WEEKSINPAST")) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(new Date() );

            int weeksInPast = Integer.parseInt(documentProperty.split("_")[1]);

            int dow = cal.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. For example, on a Wednesday (dow 4)
            // with weeksInPast 1, this goes back 3+7=10 days to the Sunday of the previous week.
            cal.add(Calendar.DAY_OF_MONTH, -(dow - 1) -7*weeksInPast);  // Take the Sunday. Sunday is 1st day of the week

            // Reset time
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            value = cal.getTime().getTime();
        }
        else if (documentProperty.startsWith("$MONTHSINPAST")) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(new Date() );

            int monthsInPast = Integer.parseInt(documentProperty.split("_")[1]);
            cal.add(Calendar.MONTH, -monthsInPast);

            // Reset time
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            value = cal.getTime().getTime();
        } else {
            // Not a temporal macro
            value = Long.parseLong(documentProperty);
        }

        return value;
    }

    // Return true if the condition is fulfilled; false otherwise
    private static boolean evaluateFilterCondition(Document doc, String userId, String condition) {
        // Starts as satisfied. Every branch below can only clear it.
        boolean filterResult = true;


        // Parse the condition

        /*		** Condition **		*/
        // Split into operator1, comp, operator2
        String operator1 = null, comp = null, operator2 = null;
        // Tokens are runs of non-whitespace, so a condition must be "path comp value" separated by
        // spaces, and a value cannot contain a space.
        String patternString = "[^\\s]+";

        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(condition);

        while(matcher.find()) {

            if (operator1 == null && !matcher.group().trim().equals("")) { 			// document
                // Only the second "/" segment is used as the property name, so "document/status"
                // reads "status" and nesting is not followed; a term without "/" is the name.
                String[] pathParts = matcher.group().split("/");
                operator1 = pathParts.length > 1 ? pathParts[1] : pathParts[0];

            } else if (comp == null && !matcher.group().trim().equals("")) {
                comp = matcher.group();

                if (comp.startsWith("$DAYSINPAST") ||
                        comp.startsWith("$WEEKSINPAST") ||
                        comp.startsWith("$MONTHSINPAST") ) {
                    // A date macro without comparator: it is the value, compared with "<"
                    operator2 = comp;
                    // For example, "document/createdAt $DAYSINPAST_30" keeps the document when
                    // createdAt is before 00:00 UTC thirty days ago.
                    comp = "<";
                }

            } else if (operator2 == null && !matcher.group().trim().equals("")) {
                operator2 = matcher.group();
            }
        }

        Object documentProperty;

        documentProperty = doc.getProperty(operator1);
        String valueString = operator2;         // Need a string representation

        // Does the property exist?
        if (documentProperty != null) {

            // Convert value terms into proper representation
            // Note: only JSON terms are possible

            if (comp.equals("<") || comp.equals("<=") || comp.equals(">") || comp.equals(">="))  {

                // the property is supposed to be a number
                // Examines if the value is: a macro, a regular number

                double documentPropertyValue;
                try {
                    documentPropertyValue = Double.parseDouble(documentProperty.toString());
                } catch (NumberFormatException e) {
                    // Not a number: the comparison is unsatisfied
                    return false;
                }

                // Macros
                long thresholdValue = resolveTimeValue(valueString);

                /* Evaluate */
                switch(comp) {
                    case "<":
                        if (documentPropertyValue >= thresholdValue) {
                            // unsatisfied. Skip this
                            filterResult = false;
                        }
                        break;
                    case "<=":
                        if (documentPropertyValue > thresholdValue) {
                            // unsatisfied. Skip this
                            filterResult = false;
                        }
                        break;
                    case ">":
                        if (documentPropertyValue <= thresholdValue) {
                            // unsatisfied. Skip this
                            filterResult = false;
                        }
                        break;
                    case ">=":
                        if (documentPropertyValue < thresholdValue) {
                            // unsatisfied. Skip this
                            filterResult = false;
                        }
                        break;


                }

            }  else if (comp.equals("==")) {

                // Can be anything: string, number, boolean, JSON array [, { object}]
                // Assume for now, only possible to evaluate a number, string or boolean
                if (valueString.equals("$TRUE")) {
                    // declared as true in the document. Skip this
                    boolean l = Boolean.parseBoolean(documentProperty.toString());
                    if (!l) {
                        filterResult = false;
                    }
                } else if (valueString.equals("$FALSE")) {
                    // declared as false in the document. Skip this
                    boolean l = Boolean.parseBoolean(documentProperty.toString());
                    if (l) {
                        filterResult = false;
                    }
                } else if (valueString.equals("$USERID")) {
                    // compare against current user
                    String userIdFromDocument = documentProperty.toString();
                    if (!userIdFromDocument.equals(userId)) {
                        // UserId is not the same. Skip this
                        filterResult = false;
                    }
                } else {

                    // Numbers are compared through Double.toString, so a Double 5.0 matches the
                    // value "5" because both print "5.0". A non-Double property such as an Integer
                    // 5 falls to the plain string compare and does not match "5.0".
                    if (documentProperty instanceof  Double) {
                        Double l = (Double)documentProperty;
                        Double r = Double.parseDouble(valueString);
                        if (!l.toString().equals(r.toString())) {
                            filterResult = false;
                        }
                    } else {
                        if (!documentProperty.toString().equals(valueString)) {		// Just check if same string value
                            // Inequality detected. Skip this
                            filterResult = false;
                        }
                    }

                }
            } else if (comp.equals("!=")) {

                // Can be anything: string, number, boolean, JSON array [, { object}]
                // Assume for now, only a number or string
                if (valueString.equals("$TRUE")) {
                    // declared as true in the document. Skip this
                    if (Boolean.parseBoolean(documentProperty.toString()) == true) {
                        filterResult = false;
                    }
                } else if (valueString.equals("$FALSE")) {
                    // declared as false in the document. Skip this
                    if (Boolean.parseBoolean(documentProperty.toString()) == false) {
                        filterResult = false;
                    }
                } else if (valueString.equals("$USERID")) {
                    // compare agains current user
                    String userIdFromDocument = documentProperty.toString();
                    if (userIdFromDocument.equals(userId)) {
                        // UserId is the same. Skip this
                        filterResult = false;
                    }
                } else {
                    if (documentProperty instanceof  Double) {

                        Double l = (Double)documentProperty;
                        Double r = Double.parseDouble(valueString);
                        if (l.toString().equals(r.toString())) {
                            filterResult = false;
                        }
                    } else {
                        if (documentProperty.toString().equals(valueString)) {		// Just check if not same string value
                            // Equality detected. Skip this
                            filterResult = false;
                        }
                    }
                }
            }

        } else {

            //  May be: $NULL, number, string, JSON array
            //	the identifier cannot be found. Property or nested property
            if (valueString.equals("$NULL")) {
                // Compare agains != or ==
                if (comp.equals("!=")) {
                    // unsatisfied. Skip this
                    filterResult = false;
                }
                else {
                    // == : works
                }
            } else {
                // unsatisfied. Skip this -- document.propertyxxxx does not exist
                filterResult = false;
            }


        }


        return filterResult;
    }


}
