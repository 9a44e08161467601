/*
 * Keeps a process-wide map from view id to inflated view, shared through static methods, plus a
 * separate list of ids marked as retained. Views enter through addViews and leave one at a time
 * through removeView or all at once through clearAll. Both removal paths strip bitmap backgrounds
 * and detach children before dropping the entry.
 */
package com.obrolio.layout;

import android.view.View;
import android.view.ViewGroup;

import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ViewCache
{
    private static HashMap<Integer, View> viewCache = new HashMap<>();

    // IDs of views marked as retained
    private static List<Integer> retainedIds = new ArrayList<>();

    public static void addViews(HashMap<Integer, View> views)
    {
        viewCache.putAll(views);
    }

    public static void removeView(int viewId)
    {
        if (viewCache.containsKey(viewId))
        {
            // Cached entries must be ViewGroups; otherwise this cast throws ClassCastException.
            ViewGroup viewGroup = (ViewGroup)viewCache.get(viewId);
            ViewReleaser.release(ArrayUtils.getTagValue("android:id", viewGroup.getTag()));
            BitmapUtils.clearBackgrounds(viewGroup);
            viewGroup.removeAllViews();
            viewCache.remove(viewId);
        }
    }

    public static void retainId(int viewId)
    {
        // The contains check keeps each id only once. retainedIds is emptied only by clearAll.
        if (!retainedIds.contains(viewId))
            retainedIds.add(viewId);
    }

    public static boolean isRetained(int viewId)
    {
        return retainedIds.contains(viewId);
    }

    public static View getView(int viewId)
    {
        if (viewCache == null)
            return null;

        return viewCache.get(viewId);
    }

    public static boolean containsView(int viewId)
    {
        return viewCache.containsKey(viewId);
    }

    public static void clearAll()
    {
        for (int key: viewCache.keySet())
        {
            ViewGroup viewGroup = (ViewGroup)viewCache.get(key);
            BitmapUtils.clearBackgrounds(viewGroup);
            viewGroup.removeAllViews();
        }

        retainedIds.clear();
        viewCache.clear();
    }

    public static Collection<View> getViews()
    {
        return viewCache.values();
    }
}
