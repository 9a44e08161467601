package com.obrolio.layout;

/**
 * Prepares the layout engine when a LayoutActivity starts: the widget table is filled and screens
 * cached for an earlier activity, built with its context, are dropped.
 */
public class LayoutSetup {

    public static void init() {
        WidgetFactory.init();
        ViewCache.clearAll();
    }
}
