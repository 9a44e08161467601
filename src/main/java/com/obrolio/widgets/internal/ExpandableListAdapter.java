/*
 * Backs an ExpandableListView with two plain collections. headers gives the order of the groups,
 * and children maps each header text to its lines. The counts and child lookups all go through
 * header text, so two groups with equal header text share one child list. Group and child rows are
 * TextViews built in code, with bold headers and the child lines indented further to the right.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter of the expandable list widget: one header per group, the group's lines as children.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> headers;
    /**
     * Keyed by header text, not by position.
     */
    private final HashMap<String, List<String>> children;

    public ExpandableListAdapter(Context context, List<String> headers, HashMap<String, List<String>> children) {
        this.context = context;
        this.headers = headers;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header without an entry has no children, so getChild is never asked for its lines.
        List<String> lines = children.get(headers.get(groupPosition));
        return lines == null ? 0 : lines.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they change whenever the lists are reordered; hence
        // hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = textView(convertView);
        view.setTypeface(null, Typeface.BOLD);
        // 36 dp on the left for headers and 48 dp for children, so child lines appear indented
        // under their group.
        view.setPadding(dp(36), dp(10), dp(10), dp(10));
        view.setText((String) getGroup(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView view = textView(convertView);
        view.setPadding(dp(48), dp(8), dp(10), dp(8));
        view.setText((String) getChild(groupPosition, childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private TextView textView(View convertView) {
        // A recycled view is reused only when it is a TextView; otherwise a new one is made.
        return convertView instanceof TextView ? (TextView) convertView : new TextView(context);
    }

    private int dp(int value) {
        // Density-independent pixels to pixels, truncated; for example, 36 dp at density 1.5 gives
        // 54 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
