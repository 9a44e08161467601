package com.obrolio.actions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.enaikoon.ag.storage.api.entity.NamedInputStream;
import com.enaikoon.ag.storage.api.forms.QueryType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.model.TreeNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.service.events.ServiceEvent;
import com.obrolio.android.service.events.ServiceEventListener;
import com.obrolio.android.wifilocationservice.AccessPoint;
import com.obrolio.android.wifilocationservice.ScanResultList;
import com.obrolio.android.wifilocationservice.WifiLocationService;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.NominatimGeocodeResult;
import com.obrolio.entities.OSRMResult;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.files.AppFiles;
import com.obrolio.launchersupport.ServerEndpoints;
import com.obrolio.layout.FragmentViewPager;
import com.obrolio.layout.LayoutParser;
import com.obrolio.layout.ViewCache;
import com.obrolio.logging.Logger;
import com.obrolio.resources.ResourceKeys;
import com.obrolio.resources.StringResources;
import com.obrolio.services.GpsActions;
import com.obrolio.services.NfcActions;
import com.obrolio.services.QrActions;
import com.obrolio.services.ServiceRegistry;
import com.obrolio.services.http.NominatimService;
import com.obrolio.services.http.OSRMService;
import com.obrolio.storage.DataService;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.TransactionQueue;
import com.obrolio.storage.database.EmailBuilder;
import com.obrolio.storage.database.Flags;
import com.obrolio.utils.DateUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.FingerprintUtils;
import com.obrolio.utils.NumberUtils;
import com.obrolio.utils.ViewUtils;
import com.obrolio.utils.XmlUtils;
import com.obrolio.validation.ViewValidator;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.configuration.GnSelectionWidget;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.GnDateTimeDialog;

import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Executes the gn:act_* actions dispatched by ActionResolver.resolveAction.
 * <p>
 * Action values are comma-separated parameters. A parameter starting with "@" ("@+id/name",
 * "@variable/name", "@string/$name") is a reference resolved through findTarget; anything else is
 * literal text. A reference may address one cell of a rows value as "name(row)(column)". Pairs are
 * written "column:source".
 */
public class ActionHandler {

    /**
     * Tag passed to Logger for every message this class writes.
     */
    private static final String TAG = "com.obrolio.a.b";
    private static final String ID_PREFIX = "@+id/";
    /**
     * Two back presses less than this many milliseconds apart count as a double press in
     * isDoubleBackPress.
     */
    private static final long DOUBLE_BACK_INTERVAL = 2000;
    /**
     * Upper bound on passes in watchVariableChange, so a condition that never turns false ends
     * after 1000 runs of the body instead of freezing the main thread.
     */
    private static final int MAX_WHILE_ITERATIONS = 1000;

    /**
     * Set while actions write into widgets, so that the widgets' watchers do not validate or run
     * actions for those programmatic changes.
     */
    public static boolean busy = false;

    /**
     * Service names; applyServiceParameters, changeServiceTargets and detachServiceTargets compare
     * the upper-cased first parameter with these names, and setupNfcWidgets uses NFC as the key
     * into the registry's connections.
     */
    public enum InputType {
        GPS, NFC, QR
    }

    private final ActionResolver resolver;
    /**
     * Set by setSwipeDirection before a swipe action; switchLayout reads it only for
     * act_toLayoutSwipe and resets it to SWIPE_NONE on every switch, so a stale direction never
     * carries into a later one.
     */
    private int swipeDirection = ViewBindings.SWIPE_NONE;
    /**
     * Starts true; only setEnabled changes it and isEnabled reports it.
     */
    private boolean nfcEnabled = true;
    /**
     * Off by default; when on, breakPoint holds the chain in a dialog and debugPrint also shows
     * its text as a toast.
     */
    private boolean debugMode = false;
    /**
     * Time of the previous back press in milliseconds, or 0 right after a detected double press so
     * a third press starts a new pair.
     */
    private long lastBackPress = 0;
    /**
     * The single progress dialog this handler owns; showProgressDialog dismisses any previous one
     * first, and setProgressValue does nothing while it is null.
     */
    private ProgressDialog progressDialog;
    /**
     * Player of playMedia; stopMediaReproduction releases and nulls it, and playMedia calls that
     * before each new playback.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Continuous Wi-Fi scan started by startLocation, or null when none runs; stopLocation stops
     * and clears it.
     */
    private WifiLocationService wifiLocationService;
    /**
     * Elapsed milliseconds per chronometer view id, kept while a chronometer is stopped so
     * startChronometer resumes from that time instead of from zero.
     */
    private final Map<Integer, Long> chronometerOffsets = new HashMap<>();

    public ActionHandler(ActionResolver resolver) {
        this.resolver = resolver;
    }

    // ---------------------------------------------------------------- shared helpers

    private static LayoutActivity activity() {
        // Assumes the StorageHandler's context is a LayoutActivity; any other context makes this
        // cast throw ClassCastException.
        return (LayoutActivity) StorageHandler.getInstance().getContext();
    }

    /**
     * Splits an action value at the commas that are outside brackets and parentheses.
     */
    static List<String> split(String value, char separator) {
        List<String> parts = new ArrayList<>();
        // Null or blank input yields an empty list, so callers see zero parameters rather than one
        // empty parameter.
        if (value == null || value.trim().isEmpty()) {
            return parts;
        }
        // Nesting depth of round and square brackets; a separator inside them stays part of the
        // current piece, e.g. "@+id/t,max(1,2)" splits into "@+id/t" and "max(1,2)".
        int depth = 0;
        StringBuilder part = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '(' || c == '[') depth++;
            // Depth counts down without a lower bound, so an extra closing bracket before a
            // separator keeps every later separator at that level from splitting.
            if (c == ')' || c == ']') depth--;
            if (c == separator && depth == 0) {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last piece is always added, so "a" gives one parameter and a trailing separator
        // gives an empty final parameter.
        parts.add(part.toString().trim());
        return parts;
    }

    private static List<String> params(TreeNode action) {
        return split(action.getValue(), ',');
    }

    private static String param(List<String> params, int index, String defaultValue) {
        // An index past the end or an empty piece falls back to the default, so "x,,y" reads index
        // 1 as the default.
        return index < params.size() && !params.get(index).isEmpty() ? params.get(index) : defaultValue;
    }

    /**
     * "column:source" pairs from the given index on.
     */
    private static Map<String, String> pairs(List<String> params, int from) {
        // Linked map keeps the written order, so writes and field maps follow the order of the
        // action's pairs.
        Map<String, String> pairs = new LinkedHashMap<>();
        for (int i = from; i < params.size(); i++) {
            int colon = params.get(i).indexOf(':');
            // Only the first colon splits, so "name:@string/$a:b" keeps "@string/$a:b" as the
            // source; pieces without a colon or starting with one are skipped, and a repeated
            // column keeps its last source.
            if (colon > 0) {
                pairs.put(params.get(i).substring(0, colon).trim(), params.get(i).substring(colon + 1).trim());
            }
        }
        return pairs;
    }

    private static String idName(String widgetId) {
        // Strips a row/column suffix and the "@+id/" or "@id/" prefix, e.g. "@+id/list(2)(name)"
        // becomes "list"; other prefixes such as "@variable/" are removed by the callers.
        String name = widgetId.trim();
        if (name.contains("(")) {
            name = name.substring(0, name.indexOf('('));
        }
        return name.replace(ID_PREFIX, "").replace("@id/", "");
    }

    private static List<View> allViews(View root) {
        // Depth-first with the parent before its children and the root included; a null root gives
        // an empty list. A new list is built on every call, so each lookup walks the whole tree
        // again.
        List<View> views = new ArrayList<>();
        if (root == null) {
            return views;
        }
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(allViews(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    private static View findViewByIdName(View root, String name) {
        // Views are matched by the android:id text held in their tag map, not by Android's numeric
        // id; the first match in depth-first order wins.
        for (View view : allViews(root)) {
            String id = tagValue(view, "android:id");
            if (id != null && idName(id).equals(name)) {
                return view;
            }
        }
        return null;
    }

    private static String tagValue(View view, String key) {
        // Views whose tag is not a Map carry no layout attributes for this class and yield null.
        return view != null && view.getTag() instanceof Map ? (String) ((Map<?, ?>) view.getTag()).get(key) : null;
    }

    public static View currentPage() {
        FragmentViewPager pager = activity().viewPager;
        // Maps the pager's current view to the cached page by its numeric id; null when there is
        // no pager or no current view.
        return pager != null && pager.getCurrentView() != null ? ViewCache.getView(pager.getCurrentView().getId()) : null;
    }

    /**
     * Returns the target named by widgetId: a Variable for "@variable/name", the text itself for
     * "@string/" and "@drawable/" references, otherwise the view whose android:id is the name,
     * searched around the anchor, on the current page and then in every cached page. Row and
     * column suffixes ("name(row)(col)") are ignored here.
     */
    public static Object findTarget(View anchor, String widgetId) {
        if (widgetId == null) {
            return null;
        }
        String id = widgetId.trim();
        // Variables are looked up by bare name after the prefix and any row suffix are removed; an
        // unknown name gives null and, unlike views, is not logged.
        if (id.startsWith(ResourceKeys.VARIABLE_PREFIX)) {
            return StorageHandler.getInstance().getVariables().get(idName(id.substring(ResourceKeys.VARIABLE_PREFIX.length())));
        }
        // String and drawable references are returned as their reference text; valueOf then reads
        // string references through DataService.
        if (id.startsWith(ResourceKeys.STRING_PREFIX) || id.startsWith("@drawable/")) {
            return id;
        }
        String name = idName(id);
        // The anchor's window is searched first, so a widget on the same screen wins over one with
        // the same name on another page.
        View view = anchor != null ? findViewByIdName(anchor.getRootView(), name) : null;
        if (view == null) {
            view = findViewByIdName(currentPage(), name);
        }
        if (view == null) {
            // Last resort: every cached page in the cache's order, stopping at the first page that
            // holds the name.
            for (View page : ViewCache.getViews()) {
                view = findViewByIdName(page, name);
                if (view != null) break;
            }
        }
        if (view == null) {
            Logger.log(Logger.LogGroup.ACTION, TAG, "Target not found: " + widgetId);
        }
        return view;
    }

    /**
     * The text of a reference, or the value itself when it is not one.
     */
    public static String resolveValue(View view, String value) {
        // Only values starting with "@" are looked up; a reference that resolves to nothing
        // becomes "" through text(null).
        return value != null && value.startsWith("@") ? text(valueOf(view, value)) : value;
    }

    /**
     * The payload of a reference (e.g. a key of a list's data source), or the key itself.
     */
    public static Object resolveValue(LayoutActivity activity, int orientation, View view, String key) {
        // Unlike the String form, this returns the raw payload object when the value has one, e.g.
        // a DtRows, and "" when the reference gives no value or an empty one. The activity and
        // orientation arguments take no part in the result.
        if (key == null || !key.startsWith("@")) {
            return key;
        }
        GnValue value = valueOf(view, key);
        return value != null && value.getValue() != null ? value.getValue() : text(value);
    }

    public static Object resolveOrLiteral(View view, String value) {
        // Returns the found target itself (a View, a Variable or the reference text), not the
        // value it holds.
        return value != null && value.startsWith("@") ? findTarget(view, value) : value;
    }

    /**
     * Reads a reference (widget, variable, string, rows cell) or wraps a literal as TEXT.
     */
    static GnValue valueOf(View anchor, String ref) {
        if (ref == null) {
            return null;
        }
        // Literal text is wrapped as a TEXT value, so "5" stays text until a caller parses it.
        if (!ref.startsWith("@")) {
            return textValue(ref);
        }
        Object target = findTarget(anchor, ref);
        // DataService is asked only for views, variables and string references; a drawable
        // reference or a missing target leaves value null here.
        GnValue value = target instanceof View || target instanceof Variable || ref.startsWith(ResourceKeys.STRING_PREFIX) ? DataService.getValueFromTarget(target) : null;
        // A cell reference returns that single cell: the column is the text in the last
        // parentheses, e.g. "@+id/list(2)(price)" gives column "price", and the row index comes
        // from DataService; an out-of-range row gives null.
        if (ref.contains(")(") && value != null && value.getValue() instanceof DtRows) {
            DtRows rows = (DtRows) value.getValue();
            int row = DataService.getRowIndexFromTargetId(anchor, ref);
            String column = ref.substring(ref.lastIndexOf('(') + 1, ref.lastIndexOf(')'));
            return row >= 0 && row < rows.getRows().size() ? rows.getRows().get(row).get(column) : null;
        }
        // Fallbacks for widgets DataService gives no value for: the shown text of a GnEditText's
        // inner field, then of any TextView, each wrapped as TEXT.
        if (value == null && target instanceof GnEditText) {
            return textValue(((GnEditText) target).getEditText().getText().toString());
        }
        if (value == null && target instanceof TextView) {
            return textValue(((TextView) target).getText().toString());
        }
        return value;
    }

    static String text(GnValue value) {
        // Null values and null payloads read as "", TEXT values as their raw text (a null text as
        // ""), and every other type through valueToString.
        if (value == null || value.getValue() == null) {
            return "";
        }
        if (value.getValue() instanceof DtText) {
            String text = ((DtText) value.getValue()).getText();
            return text == null ? "" : text;
        }
        return value.valueToString();
    }

    private String text(View view, String ref) {
        return text(valueOf(view, ref));
    }

    static GnValue textValue(String text) {
        // Value builders used by the actions, so every written value carries its data type
        // together with the payload.
        GnValue value = new GnValue(new DtText(text));
        value.setDatatype(DataType.TEXT);
        return value;
    }

    static GnValue numberValue(double number) {
        GnValue value = new GnValue(new DtNumber(number));
        value.setDatatype(DataType.NUMBER);
        return value;
    }

    static GnValue rowsValue(DtRows rows) {
        GnValue value = new GnValue(rows);
        value.setDatatype(DataType.ROWS);
        return value;
    }

    /** The stored number of a NUMBER value (not its display text), else the number its text reads. */
    private static double number(GnValue value) {
        // A NUMBER value gives its stored double; any other type is read by parsing its text with
        // the rule of number(String).
        return value != null && value.getValue() instanceof DtNumber ? ((DtNumber) value.getValue()).getNumber() : number(text(value));
    }

    private static double number(String text) {
        try {
            // Accepts a comma as decimal separator, so "3,5" gives 3.5; text that does not parse,
            // including "" and null, gives 0 instead of an error.
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writes a value to a target: a cell "name(row)(col)" of a rows value, a plain text view, or
     * any widget or variable through DataService.
     */
    static void put(View anchor, String targetId, GnValue value) {
        Object target = findTarget(anchor, targetId);
        // Unknown targets and null values are ignored, so a failed read never clears the target it
        // was meant for.
        if (target == null || value == null) {
            return;
        }
        // busy stays set for the whole write and is reset in finally, so an exception from a
        // widget cannot leave the watchers muted.
        busy = true;
        try {
            // A cell write reads the whole rows value, changes one column of that row map in place
            // and writes the rows value back to the target.
            if (targetId.contains(")(")) {
                GnValue rowsValue = DataService.getValueFromTarget(target);
                if (rowsValue != null && rowsValue.getValue() instanceof DtRows) {
                    int row = DataService.getRowIndexFromTargetId(anchor, targetId);
                    String column = targetId.substring(targetId.lastIndexOf('(') + 1, targetId.lastIndexOf(')'));
                    // An out-of-range row or a target not holding rows writes nothing.
                    if (row >= 0 && row < ((DtRows) rowsValue.getValue()).getRows().size()) {
                        ((DtRows) rowsValue.getValue()).getRows().get(row).put(column, value);
                        DataService.setValueToTarget(target, rowsValue);
                    }
                }
            } else if (target instanceof TextView && !(target instanceof GnWidgetDataChanges)) {
                ((TextView) target).setText(text(value));
            } else {
                DataService.setValueToTarget(target, value);
            }
        } finally {
            busy = false;
        }
    }

    private static DtRows rowsOf(View anchor, String ref) {
        GnValue value = valueOf(anchor, ref);
        // Anything that is not a rows value reads as an empty rows set, so row actions on a
        // missing or non-list reference work on zero rows instead of failing.
        return value != null && value.getValue() instanceof DtRows ? (DtRows) value.getValue() : new DtRows(new ArrayList<Map<String, GnValue>>());
    }

    private static String cell(Map<String, GnValue> row, String column) {
        // A missing column reads as "" through text(null).
        return text(row.get(column));
    }

    private static Map<String, GnValue> readFields(View anchor, Map<String, String> pairs) {
        // Reads each source into the column it is paired with, keeping the pair order; a source
        // that gives no value stores null under its column.
        Map<String, GnValue> fields = new LinkedHashMap<>();
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            fields.put(pair.getKey(), valueOf(anchor, pair.getValue()));
        }
        return fields;
    }

    /**
     * Resolves the action set stored under key in the view's tag.
     */
    private void runTag(View view, String key) {
        // The attribute's value becomes a new action node keyed by the attribute, which the
        // resolver runs with the view as anchor; a view without the attribute does nothing.
        String value = tagValue(view, key);
        if (value != null) {
            resolver.resolveAction(new TreeNode(key, value), view);
        }
    }

    private void runChildren(TreeNode action, View view) {
        // The children are the nested actions the resolver derives from this node; they run with
        // the same anchor view.
        resolver.runActions(resolver.resolveChildActions(action), view);
    }

    private static String appId() {
        return ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
    }

    private static void startActivity(Intent intent) {
        // Any failure to start, such as no installed app handling the intent, is only logged and
        // never reaches the action chain.
        try {
            activity().startActivity(intent);
        } catch (Exception e) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "No activity for intent " + intent + ": " + e.getMessage());
        }
    }

    private static void onMain(Runnable runnable) {
        // Posts to the main looper even when already on it, so the runnable waits until the
        // current message, such as a running action chain, has finished.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String string(String key) {
        return StringResources.getInstance().getString(key);
    }

    // ---------------------------------------------------------------- static widget set-up

    public static void hideKeyboard() {
        Activity activity = (Activity) StorageHandler.getInstance().getContext();
        // Falls back to the decor view when nothing has focus, because hiding the keyboard needs
        // some window token.
        View focus = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Registers the GPS result handlers of the data widgets carrying act_setOnGps, each triggering
     * its own action set on a result, then sets up the QR and NFC widgets.
     */
    public static void setupWidgets(View root) {
        // Every handler is keyed by the current page id and carries a gn:act_trigger node
        // "widgetName,gn:act_setOnGps", so a later result runs the set stored under that attribute
        // on that widget.
        int pageId = activity().getCurrentViewId();
        for (View view : allViews(root)) {
            // Only data widgets with an android:id qualify, because the trigger finds its widget
            // again by that name.
            if (!(view instanceof GnWidgetDataChanges) || tagValue(view, "android:id") == null) continue;
            GnWidgetDataChanges widget = (GnWidgetDataChanges) view;
            if (tagValue(view, "gn:act_setOnGps") != null) {
                GpsActions handler = new GpsActions();
                handler.setTarget(triggerEntry(pageId, view, "gn:act_setOnGps"));
                ServiceRegistry.getInstance().addOHandler(widget, handler);
            }
        }
        // QR and NFC set-up walk the same tree again, each for its own attribute.
        setupQrWidgets(root);
        setupNfcWidgets(root);
    }

    /**
     * Registers a QR handler for each data widget carrying act_setOnQr, triggering its own action
     * set on a result. QrActions' START clears the QR handlers and calls this with the current page.
     */
    public static void setupQrWidgets(View root) {
        int pageId = activity().getCurrentViewId();
        for (View view : allViews(root)) {
            if (view instanceof GnWidgetDataChanges && tagValue(view, "gn:act_setOnQr") != null && tagValue(view, "android:id") != null) {
                QrActions handler = new QrActions();
                handler.setTarget(triggerEntry(pageId, view, "gn:act_setOnQr"));
                ServiceRegistry.getInstance().addQHandler((GnWidgetDataChanges) view, handler);
            }
        }
    }

    private static AbstractMap.SimpleEntry<Integer, TreeNode> triggerEntry(int pageId, View view, String actionSet) {
        // Builds the pair (page id, trigger action); e.g. a widget "@+id/code" with set
        // gn:act_setOnQr gives the value "code,gn:act_setOnQr", which triggerAction resolves back
        // to that widget's tag.
        return new AbstractMap.SimpleEntry<>(pageId, new TreeNode("gn:act_trigger", idName(tagValue(view, "android:id")) + "," + actionSet));
    }

    /**
     * Registers an NFC handler for each data widget of the page that carries act_setOnNfc and
     * starts the NFC reader when the page has such widgets.
     */
    public static void setupNfcWidgets(View root) {
        boolean hasNfcWidgets = false;
        int pageId = activity().getCurrentViewId();
        for (View view : allViews(root)) {
            if (view instanceof GnWidgetDataChanges && tagValue(view, "gn:act_setOnNfc") != null && tagValue(view, "android:id") != null) {
                NfcActions handler = new NfcActions();
                handler.setTarget(triggerEntry(pageId, view, "gn:act_setOnNfc"));
                // Removing before adding keeps one NFC handler per widget when the same page is
                // set up more than once.
                ServiceRegistry.getInstance().removePHandler((GnWidgetDataChanges) view);
                ServiceRegistry.getInstance().addPHandler((GnWidgetDataChanges) view, handler);
                hasNfcWidgets = true;
            }
        }
        Map<InputType, ?> connections = ServiceRegistry.getInstance().getConnections();
        // The reader is started only when there is no NFC connection yet, so revisiting a page
        // does not start a second one.
        if (hasNfcWidgets && (connections == null || connections.get(InputType.NFC) == null)) {
            NfcActions.perform(ActionResolver.getInstance().getWidgetActions(), root, new HashMap<String, String>(), NfcActions.NfcAction.START, null);
        }
    }

    public static boolean isGpsEnabled(TreeNode action, View view) {
        LocationManager manager = (LocationManager) StorageHandler.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
        // True only when the location service exists and its GPS provider is switched on; network
        // location alone does not count.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // ---------------------------------------------------------------- navigation

    public void setSwipeDirection(int swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    /**
     * Shows the screen named by the value ("@+id/screen" or "screen"), loading it when it is not
     * loaded yet. A swipe value "leftScreen,rightScreen" picks the screen by swipe direction.
     */
    public boolean switchLayout(TreeNode action, View view) {
        List<String> params = params(action);
        String screen = param(params, 0, "");
        // For a swipe with two screens, SWIPE_RIGHT picks the second and any other direction the
        // first, e.g. "@+id/prev,@+id/next" goes to next after a right swipe.
        if (action.getKey().equals("gn:act_toLayoutSwipe") && params.size() > 1) {
            screen = swipeDirection == ViewBindings.SWIPE_RIGHT ? params.get(1) : params.get(0);
        }
        // Reset on every switch, including ordinary ones, so the direction is used at most once.
        swipeDirection = ViewBindings.SWIPE_NONE;
        // An "@+id/" value names the screen directly; anything else, such as "@variable/next", is
        // resolved to its text first, and then prefixes and suffixes are stripped.
        String name = idName(screen.startsWith(ID_PREFIX) ? screen : resolveValue(view, screen));
        LayoutActivity activity = activity();
        Integer id = (Integer) activity.getScreenIds().get(name);
        // The screen is loaded when it has no id yet or its page is gone from the cache; the id is
        // read again afterwards because loading registers it.
        if (id == null || !ViewCache.containsView(id)) {
            ViewUtils.loadLayout(ViewUtils.getScreenLayout(activity, name), activity.getResources().getConfiguration().orientation, false);
            id = (Integer) activity.getScreenIds().get(name);
        }
        // A screen that still has no cached page shows an error dialog with the name appended and
        // reports false to the chain.
        if (id == null || ViewCache.getView(id) == null) {
            Logger.log(Logger.LogGroup.ACTION, TAG, "Layout not found: " + name);
            DialogHelper.showErrorDialogWithFlags(string("@string/$msgBoxLayoutNotFound") + name, false, true);
            return false;
        }
        // Each shown screen takes one place in the pager's root ids; the pager is told only when a
        // new id is appended.
        if (!activity.rootIds.contains(id)) {
            activity.rootIds.add(id);
            activity.viewPager.setRootIds(activity.rootIds);
        }
        // Order: the keyboard is hidden and back state cleared before the page changes, then
        // widgets are set up and the before-load and after-load sets run on the new page, then
        // flags are refreshed.
        hideKeyboard();
        activity.clearBackPressed();
        activity.viewPager.setCurrentItem(activity.rootIds.indexOf(id));
        View page = ViewCache.getView(id);
        resolver.setupWidgets(page);
        resolver.runActionsByTag(page, "gn:act_beforeLoad");
        resolver.runActionsByTag(page, "gn:act_afterLoad");
        Flags.update(activity);
        return true;
    }

    /**
     * The layout's own back: runs the act_setGoLayoutBack actions and, unless one of them blocked
     * it, returns to the previous screen and back-loads it.
     */
    public void goLayoutBack(TreeNode action, View view) {
        LayoutActivity activity = activity();
        // The back actions can set blockBack; it is read right after and always reset, so a block
        // affects only this one back.
        resolver.runBackActions(activity, ActionResolver.BackScope.LOGIC);
        if (!resolver.blockBack) {
            // Widgets of the leaving layout are removed before the screen changes, and back-load
            // runs on the screen that is current afterwards.
            resolver.removeLayoutWidgets(activity);
            activity.goScreenBack();
            resolver.setupBackLoad(resolver.findCurrentView(activity));
            resolver.backLoad(activity);
        }
        resolver.blockBack = false;
    }

    /**
     * Returns to the first screen (the login screen) and clears the screen history.
     */
    public void backToLogin(TreeNode action, View view) {
        LayoutActivity activity = activity();
        // Without a pager no screen has been shown, so there is nothing to return from.
        if (activity.viewPager == null) {
            return;
        }
        resolver.removeLayoutWidgets(activity);
        // backPressed is raised while the pager jumps to page 0 and cleared right after; the
        // emptied screen stack means back cannot return to the screens left behind.
        activity.backPressed = true;
        activity.screenStack.clear();
        activity.viewPager.setCurrentItem(0);
        activity.clearBackPressed();
        resolver.setupBackLoad(resolver.findCurrentView(activity));
        resolver.backLoad(activity);
        Flags.updateForLogin(activity);
    }

    public boolean isDoubleBackPress() {
        // A second press within 2000 ms returns true: presses at 0, 1500 and 2500 ms give false,
        // true, false, because the stored time is reset to 0 after the pair.
        long now = System.currentTimeMillis();
        boolean doubleBack = now - lastBackPress < DOUBLE_BACK_INTERVAL;
        lastBackPress = doubleBack ? 0 : now;
        return doubleBack;
    }

    /**
     * "targetId,actionSet": resolves the action set stored under actionSet ("gn:act_set1" or
     * "act_set1") in the target's tag.
     */
    public void triggerAction(TreeNode action, View view) {
        triggerAction(action.getValue(), view);
    }

    public void triggerAction(String value, View group) {
        List<String> params = split(value, ',');
        Object target = findTarget(group, param(params, 0, ""));
        String key = param(params, 1, "");
        if (target instanceof View) {
            // A set name without the gn: prefix gets it, so "act_set1" and "gn:act_set1" run the
            // same tag; targets that are not views are ignored.
            runTag((View) target, key.startsWith("gn:") ? key : "gn:" + key);
        }
    }

    /**
     * Runs the child actions after the current chain has finished.
     */
    public void runBackgroundService(final TreeNode action, final View view) {
        // The children run later on the main thread, not on a background thread; posting only
        // defers them until the current message has finished.
        onMain(new Runnable() {
            @Override
            public void run() {
                runChildren(action, view);
            }
        });
    }

    /**
     * act_break: the rest of the current action list is not run.
     */
    public void setControlFlag(TreeNode action, View view) {
        // whileActive is the resolver's stop switch; watchVariableChange and resumePending clear
        // it again.
        resolver.whileActive = true;
    }

    /**
     * Stops the chain and runs the queued rest after the UI has been drawn (value: delay in ms).
     */
    public void delayUpdate(TreeNode action, final View view) {
        // The chain stops now; the posted runnable clears the switch and runs what the resolver
        // queued. The delay defaults to 50 ms, and a non-numeric value gives 0, which still waits
        // for a later main-loop turn.
        resolver.whileActive = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                resumePending(view);
            }
        }, (long) number(param(params(action), 0, "50")));
    }

    private void resumePending(View view) {
        resolver.whileActive = false;
        // The queue is copied and cleared before it runs, so actions queued during that run form a
        // new queue instead of being run twice.
        if (resolver.pendingActions != null) {
            List<TreeNode> actions = new ArrayList<>(resolver.pendingActions);
            resolver.pendingActions = null;
            resolver.runActions(actions, view);
        }
    }

    /**
     * In debug mode, holds the chain in the break-point dialog until the user continues.
     */
    public void breakPoint(TreeNode action, View view) {
        // In debug mode the dialog receives the resolver so it can resume the chain; outside debug
        // mode only the queued actions are cleared and the switch is left as it is.
        if (debugMode) {
            resolver.whileActive = true;
            DialogHelper.showBreakPointDialog(view, resolver, action.getValue() == null ? "" : action.getValue());
        } else {
            resolver.pendingActions = null;
        }
    }

    public void setDebugMode(TreeNode action, View view) {
        // Anything but "false" in any case, including an empty value, turns debug mode on.
        debugMode = !"false".equalsIgnoreCase(param(params(action), 0, "true"));
    }

    public void debugPrint(TreeNode action, View view) {
        StringBuilder message = new StringBuilder();
        for (String part : params(action)) {
            // Each parameter appears as "ref = value; ", e.g. "@+id/a = 5; @variable/b = x; "; a
            // literal shows itself as its value. The log always gets the text, the toast only in
            // debug mode.
            message.append(part).append(" = ").append(text(view, part)).append("; ");
        }
        Logger.log(Logger.LogGroup.ACTION, TAG, "debug: " + message);
        if (debugMode) {
            Toast.makeText(activity(), message.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void doNothing(TreeNode action, View view) {
        // Only logs the value; it changes no state.
        Logger.log(Logger.LogGroup.ACTION, TAG, "developer testing action: " + action.getValue());
    }

    // ---------------------------------------------------------------- dialogs

    /**
     * "text[,long]".
     */
    public void showToast(TreeNode action, View view) {
        List<String> params = params(action);
        // Only an exact second parameter "long" selects the long duration; the message is resolved
        // when it is a reference.
        Toast.makeText(activity(), text(view, param(params, 0, "")), "long".equals(param(params, 1, "")) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * "message[,title]"; the buttons run the view's gn:event_afterYesNoDialogYes / No actions.
     */
    public void showYesNoDialog(TreeNode action, final View view) {
        // Message is parameter 0 and title parameter 1; the dialog is not cancelable, so one of
        // the two event tags runs unless the view lacks it.
        List<String> params = params(action);
        new AlertDialog.Builder(activity())
                .setTitle(text(view, param(params, 1, "")))
                .setMessage(text(view, param(params, 0, "")))
                .setCancelable(false)
                .setPositiveButton(string("@string/$msgBoxYes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runTag(view, "gn:event_afterYesNoDialogYes");
                    }
                })
                .setNegativeButton(string("@string/$msgBoxNo"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runTag(view, "gn:event_afterYesNoDialogNo");
                    }
                }).show();
    }

    /**
     * "message[,title]" in a scrollable dialog; closing it runs gn:event_afterAlertingDialogClosed.
     */
    public void showScrollDialog(TreeNode action, final View view) {
        List<String> params = params(action);
        TextView message = new TextView(activity());
        message.setText(text(view, param(params, 0, "")));
        // 16 dp of padding converted to pixels with the screen density, e.g. 48 px at density 3.
        int padding = (int) (16 * activity().getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(activity());
        scroll.addView(message);
        new AlertDialog.Builder(activity())
                .setTitle(text(view, param(params, 1, "")))
                .setView(scroll)
                .setCancelable(false)
                .setPositiveButton(string("@string/$msgBoxErrorDialogOk"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runTag(view, "gn:event_afterAlertingDialogClosed");
                    }
                }).show();
    }

    /**
     * "message,buttonText[,title]"; the button runs gn:event_afterAlertingDialogClosed.
     */
    public void showSingleChoiceDialog(final View view, String value) {
        // Parameter order differs from the other dialogs: index 1 is the button text, defaulting
        // to the OK string, and index 2 the title.
        List<String> params = split(value, ',');
        DialogHelper.showSingleChoiceDialog(activity(), text(view, param(params, 0, "")), android.R.drawable.ic_dialog_info,
                text(view, param(params, 2, "")), text(view, param(params, 1, string("@string/$msgBoxErrorDialogOk"))),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runTag(view, "gn:event_afterAlertingDialogClosed");
                    }
                });
    }

    /**
     * "targetId": date and time dialog writing into the target; its callback actions are the
     * view's gn:act_showDateTimeDialogCallback.
     */
    public void showDateTimeDialog(TreeNode action, View view) {
        GnDateTimeDialog dialog = new GnDateTimeDialog(activity());
        // The dialog keeps the target id, the anchor view and the resolver, so the chosen date
        // reaches the target and the callback actions after this method has returned.
        dialog.setCallbackWidgetId(param(params(action), 0, ""), view, resolver);
        dialog.show();
    }

    /**
     * "message[,max]": progress dialog, horizontal with a maximum, spinning without one.
     */
    public void showProgressDialog(View view, String value) {
        dismissProgressDialog();
        List<String> params = split(value, ',');
        // One parameter gives a spinner without maximum; a second gives a horizontal bar from 0 to
        // that number, e.g. "Loading,20".
        boolean indeterminate = params.size() < 2;
        progressDialog = DialogHelper.createProgressDialog(activity(), text(view, param(params, 0, "")),
                indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL, indeterminate, 0, (int) number(param(params, 1, "100")));
    }

    /**
     * "current[,max]" for the progress bar, or a new message.
     */
    public void setProgressValue(String value) {
        if (progressDialog == null) {
            return;
        }
        List<String> params = split(value, ',');
        // Resolved without an anchor, so only variables, strings and views on the current or
        // cached pages work as references.
        String first = resolveValue(null, param(params, 0, ""));
        // A number updates the bar and keeps the current maximum unless a second value is given,
        // e.g. "5,10" shows 5 of 10; any other text replaces the message.
        if (NumberUtils.isNumeric(first)) {
            DialogHelper.updateProgressDialog(progressDialog, (int) number(first), (int) number(param(params, 1, String.valueOf(progressDialog.getMax()))));
        } else {
            progressDialog.setMessage(first);
        }
    }

    public void dismissProgressDialog() {
        // The field is always cleared, so later progress updates are ignored until a new dialog is
        // shown.
        DialogHelper.dismissProgressDialog(progressDialog);
        progressDialog = null;
    }

    // ---------------------------------------------------------------- view state

    private List<View> targets(View anchor, List<String> ids) {
        // Each id is resolved and only views are kept; variables, strings and unknown names are
        // dropped without a message.
        List<View> views = new ArrayList<>();
        for (String id : ids) {
            Object target = findTarget(anchor, id);
            if (target instanceof View) {
                views.add((View) target);
            }
        }
        return views;
    }

    public void hideViewsById(TreeNode action, View view) {
        for (View target : targets(view, params(action))) {
            target.setVisibility(View.GONE);
        }
    }

    public void showViewsById(TreeNode action, View view) {
        for (View target : targets(view, params(action))) {
            target.setVisibility(View.VISIBLE);
        }
    }

    private static void setEnabledDeep(View view, boolean enabled) {
        // Applies to the view and every descendant, since disabling a container in Android does
        // not disable its children.
        for (View child : allViews(view)) {
            child.setEnabled(enabled);
        }
    }

    public void disableWidgets(TreeNode action, View view) {
        for (View target : targets(view, params(action))) {
            setEnabledDeep(target, false);
        }
    }

    public void enableWidgets(TreeNode action, View view) {
        for (View target : targets(view, params(action))) {
            setEnabledDeep(target, true);
        }
    }

    /**
     * "targetId,state" with state enabled, disabled, visible, invisible or gone.
     */
    public void setViewEnabled(String value, View view) {
        List<String> params = split(value, ',');
        Object target = findTarget(view, param(params, 0, ""));
        if (!(target instanceof View)) {
            return;
        }
        // The state is resolved when it is a reference and compared in lower case; "disabled" and
        // "false" disable, the three visibility words change only visibility, and anything else,
        // including an empty value, enables.
        switch (resolveValue(view, param(params, 1, "enabled")).toLowerCase(Locale.ROOT)) {
            case "disabled":
            case "false":
                setEnabledDeep((View) target, false);
                break;
            case "visible":
                ((View) target).setVisibility(View.VISIBLE);
                break;
            case "invisible":
                ((View) target).setVisibility(View.INVISIBLE);
                break;
            case "gone":
                ((View) target).setVisibility(View.GONE);
                break;
            default:
                setEnabledDeep((View) target, true);
        }
    }

    /**
     * "targetId,text".
     */
    public void setTextValue(TreeNode action, View view) {
        List<String> params = params(action);
        // The source is turned into text before the write, so even a number or date target
        // receives a TEXT value.
        put(view, param(params, 0, ""), textValue(text(view, param(params, 1, ""))));
    }

    /**
     * "targetId,source": a "@drawable/" resource or a media/file value of another target.
     */
    public void setImage(String value, View view) {
        List<String> params = split(value, ',');
        Object target = findTarget(view, param(params, 0, ""));
        String source = param(params, 1, "");
        // Drawable references are set straight on image views; any other source is copied through
        // put, e.g. a media value of another widget into this one.
        if (target instanceof ImageView && source.startsWith("@drawable/")) {
            ((ImageView) target).setImageDrawable(StringResources.getInstance().getDrawable(source).getDrawable());
        } else {
            put(view, param(params, 0, ""), valueOf(view, source));
        }
    }

    public void setWindowBackground(TreeNode action, View view) {
        String value = param(params(action), 0, "");
        // A "#rrggbb" value colors the decor view; any other value is looked up as a drawable for
        // the window background.
        if (value.startsWith("#")) {
            activity().getWindow().getDecorView().setBackgroundColor(Color.parseColor(value));
        } else {
            activity().getWindow().setBackgroundDrawable(StringResources.getInstance().getDrawable(value).getDrawable());
        }
    }

    /**
     * "portrait", "landscape" or anything else to unlock.
     */
    public void setOrientation(TreeNode action, View view) {
        String value = param(params(action), 0, "");
        // Compared without case; an empty or unknown value releases the lock and lets the sensor
        // decide.
        activity().setRequestedOrientation("portrait".equalsIgnoreCase(value) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : "landscape".equalsIgnoreCase(value) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void setKeepScreenOn(TreeNode action, View view) {
        // Only "false" turns keep-screen-on off; an empty value keeps the screen on.
        if ("false".equalsIgnoreCase(param(params(action), 0, "true"))) {
            activity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * "targetId[,times]".
     */
    public void blinkText(TreeNode action, View view) {
        List<String> params = params(action);
        Object target = findTarget(view, param(params, 0, ""));
        if (target instanceof View) {
            Animation blink = new AlphaAnimation(1f, 0f);
            blink.setDuration(300);
            blink.setRepeatMode(Animation.REVERSE);
            // Each blink is a fade out plus a fade back in, so n blinks need 2n - 1 repeats after
            // the first run: the default 3 gives 5 repeats, 6 runs of 300 ms ending fully visible.
            // A count of 0 gives -1, which is Animation.INFINITE.
            blink.setRepeatCount((int) number(param(params, 1, "3")) * 2 - 1);
            ((View) target).startAnimation(blink);
        }
    }

    /**
     * "targetId,#color".
     */
    public void setWidgetTextColor(TreeNode action, View view) {
        List<String> params = params(action);
        Object target = findTarget(view, param(params, 0, ""));
        // The color is resolved first so it can come from a variable, and defaults to black; a
        // GnEditText colors its inner field.
        int color = Color.parseColor(resolveValue(view, param(params, 1, "#000000")));
        if (target instanceof GnEditText) {
            ((GnEditText) target).getEditText().setTextColor(color);
        } else if (target instanceof TextView) {
            ((TextView) target).setTextColor(color);
        }
    }

    public void scrollToView(View view, TreeNode action) {
        Object target = findTarget(view, param(params(action), 0, ""));
        if (target instanceof View) {
            View scroll = ViewUtils.findScrollParent(activity(), (View) target);
            // Inside a ScrollView it scrolls to the target's top edge within its direct parent;
            // otherwise the parent is asked to bring the target into view through focus.
            if (scroll instanceof ScrollView) {
                ((ScrollView) scroll).smoothScrollTo(0, ((View) target).getTop());
            } else {
                ((View) target).getParent().requestChildFocus((View) target, (View) target);
            }
        }
    }

    public void clickView(View view, TreeNode action) {
        Object target = findTarget(view, param(params(action), 0, ""));
        // Runs the target's click handling as if it were tapped; the target's own click actions
        // run from there.
        if (target instanceof View) {
            ((View) target).performClick();
        }
    }

    public void focusView(TreeNode action, View view) {
        Object target = findTarget(view, param(params(action), 0, ""));
        // For a GnEditText the inner field takes focus; the keyboard is requested only when the
        // focused view is an EditText and focus was granted.
        View focus = target instanceof GnEditText ? ((GnEditText) target).getEditText() : (View) target;
        if (focus != null && focus.requestFocus() && focus instanceof EditText) {
            ((InputMethodManager) activity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * "targetId,index|value": selects an item of a dropdown, list or radio group.
     */
    public void selectWidget(TreeNode action, View view) {
        List<String> params = params(action);
        Object target = findTarget(view, param(params, 0, ""));
        // The value defaults to "0", the first item.
        String value = text(view, param(params, 1, "0"));
        busy = true;
        try {
            // Selection widgets take an integer as an index and other text as an item value; a
            // GnDropDown given an integer reaches the AdapterView branch only if it is one, and
            // checkable buttons are checked only for "true" in any case.
            if (target instanceof GnSelectionWidget) {
                if (NumberUtils.isInteger(value)) {
                    ((GnSelectionWidget) target).setSelectedItem(Integer.parseInt(value));
                } else {
                    ((GnSelectionWidget) target).setSelectedItem(textValue(value));
                }
            } else if (target instanceof GnDropDown && !NumberUtils.isInteger(value)) {
                ((GnDropDown) target).setSelectedItem(textValue(value));
            } else if (target instanceof AdapterView) {
                ((AdapterView<?>) target).setSelection((int) number(value));
            } else if (target instanceof CompoundButton) {
                ((CompoundButton) target).setChecked(Boolean.parseBoolean(value));
            }
        } finally {
            busy = false;
        }
    }

    // ---------------------------------------------------------------- widget contents

    private static void clearWidget(View view) {
        // CompoundButton extends TextView, so it is tested first to uncheck rather than blank its
        // label; other data widgets get an empty value.
        busy = true;
        try {
            if (view instanceof GnEditText) {
                ((GnEditText) view).getEditText().setText("");
            } else if (view instanceof CompoundButton) {
                ((CompoundButton) view).setChecked(false);
            } else if (view instanceof TextView) {
                ((TextView) view).setText("");
            } else if (view instanceof AdapterView) {
                ((AdapterView<?>) view).setSelection(0);
            } else if (view instanceof GnWidgetDataChanges) {
                ((GnWidgetDataChanges) view).setData(new GnValue());
            }
        } finally {
            busy = false;
        }
    }

    private List<View> targetsOrPage(View view, List<String> ids) {
        // An empty id list means every view of the current page, or of the anchor's subtree when
        // no page is current.
        return ids.isEmpty() ? allViews(currentPage() != null ? currentPage() : view) : targets(view, ids);
    }

    /**
     * act_cleanWidgets: clears the named widgets (all input widgets of the page without names).
     */
    public void refreshWidgets(String value, View view) {
        List<String> ids = split(value, ',');
        for (View target : targetsOrPage(view, ids)) {
            // Named targets are cleared whatever their type; the whole-page case clears only input
            // widgets, so labels keep their text.
            if (!ids.isEmpty() || target instanceof EditText || target instanceof GnEditText || target instanceof CompoundButton || target instanceof AdapterView) {
                clearWidget(target);
            }
        }
    }

    /**
     * Clears the named widgets and sets them up again from their configuration.
     */
    public void resetWidgets(TreeNode action, View view) {
        for (View target : targets(view, params(action))) {
            // Clearing first and then re-running setup lets each widget fill itself again from its
            // configuration, not from its old contents.
            clearWidget(target);
            if (target instanceof GnWidgetLifeCycle) {
                ((GnWidgetLifeCycle) target).setupWidget();
            }
        }
    }

    /**
     * act_reloadAutoFilledWidgets: sets the named widgets (all of the page without names) up
     * again, so widgets filled from data or variables reload their contents.
     */
    public void clearEditTexts(TreeNode action, View view) {
        for (View target : targetsOrPage(view, params(action))) {
            // Only the set-up step runs, so a widget that has no configured source keeps its
            // current contents.
            if (target instanceof GnWidgetLifeCycle) {
                ((GnWidgetLifeCycle) target).setupWidget();
            }
        }
    }

    /**
     * "sourceRef,targetId": copies a value (also a rows cell "list(row)(column)").
     */
    public void copyValue(String value, View view) {
        List<String> params = split(value, ',');
        // Order is source then target, the reverse of setTextValue; the value keeps its own type.
        put(view, param(params, 1, ""), valueOf(view, param(params, 0, "")));
    }

    /**
     * "sourceRef,targetId[,dataType]": copies a value, converted to the data type when given.
     */
    public void copyDataNew(TreeNode action, View view) {
        List<String> params = params(action);
        GnValue value = valueOf(view, param(params, 0, ""));
        // A conversion that returns null leaves the target unchanged, because put ignores null
        // values.
        if (params.size() > 2 && value != null) {
            value = DataService.convertValue(DataType.getDataTypeByValue(params.get(2)), new GnValue(value));
        }
        put(view, param(params, 1, ""), value);
    }

    /**
     * "targetId,separator,part1,part2,...": joins texts and references.
     */
    public void setConcatenatedData(TreeNode action, View view) {
        List<String> params = params(action);
        StringBuilder joined = new StringBuilder();
        for (int i = 2; i < params.size(); i++) {
            String part = text(view, params.get(i));
            // Empty parts are skipped so no doubled separators appear; the separator text \s
            // stands for a space, e.g. "@+id/t,\s,@+id/first,@+id/last" writes "Ann Lee", or "Ann"
            // when the last name is empty.
            if (part.isEmpty()) continue;
            if (joined.length() > 0) joined.append(param(params, 1, "").replace("\\s", " "));
            joined.append(part);
        }
        put(view, param(params, 0, ""), textValue(joined.toString()));
    }

    /**
     * "sourceRef,targetId".
     */
    public void copyTextLength(TreeNode action, View view) {
        List<String> params = params(action);
        // Length in UTF-16 characters of the source's text, written as a NUMBER; a missing source
        // gives 0.
        put(view, param(params, 1, ""), numberValue(text(view, param(params, 0, "")).length()));
    }

    /**
     * "sourceRef,search,replacement,targetId".
     */
    public void replaceText(TreeNode action, View view) {
        List<String> params = params(action);
        // Replaces every literal occurrence, not a pattern; an empty search text puts the
        // replacement between every character, as String.replace does.
        String text = text(view, param(params, 0, "")).replace(resolveValue(view, param(params, 1, "")), resolveValue(view, param(params, 2, "")));
        // Without a fourth parameter the result overwrites the source itself.
        put(view, param(params, 3, param(params, 0, "")), textValue(text));
    }

    /**
     * "sourceRef,regex,targetId": the first match (its first group when it has one).
     */
    public void regexReplaceData(TreeNode action, View view) {
        List<String> params = params(action);
        // The pattern can come from a reference; a pattern that does not compile throws from
        // Pattern.compile.
        Matcher matcher = Pattern.compile(resolveValue(view, param(params, 1, ""))).matcher(text(view, param(params, 0, "")));
        // e.g. source "Order 4711" with the pattern "(\d+)" writes "4711"; a match with no group
        // writes the whole match, and no match writes "".
        String found = matcher.find() ? (matcher.groupCount() > 0 ? matcher.group(1) : matcher.group()) : "";
        put(view, param(params, 2, ""), textValue(found));
    }

    /**
     * "sourceRef,dataType,targetId".
     */
    public void convertDatatype(TreeNode action, View view) {
        List<String> params = params(action);
        GnValue value = valueOf(view, param(params, 0, ""));
        // Type names default to text; DataService converts first and, when it cannot, the value's
        // text is parsed as that type.
        DataType type = DataType.getDataTypeByValue(param(params, 1, "text"));
        GnValue converted = value == null ? null : DataService.convertValue(type, new GnValue(value));
        if (converted == null && value != null) {
            converted = XmlUtils.parseValue(type, text(value));
        }
        put(view, param(params, 2, ""), converted);
    }

    /**
     * "targetId,expression": mXparser expression whose references are replaced by their numbers,
     * e.g. "@+id/price * @+id/amount".
     */
    public void calculate(TreeNode action, View view) {
        List<String> params = params(action);
        // The expression is everything after the first comma of the raw value, so commas inside
        // it, as in max(a,b), are kept rather than split.
        String expression = action.getValue().substring(action.getValue().indexOf(',') + 1);
        // Matches references such as "@+id/price", "@variable/tax", "@string/$x" or
        // "@+id/list(1)(price)" including the cell suffix.
        Matcher matcher = Pattern.compile("@[\\w+]+/[\\w$.]+(\\([^)]*\\)\\([^)]*\\))?").matcher(expression);
        List<Argument> arguments = new ArrayList<>();
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            // Each reference becomes an argument x0, x1, ... holding its number, e.g. "@+id/price
            // * @+id/amount" with 2.5 and 4 becomes "x0 * x1" and gives 10.
            String name = "x" + arguments.size();
            arguments.add(new Argument(name, number(text(view, matcher.group()))));
            matcher.appendReplacement(replaced, name);
        }
        matcher.appendTail(replaced);
        double result = new Expression(replaced.toString(), arguments.toArray(new Argument[0])).calculate();
        // An expression mXparser cannot evaluate gives NaN, which writes empty text instead of a
        // number.
        put(view, param(params, 0, ""), Double.isNaN(result) ? textValue("") : numberValue(result));
    }

    /**
     * "sourceRef,operator,valueRef" with ==, !=, <, >, <=, >=, contains, empty, notEmpty.
     */
    public boolean evaluateCondition(TreeNode action, View view) {
        List<String> params = params(action);
        String left = text(view, param(params, 0, ""));
        String operator = param(params, 1, "notEmpty");
        String right = text(view, param(params, 2, ""));
        // When both sides are numeric they compare as numbers, so "10" > "9"; otherwise by code
        // points, where "10" < "9".
        boolean numeric = NumberUtils.isNumeric(left) && NumberUtils.isNumeric(right);
        int compare = numeric ? Double.compare(number(left), number(right)) : left.compareTo(right);
        switch (operator) {
            case "==": return compare == 0;
            case "!=": return compare != 0;
            case "<": return compare < 0;
            case ">": return compare > 0;
            case "<=": return compare <= 0;
            case ">=": return compare >= 0;
            // contains, empty and notEmpty ignore the numeric comparison; empty and notEmpty look
            // only at the left side, trimmed.
            case "contains": return left.contains(right);
            case "empty": return left.trim().isEmpty();
            // A missing or unknown operator falls back to notEmpty.
            default: return !left.trim().isEmpty();
        }
    }

    public boolean checkBoxChecked(TreeNode action, View view) {
        // Without a value the calling view itself is tested; anything that is not a CompoundButton
        // counts as unchecked.
        Object target = action.getValue() == null || action.getValue().isEmpty() ? view : findTarget(view, action.getValue());
        return target instanceof CompoundButton && ((CompoundButton) target).isChecked();
    }

    /**
     * "dropdownId,targetId[,key]": the selected item's value (or key) of a dropdown.
     */
    public void setTextFromDropdown(TreeNode action, View view) {
        List<String> params = params(action);
        Object dropdown = findTarget(view, param(params, 0, ""));
        // Only adapter views whose selected item is a DropdownData are read; the key is written
        // when the third parameter is "key", the item's value otherwise.
        if (dropdown instanceof AdapterView && ((AdapterView<?>) dropdown).getSelectedItem() instanceof DropdownData) {
            DropdownData item = (DropdownData) ((AdapterView<?>) dropdown).getSelectedItem();
            put(view, param(params, 1, ""), textValue("key".equals(param(params, 2, "")) ? item.getKey() : String.valueOf(item.getValue())));
        }
    }

    /**
     * "dropdownId,rowsRef,keyColumn,valueColumn".
     */
    public void fillDropdown(TreeNode action, View view) {
        List<String> params = params(action);
        Object dropdown = findTarget(view, param(params, 0, ""));
        List<DropdownData> items = new ArrayList<>();
        for (Map<String, GnValue> row : rowsOf(view, param(params, 1, "")).getRows()) {
            // The key column defaults to _id and the value column to the key column, so
            // "@+id/dd,@+id/rows" lists the ids as both.
            items.add(new DropdownData(cell(row, param(params, 2, "_id")), cell(row, param(params, 3, param(params, 2, "_id")))));
        }
        // Only GnDropDown targets receive the items; busy mutes the watchers while the list is
        // replaced.
        if (dropdown instanceof GnDropDown) {
            busy = true;
            ((GnDropDown) dropdown).setDropdownData(items);
            busy = false;
        }
    }

    /**
     * "targetId,format": a display format for the target's value (e.g. "0.00" or "dd.MM.yyyy").
     */
    public void setWidgetFormat(TreeNode action, View view) {
        List<String> params = params(action);
        Object target = findTarget(view, param(params, 0, ""));
        GnValue value = target == null ? null : DataService.getValueFromTarget(target);
        // Values that carry a format get the new one and are written back; other targets keep it
        // as their gn:format attribute and are set up again.
        if (value != null && value.getValue() instanceof DtWithFormat) {
            ((DtWithFormat) value.getValue()).setFormat(param(params, 1, ""));
            put(view, param(params, 0, ""), value);
        } else {
            setTagAttribute(target, "gn:format", param(params, 1, ""));
        }
    }

    private static void setTagAttribute(Object target, String attribute, String value) {
        // Changes the attribute in the view's tag map in place and re-runs the widget's setup so
        // it reads the new attribute; views without a tag map are left alone.
        if (target instanceof View && ((View) target).getTag() instanceof Map) {
            ((Map<String, String>) ((View) target).getTag()).put(attribute, value);
            if (target instanceof GnWidgetLifeCycle) {
                ((GnWidgetLifeCycle) target).setupWidget();
            }
        }
    }

    /**
     * "targetId,pattern": date/time format of a date-time widget.
     */
    public void setDateTimeFormat(TreeNode action, View view) {
        List<String> params = params(action);
        // The pattern is stored as written and not resolved.
        setTagAttribute(findTarget(view, param(params, 0, "")), "gn:dateTimeFormat", param(params, 1, ""));
    }

    /**
     * act_updateWidgetAttribute "targetId,attribute,value": changes a layout attribute and sets
     * the widget up again.
     */
    public void setTimePickerFormat(TreeNode action, View view) {
        List<String> params = params(action);
        // The attribute name is taken literally and only the value is resolved.
        setTagAttribute(findTarget(view, param(params, 0, "")), param(params, 1, ""), resolveValue(view, param(params, 2, "")));
    }

    // ---------------------------------------------------------------- dates and times

    private static Long millis(GnValue value) {
        // Timestamps in milliseconds from the date and time types; other values count only when
        // their text is numeric, e.g. "12345", and otherwise give null.
        if (value == null || value.getValue() == null) return null;
        Object payload = value.getValue();
        if (payload instanceof DtDateTime) return ((DtDateTime) payload).getDateTime();
        if (payload instanceof DtDate) return ((DtDate) payload).getDate();
        if (payload instanceof DtTime) return ((DtTime) payload).getTime();
        if (payload instanceof DtLong) return ((DtLong) payload).getLongNumber();
        String text = text(value);
        return NumberUtils.isNumeric(text) ? (long) number(text) : null;
    }

    private static GnValue timeValue(long millis, DataType type) {
        GnValue value = new GnValue();
        value.setDatatype(type);
        switch (type) {
            // DATE values hold the timestamp after DateUtils.startOfDay; any type but DATE, TIME
            // and LONG becomes DATETIME.
            case DATE: value.setValue(new DtDate(DateUtils.startOfDay(millis, true))); break;
            case TIME: value.setValue(new DtTime(millis)); break;
            case LONG: value.setValue(new DtLong(millis)); break;
            default: value.setDatatype(DataType.DATETIME); value.setValue(new DtDateTime(millis));
        }
        return value;
    }

    /**
     * "sourceRef,pattern,targetId": formats a timestamp as text.
     */
    public void convertTimestampToDateFormat(TreeNode action, View view) {
        List<String> params = params(action);
        Long millis = millis(valueOf(view, param(params, 0, "")));
        // Formatted in the device's locale and time zone, by default "dd.MM.yyyy HH:mm"; a source
        // without a timestamp writes "".
        String text = millis == null ? "" : DateUtils.formatDate(millis, resolveValue(view, param(params, 1, "dd.MM.yyyy HH:mm")), Locale.getDefault(), TimeZone.getDefault());
        put(view, param(params, 2, ""), textValue(text));
    }

    /**
     * "sourceRef,dataType,targetId": a timestamp as date, datetime, time or long.
     */
    public void convertTimestamp(TreeNode action, View view) {
        List<String> params = params(action);
        Long millis = millis(valueOf(view, param(params, 0, "")));
        // Nothing is written when the source holds no timestamp.
        if (millis != null) {
            put(view, param(params, 2, ""), timeValue(millis, DataType.getDataTypeByValue(param(params, 1, "datetime"))));
        }
    }

    /**
     * "sourceRef,pattern,targetId[,dataType]": parses date text into a timestamp.
     */
    public void createTimestampFromDate(TreeNode action, View view) {
        List<String> params = params(action);
        try {
            // Parsed in the device's default time zone; text that does not match the pattern
            // throws, is only logged, and leaves the target unchanged.
            long millis = new SimpleDateFormat(resolveValue(view, param(params, 1, "dd.MM.yyyy")), Locale.getDefault()).parse(text(view, param(params, 0, ""))).getTime();
            put(view, param(params, 2, ""), timeValue(millis, DataType.getDataTypeByValue(param(params, 3, "datetime"))));
        } catch (Exception e) {
            Logger.log(Logger.LogGroup.ACTION, TAG, "createTimestampFromDate: " + e.getMessage());
        }
    }

    /**
     * act_serialToTarget "targetId": the device's serial id.
     */
    @SuppressLint("HardwareIds")
    public void setCurrentTime(TreeNode action, View view) {
        // Writes Settings.Secure.ANDROID_ID as TEXT.
        put(view, param(params(action), 0, ""), textValue(Settings.Secure.getString(activity().getContentResolver(), Settings.Secure.ANDROID_ID)));
    }

    // ---------------------------------------------------------------- chronometers

    private Chronometer chronometer(TreeNode action, View view) {
        Object target = findTarget(view, param(params(action), 0, ""));
        // Targets that are not Chronometer views give null, which every chronometer action treats
        // as nothing to do.
        return target instanceof Chronometer ? (Chronometer) target : null;
    }

    public void startChronometer(TreeNode action, View view) {
        Chronometer chronometer = chronometer(action, view);
        if (chronometer != null) {
            // The base is moved back by the saved offset: stopped at 12 s, it becomes now minus
            // 12000 and the display resumes at 00:12. Removing the offset means a second start
            // without a stop restarts from zero.
            Long offset = chronometerOffsets.remove(chronometer.getId());
            chronometer.setBase(SystemClock.elapsedRealtime() - (offset == null ? 0 : offset));
            chronometer.start();
        }
    }

    public void stopChronometer(TreeNode action, View view) {
        Chronometer chronometer = chronometer(action, view);
        if (chronometer != null) {
            chronometer.stop();
            // Saves the time elapsed at the stop so the next start resumes from it.
            chronometerOffsets.put(chronometer.getId(), SystemClock.elapsedRealtime() - chronometer.getBase());
        }
    }

    public void resetChronometer(TreeNode action, View view) {
        Chronometer chronometer = chronometer(action, view);
        if (chronometer != null) {
            chronometerOffsets.remove(chronometer.getId());
            // The display goes to zero; a running chronometer keeps counting from there.
            chronometer.setBase(SystemClock.elapsedRealtime());
        }
    }

    /**
     * "targetId,millisRef".
     */
    public void setChronometerTime(TreeNode action, View view) {
        Chronometer chronometer = chronometer(action, view);
        // Stored as the offset too, so a later start shows it; e.g. 90000 shows 01:30.
        Long millis = millis(valueOf(view, param(params(action), 1, "0")));
        if (chronometer != null && millis != null) {
            chronometerOffsets.put(chronometer.getId(), millis);
            chronometer.setBase(SystemClock.elapsedRealtime() - millis);
        }
    }

    // ---------------------------------------------------------------- validation

    public boolean validate(View view) {
        // A new validator per call, bound to the resolver so validation can run the widgets'
        // actions.
        return new ViewValidator(resolver).isValid(view);
    }

    /**
     * act_validateScreen: validates the named widgets (all widgets of the page carrying
     * gn:act_validate without names) and shows the collected messages.
     */
    public boolean validateFields(View view, String widgetIds) {
        List<String> ids = split(widgetIds, ',');
        ViewValidator validator = new ViewValidator(resolver);
        StringBuilder messages = new StringBuilder();
        boolean valid = true;
        for (View target : targetsOrPage(view, ids)) {
            // Only visible widgets carrying gn:act_validate are checked, named or not.
            if (tagValue(target, "gn:act_validate") == null || target.getVisibility() != View.VISIBLE) continue;
            String error = validator.getValidationError(target);
            // An empty error marks the screen invalid without adding text; messages are joined
            // with <BR/> and shown together in one dialog.
            if (error != null) {
                valid = false;
                if (!error.isEmpty()) messages.append(error).append("<BR/>");
            }
        }
        if (messages.length() > 0) {
            DialogHelper.showErrorDialogWithTitle(messages.toString(), string("@string/$msgBoxValidationTitle"));
        }
        return valid;
    }

    /**
     * Resolves the tag's actions on every view of the view's window carrying it (an empty tag
     * means gn:act_validate) and tells whether all of them resulted true.
     */
    public boolean runActionsByTag(View view, String tag) {
        String key = tag == null || tag.isEmpty() ? "gn:act_validate" : tag;
        boolean result = true;
        // Searches the view's whole window, not just its subtree; views that are not shown are
        // skipped.
        for (View target : allViews(view.getRootView())) {
            String value = tagValue(target, key);
            if (value != null && target.isShown()) {
                resolver.resolveAction(new TreeNode(key, value), target);
                // The lastResult of every run is ANDed, so one false makes the result false; no
                // matching view gives true.
                result &= resolver.lastResult;
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- database

    /**
     * "viewName,table,targets,key1,key2,...": runs a registered query with the resolved keys.
     */
    private static DtRows query(View view, List<String> params) {
        ArrayList<Object> keys = new ArrayList<>();
        // Parameters from index 3 on are resolved one by one into the query's key values; index 2
        // holds the targets, which the callers read.
        for (int i = 3; i < params.size(); i++) {
            keys.add(resolveValue(view, params.get(i)));
        }
        String table = resolveValue(view, param(params, 1, ""));
        return StorageHandler.getInstance().queryTableRows(keys, table, param(params, 0, ""), table, QueryType.REGULAR);
    }

    /**
     * "viewName,table,target1[:column1];target2[:column2],key1,...": a target without a column
     * receives the rows, one with a column the column's value of the first row. Rows passed in are
     * used instead of querying.
     */
    public boolean runQuery(TreeNode action, View view, Object rows) {
        List<String> params = params(action);
        // Rows handed in as DtRows are used as they are; anything else triggers the query, and a
        // null result reports false without writing.
        DtRows result = rows instanceof DtRows ? (DtRows) rows : query(view, params);
        if (result == null) {
            return false;
        }
        // Target specs are split at ';' because ',' already separates the parameters, e.g.
        // "@+id/list;@+id/name:name" writes all rows to list and the first row's name column to
        // name.
        for (String spec : split(param(params, 2, ""), ';')) {
            int colon = spec.indexOf(':');
            String targetId = colon > 0 ? spec.substring(0, colon) : spec;
            if (colon < 0) {
                put(view, targetId, rowsValue(result));
            } else {
                // With no rows a column target gets empty text; a missing column gives null, which
                // leaves the target unchanged.
                put(view, targetId, result.getRows().isEmpty() ? textValue("") : result.getRows().get(0).get(spec.substring(colon + 1)));
            }
        }
        // True only when at least one row came back, so a condition can branch on the result.
        return result.getRows().size() > 0;
    }

    /**
     * "viewName,table,targetId,key1,...": the number of result rows.
     */
    public boolean runCountQuery(TreeNode action, View view) {
        List<String> params = params(action);
        // A null result counts as 0 rows and still writes 0 to the target.
        DtRows result = query(view, params);
        int count = result == null ? 0 : result.getRows().size();
        put(view, param(params, 2, ""), numberValue(count));
        return count > 0;
    }

    /**
     * "table,column:source,...": writes a new entry.
     */
    public boolean rawWrite(TreeNode action, View view) {
        List<String> params = params(action);
        // The table name is resolved and the fields come from pairs starting at index 1, e.g.
        // "notes,title:@+id/title,text:@+id/body".
        return StorageHandler.getInstance().createEntry(resolveValue(view, param(params, 0, "")), readFields(view, pairs(params, 1)));
    }

    /**
     * "table,entryIdRef,column:source,...": updates one entry.
     */
    public boolean runUpdate(TreeNode action, View view) {
        List<String> params = params(action);
        Map<String, GnValue> fields = readFields(view, pairs(params, 2));
        // The entry id comes from a pointer's id or from the text of the reference, and is set
        // after the pairs, so a "_id" pair is overwritten.
        fields.put("_id", textValue(entryId(valueOf(view, param(params, 1, "")))));
        return StorageHandler.getInstance().updateEntry(resolveValue(view, param(params, 0, "")), fields);
    }

    private static String entryId(GnValue value) {
        // A pointer gives its id and any other value its text, so an entry can be addressed by a
        // pointer or by a plain id.
        return value != null && value.getValue() instanceof DtPointer ? ((DtPointer) value.getValue()).getId() : text(value);
    }

    /**
     * "table,rowsRef,column:source,...": updates every entry of the rows with the same values.
     */
    public boolean updateEntries(TreeNode action, View view) {
        List<String> params = params(action);
        Map<String, GnValue> values = readFields(view, pairs(params, 2));
        boolean result = true;
        for (Map<String, GnValue> row : rowsOf(view, param(params, 1, "")).getRows()) {
            // Each row gets its own copy of the field map with that row's _id; the result is true
            // only if every update succeeded, and true for zero rows.
            Map<String, GnValue> fields = new LinkedHashMap<>(values);
            fields.put("_id", textValue(cell(row, "_id")));
            result &= StorageHandler.getInstance().updateEntry(resolveValue(view, param(params, 0, "")), fields);
        }
        return result;
    }

    /**
     * "entryIdRef": deletes one entry of the current app.
     */
    public boolean deleteRow(TreeNode action, View view) {
        // Deletes in the current app's store; the final false argument is passed as written.
        return StorageHandler.getInstance().deleteEntry(appId(), entryId(valueOf(view, param(params(action), 0, ""))), false);
    }

    /**
     * act_resumeDeleteRow "listId,index": deletes the entry of a list row and removes the row.
     */
    public void resumeDeleteRow(TreeNode action, View view) {
        List<String> params = params(action);
        DtRows rows = rowsOf(view, param(params, 0, ""));
        // A missing index reads as -1, out of range; text that is not a number reads as 0, the
        // first row.
        int index = (int) number(text(view, param(params, 1, "-1")));
        // The row is removed and written back only when the store reports the delete succeeded;
        // then gn:act_setAfterRowDeleted runs on the view.
        if (index >= 0 && index < rows.getRows().size()
                && StorageHandler.getInstance().deleteEntry(appId(), cell(rows.getRows().get(index), "_id"), false)) {
            rows.getRows().remove(index);
            put(view, param(params, 0, ""), rowsValue(rows));
            runTag(view, "gn:act_setAfterRowDeleted");
        }
    }

    /**
     * act_stopTransactionMode: commits the writes deferred since act_startTransactionMode.
     */
    public boolean commitTransaction(TreeNode action, View view) {
        TransactionQueue queue = StorageHandler.getInstance().getWriteQueue();
        // With no queue there is nothing to commit and the result is true; deferred writes are
        // switched off whether the commit worked or not.
        boolean committed = queue == null || queue.commit();
        StorageHandler.getInstance().setDeferredWrites(false);
        return committed;
    }

    /**
     * "table[,read|create]".
     */
    public boolean checkCrudAccess(TreeNode action, View view) {
        List<String> params = params(action);
        com.enaikoon.ag.storage.api.entity.Table table = StorageHandler.getInstance().getTable(resolveValue(view, param(params, 0, "")));
        if (table == null) {
            return false;
        }
        String right = param(params, 1, "read").toLowerCase(Locale.ROOT);
        // "create" and "write" check create access; any other right, including "read", checks read
        // access. An unknown table gives false first.
        if (right.equals("create") || right.equals("write")) {
            return activity().getAgUser().hasCreateEntryAccess(table);
        }
        return activity().getAgUser().hasAccessToTable(com.enaikoon.ag.storage.api.entity.Action.READ, table);
    }

    public boolean hasDataRequest(TreeNode action, View view) {
        // True when the resolved name is a known table; nothing is queried.
        return StorageHandler.getInstance().getTable(resolveValue(view, param(params(action), 0, ""))) != null;
    }

    // ---------------------------------------------------------------- pointers

    /**
     * act_loadPointer "sourceRef,targetId": the shown value of a pointer.
     */
    public void setPointerFromEditText(TreeNode action, View view) {
        List<String> params = params(action);
        GnValue value = valueOf(view, param(params, 0, ""));
        // A pointer gives its shown value; any other value is written as its text.
        String shown = value != null && value.getValue() instanceof DtPointer ? ((DtPointer) value.getValue()).getValueAsString() : text(value);
        put(view, param(params, 1, ""), textValue(shown));
    }

    /**
     * act_createPointer "targetId,entryIdRef[,shownValueRef]".
     */
    public void setPointerFromText(TreeNode action, View view) {
        List<String> params = params(action);
        DtPointer pointer = new DtPointer();
        pointer.setId(entryId(valueOf(view, param(params, 1, ""))));
        // The shown value defaults to the text of the id reference when there is no third
        // parameter.
        pointer.setValue(text(view, param(params, 2, param(params, 1, ""))));
        GnValue value = new GnValue(pointer);
        value.setDatatype(DataType.POINTER);
        put(view, param(params, 0, ""), value);
    }

    /**
     * "assignmentRef,pointerRef": adds the pointed entry to an assignment value.
     */
    public void addPointerToAssignment(TreeNode action, View view) {
        List<String> params = params(action);
        GnValue assignmentValue = valueOf(view, param(params, 0, ""));
        GnValue pointerValue = valueOf(view, param(params, 1, ""));
        // A missing or non-assignment value starts a new assignment; each entry is a map of "id"
        // and "name", and entries are not checked for duplicates here.
        DtAssignment assignment = assignmentValue != null && assignmentValue.getValue() instanceof DtAssignment ? (DtAssignment) assignmentValue.getValue() : new DtAssignment();
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("id", entryId(pointerValue));
        entry.put("name", pointerValue != null && pointerValue.getValue() instanceof DtPointer ? ((DtPointer) pointerValue.getValue()).getValueAsString() : text(pointerValue));
        assignment.add(entry);
        GnValue value = new GnValue(assignment);
        value.setDatatype(DataType.ASSIGNMENT);
        put(view, param(params, 0, ""), value);
    }

    // ---------------------------------------------------------------- variables

    private static Variable variable(String ref) {
        // Accepts "@variable/name" or a bare name; unknown names give null and every variable
        // action then does nothing.
        return StorageHandler.getInstance().getVariables().get(idName(ref.replace(ResourceKeys.VARIABLE_PREFIX, "")));
    }

    /**
     * The source value in the variable's type (literal text is parsed as that type).
     */
    private static GnValue valueForVariable(View view, Variable variable, String source) {
        GnValue value = valueOf(view, source);
        // No conversion for null values, untyped variables, matching types, or rows-typed
        // variables, which take the source as it is.
        if (value == null || variable.getType() == null || variable.getType() == value.getDatatype()
                || variable.getType() == DataType.ROWS || variable.getType() == DataType.ROWSCOLUMN) {
            return value;
        }
        GnValue converted = DataService.convertValue(variable.getType(), new GnValue(value));
        // When DataService cannot convert, the value's text is parsed as the variable's type.
        return converted != null ? converted : XmlUtils.parseValue(variable.getType(), text(value));
    }

    /**
     * act_saveToVariable "@variable/name,sourceRef": sets the variable and stores it in
     * variables.xml.
     */
    public void saveValueToVariable(TreeNode action, View view) {
        List<String> params = params(action);
        Variable variable = variable(param(params, 0, ""));
        if (variable != null) {
            GnValue value = valueForVariable(view, variable, param(params, 1, ""));
            DataService.setValueToTarget(variable, value);
            // Stored under the bare name with whatever data the variable holds after DataService
            // wrote it.
            XmlUtils.updateVariableValue(idName(param(params, 0, "").replace(ResourceKeys.VARIABLE_PREFIX, "")), variable.getData());
        }
    }

    /**
     * act_setVariable "@variable/name,sourceRef": sets the variable for this session.
     */
    public void setVariableFromWidget(TreeNode action, View view) {
        List<String> params = params(action);
        Variable variable = variable(param(params, 0, ""));
        if (variable != null) {
            // Only in memory; unlike saveValueToVariable nothing is written to variables.xml.
            DataService.setValueToTarget(variable, valueForVariable(view, variable, param(params, 1, "")));
        }
    }

    /**
     * act_getVariable "@variable/name,targetId".
     */
    public void getVariableToWidget(TreeNode action, View view) {
        List<String> params = params(action);
        Variable variable = variable(param(params, 0, ""));
        // An empty variable leaves the target unchanged.
        if (variable != null && variable.getData() != null) {
            put(view, param(params, 1, ""), new GnValue(variable.getData()));
        }
    }

    /**
     * act_getVariables "@variable/a:targetA,@variable/b:targetB,...".
     */
    public void assignVariables(TreeNode action, View view) {
        for (Map.Entry<String, String> pair : pairs(params(action), 0).entrySet()) {
            // Each "variable:target" pair is rewritten as a two-parameter action and run through
            // getVariableToWidget, e.g. "@variable/a:@+id/x".
            getVariableToWidget(new TreeNode(action.getKey(), pair.getKey() + "," + pair.getValue()), view);
        }
    }

    /**
     * "@variable/a,@variable/b,..." (all variables without names): back to their default values.
     */
    public void resetVariables(TreeNode action, View view) {
        List<String> names = params(action);
        for (Map.Entry<String, Variable> entry : StorageHandler.getInstance().getVariables().entrySet()) {
            // Names match with or without the variable prefix; an empty list resets every
            // variable.
            if (names.isEmpty() || names.contains(ResourceKeys.VARIABLE_PREFIX + entry.getKey()) || names.contains(entry.getKey())) {
                Variable variable = entry.getValue();
                Object defaultValue = variable.getDefaultValue();
                // A GnValue default is wrapped in a new GnValue; other defaults are parsed from
                // their text as the variable's type, and a null default empties the variable.
                variable.setData(defaultValue instanceof GnValue ? new GnValue((GnValue) defaultValue)
                        : defaultValue == null ? null : XmlUtils.parseValue(variable.getType(), defaultValue.toString()));
            }
        }
    }

    /**
     * "@variable/name": the current time in the variable's type.
     */
    public void setTimestampToVariable(TreeNode action, View view) {
        Variable variable = variable(param(params(action), 0, ""));
        if (variable != null) {
            long now = System.currentTimeMillis();
            // TEXT variables get the millisecond count as text, NUMBER variables as a number, and
            // others a date or time value built by timeValue, where DATE goes through startOfDay.
            if (variable.getType() == DataType.TEXT) {
                variable.setData(textValue(String.valueOf(now)));
            } else if (variable.getType() == DataType.NUMBER) {
                variable.setData(numberValue(now));
            } else {
                variable.setData(timeValue(now, variable.getType()));
            }
        }
    }

    /**
     * act_while "conditions--actions": runs the actions as long as the last condition action
     * results true. The rest of the enclosing list is not run.
     */
    public void watchVariableChange(TreeNode action, View view) {
        String value = action.getValue();
        // The first "--" separates conditions from body; without one the whole value is conditions
        // and the body is empty, so the loop only re-runs the conditions.
        int separator = value.indexOf("--");
        TreeNode conditions = new TreeNode(action.getKey(), separator < 0 ? value : value.substring(0, separator));
        TreeNode body = new TreeNode(action.getKey(), separator < 0 ? "" : value.substring(separator + 2));
        List<TreeNode> conditionActions = resolver.resolveChildActions(conditions);
        List<TreeNode> bodyActions = resolver.resolveChildActions(body);
        for (int i = 0; i < MAX_WHILE_ITERATIONS; i++) {
            // The stop switch is cleared before each pass, so a stop raised in one pass does not
            // keep the next pass from running; the loop goes on while the last condition gave
            // true.
            resolver.whileActive = false;
            resolver.runActions(conditionActions, view);
            if (!resolver.lastResult) break;
            resolver.runActions(bodyActions, view);
        }
        // Set after the loop so the rest of the enclosing list does not run.
        resolver.whileActive = true;
    }

    // ---------------------------------------------------------------- rows

    private static int index(View view, String ref, int size) {
        // Negative indexes count from the end, so -1 with 5 rows gives 4; a non-numeric value
        // gives 0.
        int index = (int) number(resolveValue(view, ref));
        return index < 0 ? size + index : index;
    }

    private static Map<String, GnValue> newRow(View view, Map<String, String> pairs, Map<String, GnValue> base) {
        // Starts from a copy of the base row map, so columns not named keep their values and named
        // columns overwrite.
        Map<String, GnValue> row = new HashMap<>(base);
        row.putAll(readFields(view, pairs));
        return row;
    }

    private static DtRows copyRows(List<Map<String, GnValue>> rows) {
        // A new list holding the same row maps: adding or removing rows leaves the source list
        // alone, but the rows themselves are shared.
        return new DtRows(new ArrayList<>(rows));
    }

    /**
     * "rowsRef,targetId".
     */
    public void storeRowsSize(TreeNode action, View view) {
        List<String> params = params(action);
        // A reference that holds no rows gives 0.
        put(view, param(params, 1, ""), numberValue(rowsOf(view, param(params, 0, "")).getRows().size()));
    }

    /**
     * act_getRow "rowsRef,index,column:targetId,...".
     */
    public void getRowValues(TreeNode action, View view) {
        List<String> params = params(action);
        DtRows rows = rowsOf(view, param(params, 0, ""));
        // The index may be negative to count from the end; an index out of range writes nothing.
        int index = index(view, param(params, 1, "0"), rows.getRows().size());
        if (index < 0 || index >= rows.getRows().size()) return;
        for (Map.Entry<String, String> pair : pairs(params, 2).entrySet()) {
            // Pairs here are column:target, the reverse of addRow's column:source.
            put(view, pair.getValue(), rows.getRows().get(index).get(pair.getKey()));
        }
    }

    /**
     * act_getRowValues "rowsRef,column,targetId": the column of every row (e.g. into a
     * rowsColumn variable).
     */
    public void getColumnValues(TreeNode action, View view) {
        List<String> params = params(action);
        GnValue value = rowsValue(rowsOf(view, param(params, 0, "")));
        // The whole rows value is handed over with its column id set; it is written straight
        // through DataService, not put, so busy is not raised and cell suffixes on the target are
        // not handled.
        value.setColumn_Id(param(params, 1, ""));
        Object target = findTarget(view, param(params, 2, ""));
        if (target != null) {
            DataService.setValueToTarget(target, value);
        }
    }

    /**
     * act_addData "targetRowsRef,sourceRowsRef": appends the source rows.
     */
    public void mergeDataChanges(TreeNode action, View view) {
        List<String> params = params(action);
        // Source rows are appended after the target's own, with no duplicate check, and the result
        // replaces the target.
        DtRows rows = copyRows(rowsOf(view, param(params, 0, "")).getRows());
        rows.addRows(rowsOf(view, param(params, 1, "")).getRows());
        put(view, param(params, 0, ""), rowsValue(rows));
    }

    /**
     * act_getListDifferences "rowsA,rowsB,column,targetId": rows of A whose column value is not in B.
     */
    public void excludeRows(TreeNode action, View view) {
        List<String> params = params(action);
        // Compares the text of the column, default _id; e.g. A with ids 1, 2, 3 and B with id 2
        // gives rows 1 and 3. Without a target the result replaces A.
        String column = param(params, 2, "_id");
        Set<String> excluded = new HashSet<>();
        for (Map<String, GnValue> row : rowsOf(view, param(params, 1, "")).getRows()) {
            excluded.add(cell(row, column));
        }
        DtRows result = new DtRows(new ArrayList<Map<String, GnValue>>());
        for (Map<String, GnValue> row : rowsOf(view, param(params, 0, "")).getRows()) {
            if (!excluded.contains(cell(row, column))) result.addRow(row);
        }
        put(view, param(params, 3, param(params, 0, "")), rowsValue(result));
    }

    /**
     * "rowsRef,indexTargetId,actionSet": for each row, writes its index and runs the action set
     * stored under actionSet in the view's tag.
     */
    public void runForEach(TreeNode action, View view) {
        List<String> params = params(action);
        // The row count is read once before the loop, so actions that add or remove rows do not
        // change how many passes run.
        int size = rowsOf(view, param(params, 0, "")).getRows().size();
        String key = param(params, 2, "");
        for (int i = 0; i < size; i++) {
            // The index target receives 0, 1, ... before each run of the set; the set runs on the
            // calling view's tag.
            put(view, param(params, 1, ""), numberValue(i));
            runTag(view, key.startsWith("gn:") ? key : "gn:" + key);
        }
    }

    /**
     * "rowsRef,column,valueRef,targetId": index of the first matching row or -1.
     */
    public void findRowIndex(TreeNode action, View view) {
        // Exact text match on the column, default _id; only the first match counts and none gives
        // -1.
        List<String> params = params(action);
        List<Map<String, GnValue>> rows = rowsOf(view, param(params, 0, "")).getRows();
        String wanted = text(view, param(params, 2, ""));
        int found = -1;
        for (int i = 0; i < rows.size() && found < 0; i++) {
            if (cell(rows.get(i), param(params, 1, "_id")).equals(wanted)) found = i;
        }
        put(view, param(params, 3, ""), numberValue(found));
    }

    /**
     * "rowsRef,index".
     */
    public void removeRow(TreeNode action, View view) {
        List<String> params = params(action);
        DtRows rows = copyRows(rowsOf(view, param(params, 0, "")).getRows());
        // The default index -1 removes the last row; an empty list or an out-of-range index leaves
        // the rows unchanged.
        int index = index(view, param(params, 1, "-1"), rows.getRows().size());
        if (index >= 0 && index < rows.getRows().size()) {
            rows.getRows().remove(index);
            put(view, param(params, 0, ""), rowsValue(rows));
        }
    }

    /**
     * "rowsRef,column:source,...".
     */
    public void addRow(TreeNode action, View view) {
        List<String> params = params(action);
        DtRows rows = copyRows(rowsOf(view, param(params, 0, "")).getRows());
        // The new row holds only the paired columns and is appended at the end.
        rows.addRow(newRow(view, pairs(params, 1), new HashMap<String, GnValue>()));
        put(view, param(params, 0, ""), rowsValue(rows));
    }

    /**
     * act_updateRow "rowsRef,index,column:source,...".
     */
    public void updateRows(TreeNode action, View view) {
        List<String> params = params(action);
        DtRows rows = copyRows(rowsOf(view, param(params, 0, "")).getRows());
        // Default index 0; the row is replaced by a merged copy, while the other rows stay shared
        // with the source.
        int index = index(view, param(params, 1, "0"), rows.getRows().size());
        if (index >= 0 && index < rows.getRows().size()) {
            rows.getRows().set(index, newRow(view, pairs(params, 2), rows.getRows().get(index)));
            put(view, param(params, 0, ""), rowsValue(rows));
        }
    }

    /**
     * act_updateLstRowColumnFromWidget "listRef,index,column,sourceRef".
     */
    public void updateRowColumn(TreeNode action, View view) {
        List<String> params = params(action);
        // Rebuilds the value as "list,index,column:source" and reuses updateRows, e.g.
        // "@+id/l,2,qty,@+id/q" becomes "@+id/l,2,qty:@+id/q".
        updateRows(new TreeNode(action.getKey(), param(params, 0, "") + "," + param(params, 1, "0") + "," + param(params, 2, "") + ":" + param(params, 3, "")), view);
    }

    public boolean isMiddleRowIndex(TreeNode action, View view) {
        List<String> params = params(action);
        int size = rowsOf(view, param(params, 0, "")).getRows().size();
        int index = (int) number(resolveValue(view, param(params, 1, "0")));
        // True for every index but the first and last: with 5 rows, 1 to 3 give true and 0 and 4
        // false; fewer than 3 rows never give true.
        return index > 0 && index < size - 1;
    }

    public boolean isLastRowIndex(TreeNode action, View view) {
        List<String> params = params(action);
        int size = rowsOf(view, param(params, 0, "")).getRows().size();
        // Negative indexes are not counted from the end here, unlike getRowValues; an empty list
        // gives false.
        return size > 0 && (int) number(resolveValue(view, param(params, 1, "0"))) == size - 1;
    }

    /**
     * "rowsRef,column[,targetId]": keeps the first row of each column value.
     */
    public void dedupeRows(TreeNode action, View view) {
        List<String> params = params(action);
        Set<String> seen = new HashSet<>();
        DtRows result = new DtRows(new ArrayList<Map<String, GnValue>>());
        for (Map<String, GnValue> row : rowsOf(view, param(params, 0, "")).getRows()) {
            // Keeps the original order and the first row of each column value; the column defaults
            // to _id.
            if (seen.add(cell(row, param(params, 1, "_id")))) result.addRow(row);
        }
        put(view, param(params, 2, param(params, 0, "")), rowsValue(result));
    }

    /**
     * "rowsRef,column,valueRef[,targetId]": keeps the rows whose column equals the value.
     */
    public void filterRows(TreeNode action, View view) {
        List<String> params = params(action);
        String wanted = text(view, param(params, 2, ""));
        DtRows result = new DtRows(new ArrayList<Map<String, GnValue>>());
        for (Map<String, GnValue> row : rowsOf(view, param(params, 0, "")).getRows()) {
            // Exact text match; the column has no default, and a missing column reads as "" in
            // every row.
            if (cell(row, param(params, 1, "")).equals(wanted)) result.addRow(row);
        }
        put(view, param(params, 3, param(params, 0, "")), rowsValue(result));
    }

    /**
     * "rowsRef,column[,asc|desc]": numbers compare numerically, other values as text.
     */
    public void sortData(TreeNode action, View view) {
        List<String> params = params(action);
        final String column = param(params, 1, "");
        // Only "desc" in any case reverses; anything else sorts ascending.
        final int direction = "desc".equalsIgnoreCase(param(params, 2, "asc")) ? -1 : 1;
        DtRows rows = copyRows(rowsOf(view, param(params, 0, "")).getRows());
        // Sorts the copied list in place; Collections.sort is stable, so rows with equal values
        // keep their order.
        Collections.sort(rows.getRows(), (a, b) -> {
            String x = cell(a, column), y = cell(b, column);
            // Cells compare by value when both are numeric, so 2 comes before 10; other pairs
            // compare as text without case. The direction flips the sign.
            int compare = NumberUtils.isNumeric(x) && NumberUtils.isNumeric(y) ? Double.compare(number(x), number(y)) : x.compareToIgnoreCase(y);
            return compare * direction;
        });
        put(view, param(params, 0, ""), rowsValue(rows));
    }

    /**
     * act_waehlerCustomSearchScreenList "rowsRef,searchRef,targetId": the rows containing the
     * search text in any column.
     */
    public void loadFreeDevices(TreeNode action, View view) {
        List<String> params = params(action);
        // Case-insensitive substring search over every cell's text; an empty search keeps all
        // rows, and each row is added at most once.
        String search = text(view, param(params, 1, "")).toLowerCase(Locale.ROOT);
        DtRows result = new DtRows(new ArrayList<Map<String, GnValue>>());
        for (Map<String, GnValue> row : rowsOf(view, param(params, 0, "")).getRows()) {
            for (GnValue cell : row.values()) {
                if (text(cell).toLowerCase(Locale.ROOT).contains(search)) {
                    result.addRow(row);
                    break;
                }
            }
        }
        put(view, param(params, 2, ""), rowsValue(result));
    }

    /**
     * act_meditaClientsList "tourRowsRef,clientRowsRef,keyColumn,targetId": the clients of the
     * tour in tour order.
     */
    public void populateTourRows(TreeNode action, View view) {
        List<String> params = params(action);
        String key = param(params, 2, "_id");
        Map<String, Map<String, GnValue>> clients = new HashMap<>();
        for (Map<String, GnValue> row : rowsOf(view, param(params, 1, "")).getRows()) {
            // Clients are indexed by _id; a later client with the same id replaces the earlier
            // one.
            clients.put(cell(row, "_id"), row);
        }
        DtRows result = new DtRows(new ArrayList<Map<String, GnValue>>());
        for (Map<String, GnValue> stop : rowsOf(view, param(params, 0, "")).getRows()) {
            // The stop's key column may hold a pointer or a plain id, both read through entryId;
            // stops without a matching client are skipped, and a client on two stops appears
            // twice.
            Map<String, GnValue> client = clients.get(entryId(stop.get(key)));
            if (client != null) result.addRow(client);
        }
        put(view, param(params, 3, ""), rowsValue(result));
    }

    /**
     * act_meditaHideVisitedClients "rowsRef,visitedColumn[,targetId]": the rows not yet visited.
     */
    public void filterCompletedRows(TreeNode action, View view) {
        List<String> params = params(action);
        DtRows result = new DtRows(new ArrayList<Map<String, GnValue>>());
        for (Map<String, GnValue> row : rowsOf(view, param(params, 0, "")).getRows()) {
            String visited = cell(row, param(params, 1, ""));
            // A row is kept when the column is empty, "false" in any case, or exactly "NULL".
            if (visited.isEmpty() || visited.equalsIgnoreCase("false") || visited.equals("NULL")) result.addRow(row);
        }
        put(view, param(params, 2, param(params, 0, "")), rowsValue(result));
    }

    /**
     * act_meditaFindEarliestTour "rowsRef,dateColumn,targetId": the row with the earliest date
     * from now on.
     */
    public void buildScheduleRows(TreeNode action, View view) {
        List<String> params = params(action);
        long now = System.currentTimeMillis();
        Map<String, GnValue> earliest = null;
        Long earliestTime = null;
        for (Map<String, GnValue> row : rowsOf(view, param(params, 0, "")).getRows()) {
            Long time = millis(row.get(param(params, 1, "")));
            // Only times from the start of today count, so an earlier hour today still qualifies;
            // on a tie the first row stays.
            if (time != null && time >= DateUtils.startOfDay(now) && (earliestTime == null || time < earliestTime)) {
                earliest = row;
                earliestTime = time;
            }
        }
        DtRows result = new DtRows(new ArrayList<Map<String, GnValue>>());
        if (earliest != null) result.addRow(earliest);
        // The result holds at most one row and is empty when no date qualifies.
        put(view, param(params, 2, ""), rowsValue(result));
    }

    // ---------------------------------------------------------------- input services

    private static GnQrEmulator qrEmulator() {
        for (View view : allViews(currentPage())) {
            // The first QR emulator on the current page, or null when the page has none.
            if (view instanceof GnQrEmulator) return (GnQrEmulator) view;
        }
        return null;
    }

    /**
     * act_service "GPS|NFC|QR;parameter=value;...", e.g. "GPS;start;triggerActionSet=btn1,act_set1"
     * or "NFC;stop". Parameter names are those of GpsActions, NfcActions and QrActions.
     */
    public void applyServiceParameters(TreeNode action, View view) {
        List<String> parts = split(action.getValue(), ';');
        HashMap<String, String> parameters = new LinkedHashMap<>();
        for (int i = 1; i < parts.size(); i++) {
            int equals = parts.get(i).indexOf('=');
            // Parameters without "=" get an empty value; values are resolved so they can come from
            // widgets or variables, and a repeated name keeps its last value.
            parameters.put(equals < 0 ? parts.get(i) : parts.get(i).substring(0, equals), equals < 0 ? "" : resolveValue(view, parts.get(i).substring(equals + 1)));
        }
        String service = param(parts, 0, "").toUpperCase(Locale.ROOT);
        if (service.equals(InputType.QR.name())) {
            // QR runs once with all parameters: STOP when a stop parameter is present, START
            // otherwise.
            QrActions.perform(view, this, parameters, parameters.containsKey(QrActions.QrAction.STOP.getValue()) ? QrActions.QrAction.STOP : QrActions.QrAction.START, qrEmulator());
            return;
        }
        // GPS and NFC run one call per parameter that names an action, in written order; other
        // names and unknown services are only logged.
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (service.equals(InputType.GPS.name()) && GpsActions.GpsAction.fromValue(parameter.getKey()) != null) {
                GpsActions.perform(view, this, parameters, GpsActions.GpsAction.fromValue(parameter.getKey()), parameter.getValue());
            } else if (service.equals(InputType.NFC.name()) && NfcActions.NfcAction.fromValue(parameter.getKey()) != null) {
                NfcActions.perform(this, view, parameters, NfcActions.NfcAction.fromValue(parameter.getKey()), parameter.getValue());
            } else {
                Logger.log(Logger.LogGroup.ACTION, TAG, "Unknown service parameter: " + service + " " + parameter.getKey());
            }
        }
    }

    /**
     * act_addServiceListener "GPS|NFC|QR,targetId,...[,showAddress|embedded]": the targets receive
     * the service's results.
     */
    public void attachServiceTargets(TreeNode action, View view) {
        changeServiceTargets(action, view, false);
    }

    /**
     * act_updateServiceListener: as act_addServiceListener, replacing the targets' settings.
     */
    public void bindServiceTargets(TreeNode action, View view) {
        changeServiceTargets(action, view, true);
    }

    private void changeServiceTargets(TreeNode action, View view, boolean replace) {
        List<String> params = params(action);
        String service = param(params, 0, "").toUpperCase(Locale.ROOT);
        ServiceRegistry registry = ServiceRegistry.getInstance();
        // Every parameter after the service is tried as a target; flag words such as showAddress
        // are not found and are skipped, but switch the option for every target.
        for (int i = 1; i < params.size(); i++) {
            Object target = findTarget(view, params.get(i));
            if (!(target instanceof GnWidgetDataChanges)) continue;
            GnWidgetDataChanges widget = (GnWidgetDataChanges) target;
            if (service.equals(InputType.GPS.name())) {
                GpsActions handler = new GpsActions();
                handler.setShowAddress(params.contains("showAddress"));
                // Replace swaps the widget's existing handler, add registers one more; QR handlers
                // carry no options.
                if (replace) registry.replaceOHandler(widget, handler); else registry.addOHandler(widget, handler);
            } else if (service.equals(InputType.NFC.name())) {
                NfcActions handler = new NfcActions();
                if (params.contains("embedded")) handler.setSourceType(com.obrolio.android.nfcservice.types.NfcSourceType.EMBEDDED);
                if (replace) registry.replacePHandler(widget, handler); else registry.addPHandler(widget, handler);
            } else if (service.equals(InputType.QR.name())) {
                if (replace) registry.replaceQHandler(widget, new QrActions()); else registry.addQHandler(widget, new QrActions());
            }
        }
    }

    /**
     * act_removeServiceListener "GPS|NFC|QR,targetId,...".
     */
    public void detachServiceTargets(TreeNode action, View view) {
        List<String> params = params(action);
        String service = param(params, 0, "").toUpperCase(Locale.ROOT);
        for (int i = 1; i < params.size(); i++) {
            // Targets that are not data widgets are skipped; an unknown service name removes
            // nothing.
            Object target = findTarget(view, params.get(i));
            if (!(target instanceof GnWidgetDataChanges)) continue;
            if (service.equals(InputType.GPS.name())) ServiceRegistry.getInstance().removeOHandler((GnWidgetDataChanges) target);
            if (service.equals(InputType.NFC.name())) ServiceRegistry.getInstance().removePHandler((GnWidgetDataChanges) target);
            if (service.equals(InputType.QR.name())) ServiceRegistry.getInstance().removeQHandler((GnWidgetDataChanges) target);
        }
    }

    /**
     * Whether NFC reads are handled (act_nfcEnabled).
     */
    public boolean isEnabled() {
        return nfcEnabled;
    }

    public void setEnabled(String value) {
        // Only "false" in any case disables; the value is resolved without an anchor.
        nfcEnabled = !"false".equalsIgnoreCase(resolveValue(null, value));
    }

    /**
     * act_isRestoreInProgress.
     */
    public boolean isRestoreInProgress(TreeNode action, View view) {
        return Flags.restoreInProgress;
    }

    /**
     * act_setOnNfc: the read value has been delivered to the widget; runs the child actions.
     */
    public void scanNfc(TreeNode action, View view) {
        // The value is already in the widget; only the nested actions run here.
        runChildren(action, view);
    }

    /**
     * act_nfcWidgetSoundChange "fileName": the sound of NFC reads.
     */
    public void setNfcFile(TreeNode action, View view) {
        // The file name is resolved when it is a reference and handed to the NFC SOUNDFILE action.
        NfcActions.perform(this, view, new HashMap<String, String>(), NfcActions.NfcAction.SOUNDFILE, resolveValue(view, action.getValue()));
    }

    // ---------------------------------------------------------------- radio scans

    private static Context context() {
        return StorageHandler.getInstance().getContext();
    }

    /**
     * Writes a scan result to the view (when it holds data) and runs the action's children.
     */
    private void deliverScan(TreeNode action, View view, String result) {
        // Data widgets receive a TEXT value and plain text views the text; other views get
        // nothing, but the children run either way.
        if (view instanceof GnWidgetDataChanges || view instanceof TextView) {
            busy = true;
            if (view instanceof GnWidgetDataChanges) ((GnWidgetDataChanges) view).setData(textValue(result)); else ((TextView) view).setText(result);
            busy = false;
        }
        runChildren(action, view);
    }

    @SuppressLint("MissingPermission")
    private static String wifiFingerprint() {
        StringBuilder text = new StringBuilder();
        // Uses the last results the system holds without starting a scan, one "BSSID=level;" entry
        // per access point.
        WifiManager wifi = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        for (android.net.wifi.ScanResult result : wifi.getScanResults()) {
            text.append(result.BSSID).append('=').append(result.level).append(';');
        }
        return text.toString();
    }

    @SuppressLint("MissingPermission")
    private static String bluetoothFingerprint() {
        StringBuilder text = new StringBuilder();
        // Lists paired devices as "address=name;", without signal levels; no adapter gives "".
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                text.append(device.getAddress()).append('=').append(device.getName()).append(';');
            }
        }
        return text.toString();
    }

    @SuppressLint("MissingPermission")
    private static String gsmFingerprint() {
        StringBuilder text = new StringBuilder();
        // One "identity=dBm;" entry per visible cell; no cell information gives "".
        List<CellInfo> cells = ((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).getAllCellInfo();
        if (cells != null) {
            for (CellInfo cell : cells) {
                text.append(cell.getCellIdentity()).append('=').append(cell.getCellSignalStrength().getDbm()).append(';');
            }
        }
        return text.toString();
    }

    /**
     * act_query*Fingerprint "targetId": the radio environment as "id=level;..." text.
     */
    public boolean runFingerprint(TreeNode action, View view, FingerprintUtils.EventType type) {
        String fingerprint;
        switch (type) {
            case WIFI: fingerprint = wifiFingerprint(); break;
            case GSM: fingerprint = gsmFingerprint(); break;
            // BLE runs asynchronously: this returns whether a scan started, and the target is
            // written 5 s later.
            case BLE: return scanBle(action, view, param(params(action), 0, ""));
            default: fingerprint = bluetoothFingerprint();
        }
        // The other types write at once and report whether anything was found; every type not
        // named falls to paired Bluetooth devices.
        put(view, param(params(action), 0, ""), textValue(fingerprint));
        return !fingerprint.isEmpty();
    }

    public void scanWifi(final TreeNode action, final View view) {
        // The receiver is registered before the scan starts so the results broadcast is not
        // missed; it unregisters itself on the first broadcast, then delivers the results and runs
        // the children.
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                deliverScan(action, view, wifiFingerprint());
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ((WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
    }

    @SuppressLint("MissingPermission")
    public void scanBluetooth(final TreeNode action, final View view) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        // Collects "address=rssi;" per found device until discovery finishes; a missing RSSI extra
        // shows as -32768, Short.MIN_VALUE.
        final StringBuilder found = new StringBuilder();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    found.append(device.getAddress()).append('=').append(intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)).append(';');
                } else {
                    // The finished broadcast unregisters the receiver and delivers everything
                    // found in one piece.
                    context.unregisterReceiver(this);
                    deliverScan(action, view, found.toString());
                }
            }
        }, filter);
        adapter.startDiscovery();
    }

    public void scanBle(final TreeNode action, final View view) {
        // Without a target the results go to the view itself and its children run.
        scanBle(action, view, null);
    }

    /**
     * Scans BLE devices for 5 s; writes them as "address=rssi;..." to the target, or without one delivers them to the view.
     */
    @SuppressLint("MissingPermission")
    private boolean scanBle(final TreeNode action, final View view, final String targetId) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter or no LE scanner, e.g. with Bluetooth switched off, reports false and starts
        // nothing.
        if (adapter == null || adapter.getBluetoothLeScanner() == null) {
            return false;
        }
        final android.bluetooth.le.BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        final Map<String, Integer> found = new LinkedHashMap<>();
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A later result for the same address replaces its RSSI, so each device appears
                // once with its latest reading, in first-seen order.
                found.put(result.getDevice().getAddress(), result.getRssi());
            }
        };
        scanner.startScan(callback);
        // Stopped 5000 ms later on the main looper, which also writes or delivers the results.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(callback);
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, Integer> device : found.entrySet()) {
                    text.append(device.getKey()).append('=').append(device.getValue()).append(';');
                }
                if (targetId != null) put(view, targetId, textValue(text.toString())); else deliverScan(action, view, text.toString());
            }
        }, 5000);
        return true;
    }

    public void scanGsm(TreeNode action, View view) {
        // Cell information is read at once; no scan is started.
        deliverScan(action, view, gsmFingerprint());
    }

    /**
     * act_startFingerprint "targetId": keeps scanning Wi-Fi (WifiLocationService) and writes each fingerprint to the
     * target as "ssid;bssid;level" lines, the form WifiLocationService.parseScanResults reads.
     */
    public void startLocation(TreeNode action, final View view) {
        // Any running service is stopped first, so only one listener writes to a target at a time.
        stopLocation(action, view);
        final String targetId = param(params(action), 0, "");
        wifiLocationService = new WifiLocationService(context().getApplicationContext(), "WifiLocationService");
        wifiLocationService.addEventListener(new ServiceEventListener() {
            @Override
            public void onServiceResult(ServiceEvent event) {
                StringBuilder text = new StringBuilder();
                if (event.getData() != null) {
                    for (AccessPoint accessPoint : (ScanResultList) event.getData()) {
                        text.append(accessPoint.ssid).append(';').append(accessPoint.bssid).append(';').append(accessPoint.level).append('\n');
                    }
                }
                // Each event overwrites the target with the latest list; an event without data
                // writes "".
                put(view, targetId, textValue(text.toString()));
            }
        });
        // Continuous mode keeps it scanning until stopLocation.
        wifiLocationService.setContinuousMode(true);
        wifiLocationService.start();
    }

    public void stopLocation(TreeNode action, View view) {
        if (wifiLocationService != null) {
            wifiLocationService.stop();
            wifiLocationService = null;
        }
    }

    public boolean isWifiEnabled(TreeNode action, View view) {
        // Reports the Wi-Fi radio switch, not whether a network is connected.
        return ((WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    public boolean isNfcEnabled(TreeNode action, View view) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context());
        // False on devices without NFC hardware.
        return adapter != null && adapter.isEnabled();
    }

    public boolean isMobileDataEnabled(TreeNode action, View view) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when the active network uses a cellular transport; with Wi-Fi active it is
        // false even if mobile data is switched on.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    // ---------------------------------------------------------------- sound, vibration, media

    /**
     * "durationMs".
     */
    public void playBeep(TreeNode action, View view) {
        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        // Defaults to 200 ms; a non-numeric value gives 0.
        int duration = (int) number(param(params(action), 0, "200"));
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, duration);
        // The generator is released after the tone's duration; a negative duration is released at
        // once.
        new Handler(Looper.getMainLooper()).postDelayed(tone::release, Math.max(duration, 0));
    }

    /**
     * "durationMs".
     */
    public void vibrate(TreeNode action, View view) {
        ((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).vibrate((long) number(param(params(action), 0, "300")));
    }

    private static String filePath(View view, String ref) {
        // Media values give their first address, or "" when they have none; other text is a path,
        // used as-is when absolute and otherwise under the app directory, e.g. "img/a.jpg".
        GnValue value = valueOf(view, ref);
        if (value != null && value.getValue() instanceof com.obrolio.entities.datatypes.DtMedia) {
            List<com.obrolio.entities.MediaAddress> addresses = ((com.obrolio.entities.datatypes.DtMedia) value.getValue()).getMediaAddress();
            return addresses == null || addresses.isEmpty() ? "" : addresses.get(0).getMediaAddress();
        }
        String path = text(value);
        return path.startsWith("/") ? path : AppFiles.INSTANCE.getAppDirectory().resolveChild(path).getAbsolutePath();
    }

    /**
     * "sourceRef": plays the audio file the source names.
     */
    public void playMedia(TreeNode action, View view) {
        // The previous player is released first; a failure to load or play is only logged, and the
        // failed player stays in the field until the next stop.
        stopMediaReproduction(action, view);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath(view, param(params(action), 0, "")));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "playMedia: " + e.getMessage());
        }
    }

    public void stopMediaReproduction(TreeNode action, View view) {
        if (mediaPlayer != null) {
            // Releasing ends playback; the field is nulled so a second stop does nothing.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * "sourceRef,newName": renames the file the source names and writes the new path back.
     */
    public void renameMediaFile(TreeNode action, View view) {
        List<String> params = params(action);
        File file = new File(filePath(view, param(params, 0, "")));
        // The new name stays in the old folder.
        File renamed = new File(file.getParentFile(), text(view, param(params, 1, "")));
        // The new path is written back only after a successful rename, and never into a media
        // action widget.
        if (file.renameTo(renamed) && !(findTarget(view, param(params, 0, "")) instanceof com.obrolio.widgets.GnMediaAction)) {
            put(view, param(params, 0, ""), textValue(renamed.getAbsolutePath()));
        }
    }

    // ---------------------------------------------------------------- phone, e-mail, external apps

    public void callNumber(TreeNode action, View view) {
        // Opens the dialer with the number filled in; ACTION_DIAL does not place the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(text(view, param(params(action), 0, ""))))));
    }

    /**
     * "toRef,subjectRef,bodyRef": opens the e-mail app.
     */
    public void sendEmail(TreeNode action, View view) {
        List<String> params = params(action);
        // SENDTO with a mailto URI limits the chooser to e-mail apps; subject and body are passed
        // as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + text(view, param(params, 0, ""))));
        intent.putExtra(Intent.EXTRA_SUBJECT, text(view, param(params, 1, "")));
        intent.putExtra(Intent.EXTRA_TEXT, text(view, param(params, 2, "")));
        startActivity(intent);
    }

    /**
     * act_sendEmail "toRef,subjectRef,bodyRef": queues the e-mail for the mail service and tells
     * whether it was queued.
     */
    public void sendEmailWithAlert(View view, String value) {
        List<String> params = split(value, ',');
        long id = EmailBuilder.saveEmail(text(view, param(params, 1, "")), text(view, param(params, 2, "")), text(view, param(params, 0, "")),
                "", "", new LinkedHashMap<String, String>(), activity().getAgUser().getUserName());
        // A negative id means the mail was not stored; then an error dialog is shown and the mail
        // service is not started.
        if (id < 0) {
            DialogHelper.showErrorDialogWithFlags(string("@string/$msgBoxEmailNotSent"), false, true);
        } else {
            ObrolioLauncherApplication.startEmailService(activity());
            Toast.makeText(activity(), string("@string/$msgBoxEmailQueued"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * "wifi|location|nfc|bluetooth|data|date|app" or the general settings.
     */
    public void openSettings(TreeNode action, View view) {
        String setting;
        // Unknown or empty names open the general settings; "gps" is an alias of location, and
        // "app" opens this app's details page.
        switch (param(params(action), 0, "").toLowerCase(Locale.ROOT)) {
            case "wifi": setting = Settings.ACTION_WIFI_SETTINGS; break;
            case "gps":
            case "location": setting = Settings.ACTION_LOCATION_SOURCE_SETTINGS; break;
            case "nfc": setting = Settings.ACTION_NFC_SETTINGS; break;
            case "bluetooth": setting = Settings.ACTION_BLUETOOTH_SETTINGS; break;
            case "data": setting = Settings.ACTION_DATA_ROAMING_SETTINGS; break;
            case "date": setting = Settings.ACTION_DATE_SETTINGS; break;
            case "app":
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity().getPackageName())));
                return;
            default: setting = Settings.ACTION_SETTINGS;
        }
        startActivity(new Intent(setting));
    }

    /**
     * "sourceRef": opens the file the source names with an external app.
     */
    public void openAttachment(TreeNode action, View view) {
        File file = new File(filePath(view, param(params(action), 0, "")));
        // The file is shared through the app's FileProvider authority, and read permission is
        // granted to the receiving app.
        Uri uri = FileProvider.getUriForFile(activity(), "com.obrolio.roadSafetyChecklist.provider", file);
        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type != null ? type : "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * act_createObrolioShortcuts: pins a home-screen shortcut that starts the current app.
     */
    public void resetState() {
        LayoutActivity activity = activity();
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // Does nothing when the launcher cannot pin shortcuts or the package has no launch intent.
        if (launch == null || !ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            return;
        }
        // The shortcut's id is the app id and its label the appName of common.xml; the launch
        // intent carries the app id as EXTRA_TEXT.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, appId())
                .setShortLabel(XmlUtils.getStringResource(AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("common.xml"), "appName"))
                .setIcon(IconCompat.createWithResource(activity, activity.getApplicationInfo().icon))
                .setIntent(launch.setAction(Intent.ACTION_MAIN).putExtra(Intent.EXTRA_TEXT, appId()))
                .build();
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
    }

    // ---------------------------------------------------------------- user and device settings

    public void copyUserNameToTarget(TreeNode action, View view) {
        // The logged-in user's name, written as TEXT.
        put(view, param(params(action), 0, ""), textValue(activity().getAgUser().getUserName()));
    }

    /**
     * act_getUserData "userName|userId|company,targetId".
     */
    public void loadAccountSetting(TreeNode action, View view) {
        List<String> params = params(action);
        com.enaikoon.ag.storage.api.forms.AgUserAndroid user = activity().getAgUser();
        String field = param(params, 0, "userName");
        // Unknown field names give the user name.
        String value = field.equals("userId") ? user.getUserId() : field.equals("company") ? user.getCompany() : user.getUserName();
        put(view, param(params, 1, ""), textValue(value));
    }

    /**
     * act_getLauncherSetting "preferenceKey,targetId".
     */
    public void setWidgetLocale(TreeNode action, View view) {
        List<String> params = params(action);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context());
        // Reads any preference type from the default preferences and writes its string form; a
        // missing key gives "".
        Object value = preferences.getAll().get(param(params, 0, ""));
        put(view, param(params, 1, ""), textValue(value == null ? "" : value.toString()));
    }

    /**
     * act_getPhoneSettings "language|country|timezone|autoTime|model|osVersion|appVersion,targetId".
     */
    public void readPhoneSettings(TreeNode action, View view) {
        List<String> params = params(action);
        String value;
        // Unknown or empty names give the language code.
        switch (param(params, 0, "language")) {
            case "country": value = Locale.getDefault().getCountry(); break;
            case "timezone": value = TimeZone.getDefault().getID(); break;
            case "autoTime": value = String.valueOf(!com.obrolio.utils.DeviceInfo.isAutoTimeDisabled()); break;
            case "model": value = Build.MANUFACTURER + " " + Build.MODEL; break;
            case "osVersion": value = Build.VERSION.RELEASE; break;
            case "appVersion": value = com.obrolio.utils.DeviceInfo.appVersionName(); break;
            default: value = Locale.getDefault().getLanguage();
        }
        put(view, param(params, 1, ""), textValue(value));
    }

    // ---------------------------------------------------------------- locations

    /**
     * A GPS value of the reference, or its "lat,lon" text.
     */
    private static DtGps gps(View view, String ref) {
        GnValue value = valueOf(view, ref);
        if (value != null && value.getValue() instanceof DtGps) {
            return (DtGps) value.getValue();
        }
        // Text is split at ',' or ';', e.g. "52.5,13.4" gives latitude 52.5 and longitude 13.4;
        // fewer than two numeric parts give null.
        String[] parts = text(value).split("[,;]");
        if (parts.length < 2 || !NumberUtils.isNumeric(parts[0].trim()) || !NumberUtils.isNumeric(parts[1].trim())) {
            return null;
        }
        DtGps gps = new DtGps();
        gps.setLatitude(number(parts[0]));
        gps.setLongitude(number(parts[1]));
        return gps;
    }

    private static GnValue gpsValue(DtGps gps) {
        // Typed as GPS so widgets and variables take it as a position.
        GnValue value = new GnValue(gps);
        value.setDatatype(DataType.GPS);
        return value;
    }

    /**
     * Geocodes the address through Nominatim off the main thread and hands the first position
     * (or null) to the callback on the main thread.
     */
    private static void geocode(final String address, final GeocodeCallback callback) {
        // A plain thread waits on the suspend call through runBlocking; failures and empty results
        // hand null, and the callback always runs on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DtGps found = null;
                try {
                    NominatimGeocodeResult[] results = (NominatimGeocodeResult[]) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, continuation) -> NominatimService.INSTANCE.geocode(Uri.encode(address), continuation));
                    if (results != null && results.length > 0) {
                        found = new DtGps();
                        // Only the first result is used; its coordinates arrive as text and are
                        // parsed here.
                        found.setLatitude(Double.parseDouble(results[0].getLat()));
                        found.setLongitude(Double.parseDouble(results[0].getLon()));
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogGroup.EXCEPTION, TAG, "geocode: " + e.getMessage());
                }
                final DtGps position = found;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(position);
                    }
                });
            }
        }).start();
    }

    /**
     * Receives the position, or null when none was found, on the main thread.
     */
    private interface GeocodeCallback {
        void onResult(DtGps position);
    }

    /**
     * act_getNominatimData "gpsRef,targetId": the address of the position from Nominatim's
     * reverse lookup ("" when none is found).
     */
    public void reverseGeocodeGps(TreeNode action, final View view) {
        final List<String> params = params(action);
        final DtGps position = gps(view, param(params, 0, ""));
        // An unreadable position does nothing, not even clear the target.
        if (position == null) return;
        new Thread(() -> {
            String address = "";
            Request request = new Request.Builder().url(ServerEndpoints.getGeoUrl("reverse?format=json&lat=" + position.getLatitude()
                    + "&lon=" + position.getLongitude() + "&zoom=18&addressdetails=1")).get().build();
            try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
                // Only a 200 response is read, and only its display_name field; any other outcome
                // writes "".
                if (response.code() == 200) address = ObrolioLauncherApplication.objectMapper.readTree(response.body().string()).path("display_name").asText("");
            } catch (Exception e) {
                Logger.log(Logger.LogGroup.EXCEPTION, TAG, "reverseGeocodeGps: " + e.getMessage());
            }
            final String found = address;
            // Posted to the main thread because put touches views.
            onMain(() -> put(view, param(params, 1, ""), textValue(found)));
        }).start();
    }

    /**
     * act_geocode "addressRef,targetId": as act_getNominatimData, then runs the view's
     * gn:act_setOnGeocodeFound or gn:act_setOnGeoCodeNotFound actions.
     */
    public void geocodeAddress(TreeNode action, final View view) {
        final List<String> params = params(action);
        geocode(text(view, param(params, 0, "")), new GeocodeCallback() {
            @Override
            public void onResult(DtGps position) {
                // A found position is written as a GPS value before the found actions run, so they
                // can read it.
                if (position != null) {
                    put(view, param(params, 1, ""), gpsValue(position));
                    runTag(view, "gn:act_setOnGeocodeFound");
                } else {
                    runTag(view, "gn:act_setOnGeoCodeNotFound");
                }
            }
        });
    }

    /**
     * "targetId,gpsRef1,gpsRef2,...": driving distance in metres along the waypoints (OSRM).
     */
    public void calculateDrivingDistance(TreeNode action, final View view) {
        final List<String> params = params(action);
        final List<LocationValue> waypoints = new ArrayList<>();
        for (int i = 1; i < params.size(); i++) {
            waypoints.add(new LocationValue(gps(view, params.get(i))));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                OSRMResult result = null;
                try {
                    result = (OSRMResult) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, continuation) -> OSRMService.INSTANCE.getRouteData(waypoints, continuation));
                } catch (Exception e) {
                    Logger.log(Logger.LogGroup.EXCEPTION, TAG, "calculateDrivingDistance: " + e.getMessage());
                }
                final OSRMResult route = result;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // A failed route writes empty text; otherwise the route's total distance
                        // is written as a NUMBER.
                        put(view, param(params, 0, ""), route == null ? textValue("") : numberValue(route.getRoute_summary().getTotal_distance()));
                    }
                });
            }
        }).start();
    }

    /**
     * act_getGeofence "gpsRef,rowsRef,latColumn,lonColumn,radiusColumn,targetId": index of the
     * first row whose circle contains the position, or -1.
     */
    public void findGeofenceAtLocation(TreeNode action, View view) {
        List<String> params = params(action);
        DtGps position = gps(view, param(params, 0, ""));
        List<Map<String, GnValue>> rows = rowsOf(view, param(params, 1, "")).getRows();
        int found = -1;
        float[] distance = new float[1];
        // The first matching row wins; an unreadable position leaves -1.
        for (int i = 0; position != null && i < rows.size() && found < 0; i++) {
            Map<String, GnValue> row = rows.get(i);
            android.location.Location.distanceBetween(position.getLatitude(), position.getLongitude(),
                    number(row.get(param(params, 2, "latitude"))), number(row.get(param(params, 3, "longitude"))), distance);
            // The distance in metres from Location.distanceBetween is compared with the radius
            // column, so a point 80 m from a centre with radius 100 is inside; a missing radius
            // reads as 0.
            if (distance[0] <= number(row.get(param(params, 4, "radius")))) found = i;
        }
        put(view, param(params, 5, ""), numberValue(found));
    }

    public void openGpsInMap(TreeNode action, View view) {
        DtGps position = gps(view, param(params(action), 0, ""));
        if (position != null) {
            String point = position.getLatitude() + "," + position.getLongitude();
            // The point goes both as map centre and as query, so map apps mark it; an unreadable
            // position opens nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point)));
        }
    }

    /**
     * "gpsRef|addressRef": turn-by-turn navigation to the destination.
     */
    public void openGoogleMapsRoute(TreeNode action, View view) {
        String ref = param(params(action), 0, "");
        DtGps position = gps(view, ref);
        // A reference that is not a position falls back to its text, URI-encoded, as the
        // destination address.
        String destination = position != null ? position.getLatitude() + "," + position.getLongitude() : Uri.encode(text(view, ref));
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destination)));
    }

    // ---------------------------------------------------------------- files

    private static File appFile(String name) {
        // Absolute names are used as they are; relative names resolve inside the app directory.
        return name.startsWith("/") ? new File(name) : AppFiles.INSTANCE.getAppDirectory().resolveChild(name);
    }

    private static String fileStamp(File file) {
        // Modification time and size; a missing file gives "", so it matches a stamp saved while
        // it was missing.
        return file.exists() ? file.lastModified() + ":" + file.length() : "";
    }

    private static SharedPreferences stamps() {
        // Separate preferences per app id, so apps do not share stamps.
        return context().getSharedPreferences("fileStamps_" + appId(), Context.MODE_PRIVATE);
    }

    /**
     * act_isIdenticalFile "fileName": the file is unchanged since act_storeFileInfo.
     */
    public boolean isFileUnchanged(TreeNode action, View view) {
        String name = resolveValue(view, param(params(action), 0, ""));
        // A name never stored reads "-", which no stamp equals, so it counts as changed.
        return stamps().getString(name, "-").equals(fileStamp(appFile(name)));
    }

    /**
     * act_storeFileInfo "fileName".
     */
    public boolean saveFileStamp(TreeNode action, View view) {
        String name = resolveValue(view, param(params(action), 0, ""));
        // The stamp is stored even for a missing file, and the result tells whether the file
        // exists.
        stamps().edit().putString(name, fileStamp(appFile(name))).apply();
        return appFile(name).exists();
    }

    /**
     * act_fileExists "pathPrefix": a file of the app folder whose path starts with the prefix.
     */
    public boolean hasFileWithPrefix(TreeNode action, View view) {
        File probe = appFile(resolveValue(view, param(params(action), 0, "")));
        // The last path part is the prefix and its folder is searched, e.g. "exports/rep" matches
        // "exports/report1.pdf"; only direct children are checked.
        File[] files = probe.getParentFile() == null ? null : probe.getParentFile().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(probe.getName())) return true;
            }
        }
        return false;
    }

    private static String readText(File file) {
        try (InputStream in = new java.io.FileInputStream(file)) {
            return new String(org.apache.commons.io.IOUtils.toByteArray(in), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as a missing file, gives null.
            return null;
        }
    }

    private static File outputFile(String name) {
        // Relative names go to the cache directory, not the app directory; parent folders are
        // created first.
        File file = name.startsWith("/") ? new File(name) : new File(context().getCacheDir(), name);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * act_generateReport "templateFile,outputFile[,targetId]": the template with every "${ref}"
     * replaced by the reference's text; the output path goes to the target.
     */
    public boolean runReport(TreeNode action, View view) {
        List<String> params = params(action);
        String template = readText(appFile(resolveValue(view, param(params, 0, ""))));
        if (template == null) {
            return false;
        }
        // Each ${ref} is replaced by the text of ref, e.g. "${@+id/name}" by the widget's text,
        // while "${abc}" becomes "abc" because a literal resolves to itself.
        Matcher matcher = Pattern.compile("\\$\\{([^}]+)\\}").matcher(template);
        StringBuffer report = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps "$" and "\" in values from being read as group references.
            matcher.appendReplacement(report, Matcher.quoteReplacement(text(view, matcher.group(1).trim())));
        }
        matcher.appendTail(report);
        // Defaults to report.html in the cache directory; a failed write reports false and leaves
        // the target unchanged.
        File output = outputFile(resolveValue(view, param(params, 1, "report.html")));
        try (OutputStream out = new FileOutputStream(output)) {
            out.write(report.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "runReport: " + e.getMessage());
            return false;
        }
        if (params.size() > 2) {
            put(view, params.get(2), textValue(output.getAbsolutePath()));
        }
        return true;
    }

    /**
     * "htmlFileRef,pdfFile[,targetId]": renders the HTML into an A4 PDF, writes the path to the
     * target and runs the view's gn:act_onConverHtmlToPdfComplete actions.
     */
    public void convertHtmlToPdf(TreeNode action, final View view) {
        final List<String> params = params(action);
        // The HTML source goes through filePath, so it can be a media value; an unreadable file
        // renders as an empty page.
        String html = readText(new File(filePath(view, param(params, 0, ""))));
        final File output = outputFile(resolveValue(view, param(params, 1, "report.pdf")));
        final WebView webView = new WebView(activity());
        // 595 by 842 points, the A4 page size at 72 points per inch.
        final int width = 595, height = 842;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView page, String url) {
                // Laid out at page width with free height, then made at least one page tall.
                page.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                page.layout(0, 0, width, Math.max(page.getMeasuredHeight(), height));
                PdfDocument document = new PdfDocument();
                // Each PDF page draws the whole view shifted up by the page offset, slicing it
                // into A4 pages; a 2000-point tall page gives 3 pages at offsets 0, 842 and 1684.
                for (int top = 0, number = 1; top < page.getHeight(); top += height, number++) {
                    PdfDocument.Page pdfPage = document.startPage(new PdfDocument.PageInfo.Builder(width, height, number).create());
                    Canvas canvas = pdfPage.getCanvas();
                    canvas.translate(0, -top);
                    page.draw(canvas);
                    document.finishPage(pdfPage);
                }
                try (OutputStream out = new FileOutputStream(output)) {
                    document.writeTo(out);
                } catch (Exception e) {
                    Logger.log(Logger.LogGroup.EXCEPTION, TAG, "convertHtmlToPdf: " + e.getMessage());
                }
                // Closed even when writing failed; the path write and the completion actions run
                // in that case too.
                document.close();
                if (params.size() > 2) {
                    put(view, params.get(2), textValue(output.getAbsolutePath()));
                }
                runTag(view, "gn:act_onConverHtmlToPdfComplete");
            }
        });
        // The work happens in onPageFinished, so the PDF is written after this method has
        // returned.
        webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
    }

    // ---------------------------------------------------------------- server attachments

    private static List<com.obrolio.entities.MediaAddress> attachments(View view, String ref) {
        GnValue value = valueOf(view, ref);
        List<com.obrolio.entities.MediaAddress> attachments = new ArrayList<>();
        if (value != null && value.getValue() instanceof com.obrolio.entities.datatypes.DtMedia) {
            for (com.obrolio.entities.MediaAddress address : ((com.obrolio.entities.datatypes.DtMedia) value.getValue()).getMediaAddress()) {
                // Only addresses with file information and an entry id are kept, since a server
                // URL needs both.
                if (address.getFileInfo() != null && address.getDbEntryId() != null) attachments.add(address);
            }
        }
        return attachments;
    }

    private static String attachmentUrl(com.obrolio.entities.MediaAddress address) {
        // The URL path joins the entry id and the file id.
        return ServerEndpoints.getServerConfigForPath("api/ag/attachment/" + address.getDbEntryId() + "/" + address.getFileInfo().getId()).getUrl();
    }

    /**
     * act_getAttachmentUrlFromServer "mediaRef,targetId": the server URLs of the attachments.
     */
    public void buildAttachmentUrls(TreeNode action, View view) {
        List<String> params = params(action);
        StringBuilder urls = new StringBuilder();
        for (com.obrolio.entities.MediaAddress address : attachments(view, param(params, 0, ""))) {
            // Comma-separated URLs; no attachments give "".
            urls.append(urls.length() > 0 ? "," : "").append(attachmentUrl(address));
        }
        put(view, param(params, 1, ""), textValue(urls.toString()));
    }

    /**
     * act_getAttachmentFromServer "mediaRef,targetId": downloads the attachments and writes their
     * local paths to the target.
     */
    public void fetchAttachments(TreeNode action, final View view) {
        final List<String> params = params(action);
        final List<com.obrolio.entities.MediaAddress> attachments = attachments(view, param(params, 0, ""));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<com.obrolio.entities.MediaAddress> files = new ArrayList<>();
                for (com.obrolio.entities.MediaAddress address : attachments) {
                    // Files go to cache/attachments as "fileId_filename", so same-named files of
                    // different attachments do not collide.
                    File file = new File(new File(context().getCacheDir(), "attachments"), address.getFileInfo().getId() + "_" + address.getFileInfo().getFilename());
                    file.getParentFile().mkdirs();
                    try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(new Request.Builder().url(attachmentUrl(address)).build()).execute()) {
                        // Failed downloads are left out, so the target lists only the files
                        // actually saved.
                        if (response.code() == 200 && response.body() != null) {
                            try (OutputStream out = new FileOutputStream(file)) {
                                out.write(response.body().bytes());
                            }
                            files.add(new com.obrolio.entities.MediaAddress(file.getAbsolutePath()));
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogGroup.EXCEPTION, TAG, "fetchAttachments: " + e.getMessage());
                    }
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // Written as DOCUMENTS even when empty, replacing the target's previous
                        // value.
                        GnValue value = new GnValue(new com.obrolio.entities.datatypes.DtMedia(files));
                        value.setDatatype(DataType.DOCUMENTS);
                        put(view, param(params, 1, ""), value);
                    }
                });
            }
        }).start();
    }

    // ---------------------------------------------------------------- questionnaires

    /**
     * "containerId,layoutFile": builds the layout file into the container.
     */
    public void loadQuestionnaire(TreeNode action, View view) {
        List<String> params = params(action);
        Object container = findTarget(view, param(params, 0, ""));
        if (!(container instanceof ViewGroup)) {
            return;
        }
        ((ViewGroup) container).removeAllViews();
        String file = resolveValue(view, param(params, 1, ""));
        // The layout name is the file name without ".xml" and without reference prefixes.
        View content = ViewUtils.inflateLayout(new LayoutParser(activity()), idName(file.replace(".xml", "")), file, (ViewGroup) container);
        if (content != null) {
            ((ViewGroup) container).addView(content);
            // Same set-up and load order as switchLayout, applied to the new content only.
            resolver.setupWidgets(content);
            resolver.runActionsByTag(content, "gn:act_beforeLoad");
            resolver.runActionsByTag(content, "gn:act_afterLoad");
        }
    }

    public void reloadQuestionnaire(final TreeNode action, final View view) {
        // Posted so the reload runs after the current chain, whose views the load can remove.
        onMain(new Runnable() {
            @Override
            public void run() {
                loadQuestionnaire(action, view);
            }
        });
    }

    /**
     * act_isWidgetLoaded "containerId".
     */
    public boolean isQuestionnaireLoaded(TreeNode action, View view) {
        Object container = findTarget(view, param(params(action), 0, ""));
        // A container counts as loaded with at least one child; another found target counts as
        // loaded, an unknown one not.
        return container instanceof ViewGroup ? ((ViewGroup) container).getChildCount() > 0 : container != null;
    }

    /**
     * act_saveQuestionnaire "table,containerId": writes one entry with the value of every data
     * widget in the container but the labels (GnTextView), under its gn:column attribute or its id.
     */
    public boolean storeQuestionnaireResults(TreeNode action, View view) {
        List<String> params = params(action);
        Object container = findTarget(view, param(params, 1, ""));
        Map<String, GnValue> fields = new LinkedHashMap<>();
        for (View widget : allViews(container instanceof View ? (View) container : null)) {
            String id = tagValue(widget, "android:id");
            // The container itself, unnamed views, GnTextView labels and views that are not inputs
            // are skipped.
            if (widget == container || id == null || widget instanceof GnTextView || !(widget instanceof GnWidgetDataChanges || widget instanceof EditText || widget instanceof CompoundButton)) continue;
            // Checkable buttons store "true" or "false" as text; other widgets are read through
            // their own id reference.
            GnValue value = widget instanceof CompoundButton ? textValue(String.valueOf(((CompoundButton) widget).isChecked())) : valueOf(widget, ID_PREFIX + idName(id));
            // Two widgets with the same column keep the last one's value.
            fields.put(tagValue(widget, "gn:column") != null ? tagValue(widget, "gn:column") : idName(id), value);
        }
        // No fields means nothing is written and false is returned.
        return !fields.isEmpty() && StorageHandler.getInstance().createEntry(resolveValue(view, param(params, 0, "")), fields);
    }
}
