package com.obrolio.storage.couch;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.internal.database.sqlite.exception.SQLiteFullException;
import com.enaikoon.ag.storage.api.forms.QueryType;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtInteger;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.logging.Logger;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.converters.DatabaseManager;
import com.obrolio.storage.queries.QueryService;
import com.obrolio.utils.Constants;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.SpeedLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ViewQueryExecutor implements QueryService {
	private static String TAG = "com.obrolio.storage.a.c.a.g";

	/**
	 * Tells buildKeysByPosition how to treat empty-string parts. START drops them, and drops null
	 * parts too. END replaces them with an empty map, which sorts after strings, numbers and lists
	 * in view key collation. NONE keeps every part unchanged. A START form and an END form of one
	 * key therefore bound a prefix range: ["id",""] runs from ["id"] to ["id",{}].
	 */
	private enum QueryPosition {
		START,
		END,
		NONE;
	}
	
	/**
	 * Opens this instance's database by name. queryView, createViewQuery, runView and
	 * rowsToDocuments use it, while createRangeQuery and some processQueryResults calls open the
	 * database through StorageHandler's couch manager instead.
	 */
	private DatabaseManager dbHolder;
	private String databaseName;

	public ViewQueryExecutor(String databaseName, DatabaseManager dbHolder) {
		this.dbHolder = dbHolder;
		this.databaseName = databaseName;
	}
	
	/**
	 * A non-null endKey always selects the range path, even when splitKey is set. With no end key,
	 * a null splitKey gives an exact lookup and "SPLITKEYVALUES" gives the split lookup, which
	 * then receives a null endKey. Any other splitKey returns null, so callers must accept a null
	 * result.
	 */
	@Override
	public List<Map<String, Object>> query(String viewName, List<Object> startKey, List<Object> endKey, QueryType queryType, int limit, int skip, String splitKey) {
		if (endKey != null) {
			return queryRange(databaseName, viewName, startKey, endKey, queryType, limit, skip);
		}
		if (splitKey == null) {
			return queryView(databaseName, viewName, startKey, queryType, limit, skip);
		} else if (splitKey.equals("SPLITKEYVALUES")) {
			return querySplitKeys(databaseName, viewName, startKey, endKey, queryType, limit, skip);
		}
		return null;
	}
	
	/**
	 * Converts key parts to the plain values stored in view keys. Strings, Integers, Longs,
	 * Doubles, Booleans and nulls pass through unchanged. A GnValue is unwrapped by datatype, and a null
	 * value becomes null. Parts of any other class, and datatypes not listed, add nothing, so
	 * later parts move up one position. A null key gives null.
	 */
	public static List toPlainValues(List<Object> rawKey) {
		if (rawKey == null)
			return null;
		List list = new ArrayList();
		for (Object keyPart: rawKey) {
			if (keyPart instanceof String ||
					keyPart instanceof Integer ||
					keyPart instanceof Long ||
					keyPart instanceof Double ||
					keyPart instanceof Boolean ||
					keyPart == null
					)
				list.add(keyPart);
			else if (keyPart instanceof GnValue) {
				GnValue gnValue = (GnValue)keyPart;
				Object dtValue = gnValue.getValue();
				// A GnValue with no value still takes its place as null, so later parts keep their
				// positions.
				if (dtValue == null) 
					list.add(null);
				else switch(gnValue.getDatatype()) {
				case INTEGER:
					list.add(((DtInteger)dtValue).getInteger());
					break;
				case LONG:
					list.add(((DtLong)dtValue).getLongNumber());
					break;
				case TEXT:
					DtText dtTextValue = (DtText)dtValue;
					// Empty text is stored as null in the key, the same as a GnValue with no
					// value.
					if (dtTextValue.getText().equals("")) {
						list.add(null);
					} else {
						list.add(dtTextValue.getText());
					}
					break;
				case NUMBER:
					// Whole numbers are narrowed to long so they match integer-typed keys. For
					// example 3.0 gives 3L, while 2.5 stays the double 2.5.
					double doubleValue = ((DtNumber)dtValue).getNumber();
					long l = (long)doubleValue;
					if (doubleValue == l) {
						list.add(l);
					} else {
						list.add(doubleValue);
					}
					break;
				case STATUS:
					list.add(((DtStatus)dtValue).getStatus());
					break;
				case DATETIME:
					list.add(((DtDateTime)dtValue).getDateTime());
					break;
				case POINTER:
					list.add(((DtPointer)dtValue).getId());
					break;
				case ASSIGNMENT:
					// The value is a list of maps, and each map contributes its "id" as a string.
					// The whole list becomes one key part; it is an ArrayList, so queryRange sends
					// such keys to queryWithListKey.
					ArrayList ids = new ArrayList();
					ArrayList<HashMap<String, Object>> assignments = (ArrayList<HashMap<String,Object>>)dtValue;
					Iterator<HashMap<String, Object>> iteratorAssignments = assignments.iterator();
					while (iteratorAssignments.hasNext()) {
						HashMap<String, Object> existingAssignment = iteratorAssignments.next();
						ids.add(existingAssignment.get("id").toString());
					}
					list.add(ids);
					break;
				case DATE:
					list.add(((DtDate)dtValue).getDate());
					break;
				case TIME:
					list.add(((DtTime)dtValue).getTime());
					break;
				case ROWSCOLUMN:
					// Each inner value's string form is collected into one ArrayList part, which
					// also routes range queries to queryWithListKey.
					ArrayList rowsColumnsValues = new ArrayList();
					Iterator<GnValue> iteratorRowsColumns = ((DtRowsColumn)dtValue).getRowsColumn().iterator();
					while(iteratorRowsColumns.hasNext()) {
						GnValue existingRowsColumn = iteratorRowsColumns.next();
						rowsColumnsValues.add(existingRowsColumn.getValue().toString());
					}
					list.add(rowsColumnsValues);
					break;
				case COUNTER:
					list.add(((DtCounter)dtValue).getLongNumber());
					break;
				case ENUM:
					list.add(((DtEnum)dtValue).getCurrentKey());
					break;				
				case WEEKDAY:
					// The selected weekdays are packed into a single int by DtWeekDay.WeekDays, so
					// a weekday part is a number in the key.
					list.add(DtWeekDay.WeekDays.getIntFromSelectedWeekDays((((DtWeekDay)dtValue).getWeekdays())));
					break;
				case EMAIL:
					// Only the first address of the list becomes the key part.
					EmailAddress emailAddress = ((DtEmail)dtValue).getEmails().get(0);
					list.add(emailAddress.get("email"));
					break;
				case FREQUENCY:
					list.add(((DtFrequency)dtValue).getFrequency().getValue());
					break;
				case GPS:
					// The GPS value is added as the datatype object itself, without being
					// unwrapped.
					list.add((DtGps)dtValue);
					break;
				case PHONENUMBERS:
					PhoneNumber phoneNumber = ((DtPhoneNumbers)dtValue).getPhoneNumbers().get(0);
					// indexed without spaces, as the unique view emits it
					list.add(phoneNumber.get("phoneNumber").toString().replace(" ", ""));
					break;
				case BANKDETAILS:
					BankDetails bankDetails = ((DtBankDetails)dtValue).getBankDetails().get(0);
					// indexed with letters and digits only, as ValueConverter keeps it
					list.add(bankDetails.get("iban").toString().replaceAll("[^0-9a-zA-Z]*", ""));
					break;
				default:
					break;
				}
			}
		}
		return list;
	}

	// Queries the view by the given key
	private List<Map<String, Object>> queryView(String tableName, String viewName, List<Object> key,
			QueryType queryType, int limit, int skip) {


		// Result list starts empty, so a failed run returns no rows rather than null. Times are
		// logged in seconds.
		long startTime = System.currentTimeMillis();
		Logger.log(Logger.LogGroup.SPEED, TAG, "query START: " + (System.currentTimeMillis() - startTime)/1000.0);

		List<Map<String, Object>> queryResults = new ArrayList();

		// The key is converted to plain values, then every part after the first is uppercased in
		// place; the first part keeps its case.
		List plainKeys = toPlainValues(key);
		uppercaseKeys(plainKeys);
		Logger.log(Logger.LogGroup.DATABASE, TAG, "Query keys: " + plainKeys);
        
		// Builds an exact-key query, or a prefix range for the SORT types, from this single key.
		Query query = createViewQuery(tableName, viewName, plainKeys, queryType, limit, skip);

		try {
			QueryEnumerator queryEnum = query.run();

			// Rows become maps carrying at least "_id", which every later filter in
			// processQueryResults reads.
			List<Map<String, Object>> queryResultAsMaps = rowsToMaps(queryEnum);

			queryResults = processQueryResults(dbHolder.openDatabase(databaseName),queryResultAsMaps, queryType);
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}	catch (SQLiteFullException e) {
			// A full disk is reported to the user with a dialog, and the method still returns the
			// empty list.
			DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxDiskIsFull"), true, true);
		}
		Logger.log(Logger.LogGroup.SPEED, TAG, "query END: " + (System.currentTimeMillis() - startTime)/1000.0);
		SpeedLogger.recordAltTiming("query()", (System.currentTimeMillis() - startTime)/1000.0);
		return queryResults;
	}

	// Queries the view once per component of a key part that holds several values and keeps the rows found more than once
	public List<Map<String, Object>> querySplitKeys(String tableName,
			String viewName,
			List<Object> key,
			List<Object> endKey, QueryType queryType, int limit, int skip) {

		// The key's string parts may hold several values. Each value gets its own query, together
		// with the key's other parts, and the results are then intersected by id.
		long startTime = System.currentTimeMillis();
		Logger.log(Logger.LogGroup.SPEED, TAG, "querySplitKeys START: " + (System.currentTimeMillis() - startTime)/1000.0);

		// Converts the key; a part that arrives as a GnValue has already been unwrapped to a
		// string here.
		List multipleValuesKeyPart = toPlainValues(key);
		List queryKeys = toPlainValues(endKey);
		List singleKey = new ArrayList();
		//This array holds all the components of the multiple values keypart, so the query is done for every component
		List multipleValuesArray = new ArrayList();
		// A string part holding a comma is split on commas, otherwise on spaces, and values are
		// not trimmed. For example ["id","X","a, b"] leaves singleKey ["id","X"] and yields the
		// values "a" and " b", which are queried as ["id","X","A"] and ["id","X"," B"]. Split
		// values from every part go into one list and are each appended after all the unsplit
		// parts.
		for (Object entry : multipleValuesKeyPart) {
			if (entry instanceof String) {
				String[] arrayToAdd;
				String keyEntry = (String)entry;
				if ((keyEntry).contains(",")) {
					arrayToAdd = (keyEntry).split(",");
				} else {
					arrayToAdd = (keyEntry).split(" ");
				}
				if (arrayToAdd.length > 1) {
					for (String value : arrayToAdd) {
						multipleValuesArray.add(value);
					}
				} else {
					// A string with nothing to split stays one part. A string such as "," that
					// splits into no pieces at all is kept as it is.
					singleKey.add(arrayToAdd.length > 0 ? arrayToAdd[0] : keyEntry);
				}
			} else {
				singleKey.add(entry);
			}
		}
		List resultsArray = new ArrayList();
		List resultList = null;
		
		// Values are queried in order, and each result is appended to resultList. The first empty
		// or failed query clears everything and stops, so a non-empty result needs at least one
		// row for every value.
		if (multipleValuesArray.size() > 0) {
			for (Object extraKey: multipleValuesArray) {
				List queryKey = new ArrayList();
				queryKey.addAll(singleKey);
				queryKey.add(extraKey);
				uppercaseKeys(queryKey);
				Logger.log(Logger.LogGroup.DATABASE, TAG, "QUERYING VIEW " + viewName + " BY : " + queryKey);
				Query query = createViewQuery(tableName, viewName, queryKey, queryType, limit, skip);
				// The first query opens the database by tableName through StorageHandler's couch
				// manager. Later queries open it through dbHolder by databaseName.
				if (resultList == null) {
					try {
						QueryEnumerator queryEnum = query.run();
						List<Map<String, Object>> queryResultAsMaps = rowsToMaps(queryEnum);
						resultList = processQueryResults(StorageHandler.getInstance().getCouchManager().openDatabase(tableName), queryResultAsMaps, queryType);
					} catch (CouchbaseLiteException e) {
						e.printStackTrace();
						resultList = new ArrayList();
					}
					if (resultList.size() == 0) {
						// An empty first result ends the search with an empty list.
						resultList.clear();
						break;
					}
				} else {
					try {
						QueryEnumerator queryEnum = query.run();
						List<Map<String, Object>> queryResultAsMaps = rowsToMaps(queryEnum);
						List<Map<String, Object>> queryResultList = processQueryResults(dbHolder.openDatabase(databaseName), queryResultAsMaps, queryType);
						if (queryResultList.size() > 0) {
							resultList.addAll(queryResultList);
						} else {
							resultList.clear();
							break;
						}
					} catch (CouchbaseLiteException e) {
						// A later query that fails discards every row gathered so far.
						e.printStackTrace();
						resultList.clear();
						break;
					}
				}
			}
		} else {
			// With no split values, one exact lookup runs on the unsplit parts. If it fails,
			// resultList stays null and null is returned, whereas the split path returns an empty
			// list.
			uppercaseKeys(singleKey);
			Logger.log(Logger.LogGroup.DATABASE, TAG, "QUERYING VIEW " + viewName + " BY : " + singleKey);
			Query query = createViewQuery(tableName, viewName, singleKey, queryType, limit, skip);
			try {
				QueryEnumerator queryEnum = query.run();
				List<Map<String, Object>> queryResultAsMaps = rowsToMaps(queryEnum);
				resultList = processQueryResults(StorageHandler.getInstance().getCouchManager().openDatabase(tableName), queryResultAsMaps, queryType);
			} catch (CouchbaseLiteException e) {
				e.printStackTrace();
			}
		}
		// This runs only when the key held split values and a result exists. A row found by more
		// than one value is kept once, at its first place; a row found by one value only is
		// dropped. Rows are matched on "_id".
		if (multipleValuesArray.size() > 0 && resultList != null) {
			// Example: values A and B, where A finds ids 1 and 2 and B finds ids 2 and 3. The
			// concatenated list is [1,2,2,3], giving counts 1:1, 2:2 and 3:1, so only the row for
			// id 2 is kept.
			Map<Object, Integer> occurrences = new HashMap<>();
			for (Object row : resultList) {
				occurrences.merge(((Map) row).get("_id"), 1, Integer::sum);
			}
			List kept = new ArrayList();
			java.util.Set<Object> keptIds = new java.util.HashSet<>();
			for (Object row : resultList) {
				Object id = ((Map) row).get("_id");
				if (occurrences.get(id) > 1 && keptIds.add(id)) {
					kept.add(row);
				}
			}
			resultList = kept;
		}
		Logger.log(Logger.LogGroup.SPEED, TAG, "querySplitKeys END: " + (System.currentTimeMillis() - startTime)/1000.0);
		SpeedLogger.recordAltTiming("querySplitKeys()", (System.currentTimeMillis() - startTime)/1000.0);
		return resultList;
	}

	/**
	 * Converts both bounds and uppercases every part after the first of each. Only the start key
	 * is checked for a list part: if it has one, the work passes to queryWithListKey, which
	 * processes its own results. Otherwise one range query runs, and a failure returns an empty
	 * list.
	 */
	private List<Map<String, Object>> queryRange(String tableName, String viewName, List<Object> key, List<Object> endKey, QueryType queryType, int limit, int skip) {

		long startTime = System.currentTimeMillis();
		Logger.log(Logger.LogGroup.SPEED, TAG, "queryRange START: " + (System.currentTimeMillis() - startTime)/1000.0);

		List<Map<String, Object>> queryResults = new ArrayList();

		List myKeyArray = toPlainValues(key);
		List queryKeyArray = toPlainValues(endKey);

		// uppercaseKeys also uppercases the entries inside list parts, before queryWithListKey
		// reads them.
		uppercaseKeys(myKeyArray);
		uppercaseKeys(queryKeyArray);

		//This is the CASE WHERE WE USE A LIST AS A KEY
		if (containsArrayList(myKeyArray)) {
			// This early return skips the END timing log below; queryWithListKey records its own
			// timing.
			return queryWithListKey(tableName, viewName, myKeyArray, queryKeyArray, queryType, limit, skip);
		}

		Query query = createRangeQuery(tableName, viewName, myKeyArray, queryKeyArray, queryType, limit, skip);

		try {
			QueryEnumerator queryEnum = query.run();
			List<Map<String, Object>> queryResultAsMaps = rowsToMaps(queryEnum);
			queryResults = processQueryResults(dbHolder.openDatabase(databaseName), queryResultAsMaps, queryType);

		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
		}

		Logger.log(Logger.LogGroup.DATABASE, TAG, "QUERYING VIEW " + viewName + " BY startKeys: " + myKeyArray + ",endKeys:" + queryKeyArray);

		Logger.log(Logger.LogGroup.SPEED, TAG, "queryRange END: " + (System.currentTimeMillis() - startTime)/1000.0);
		SpeedLogger.recordAltTiming("queryRange()", (System.currentTimeMillis() - startTime)/1000.0);
		return queryResults;
	}

	/**
	 * Splits each bound into its plain parts and the list part it holds, then runs one range query
	 * per list entry. The rows are gathered as document properties and processed once at the end.
	 */
	private List queryWithListKey(String tableName, String viewName,
			List<Object> myKeyArray, List<Object> queryKeyArray,
			QueryType queryType, int limit, int skip) {

		long startTime = System.currentTimeMillis();
		Logger.log(Logger.LogGroup.SPEED, TAG, "queryWithListKey START: " + (System.currentTimeMillis() - startTime)/1000.0);

		List resultArray = new ArrayList();
		List dbKey = new ArrayList(); //The database key as it is saved
		List queryKey = new ArrayList(); //The key for the query
		ArrayList startKeysArray = new ArrayList();
		ArrayList endKeysArray = new ArrayList();
		// Each index becomes the number of plain parts before the list part, so the entry is
		// reinserted at the list's own position. If the end key has no list, endKeysArray stays
		// empty and every range ends at its own start entry.
		int startListIndex = 1;
		int endListIndex = 1;

		Iterator<Object> iterator = myKeyArray.iterator();
		while (iterator.hasNext()) {
			Object object = iterator.next();
			if (object instanceof ArrayList) {
				startKeysArray = (ArrayList) object;
				startListIndex = dbKey.size();
			} else {
				dbKey.add(object);
			}
		}
		//DOING THE SAME THING ON THE ENDKEYS ARRAY WITH QUERYKEYARRAY
		Iterator<Object> iterator2 = queryKeyArray.iterator();
		while (iterator2.hasNext()) {
			Object object = iterator2.next();
			if (object instanceof ArrayList) {
				endKeysArray = (ArrayList) object;
				endListIndex = queryKey.size();
			} else {
				queryKey.add(object);
			}
		}
		// One range query runs per entry of the start list. Entry i of the start list is paired
		// with entry i of the end list, or with itself when the end list is shorter. Each entry is
		// uppercased and inserted where its list stood. Example: start
		// ["id", ["a","b"], 1] and end ["id", ["c","d"], 9] give the ranges
		// ["id","A",1]..["id","C",9] and ["id","B",1]..["id","D",9]. Results are concatenated in
		// list order.
		for (int count = 0; count < startKeysArray.size(); count++) {
			Query query = null;
			ArrayList startKeys = new ArrayList(dbKey);
			startKeys.add(startListIndex, startKeysArray.get(count).toString().toUpperCase());
			ArrayList endKeys = new ArrayList(queryKey);
			endKeys.add(endListIndex, (count < endKeysArray.size() ? endKeysArray.get(count) : startKeysArray.get(count)).toString().toUpperCase());

			query = createRangeQuery(tableName, viewName, startKeys, endKeys, queryType, limit, skip);
			Logger.log(Logger.LogGroup.DATABASE, TAG, "STARTKEYS: " + startKeys.toString());
			Logger.log(Logger.LogGroup.DATABASE, TAG, "ENDKEYS: " + endKeys.toString());
			QueryRow row ;
			try {
				// Rows are read as full document properties rather than through rowsToMaps. They
				// are copied into a HashMap so that later steps work on a map of their own.
				Iterator<QueryRow> rowIterator = query.run();
				while (rowIterator.hasNext()) {
					row = rowIterator.next();
					Map<String, Object> recordAsMap = new HashMap<String, Object>(row.getDocument().getProperties());
					resultArray.add(recordAsMap);
				}
			} catch (CouchbaseLiteException e) {
				
				e.printStackTrace();
			}

		}
		Logger.log(Logger.LogGroup.DATABASE, TAG, "QUERYING VIEW " + viewName + " BY startKeys: " + myKeyArray + ",endKeys:" + queryKeyArray);

		Logger.log(Logger.LogGroup.SPEED, TAG, "queryWithListKey END: " + (System.currentTimeMillis() - startTime)/1000.0);
		SpeedLogger.recordAltTiming("queryWithListKey()", (System.currentTimeMillis() - startTime)/1000.0);
		// If the start list was empty, no query ran and the result is an empty list.
		return processQueryResults(StorageHandler.getInstance().getCouchManager().openDatabase(tableName), resultArray, queryType);
	}

	/**
	 * Collects the arguments into one key and wraps it in a list of keys, the form setKeys takes.
	 * For example buildKeys("a", 1) gives [["a",1]].
	 */
	public static List<Object> buildKeys(Object ... objKey) {
		List<Object> key = new ArrayList<Object>();
		for (Object oKey:objKey) {
			key.add(oKey);
		}
		return buildKeysByPosition(key, QueryPosition.NONE, true);
	}

	/**
	 * Keeps every part unchanged. isRaw true wraps the key as a one-key list for setKeys, and
	 * false returns the bare key for setStartKey or setEndKey.
	 */
	public static List<Object> buildKeysFlag(List<Object> oKey, boolean isRaw){
		return buildKeysByPosition(oKey, QueryPosition.NONE, isRaw);
	}

	/**
	 * Example: ["id","x",""] gives ["id","x"] for START and ["id","x",{}] for END. A null key
	 * gives null for any position.
	 */
	public static List<Object> buildKeysByPosition(List<Object> oKey, QueryPosition pos, boolean isRaw) {
		List<Object> keys = new ArrayList<Object>();
		if (oKey == null) 
			return null;
		for (Object key:oKey) {
			//Empty string keys become an empty object, but only at the end position
			if (pos == QueryPosition.END) {
				if (key != null && key.equals("")) {
					keys.add(new HashMap());
				}	else {
					keys.add(key);
				}
			}	else if (pos == QueryPosition.START) {	
				if (key != null && !key.equals("")) {
					keys.add(key);
				}
			}	else if (pos == QueryPosition.NONE) {
				keys.add(key);	
			}

		}		
		if (isRaw) {
			List<Object> listKeys = new ArrayList<Object>();
			listKeys.add(keys);
			return listKeys;

		}

		return keys;
	}
	/**
	 * True when any part is an ArrayList, as the ASSIGNMENT and ROWSCOLUMN parts from
	 * toPlainValues are. A null list gives false.
	 */
	private boolean containsArrayList(List<Object> array) {
		if (array != null) {
			Iterator<Object> iterator = array.iterator();
			while (iterator.hasNext()) {
				Object check = iterator.next();
				if (check instanceof ArrayList) {
					return true;
				}
			}
		}
		return false;
	}

	//THIS METHOD MAKES A LIST OF KEYS TO UPPERCASE EXCEPT FOR THE FIRST ENTRY (THE ID) 
	private void uppercaseKeys(List<Object> keyList) {
		// Works in place and returns nothing. String parts are uppercased, DtPointer parts are
		// replaced by their uppercased id, and list parts have each entry uppercased; entries of a
		// list part must be strings because of the cast. An empty list is left as it is.
		if (keyList != null) {
			if (keyList.size() > 0) {
				for (int i = 1; i < keyList.size(); i++) {
					if (keyList.get(i) instanceof String) {
						keyList.set(i, ((String)keyList.get(i)).toUpperCase());
					} else if (keyList.get(i) instanceof DtPointer) {
						keyList.set(i, ((DtPointer)keyList.get(i)).getId().toUpperCase());
					} else if (keyList.get(i) instanceof ArrayList) {

						ArrayList newValue = (ArrayList)keyList.get(i);

						for (int j = 0; j < newValue.size(); j++) {
							String oldValue = (String)newValue.get(j);
							//need to uppercase all values in each entry in the array list before and after
							newValue.set(j, oldValue.toUpperCase());
						}
						keyList.set(i, newValue);
					}
				}
			}
		}
	}

	/**
	 * Gives one new map per row, so later steps can rewrite "_id" without touching the row's own
	 * value. A map value is copied in shallowly. A null enumerator gives an empty list.
	 */
	public static List<Map<String, Object>> rowsToMaps(QueryEnumerator queryEnum) {
		List<Map<String, Object>> listMaps = new ArrayList();
		if (queryEnum == null)
			return listMaps;
		while (queryEnum.hasNext()) {
			QueryRow row = queryEnum.next();


			Map<String, Object> m = new HashMap<String, Object>();
			//A row value that is not a map is taken as the document id
			if (!(row.getValue() instanceof Map)) {
				m.put("_id", row.getValue());
			} else {
				Map<String, Object> value = (Map<String, Object>) row.getValue();
				m.putAll(value);
			}

			listMaps.add(m);

		}
		return listMaps;
	}


	/**
	 * For COUNT, the result is one map holding "$count": the number of rows left after deleted and
	 * superseded originals are removed, with no duplicate removal. Example: rows "a", "mirror_a"
	 * and "b", where document mirror_a exists and is not deleted; "a" is dropped and the count is
	 * 2. Other types go on to remove duplicates, keep one top row when asked, and load the
	 * documents. A null list gives an empty list.
	 */
	public static List<Map<String, Object>> processQueryResults(Database database, List<Map<String, Object>> queryResultAsMaps, QueryType queryType) {
			
		long startTime = System.currentTimeMillis();
		List<Map<String, Object>> documentsAsMap = new ArrayList();
		if (queryResultAsMaps == null)
			return documentsAsMap;
		if (queryType == QueryType.COUNT) {
			List<Map<String, Object>> nonDeletedResults = removeDeletedDocuments(database, queryResultAsMaps);
			Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: processQueryResults1: " + (System.currentTimeMillis() - startTime)/1000.0);		
			List<Map<String, Object>> mirrorResults = filterInvalidDocuments(database, nonDeletedResults);
			Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: processQueryResults2: " + (System.currentTimeMillis() - startTime)/1000.0);		
			int resultCount = mirrorResults.size();
			Map<String, Object> countMap = new HashMap<String, Object>();
			countMap.put("$count", resultCount);
			documentsAsMap.add(countMap);
			Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: processQueryResults3: " + (System.currentTimeMillis() - startTime)/1000.0);		
			return documentsAsMap;	
		}

		// Maps are compared by content, so only rows with identical values merge, and the first
		// one keeps its place.
		List<Map<String, Object>> unduplicatedResults = filterDuplicates(queryResultAsMaps);
		Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: processQueryResults4: " + (System.currentTimeMillis() - startTime)/1000.0);

		List<Map<String, Object>> nonDeletedResults = removeDeletedDocuments(database, unduplicatedResults);
		Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: processQueryResults5: " + (System.currentTimeMillis() - startTime)/1000.0);

		List<Map<String, Object>> mirrorResults = filterInvalidDocuments(database, nonDeletedResults);
		Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: processQueryResults6: " + (System.currentTimeMillis() - startTime)/1000.0);

		//If it's a top document, we need to get only the top document off from this list, no siblings!!
		//IE: if the list contains two mirror elements, only one must be returned

		if (queryType == QueryType.SORTTOP || queryType == QueryType.SORTREVERSETOP) {
			mirrorResults = filterTopDocument(database, mirrorResults);
			Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: processQueryResults7: " + (System.currentTimeMillis() - startTime)/1000.0);
		}

		// Turns the surviving ids into loaded documents, mirrors renamed to their original ids.
		documentsAsMap = fetchDocumentsByIds(database, mirrorResults);
		Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: processQueryResults8: " + (System.currentTimeMillis() - startTime)/1000.0);

		return documentsAsMap;
	}

	/**
	 * Every row must carry "_id", since the first loop calls toString on it; the earlier filters
	 * drop rows without one. A mirror id is loaded as is. A plain id is loaded only when no
	 * "mirror_" document exists for it, and it is skipped when its mirror is loaded from its own
	 * row. Loaded documents go into a LinkedHashSet, so equal documents appear once, in first-seen
	 * order.
	 */
	private static List<Map<String, Object>> fetchDocumentsByIds(Database database, List<Map<String, Object>> queryResultAsMaps) {

		long startTime = System.currentTimeMillis();
		List<Map<String, Object>> documentsAsMap;
		LinkedHashSet linkedHashSet = new LinkedHashSet();
		if (queryResultAsMaps.size() > 0) {
			LinkedHashSet<String> mirroredIDs = new LinkedHashSet();
			Iterator<Map<String, Object>> iterator = queryResultAsMaps.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> recordAsMap = iterator.next();
				mirroredIDs.add(recordAsMap.get("_id").toString());
			}
			Iterator<Map<String, Object>> iterator2 = queryResultAsMaps.iterator();
			while (iterator2.hasNext()) {
				Map<String, Object> document = iterator2.next();
				Object record = document.get("_id");
				if (record == null) {						
					Logger.log(Logger.LogGroup.DATABASE, TAG,  "Row is missing _id");
				} else {
					long startTime1 = System.currentTimeMillis();
					if (record.toString().startsWith("mirror_")) {
						// Documents are loaded through the entry service made for the database's
						// app id.
						linkedHashSet.add(StorageHandler.getInstance().createEntryService(DatabaseManager.appIdOf(database)).loadDocument(database, record.toString()));
						Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: getQueryResultDocumentsByIds1: " + (System.currentTimeMillis() - startTime1)/1000.0);

					} else {
						Document documentCheck = database.getExistingDocument("mirror_" + record.toString());
						Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: getQueryResultDocumentsByIds2: " + (System.currentTimeMillis() - startTime1)/1000.0);
						if (documentCheck == null) {
							document = StorageHandler.getInstance().createEntryService(DatabaseManager.appIdOf(database)).loadDocument(database, record.toString());
							Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: getQueryResultDocumentsByIds4: " + (System.currentTimeMillis() - startTime1)/1000.0);
						}	else if (mirroredIDs.contains("mirror_"+record.toString())) {
							continue;
						}	else {
							// The mirror exists but is not among the rows, so nothing is added for
							// this id.
							document = null;
						}
						if (document != null) {
							linkedHashSet.add(document);
						}
					}

				}


			}
		}

		documentsAsMap = new ArrayList<Map<String, Object>>(linkedHashSet);

		//Mirror documents are returned under the id of their original
		if (documentsAsMap.size() > 0) {
			Iterator<Map<String, Object>> iterator = documentsAsMap.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> recordAsMap = iterator.next();
				String itsId = recordAsMap.get("_id").toString();
				if (itsId.startsWith("mirror_")) {
					recordAsMap.put("_id", itsId.substring(7, itsId.length()));
				}
			}
		}
		Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: getQueryResultDocumentsByIds5: " + (System.currentTimeMillis() - startTime)/1000.0);
		
		return documentsAsMap;
	}


	/**
	 * A name without the qualified prefix is placed under "AgViews/" together with the table name.
	 * For example, table "crm" and view "byName" give "AgViews/crm_byName". A prefixed name is
	 * used as it is.
	 */
	public static String viewName(String tableName, String viewName) {		
		String actualView = "";
		if (!viewName.startsWith(Constants.QUALIFIED_VIEW_PREFIX)) {
			actualView = "AgViews/"+tableName+"_"+viewName;
		} else {
			actualView = viewName;
		}
		return actualView;
	}

	/**
	 * Builds a query from one key. COUNT, REGULAR and PAGING look the key up exactly through
	 * setKeys, in descending order, REVERSE in ascending order. The SORT types turn the same key
	 * into a range from its START form to its END form. The descending types swap the bounds,
	 * because a descending query walks from the high key to the low key. Limit applies only when
	 * positive, and skip only when not negative.
	 */
	private Query createViewQuery(String tableName, String viewName, List<Object> key, QueryType queryType, int limit, int skip) {

		// Always ensures and opens this instance's database; tableName only shapes the view name.
		// The same qualified name is used for both calls.
		StorageHandler.getInstance().getCouchManager().ensureViewExists(databaseName, viewName(tableName, viewName));
		Query queryToCreate = dbHolder.openDatabase(databaseName).getView(viewName(tableName, viewName)).createQuery();
		switch (queryType) {
		case COUNT:
			queryToCreate.setMapOnly(true);
			queryToCreate.setDescending(true);
			// setKeys takes a list of keys, so the one key is wrapped as [[...]] and matched
			// exactly.
			queryToCreate.setKeys(buildKeysFlag(key,true));
			break;		
		case REGULAR:
			queryToCreate.setMapOnly(true);
			queryToCreate.setDescending(true);
			queryToCreate.setKeys(buildKeysFlag(key,true));
			break;
		case PAGING:
			queryToCreate.setMapOnly(true);
			queryToCreate.setDescending(true);
			if (limit > 0) queryToCreate.setLimit(limit);
			if (skip > -1) queryToCreate.setSkip(skip);
			queryToCreate.setKeys(buildKeysFlag(key,true));
			break;
		case REVERSE:
			queryToCreate.setMapOnly(true);
			queryToCreate.setKeys(buildKeysFlag(key,true));
			break;
		case SORT:
			queryToCreate.setMapOnly(true);
			if (limit > 0) queryToCreate.setLimit(limit);
			if (skip > -1) queryToCreate.setSkip(skip);
			// Example: key ["id","x",""] ranges from ["id","x"] to ["id","x",{}], every key that
			// starts with "id","x".
			queryToCreate.setStartKey(buildKeysByPosition(key, QueryPosition.START, false));
			queryToCreate.setEndKey(buildKeysByPosition(key, QueryPosition.END, false));
			break;
		case SORTTOP:
			queryToCreate.setMapOnly(true);
			queryToCreate.setStartKey(buildKeysByPosition(key, QueryPosition.START, false));
			queryToCreate.setEndKey(buildKeysByPosition(key, QueryPosition.END, false));
			break;
		case SORTREVERSE:
			queryToCreate.setMapOnly(true);
			queryToCreate.setDescending(true);
			if (limit > 0) queryToCreate.setLimit(limit);
			if (skip > -1) queryToCreate.setSkip(skip);
			// Descending walks from high to low, so the END form is the start bound and the START
			// form the end bound.
			queryToCreate.setStartKey(buildKeysByPosition(key, QueryPosition.END, false));
			queryToCreate.setEndKey(buildKeysByPosition(key, QueryPosition.START, false));
			break;
		case SORTREVERSETOP:
			queryToCreate.setMapOnly(true);
			queryToCreate.setDescending(true);
			queryToCreate.setStartKey(buildKeysByPosition(key, QueryPosition.END, false));
			queryToCreate.setEndKey(buildKeysByPosition(key, QueryPosition.START, false));
			break;
		default:
			break;
		}
		return queryToCreate;
	}



	/**
	 * Builds a query bounded by two keys. PAGING sets limit only when positive and skip only when
	 * not negative. key is the lower bound and endKey the higher one for every type; REVERSE,
	 * SORTREVERSE and SORTREVERSETOP walk descending from the higher bound.
	 */
	private  Query createRangeQuery(String tableName, String viewName, List<Object> key, List<Object> endKey, QueryType queryType,int limit, int skip) {

		// Unlike createViewQuery, this one ensures and opens the database named by tableName,
		// through StorageHandler's couch manager.
		StorageHandler.getInstance().getCouchManager().ensureViewExists(tableName, viewName(tableName, viewName));
		Query queryToCreate = StorageHandler.getInstance().getCouchManager().openDatabase(tableName).getView(viewName(tableName, viewName)).createQuery();
		switch (queryType) {
		case COUNT:
			queryToCreate.setMapOnly(true);
			// COUNT and REGULAR use both bounds exactly as given, in ascending order.
			queryToCreate.setStartKey(buildKeysFlag(key,false));
			queryToCreate.setEndKey(buildKeysFlag(endKey, false));
			break;
		case REGULAR:
			queryToCreate.setMapOnly(true);
			queryToCreate.setStartKey(buildKeysFlag(key,false));
			queryToCreate.setEndKey(buildKeysFlag(endKey, false));
			break;
		case PAGING:
			queryToCreate.setMapOnly(true);
			queryToCreate.setStartKey(buildKeysFlag(key,false));
			queryToCreate.setEndKey(buildKeysFlag(endKey,false));
			if (limit > 0) queryToCreate.setLimit(limit);
			if (skip >= 0) queryToCreate.setSkip(skip);
			break;
		case REVERSE:
			queryToCreate.setMapOnly(true);
			queryToCreate.setDescending(true);
			// Descending needs the higher bound first, so endKey becomes the start key.
			queryToCreate.setStartKey(buildKeysFlag(endKey,false));
			queryToCreate.setEndKey(buildKeysFlag(key,false));
			break;
		case SORT:
			queryToCreate.setMapOnly(true);
			// Example: key ["id","a"] and endKey ["id",""] give the range ["id","a"] to ["id",{}].
			queryToCreate.setStartKey(buildKeysByPosition(key, QueryPosition.START, false));
			queryToCreate.setEndKey(buildKeysByPosition(endKey, QueryPosition.END, false));
			break;
		case SORTTOP:
			queryToCreate.setMapOnly(true);
			queryToCreate.setStartKey(buildKeysByPosition(key, QueryPosition.START, false));
			queryToCreate.setEndKey(buildKeysByPosition(endKey, QueryPosition.END, false));
			break;
		case SORTREVERSE:
			queryToCreate.setMapOnly(true);
			queryToCreate.setDescending(true);
			queryToCreate.setStartKey(buildKeysByPosition(endKey, QueryPosition.END, false));
			queryToCreate.setEndKey(buildKeysByPosition(key, QueryPosition.START, false));
			break;
		case SORTREVERSETOP:
			queryToCreate.setMapOnly(true);
			queryToCreate.setDescending(true);
			// With no end key, the start bound comes from key's END form, and the end bound is the
			// null that buildKeysByPosition returns for a null key.
			if (endKey == null) {
				queryToCreate.setStartKey(buildKeysByPosition(key, QueryPosition.END, false));
				queryToCreate.setEndKey(buildKeysByPosition(endKey, QueryPosition.START, false));
			} else {
				queryToCreate.setStartKey(buildKeysByPosition(endKey, QueryPosition.END, false));
				queryToCreate.setEndKey(buildKeysByPosition(key, QueryPosition.START, false));
			}
			break;
		default:
			break;
		}
		return queryToCreate;
	}


	/**
	 * viewName is used as given here, without the qualification that viewName(...) adds. The query
	 * is descending and matches the one key exactly. Any exception is printed and gives null,
	 * which rowsToMaps and rowsToDocuments treat as no rows.
	 */
	@Override
	public QueryEnumerator runView(String viewName, List<Object> key) {
		StorageHandler.getInstance().getCouchManager().ensureViewExists(databaseName, viewName);
		Query query = dbHolder.openDatabase(databaseName).getView(viewName).createQuery();
		query.setDescending(true);
		query.setKeys(buildKeysFlag(key, true));
		QueryEnumerator result = null;
		try {
			result = query.run();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Loads a document for each row value. Unlike query, this skips the mirror and deletion
	 * filtering of processQueryResults.
	 */
	@Override
	public List<Map<String, Object>> queryDocuments(String viewName, List<Object> key) {		
		return rowsToDocuments(runView(viewName, key));
	}
	
	//This method  is  for eliminating dupes but allowing both mirror and original versions to be present, when necessary
	private static List<Map<String, Object>> filterDuplicates(List<Map<String, Object>> queryResultAsMaps) {
		long startTime = System.currentTimeMillis();
		
		List<Map<String, Object>> documentsAsMap;
		LinkedHashSet linkedHashSet = new LinkedHashSet();
		if (queryResultAsMaps.size() > 0) {
			Iterator<Map<String, Object>> iterator = queryResultAsMaps.iterator();
			while (iterator.hasNext()) {					
				Map document = (Map)iterator.next();
				Object record = document.get("_id");
				if (record == null) {
					Logger.log(Logger.LogGroup.DATABASE, TAG,  "Row is missing _id");
				} else {
					linkedHashSet.add(document); 
				}
			}	
		}
		documentsAsMap = new ArrayList<Map<String, Object>>(linkedHashSet);	
		Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: filterDuplicateResults: " + (System.currentTimeMillis() - startTime)/1000.0);		
		
		return documentsAsMap;
	}

	/**
	 * Works in two passes. The first pass collects the mirror ids whose stored document has any
	 * non-null "$localDelete". The second pass drops every row whose id equals one of those ids or
	 * that id with its 7-character "mirror_" prefix removed. Example: deleted ["mirror_7"] removes
	 * the rows "mirror_7" and "7". Rows without "_id" are not removed here; filterInvalidDocuments
	 * drops them later. An empty list gives an empty list.
	 */
	private static List<Map<String, Object>> removeDeletedDocuments(Database database, List<Map<String, Object>> queryResultAsMaps) {
		long startTime = System.currentTimeMillis();
		List<Map<String, Object>> documentsAsMap = new ArrayList<Map<String, Object>>();
		List deletedIDs = new ArrayList();
		if (queryResultAsMaps.size() > 0) {
			Iterator<Map<String, Object>> iterator = queryResultAsMaps.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> document = iterator.next();
				Object record = document.get("_id");
				if (record == null) {						
					Logger.log(Logger.LogGroup.DATABASE, TAG,  "Row is missing _id");
				} else {
					if (record.toString().startsWith("mirror_")) {		
						long startTime1 = System.currentTimeMillis();
						Document documentCheck = database.getExistingDocument(record.toString());
						Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: removeDeletedDocuments1: " + (System.currentTimeMillis() - startTime1)/1000.0);		

						if (documentCheck != null) {							
							if (documentCheck.getProperties() != null) {
								if (documentCheck.getProperties().get("$localDelete") != null) {
									//a mirror marked as locally deleted removes the document from the results
									deletedIDs.add(record.toString());			
								}
							}
						}	
					}
				}
			}	

			Iterator<Map<String, Object>> iterator2 = queryResultAsMaps.iterator();		
			while (iterator2.hasNext()) {
				Map<String, Object> recordAsMap = iterator2.next();
				Object record = recordAsMap.get("_id");
				String correspondingDocumentID = String.valueOf(record);
				boolean addToFinalMap = true;
				Iterator<String> iterator3 = deletedIDs.iterator();
				while (iterator3.hasNext()) {
					String correspondingDeleteDocument = iterator3.next();
					if (correspondingDocumentID.equals(correspondingDeleteDocument.substring(7, correspondingDeleteDocument.length())) || correspondingDocumentID.equals(correspondingDeleteDocument)) {
						//then we remove the original document AND mirror
						addToFinalMap = false;
						break;
					}
				}
				if (addToFinalMap) {
					documentsAsMap.add(recordAsMap);
				}
			}		
		}		
		Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: removeDeletedDocuments2: " + (System.currentTimeMillis() - startTime)/1000.0);

		return documentsAsMap;	
	}

	/**
	 * Keeps mirror rows, and keeps plain rows only when no "mirror_" document for them exists;
	 * rows without "_id" are dropped. Equal rows merge in the LinkedHashSet. If an exception is
	 * thrown, the rows kept until then are returned.
	 */
	private static List<Map<String, Object>> filterInvalidDocuments(Database database, List<Map<String, Object>> queryResultAsMaps) {
		long startTime = System.currentTimeMillis();
		LinkedHashSet linkedHashSet = new LinkedHashSet();
		List<Map<String, Object>> documentsAsMap;
		try {
			if (queryResultAsMaps.size() > 0) {
				Iterator<Map<String, Object>> iterator = queryResultAsMaps.iterator();
				while (iterator.hasNext()) {					
					Map document = (Map)iterator.next();
					Object record = document.get("_id");
					if (record == null) {						
						Logger.log(Logger.LogGroup.DATABASE, TAG,  "Row is missing _id");
					} else if (record.toString().startsWith("mirror_")) {
						linkedHashSet.add(document);
					} else {	
						long startTime1 = System.currentTimeMillis();
						Document documentCheck = database.getExistingDocument("mirror_" + record.toString());
						Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: filterInvalidDocuments1: " + (System.currentTimeMillis() - startTime1)/1000.0);
						if (documentCheck != null) {
							// An original whose mirror exists in the database is dropped, whether
							// or not the mirror's own row is among the results.
							document = null;
						}
						if (document != null) {
							linkedHashSet.add(document);
						}
					}

				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	

		documentsAsMap = new ArrayList<Map<String, Object>>(linkedHashSet);		
		Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: filterInvalidDocuments2: " + (System.currentTimeMillis() - startTime)/1000.0);

		return documentsAsMap;

	}


	/**
	 * Returns at most one row, walking in query order. It takes the first mirror row, or the first
	 * plain row that has no mirror document, and skips plain rows that do have one. Example: "5"
	 * with mirror_5 stored, then "6" without a mirror, gives ["6"]. If no row qualifies, the list
	 * is empty.
	 */
	private static List<Map<String, Object>> filterTopDocument(Database database, List<Map<String, Object>> queryResultAsMaps) {
		long startTime = System.currentTimeMillis();
		List<Map<String, Object>> documentsAsMap = new ArrayList<Map<String, Object>>();
		if (queryResultAsMaps.size() > 0) {
			for (int index = 0; index < queryResultAsMaps.size(); index++) {
				Map<String, Object> document = queryResultAsMaps.get(index);
				Object record = document.get("_id");				
				if (record == null) {						
					Logger.log(Logger.LogGroup.DATABASE, TAG,  "Row is missing _id");
				} else if (record.toString().startsWith("mirror_")) {
					//a mirror document is taken as the top document
					documentsAsMap.add(document);
					break;
				} else {	
					//We get only the first element OR the first original element,
					//in the case that it is NOT a mirror, THEN WE CHECK IF IT ACTUALLY HAS A MIRROR
					String correspondingMirrorID = "mirror_"+record.toString();
					long startTime1 = System.currentTimeMillis();
					Document documentCheck = database.getExistingDocument(correspondingMirrorID);
					Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: filterTopDocument1: " + (System.currentTimeMillis() - startTime1)/1000.0);
					if (documentCheck == null) { 	
						documentsAsMap.add(document);
						break;
					}
					
				}

			}

		}
		Logger.log(Logger.LogGroup.SPEED, TAG, "SLOWLAUNCHERTEST: filterTopDocument2: " + (System.currentTimeMillis() - startTime)/1000.0);

		return documentsAsMap;
	}

	/**
	 * Each non-null row value is taken as a document id and loaded through the entry service made
	 * for databaseName; rows with a null value are skipped. A null enumerator gives an empty list.
	 */
	public List<Map<String, Object>> rowsToDocuments(QueryEnumerator queryEnum) {
		List<Map<String, Object>> documents = new ArrayList<Map<String, Object>>();
		if (queryEnum == null)
			return documents;
		while (queryEnum.hasNext()) {
			QueryRow row = queryEnum.next();
			if (row.getValue() != null) {
				documents.add(StorageHandler.getInstance().createEntryService(databaseName).loadDocument(dbHolder.openDatabase(databaseName), row.getValue().toString()));
			}
		}
		return documents;
	}
}
