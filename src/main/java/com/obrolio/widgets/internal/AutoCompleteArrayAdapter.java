/*
 * Filters and renders auto-complete suggestions. The filter runs over allItems and writes its
 * matches to shownItems, and getCount, getItem and getView read only shownItems, so the dropdown
 * shows the last filter result. textOf supplies the text that is both displayed and matched, and
 * the filter also uses it to turn a chosen item back into text. allItems never changes after
 * construction, so each query starts again from the full list.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DropdownData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Suggestions of the auto-complete widget. Items whose shown value contains the typed text,
 * ignoring case, are offered; a localised value shows the current locale's text.
 */
public class AutoCompleteArrayAdapter<T> extends ArrayAdapter<T> {

    private final int layoutRes;
    /**
     * Copied from the constructor's list, so later changes to that list do not affect the
     * suggestions.
     */
    private final List<T> allItems;
    /**
     * Replaced as a whole by each filter result; it starts as the full list.
     */
    private List<T> shownItems;

    public AutoCompleteArrayAdapter(Context context, int layoutRes, List<T> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.allItems = new ArrayList<>(items);
        this.shownItems = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        // Overridden so the widget counts the filtered list instead of the list handed to the
        // superclass.
        return shownItems.size();
    }

    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    static String textOf(Object item) {
        if (item instanceof DropdownData) {
            Object value = ((DropdownData) item).getValue();
            if (value instanceof HashMap) {
                // A map value is read by the current locale code; when no entry exists for the
                // locale, an empty text is shown and matched.
                Object text = ((HashMap) value).get(ObrolioLauncherApplication.getLocaleCode());
                return text == null ? "" : text.toString();
            }
            return value == null ? "" : value.toString();
        }
        // A non-DropdownData item is shown by its toString, and a null item as "null".
        return String.valueOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the root view of layoutRes to be a TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false));
        view.setText(textOf(getItem(position)));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<T> matches = new ArrayList<>();
                // Lower-cased for case-insensitive matching; for example, typing "ber" keeps
                // "Berlin" but drops "Paris".
                String typed = constraint == null ? "" : constraint.toString().toLowerCase();
                for (T item : allItems) {
                    // Empty or null input keeps every item.
                    if (typed.isEmpty() || textOf(item).toLowerCase().contains(typed)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shownItems = (List<T>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    // When there are no matches, the data set is marked invalid instead of
                    // changed.
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // When a suggestion is chosen, the field receives its displayed text.
                return textOf(resultValue);
            }
        };
    }
}
