/*
 * Sorts the row list of a DtRows in place by one named column, choosing how to compare from the
 * datatype of that column. sortRowsByColumn reads the datatype from the first row and hands off to
 * the text, number or date sorter. Each sorter builds a comparator that finds the column in both
 * rows, unwraps it to a String, Double or Long, and compares in the requested SortOrder, with
 * missing values placed after present ones. A null or UNSORTED order leaves the rows as they are.
 */
package com.obrolio.widgets.internal;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.storage.GnValue;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Has no fields, so every call works only on the DtRows passed in and one instance can be reused.
 */
public class GnLwSort {

    /** Places a missing (null) value after every present one; present values compare as equal. */
    private static int missingLast(Object first, Object second) {
        // Examples: (null, x) gives 1 and (x, null) gives -1, so in both REGULAR and REVERSE a row
        // lacking the value ends up below the rows that have it.
        return first == null ? (second == null ? 0 : 1) : (second == null ? -1 : 0);
    }

    /**
     * The order passed in is not checked here; each sorter checks it. A datatype that none of the
     * branches handle leaves the rows unchanged.
     */
    public void sortRowsByColumn(DtRows dtRows, final SortOrder sortOrder, String sortColumn) {
        if (dtRows != null && dtRows.getRows().size() > 0) {
            DataType colDatatype = null;
            // Only the first row decides the column type, so later rows are assumed to carry the
            // same datatype in this column.
            for (Map.Entry<String, GnValue> w: dtRows.getRows().get(0).entrySet()) {
                if (w.getKey() != null && w.getKey().equals(sortColumn)) {
                    if (w.getValue() != null && w.getValue().getDatatype() != null) {
                        colDatatype = w.getValue().getDatatype();
                    }
                }
            }
            // The column is absent from the first row, or it has no value or datatype there, so
            // nothing is sorted.
            if (colDatatype == null) {
                return;
            }

            if (colDatatype == DataType.TEXT) {
                sortRowsByTextColumn(dtRows, sortOrder, sortColumn);
            } else if (colDatatype == DataType.NUMBER) {
                sortRowsByNumber(dtRows, sortOrder, sortColumn);
            } else if (colDatatype == DataType.DATETIME || colDatatype == DataType.DATE || colDatatype == DataType.TIME) {
                sortRowsByDate(dtRows, sortOrder, sortColumn);
            } else if (colDatatype == DataType.EMAIL) {
                sortRowsByTextColumn(dtRows, sortOrder, sortColumn);
            } else if (colDatatype == DataType.ENUM) {
                sortRowsByTextColumn(dtRows, sortOrder, sortColumn);
            } else if (colDatatype == DataType.POINTER && dtRows.getRows().size() > 0) {
                GnValue firstDTRow = dtRows.getRows().get(0).get(sortColumn);
                if (firstDTRow != null) {
                    if (firstDTRow.getValue(DtPointer.class).getObjectValue() instanceof String) {
                        sortRowsByTextColumn(dtRows, sortOrder, sortColumn);
                    } else if (firstDTRow.getValue(DtPointer.class).getObjectValue() instanceof Number) {
                        sortRowsByNumber(dtRows, sortOrder, sortColumn);
                    }
                }
            }
        }
    }

    /**
     * Sorts with Collections.sort, which is stable, so rows with equal keys keep their relative
     * order. TEXT, EMAIL, ENUM and string pointer columns all end up here.
     */
    public void sortRowsByTextColumn (DtRows dtRows, final SortOrder sortOrder, String sortColumn) {
        // "unsorted" (or no order) keeps the rows as they are.
        if (sortOrder == null || sortOrder == SortOrder.UNSORTED) return;
        if (dtRows != null && dtRows.getRows().size() > 0) {
            // One Collator for the application's locale code is built per call and shared by all
            // comparisons, so strings order by that language's rules rather than by raw character
            // codes.
            Collator collator = Collator.getInstance(new Locale(ObrolioLauncherApplication.getLocaleCode()));
            Collections.sort(dtRows.getRows(), new Comparator<Map<String, GnValue>>() {
                @Override
                public int compare(Map<String, GnValue> objectList1, Map<String, GnValue> objectList2) {
                    String str1 = null, str2 = null;
                    // The column is found by scanning the row's entries on each comparison. A row
                    // without the column keeps str1 null and sorts last.
                    for (Map.Entry<String, GnValue> obj : objectList1.entrySet()) {
                        if (obj.getKey().equals(sortColumn)) {
                            str1 = unwrapSortingColumnAsString(obj.getValue());
                            break;
                        }
                    }
                    for (Map.Entry<String, GnValue> obj : objectList2.entrySet()) {
                        if (obj.getKey().equals(sortColumn)) {
                            str2 = unwrapSortingColumnAsString(obj.getValue());
                            break;
                        }
                    }
                    // Example for REVERSE with "b" and "a": the collator compares "a" with "b",
                    // which is negative, so "b" comes first.
                    if (str1 != null && str2 != null) {
                        if(sortOrder.equals(SortOrder.REGULAR)) {
                            return collator.compare(str1, str2);
                        } else if (sortOrder.equals(SortOrder.REVERSE)) {
                            return collator.compare(str2, str1);
                        }
                    }
                    // A missing value sorts after every present one; unknown orders compare as equal.
                    return missingLast(str1, str2);
                }
            });
        }
    }

    /**
     * Turns a cell into the string that is compared, choosing the conversion by the cell's own
     * datatype.
     */
    private String unwrapSortingColumnAsString(GnValue value) {
        String ret = null;
        // A missing value or datatype compares as missing.
        if (value == null || value.getValue() == null || value.getDatatype() == null) return null;
        switch (value.getDatatype()) {
            case TEXT:
                ret = value.getValue(DtText.class).getText();
                break;
            case EMAIL:
                Object o = value.getValue();
                if (o instanceof DtEmail) {
                    // Only the first address of an email list is used. A value that is not a
                    // DtEmail yields null, and that row is then compared as missing.
                    ret = value.getValue(DtEmail.class).getEmails().get(0).getEmail();
                }
                break;
            case POINTER:
                ret = value.getValue(DtPointer.class).getValueAsString();
                break;
            case ENUM:
                ret = value.getValue(DtEnum.class).getCurrentLocalizedValue();
                break;
            default:
                // Any other datatype is compared by the text of its raw value.
                ret = String.valueOf(value.getValue());
                break;
        }
        return ret;
    }

    /**
     * Turns a cell into a Double for numeric sorting, or null when it has no value or datatype.
     */
    private Double unwrapSortingColumnAsNumber(GnValue value) {
        Double ret = null;
        if (value == null || value.getValue() == null || value.getDatatype() == null) return null;
        switch (value.getDatatype()) {
            case POINTER:
                // Any numeric pointer value (Double, Integer, Long) is used; others compare as
                // missing.
                Object pointerValue = value.getValue(DtPointer.class).getObjectValue();
                // Example: an Integer target of 7 gives 7.0, so integer and floating targets
                // compare on one scale.
                ret = pointerValue instanceof Number ? ((Number) pointerValue).doubleValue() : null;
                break;
            case NUMBER:
                ret = value.getValue(DtNumber.class).getNumber();
                break;
            default:
                // The raw value's text is parsed. Text that is not a number makes
                // Double.parseDouble throw NumberFormatException, and that exception leaves the
                // sort.
                ret = Double.parseDouble(value.getValue().toString());
                break;
        }

        return ret;
    }

    /**
     * Turns a cell into a Long for date sorting. The only caller checks the cell and its raw value
     * for null first, so just the datatype is checked here.
     */
    private Long unwrapSortingColumnAsDate(GnValue value) {
        Long ret = null;
        if (value.getDatatype() == null) return null;
        switch (value.getDatatype()) {
            case NUMBER:
                // The cast drops any fraction toward zero, so 12.9 becomes 12.
                ret = (long) value.getValue(DtNumber.class).getNumber();
                break;
            case DATE:
                ret = value.getValue(DtDate.class).getDate();
                break;
            case DATETIME:
                ret = value.getValue(DtDateTime.class).getDateTime();
                break;
            case TIME:
                ret = value.getValue(DtTime.class).getTime();
                break;
            default:
                // Any other datatype has its raw value's text parsed as a whole number.
                // Non-numeric text throws NumberFormatException.
                ret = Long.parseLong(value.getValue().toString());
                break;
        }

        return ret;
    }

    /**
     * Compares DATE, DATETIME and TIME cells as Long values. Rows lacking the column or its value
     * are placed last.
     */
    public void sortRowsByDate (DtRows dtRows, final SortOrder sortOrder, String sortColumn) {
        if (sortOrder == null || sortOrder == SortOrder.UNSORTED) return;
        if (dtRows != null && dtRows.getRows().size() > 0) {
            Collections.sort(dtRows.getRows(), new Comparator<Map<String, GnValue>>() {
                @Override
                public int compare(Map<String, GnValue> objectList1, Map<String, GnValue> objectList2) {
                    Long date1 = null, date2 = null;
                    for (Map.Entry<String, GnValue> obj : objectList1.entrySet()) {
                        if (obj.getKey().equals(sortColumn)) {
                            if (obj.getValue() != null && obj.getValue().getValue() != null) {
                                // A raw String value is parsed straight away, whatever its
                                // datatype, so "1700" compares as 1700. Any other value goes
                                // through unwrapSortingColumnAsDate.
                                if (obj.getValue().getValue() instanceof String) {
                                    date1 = Long.parseLong(obj.getValue().getValue().toString());
                                } else {
                                    date1 = unwrapSortingColumnAsDate(obj.getValue());
                                }
                            }
                            break;
                        }
                    }
                    for (Map.Entry<String, GnValue> obj: objectList2.entrySet()) {
                        if (obj.getKey().equals(sortColumn)) {
                            if (obj.getValue() != null && obj.getValue().getValue() != null) {
                                if (obj.getValue().getValue() instanceof String) {
                                    date2 = Long.parseLong(obj.getValue().getValue().toString());
                                } else {
                                    date2 = unwrapSortingColumnAsDate(obj.getValue());
                                }
                            }
                            break;
                        }
                    }
                    // With both values present, REVERSE swaps the operands. For example, 5 and 9
                    // give 9 compared with 5, which is positive, so 9 comes first.
                    if (date1 != null && date2 != null) {
                        if(sortOrder.equals(SortOrder.REGULAR)) {
                            return date1.compareTo(date2);
                        } else if (sortOrder.equals(SortOrder.REVERSE)) {
                            return date2.compareTo(date1);
                        }
                    }
                    // A missing value sorts after every present one; unknown orders compare as equal.
                    return missingLast(date1, date2);
                }
            });
        }
    }

    /**
     * Double.compareTo places NaN above every other number and -0.0 below 0.0, so those orders
     * hold here as well.
     */
    public void sortRowsByNumber (DtRows dtRows, final SortOrder sortOrder, String sortColumn) {
        if (sortOrder == null || sortOrder == SortOrder.UNSORTED) return;
        if (dtRows != null && dtRows.getRows().size() > 0) {
            Collections.sort(dtRows.getRows(), new Comparator<Map<String, GnValue>>() {
                @Override
                public int compare(Map<String, GnValue> objectList1, Map<String, GnValue> objectList2) {
                    Double num1 = null, num2 = null;
                    for (Map.Entry<String, GnValue> obj: objectList1.entrySet()) {
                        if (obj.getKey().equals(sortColumn)) {
                            num1 = unwrapSortingColumnAsNumber(obj.getValue());
                            break;
                        }
                    }
                    for (Map.Entry<String, GnValue> obj: objectList2.entrySet()) {
                        if (obj.getKey().equals(sortColumn)) {
                            num2 = unwrapSortingColumnAsNumber(obj.getValue());
                            break;
                        }
                    }
                    if (num1 != null && num2 != null) {
                        if(sortOrder.equals(SortOrder.REGULAR)) {
                            return num1.compareTo(num2);
                        } else if (sortOrder.equals(SortOrder.REVERSE)) {
                            return num2.compareTo(num1);
                        }
                    }
                    // A missing value sorts after every present one; unknown orders compare as equal.
                    return missingLast(num1, num2);
                }
            });
        }
    }
    /**
     * Each order has the string form used to select it through getEnumByValue.
     */
    public enum SortOrder {
        REGULAR("regular"),
        REVERSE("reverse"),
        UNSORTED("unsorted");

        private final String value;

        SortOrder(final String newValue) {
            value = newValue;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching ignores case, so "Regular" gives REGULAR. Null input returns null.
         */
        public static SortOrder getEnumByValue(final String value) {
            // A value that matches none of the three strings returns null, and the sorters treat a
            // null order like UNSORTED.
            for (SortOrder f : values()) {
                if(f.getValue().equalsIgnoreCase(value)) return f;
            }
            return null;
        }

        /**
         * True for any case variant of "regular", "reverse" or "unsorted", and false for anything
         * else, including null.
         */
        public static boolean containsSort(final String s) {
            return getEnumByValue(s) != null;
        }
    }
}
