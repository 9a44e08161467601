package com.obrolio.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutParser;
import com.obrolio.resources.StringResources;
import com.obrolio.logging.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * View-tree walking, id-name and int-id lookups and runtime-layout loading for the screens built
 * from the app's XML layouts. Views are identified by the "android:id" attribute the layout
 * parser keeps in each view's tag ("@+id/name").
 */
public class ViewUtils {

    private static final String TAG = "com.obrolio.utils.ViewUtils";

    private static final String ID_PREFIX = "@+id/";

    private static final Pattern ROOT_ID = Pattern.compile("android:id\\s*=\\s*\"@\\+id/([^\"]+)\"");

    /**
     * Adds every descendant of root (depth first, root itself excluded) to views and returns
     * views.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <L extends List> L collectViews(ViewGroup root, L views) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            views.add(child);
            if (child instanceof ViewGroup) {
                collectViews((ViewGroup) child, views);
            }
        }
        return views;
    }

    /**
     * The views of the screen shown by root: root and its descendants, leaving out other screens
     * (roots listed in rootIds) nested inside it.
     */
    public static List<View> getAllViews(ArrayList<Integer> rootIds, View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            addScreenViews((ViewGroup) root, rootIds, views);
        }
        return views;
    }

    private static void addScreenViews(ViewGroup group, ArrayList<Integer> rootIds, List<View> views) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (rootIds != null && rootIds.contains(child.getId())) {
                continue;
            }
            views.add(child);
            if (child instanceof ViewGroup) {
                addScreenViews((ViewGroup) child, rootIds, views);
            }
        }
    }

    // true when the view's tag has android:id "@+id/<idName>" (idName with or without prefix)
    public static boolean hasId(String idName, View view) {
        String id = ArrayUtils.getTagValue("android:id", view.getTag());
        return id != null && stripId(id).equals(stripId(idName));
    }

    /**
     * The view with android:id widgetId ("name" or "@+id/name") in the view tree that anchor
     * belongs to (searched from the top of that tree, so a widget finds its siblings on the same
     * screen or dialog); null when there is none.
     */
    public static View findView(View anchor, String widgetId) {
        View top = anchor.getRootView();
        if (hasId(widgetId, top)) {
            return top;
        }
        if (top instanceof ViewGroup) {
            for (View view : collectViews((ViewGroup) top, new ArrayList<View>())) {
                if (hasId(widgetId, view)) {
                    return view;
                }
            }
        }
        return null;
    }

    // The nearest enclosing ScrollView of view, or null.
    public static View findScrollParent(Context context, View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) {
                return (View) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * The group that overlays are added to: the first RelativeLayout in the tree (breadth
     * first, root included), or root itself.
     */
    public static ViewGroup findContentRoot(ViewGroup root) {
        LinkedList<ViewGroup> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            ViewGroup group = queue.removeFirst();
            if (group instanceof RelativeLayout) {
                return group;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof ViewGroup) {
                    queue.add((ViewGroup) group.getChildAt(i));
                }
            }
        }
        return root;
    }

    // The id name ("name", without prefix) that ids maps to viewId, or null.
    public static String getStringId(int viewId, Hashtable<String, Integer> ids) {
        for (Map.Entry<String, Integer> entry : ids.entrySet()) {
            if (entry.getValue() == viewId) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The int id recorded for an id name ("name" or "@+id/name"); View.NO_ID when unknown,
     * unless createIfMissing, which records a newly generated id.
     */
    public static int getViewId(String name, Map<String, Integer> ids, boolean createIfMissing) {
        String key = stripId(name);
        Integer id = ids.get(key);
        if (id == null) {
            if (!createIfMissing) {
                return View.NO_ID;
            }
            id = View.generateViewId();
            ids.put(key, id);
        }
        return id;
    }

    /**
     * Checks that runtime layout XML (as the layout parser prepares it) is well-formed before it
     * is parsed; a broken file is logged and reported in an error dialog.
     */
    public static void validateXml(String xml) {
        if (xml == null) {
            return;
        }
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(LayoutParser.prepareXml(xml))), new DefaultHandler());
        } catch (Exception e) {
            Logger.log(Logger.LogGroup.PARSING, TAG, "Invalid layout XML: " + e.getMessage());
            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxXmlUtilsErrorParsingException") + e.getMessage());
        }
    }

    /**
     * Parses the app layout file fileName with parser. The view is returned unattached (the
     * caller adds it to parent) and always carries layout params. viewIdName names the widget
     * the layout is built for, for the log.
     */
    public static View inflateLayout(LayoutParser parser, String viewIdName, String fileName, ViewGroup parent) {
        String xml = StringResources.getInstance().getLayoutXml(fileName);
        if (xml == null) {
            Logger.log(Logger.LogGroup.PARSING, TAG, "Layout " + fileName + " not found for " + viewIdName);
            return null;
        }
        validateXml(xml);
        View view = parser.parse(fileName, xml);
        if (view != null && view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }

    /**
     * The layout XML of the current app's screen file "<name>.xml", recorded among the files
     * the activity loaded; null when the app has no such file.
     */
    public static String getScreenLayout(LayoutActivity activity, String name) {
        return activity.loadConfigFile(name + ".xml", activity.getResources().getConfiguration().orientation);
    }

    // The int id of a screen layout's root (its first android:id) in screenIds, or -1.
    public static int findViewId(String screenXml, Hashtable<String, Integer> screenIds) {
        if (screenXml == null || screenIds == null) {
            return -1;
        }
        Matcher matcher = ROOT_ID.matcher(screenXml);
        if (!matcher.find()) {
            return -1;
        }
        Integer id = screenIds.get(matcher.group(1));
        return id != null ? id : -1;
    }

    /**
     * Whether a layout file of the app directory is a screen of its own: not the start or
     * activity layout and not a widget or dialog layout.
     */
    public static boolean isRootName(String name) {
        return !name.equals("start") && !name.equals("activity")
                && !name.startsWith("widget_") && !name.startsWith("dialog_");
    }

    /**
     * Builds a screen from its layout XML with the running LayoutActivity's parser, which
     * records it as a root (rootIds, screenIds, ViewCache; kept there when retain is set).
     * Skipped when the orientation changed since loading began.
     */
    public static void loadLayout(String screenXml, int orientation, boolean retain) {
        LayoutActivity activity = LayoutActivity.instance;
        if (screenXml == null || activity == null || activity.layoutBuilder == null
                || activity.getResources().getConfiguration().orientation != orientation) {
            return;
        }
        Matcher matcher = ROOT_ID.matcher(screenXml);
        String name = matcher.find() ? matcher.group(1) : "screen";
        activity.layoutBuilder.parse(name + ".xml", screenXml, retain);
        Logger.log(Logger.LogGroup.PARSING, TAG, "Screen loaded: " + name);
    }

    private static String stripId(String id) {
        return id.startsWith(ID_PREFIX) ? id.substring(ID_PREFIX.length()) : id;
    }
}
