package com.obrolio.widgets.configuration;

import android.view.View;

import com.obrolio.actions.ActionResolver;
import com.obrolio.layout.LayoutParser;

import java.util.Map;

/**
 * Hooks that LayoutParser and ActionResolver call on every gn widget.
 */
public interface GnWidgetLifeCycle {

    void setupWidget();

    void setGlobalEventHandlerReference(ActionResolver resolver);

    void onSetTagComplete(Object widget);

    /**
     * Returns true when the widget handled the attribute itself.
     */
    boolean invokeObrolioMethod(String appId, View view, String attrName, String attrValue, LayoutParser parser);

    void onAllMethodsInvoked(View view);

    void removeWidget();

    void backLoad();

    Map layoutConfiguration();

    Map storageConfiguration();
}
