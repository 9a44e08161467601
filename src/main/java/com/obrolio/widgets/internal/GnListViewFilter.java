/*
 * Narrows a list's rows to those that meet every bracketed condition in a constraint string,
 * always starting from a copy of the rows taken when the filter is made. Filter runs
 * performFiltering off the UI thread: it parses the conditions, resolves each value once and tests
 * each row with holds. publishResults then runs on the UI thread, writes the kept rows back into
 * the shared DtRows list and has the adapter or expanded list redraw. Because each pass starts
 * from the copy, a new constraint can widen the list again as well as narrow it.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.view.View;
import android.widget.Filter;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.logging.Logger;
import com.obrolio.storage.DataService;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.NumberUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.ExpandedListAdapter;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters a list's rows in place with the gn:data_filters definition: conditions
 * "[column=value]" (equal), "[column!=value]", "[column~value]" (contains) and "[column<value]",
 * "[column>value]" (numbers), all of which must hold. A value "@+id/name" is read from that
 * widget, "@variable/name" from that variable, any other value is literal; case is ignored.
 */
public class GnListViewFilter extends Filter {

    private static final String TAG = GnListViewFilter.class.getName();
    /**
     * Group 1 is the column, group 2 the operator and group 3 the value, which may be empty or
     * contain spaces. Example: "[status!=done][age>18]" yields (status, !=, done) and (age, >,
     * 18); find skips text outside brackets and brackets that do not fit.
     */
    private static final Pattern CONDITION = Pattern.compile("\\[([^\\]=!~<>]+)(!=|=|~|<|>)([^\\]]*)\\]");

    private final Object list;
    private final Object adapter;
    private final DtRows rows;
    private final List<Map<String, GnValue>> allRows;

    public GnListViewFilter(Context context, Object list, Object adapter, DtRows rows, int orientation) {
        this.list = list;
        this.adapter = adapter;
        this.rows = rows;
        // A copy is needed because publishResults clears and refills rows.getRows(); filtering
        // that list itself would lose rows hidden by an earlier constraint.
        this.allRows = new ArrayList<>(rows.getRows());
    }

    private String resolve(String value) {
        Object source = null;
        if (value.startsWith("@+id/") && list instanceof View) {
            source = ViewUtils.findView((View) list, value);
        } else if (value.startsWith("@variable/")) {
            source = StorageHandler.getInstance().getVariables().get(value.substring("@variable/".length()));
        }
        if (source instanceof GnWidgetDataChanges) {
            GnValue data = DataService.getValueFromTarget(source);
            return data == null || data.getValue() == null ? "" : data.valueToString();
        }
        // A widget id that is not found, a variable that is not a GnWidgetDataChanges, or any
        // other text comes back unchanged and is compared literally.
        return value;
    }

    /**
     * A missing cell or a null value compares as "", so "[col=]" keeps rows where col is missing
     * or empty, and "~" with an empty value keeps every row.
     */
    private static boolean holds(GnValue cell, String operator, String wanted) {
        String text = cell == null || cell.getValue() == null ? "" : cell.valueToString();
        switch (operator) {
            case "=": return text.equalsIgnoreCase(wanted);
            case "!=": return !text.equalsIgnoreCase(wanted);
            case "~": return text.toLowerCase().contains(wanted.toLowerCase());
            default:
                // A decimal comma is accepted: cell "2,5" against "10" gives 2.5 - 10 = -7.5, so
                // "<" holds. If either side is not numeric, including an empty cell, both "<" and
                // ">" are false.
                String left = text.replace(",", ".");
                String right = wanted.replace(",", ".");
                if (!NumberUtils.isNumeric(left) || !NumberUtils.isNumeric(right)) {
                    return false;
                }
                double difference = Double.parseDouble(left) - Double.parseDouble(right);
                return operator.equals("<") ? difference < 0 : difference > 0;
        }
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        List<String[]> conditions = new ArrayList<>();
        // A null constraint counts as empty, and with no conditions every row is kept. Values are
        // resolved here once, not per row.
        Matcher matcher = CONDITION.matcher(constraint == null ? "" : constraint);
        while (matcher.find()) {
            conditions.add(new String[]{matcher.group(1).trim(), matcher.group(2), resolve(matcher.group(3).trim())});
        }
        List<Map<String, GnValue>> matches = new ArrayList<>();
        for (Map<String, GnValue> row : allRows) {
            boolean keep = true;
            // The conditions must all hold; the first one that fails ends the check for that row.
            for (String[] condition : conditions) {
                if (!holds(row.get(condition[0]), condition[1], condition[2])) {
                    keep = false;
                    break;
                }
            }
            if (keep) {
                matches.add(row);
            }
        }
        FilterResults results = new FilterResults();
        results.values = matches;
        results.count = matches.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        List<Map<String, GnValue>> matches = (List<Map<String, GnValue>>) results.values;
        rows.getRows().clear();
        rows.getRows().addAll(matches);
        Logger.log(Logger.LogGroup.INFO, TAG, "Filter " + constraint + ": " + results.count + " rows");
        // A GnListViewAdapter is marked filtered and redrawn; otherwise, when the list is an
        // ExpandedListAdapter, its rows are rebuilt from a ROWS value that wraps the same DtRows.
        if (adapter instanceof GnListViewAdapter) {
            ((GnListViewAdapter) adapter).isFiltered = true;
            ((GnListViewAdapter) adapter).notifyDataSetChanged();
        } else if (list instanceof ExpandedListAdapter) {
            GnValue value = new GnValue();
            value.setDatatype(DataType.ROWS);
            value.setValue(rows);
            ((ExpandedListAdapter) list).createRows(value);
        }
    }
}
