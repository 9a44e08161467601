/*
 * Turns element names from runtime layouts into view instances by reflection. create resolves a
 * name against the registered widget table, first by full name and then by its last dotted
 * segment. It then tries a cache of earlier reflective lookups, and only after that Class.forName.
 * The resolved class is built through the first constructor that matches. init fills the table,
 * and create fills it itself if it finds it empty.
 */
package com.obrolio.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.obrolio.logging.Logger;
import com.obrolio.widgets.ExpandedListAdapter;
import com.obrolio.widgets.GnAppManager;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnButton;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnCaptureSignatureEmbedded;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnDatePicker;
import com.obrolio.widgets.GnDateTimePicker;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnDropDownSelection;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnEmail;
import com.obrolio.widgets.GnExpandableListView;
import com.obrolio.widgets.GnImageView;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnLogSender;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnMediaGallery;
import com.obrolio.widgets.GnNfcEmulator;
import com.obrolio.widgets.GnPhoneNumber;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.GnRadioButton;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.GnResetPassword;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.internal.ExpandableHeightListView;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Maps the element names of runtime layouts to widget classes and creates them. Gn widgets are
 * known by their simple name, also behind any package; other names are looked up as
 * android.widget / android.view / android.webkit classes or as full class names.
 */
public class WidgetFactory {

    private static final String TAG = WidgetFactory.class.getName();

    /**
     * Holds each registered widget twice, under its simple and its fully qualified name, plus the
     * "ViewPager" alias.
     */
    private static final Map<String, Class<? extends View>> widgets = new ConcurrentHashMap<>();

    /**
     * Caches only successful reflective lookups; a name that resolves to nothing is searched again
     * on every create call.
     */
    private static final Map<String, Class<? extends View>> lookedUp = new ConcurrentHashMap<>();

    public static void init() {
        register(GnAppManager.class);
        register(GnAutoCompleteTextView.class);
        register(GnBankDetails.class);
        register(GnButton.class);
        register(GnCaptureSignature.class);
        register(GnCaptureSignatureEmbedded.class);
        register(GnCheckBox.class);
        register(GnDatePicker.class);
        register(GnDateTimePicker.class);
        register(GnDropDown.class);
        register(GnDropDownSelection.class);
        register(GnEditText.class);
        register(GnEmail.class);
        register(GnExpandableListView.class);
        register(GnImageView.class);
        register(GnListView.class);
        register(GnLogSender.class);
        register(GnLogin.class);
        register(GnMediaAction.class);
        register(GnMediaGallery.class);
        register(GnNfcEmulator.class);
        register(GnPhoneNumber.class);
        register(GnQrEmulator.class);
        register(GnRadioButton.class);
        register(GnRadioGroup.class);
        register(GnResetPassword.class);
        register(GnTableView.class);
        register(GnTextView.class);
        register(ExpandedListAdapter.class);
        register(ExpandableHeightListView.class);
        register(FragmentViewPager.class);
        // Sends a plain "ViewPager" element to FragmentViewPager, so layouts need not name that
        // class.
        widgets.put("ViewPager", FragmentViewPager.class);
    }

    private static void register(Class<? extends View> widget) {
        widgets.put(widget.getSimpleName(), widget);
        widgets.put(widget.getName(), widget);
    }

    /**
     * The element holding the screens: FragmentViewPager or ViewPager, with or without package.
     */
    public static boolean isPager(String name) {
        // With no dot, lastIndexOf gives -1 and the whole name is kept; "a.b.ViewPager" becomes
        // "ViewPager".
        String simpleName = name.substring(name.lastIndexOf('.') + 1);
        return simpleName.equals("FragmentViewPager") || simpleName.equals("ViewPager");
    }

    /**
     * Returns null for a name that is no view class.
     */
    public static View create(String name, Context context, int orientation) {
        // Lets create work even when init has not run yet.
        if (widgets.isEmpty()) {
            init();
        }
        Class<? extends View> widget = widgets.get(name);
        // A packaged Gn name such as "com.other.GnButton" falls back to the simple-name entry
        // "GnButton".
        if (widget == null && name.contains(".")) {
            widget = widgets.get(name.substring(name.lastIndexOf('.') + 1));
        }
        if (widget == null) {
            widget = lookedUp.get(name);
        }
        if (widget == null) {
            // Only a name that resolves to a View class reaches the cache; otherwise null is
            // returned at once.
            widget = lookUp(name);
            if (widget == null) {
                return null;
            }
            lookedUp.put(name, widget);
        }
        try {
            return instantiate(widget, context, orientation);
        } catch (Exception e) {
            // Reflective constructors wrap the widget's own exception in an
            // InvocationTargetException, so its cause is logged when there is one. Any failure
            // yields null, just as an unknown name does.
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Unable to create " + name + ": " + (e.getCause() != null ? e.getCause() : e));
            return null;
        }
    }

    private static Class<? extends View> lookUp(String name) {
        // A dotted name is tried as given. A bare name such as "Button" is tried as
        // android.widget.Button, then android.view.Button, then android.webkit.Button, and the
        // first View class found wins.
        String[] candidates = name.contains(".") ? new String[]{name}
                : new String[]{"android.widget." + name, "android.view." + name, "android.webkit." + name};
        for (String candidate : candidates) {
            try {
                Class<?> found = Class.forName(candidate);
                // A class that exists but is not a View is skipped like a missing one.
                if (View.class.isAssignableFrom(found)) {
                    return (Class<? extends View>) found;
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }

    /**
     * Prefers the (Context, int orientation) constructor of the gn widgets, then (Context), then
     * (Context, AttributeSet) without attributes.
     */
    private static View instantiate(Class<? extends View> widget, Context context, int orientation) throws Exception {
        for (Constructor<?> constructor : widget.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            // isAssignableFrom lets a constructor declared for Context, or for any supertype of
            // the runtime context class, accept the given context. The first such public
            // two-argument constructor in reflection order is used.
            if (types.length == 2 && types[0].isAssignableFrom(context.getClass()) && types[1] == int.class) {
                return (View) constructor.newInstance(context, orientation);
            }
        }
        try {
            return widget.getConstructor(Context.class).newInstance(context);
        } catch (NoSuchMethodException e) {
            // Views without a one-argument constructor are built with a null attribute set. If
            // this constructor is missing too, the NoSuchMethodException reaches create, which
            // logs it and returns null.
            return widget.getConstructor(Context.class, AttributeSet.class).newInstance(context, null);
        }
    }
}
