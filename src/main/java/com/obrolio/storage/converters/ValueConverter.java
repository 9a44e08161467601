/*
 * Normalizes raw values read from stored documents before use. Strings are upper-cased,
 * whole-number doubles become longs, date maps collapse to their date value, id maps become the
 * upper-cased id, and lists are classified by their content. convertValue is the entry point and
 * relies on the static list tests below. Those tests inspect only the first element, except the
 * weekday test, which checks every element. The kind found is kept in the dataType field, which is
 * overwritten on each non-null call and so describes only the latest conversion.
 */
package com.obrolio.storage.converters;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtWeekDay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValueConverter {

    private static String DATE_KEY = "date";
    private static String TIME_KEY = "time";

    /**
     * Kind of the last converted list, or null when the last non-null value was not a recognised
     * list; a null value leaves it as it was.
     */
    private DataType dataType;

    public ValueConverter() {
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public Object convertValue(String key, Object value) {
        // we may get null values so handle it here
        if (value == null) {
            return null;
        }

        // reset the type
        dataType = null;

        if (value instanceof Map) {
            LinkedHashMap r = (LinkedHashMap) value;
            Map m = (Map) value;
            // A map with a date or time key yields its "date" value; if only "time" is present the
            // loop finds nothing and the map itself is returned at the end.
            if (m.containsKey(DATE_KEY) || m.containsKey(TIME_KEY)) {
                for (Object o : r.entrySet()) {
                    Map.Entry pair = (Map.Entry) o;
                    if (pair.getKey().equals(DATE_KEY)) {
                        return pair.getValue();
                    }
                }
            } else if (m.containsKey("id")) {
                // A map with an "id" key becomes that id as upper-case text, e.g. {id: "ab12"}
                // gives "AB12".
                for (Object o : r.entrySet()) {
                    Map.Entry pair = (Map.Entry) o;
                    if (pair.getKey().equals("id")) {
                        return pair.getValue().toString().toUpperCase();
                    }
                }
            }
        } else if (value instanceof String) {
            // a mirrored _id is returned without its "mirror_" prefix
            if (key.equals("_id") && value.toString().startsWith("mirror_")) {
                // replace removes every occurrence, not only the leading one; "mirror_ab" under
                // key "_id" becomes "AB".
                value = value.toString().replace("mirror_", "");
                return value.toString().toUpperCase();
            }
            // Any other string, including a mirror_ value under another key, is only upper-cased.
            return value.toString().toUpperCase();
        } else if (value instanceof Double) {
            Double d = (Double) value;
            long longNumber = d.longValue();
            // d is unboxed and compared with the long widened to double, so 4.0 returns 4L while
            // 4.5 stays a Double.
            if (d == longNumber) {
                return longNumber;
            } else {
                return d;
            }
        } else if (value instanceof List) {
            // The first match wins, in this order: weekday strings, then maps whose first element
            // has id and name, then email, then iban. Only the bank-details case replaces the
            // value; the others return the list unchanged.
            if (isWeekDayList(value)) {
                setDataType(DataType.WEEKDAY);
            } else if (isAssignmentList(value)) {
                setDataType(DataType.ASSIGNMENT);
            } else if (isEmailList(value)) {
                setDataType(DataType.EMAIL);
            } else if (isBankDetailsList(value)) {
                setDataType(DataType.BANKDETAILS);
                // Only the first element's IBAN is kept, stripped to letters and digits and
                // upper-cased: "ab12 3456-78" becomes "AB12345678".
                value = ((Map) ((List) value).get(0)).get("iban").toString().replaceAll("[^0-9a-zA-Z]*", "").toUpperCase();
            }
        }

        return value;
    }

    /**
     * The map tests look only at the first element, which must be a HashMap (a LinkedHashMap also
     * passes) holding a non-null value for the key in question; an empty list or a non-list gives
     * false.
     */
    public static boolean isAssignmentList(Object valueObj) {
        return (valueObj instanceof List) && !(((List) valueObj).size() == 0) && ((List) valueObj).get(0) instanceof HashMap && ((Map) ((List) valueObj).get(0)).get("id") != null && ((Map) ((List) valueObj).get(0)).get("name") != null;
    }

    public static boolean isEmailList(Object valueObj) {
        return (valueObj instanceof List) && !(((List) valueObj).size() == 0) && ((List) valueObj).get(0) instanceof HashMap && ((Map) ((List) valueObj).get(0)).get("email") != null;
    }

    public static boolean isPhoneNumberList(Object valueObj) {
        return (valueObj instanceof List) && !(((List) valueObj).size() == 0) && ((List) valueObj).get(0) instanceof HashMap && ((Map) ((List) valueObj).get(0)).get("phoneNumber") != null;
    }

    public static boolean isWeekDayList(Object valueObj) {
        if (valueObj instanceof List) {
            List weekDaysList = (List) valueObj;
            if (weekDaysList.size() == 0) {
                return false;
            }
            // check the first element of array
            if (!(weekDaysList.get(0) instanceof String)) {
                return false;
            }
            // check if all elements are WeekDays elements
            for (String value : (ArrayList<String>) valueObj) {
                if (!DtWeekDay.WeekDays.isInEnum(value)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static boolean isBankDetailsList(Object valueObj) {
        return (valueObj instanceof List) && !(((List) valueObj).size() == 0) && ((List) valueObj).get(0) instanceof HashMap && ((Map) ((List) valueObj).get(0)).get("iban") != null;
    }
}
