/*
 * Detaches a cached screen's view tree before it is dropped. The screen name is resolved to an id
 * through the running LayoutActivity, and the root view is fetched from ViewCache. Each view in
 * the tree then has its widget teardown run, its service handlers removed, its listeners cleared
 * and any image drawable dropped.
 */
package com.obrolio.layout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.logging.Logger;
import com.obrolio.services.ServiceRegistry;
import com.obrolio.utils.ViewUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Frees what a cached screen holds before ViewCache drops it: widget resources, service handlers,
 * listeners and images.
 */
public class ViewReleaser {

    private static final String TAG = ViewReleaser.class.getName();

    public static void release(String viewIdName) {
        LayoutActivity activity = LayoutActivity.instance;
        // Any missing piece makes the method return quietly, so release can be called for an
        // unknown screen or one that was never built.
        if (viewIdName == null || activity == null || activity.screenIds == null) {
            return;
        }
        // screenIds is keyed without the id prefix, so "@+id/home" is looked up as "home".
        Integer id = (Integer) activity.screenIds.get(viewIdName.replace("@+id/", ""));
        View root = id != null ? ViewCache.getView(id) : null;
        if (!(root instanceof ViewGroup)) {
            return;
        }
        List<View> views = ViewUtils.collectViews((ViewGroup) root, new ArrayList<View>());
        // The root is appended so it is released along with the views gathered beneath it.
        views.add(root);
        for (View view : views) {
            if (view instanceof GnWidgetLifeCycle) {
                ((GnWidgetLifeCycle) view).removeWidget();
            }
            if (view instanceof GnWidgetDataChanges) {
                ServiceRegistry.getInstance().removeAllHandlers((GnWidgetDataChanges) view);
            }
            // AdapterView throws if setOnClickListener is called on it, so its item selection
            // listener is cleared instead.
            if (view instanceof AdapterView) {
                ((AdapterView<?>) view).setOnItemSelectedListener(null);
            } else {
                view.setOnClickListener(null);
            }
            view.setOnLongClickListener(null);
            view.setOnTouchListener(null);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }
        }
        Logger.log(Logger.LogGroup.INFO, TAG, "Released screen " + viewIdName);
    }
}
