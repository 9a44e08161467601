/*
 * Turns layout XML text into a view tree in two passes: readElements builds a tree of Element
 * nodes with a pull parser, then build walks it depth first, creating each view, applying its
 * attributes and attaching its children before binding actions. The ids table and currentScreen
 * are state shared by every parse on one instance, so an id name maps to the same int across
 * files, and includes know which screen they belong to. The owning LayoutActivity's screen tables
 * and ViewCache are written only when this instance is that activity's layoutBuilder. The static
 * helpers need no instance.
 */
package com.obrolio.layout;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.logging.Logger;
import com.obrolio.resources.ResourceKeys;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.DataService;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds views from the runtime layout XML of an app. Each element becomes a widget (WidgetFactory),
 * its attributes are kept as a HashMap in the view's tag, "@+id/name" ids get generated ints
 * recorded by name, the gn widget hooks are called and the action attributes are bound through
 * ActionResolver. The parser owned by LayoutActivity (its layoutBuilder) also registers screens:
 * the root of every file it parses, except the file holding the pager, whose child elements are
 * the screens.
 */
public class LayoutParser<T> {

    private static final String TAG = LayoutParser.class.getName();

    private static final String INCLUDE_TAG = "include";

    private final Activity activity;
    private final String appId;
    /**
     * Maps a stripped id name such as "home" to its generated view id. It is shared by every parse
     * on this instance, so the same name in two files gets the same int. A RelativeLayout rule
     * that names a view not yet built also gets that view's future id.
     */
    private final Hashtable<String, Integer> ids = new Hashtable<>();

    /**
     * Name of the screen whose views are being built; buildInclude records included files under it
     * in screenArgs. It is saved and restored around each nested screen build, and it is null
     * outside a parse unless set earlier.
     */
    private String currentScreen;

    /**
     * An element of the layout XML before its view is built.
     */
    private static class Element {
        String name;
        /**
         * Keeps the attributes in document order, so attributes are applied and actions are bound
         * in the order they are written; for example, a later android:padding overrides an earlier
         * paddingTop.
         */
        LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        List<Element> children = new ArrayList<>();
    }

    /**
     * Parser for the given activity with a null appId, which the other constructor turns into the
     * running app's id.
     */
    public LayoutParser(LayoutActivity activity) {
        this(activity, null);
    }

    /**
     * A null appId stands for the app that runs now.
     */
    public LayoutParser(Activity activity, String appId) {
        this.activity = activity;
        // Falls back to the running app only when one is loaded; otherwise appId stays null, and
        // drawable() passes that null on to ObrolioApp.
        if (appId == null && ObrolioLauncherApplication.getInstance().getObrolioApp() != null) {
            appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        }
        this.appId = appId;
    }

    /**
     * Same as the three-argument form with retain false, so the screens are not kept in ViewCache.
     */
    public View parse(String fileName, String xml) {
        return parse(fileName, xml, false);
    }

    /**
     * Returns the root view of the layout, or null when the XML can't be read. Screens registered
     * with retain set stay in ViewCache when the user leaves them.
     */
    public View parse(String fileName, String xml, boolean retain) {
        // A null text gives null without logging anything; unreadable XML is logged below and also
        // gives null.
        if (xml == null) {
            return null;
        }
        Element root;
        try {
            root = readElements(prepareXml(xml));
        } catch (Exception e) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Unable to read layout " + fileName + ": " + e.getMessage());
            return null;
        }
        // readElements returns null when the document holds no start tag, so there is nothing to
        // build.
        if (root == null) {
            return null;
        }

        // Only the activity's own layoutBuilder gets an owner. Other parsers build plain views and
        // leave screenIds, screenArgs, rootIds and ViewCache untouched.
        LayoutActivity owner = screenOwner();
        if (owner != null) {
            // The tables are created on first use because build writes every element id into
            // screenIds and buildInclude writes into screenArgs.
            if (owner.screenIds == null) {
                owner.screenIds = new Hashtable<>();
            }
            if (owner.screenArgs == null) {
                owner.screenArgs = new Hashtable<>();
            }
        }

        // A file with a pager anywhere in its tree is not a screen itself. Instead, each child of
        // the pager is registered as a screen inside build.
        boolean holdsPager = containsPager(root);
        // Saved so that a parse started while another parse is still building, for example from a
        // widget hook that was handed this parser, restores the outer screen name afterwards.
        String previousScreen = currentScreen;
        if (owner != null && !holdsPager) {
            // For example, a root with android:id="@+id/home" gives the screen name "home"; a root
            // without an id in "orders.xml" gives "orders".
            currentScreen = screenName(root, fileName);
        }

        // The root is built with a null parent, so it gets MarginLayoutParams whose width and
        // height default to match_parent.
        View view = build(root, null, owner, retain);

        if (owner != null && !holdsPager && view != null) {
            registerScreen(owner, view, currentScreen, retain);
        }
        currentScreen = previousScreen;
        return view;
    }

    /**
     * Returns the live table, not a copy, so callers see ids that later parses add.
     */
    public Hashtable<String, Integer> getIds() {
        return ids;
    }

    /**
     * Drops the id table and the screen bookkeeping of this parser.
     */
    public void release() {
        // After clearing, idFor generates new ints for names, so views built earlier keep ids that
        // no longer appear in the table.
        ids.clear();
        currentScreen = null;
    }

    /**
     * Makes config XML readable by the pull parser: no byte-order mark, no text before the first
     * element or declaration, and '&' that starts no entity escaped.
     */
    public static String prepareXml(String xml) {
        // For example, a BOM, then stray text, then <a x="Q&A"/> becomes <a x="Q&amp;A"/>, while
        // existing entities such as &lt; or &#38; are left as they are.
        String text = xml;
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        // If there is no '<' at all (index -1), or the text already starts with one (index 0), the
        // text is not cut.
        int start = text.indexOf('<');
        if (start > 0) {
            text = text.substring(start);
        }
        return text.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
    }

    /**
     * Action text from an XML attribute may span lines; this gives it on one line. The
     * "[key]|[value]" form stays: ActionParser strips one bracket from each side of the "|" and
     * numbers the conditions of an act_if at their "]|[".
     */
    public static String normalizeActionString(String action) {
        // Only runs of CR, LF and tab are removed, and spaces stay. For example, "\t[a]|\n[b]\n"
        // becomes "[a]|[b]", while "[a] |  [b]" keeps its inner spaces.
        return action.replaceAll("[\\r\\n\\t]+", "").trim();
    }

    private LayoutActivity screenOwner() {
        // This is an identity check: only the exact parser instance the activity stores as
        // layoutBuilder owns the screens.
        if (activity instanceof LayoutActivity && ((LayoutActivity) activity).layoutBuilder == this) {
            return (LayoutActivity) activity;
        }
        return null;
    }

    /**
     * A new pull parser is not namespace-aware by default, so attribute names keep their prefix
     * (for example "android:id"), which is how every lookup in this class keys them. Text,
     * comments and processing instructions are skipped.
     */
    private Element readElements(String xml) throws Exception {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(xml));
        List<Element> stack = new ArrayList<>();
        Element root = null;
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                Element element = new Element();
                element.name = xpp.getName();
                for (int i = 0; i < xpp.getAttributeCount(); i++) {
                    element.attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                }
                // The first start tag becomes the root. Every later element is attached as a child
                // of the innermost open element, which is the last one on the stack.
                if (stack.isEmpty()) {
                    root = element;
                } else {
                    stack.get(stack.size() - 1).children.add(element);
                }
                stack.add(element);
            } else if (eventType == XmlPullParser.END_TAG) {
                // An end tag closes the innermost element. Because the parser checks that tags are
                // well formed, the stack is never empty here.
                stack.remove(stack.size() - 1);
            }
            eventType = xpp.next();
        }
        return root;
    }

    /**
     * A depth-first search over the whole element tree, not just the root's direct children.
     */
    private static boolean containsPager(Element element) {
        if (WidgetFactory.isPager(element.name)) {
            return true;
        }
        for (Element child : element.children) {
            if (containsPager(child)) {
                return true;
            }
        }
        return false;
    }

    private static String screenName(Element root, String fileName) {
        String id = root.attributes.get("android:id");
        if (id != null) {
            return stripId(id);
        }
        return fileName.endsWith(".xml") ? fileName.substring(0, fileName.length() - 4) : fileName;
    }

    private static String stripId(String id) {
        return id.replace("@+id/", "").replace("@id/", "");
    }

    /**
     * Every view reaching here came from build, which always sets a HashMap tag, so the cast
     * holds. A screen root without android:id gets "@+id/<name>" in its tag and an id generated
     * for that name.
     */
    private void registerScreen(LayoutActivity owner, View view, String name, boolean retain) {
        HashMap<String, String> tag = (HashMap<String, String>) view.getTag();
        if (!tag.containsKey("android:id")) {
            tag.put("android:id", "@+id/" + name);
            view.setId(idFor(name));
        }
        int id = view.getId();
        HashMap<Integer, View> entry = new HashMap<>();
        entry.put(id, view);
        // Each screen is added to ViewCache under its id. With retain set, the id is also marked
        // to stay in ViewCache when the user leaves the screen.
        ViewCache.addViews(entry);
        if (retain) {
            ViewCache.retainId(id);
        }
        if (owner.rootIds == null) {
            owner.rootIds = new ArrayList<>();
        }
        // Reparsing a screen of the same name yields the same id from the ids table, so this check
        // stops rootIds from collecting duplicates.
        if (!owner.rootIds.contains(id)) {
            owner.rootIds.add(id);
        }
        owner.screenIds.put(name, id);
        Logger.log(Logger.LogGroup.INFO, TAG, "Screen registered: " + name + " (" + id + ")");
    }

    /**
     * Looks up the name and generates a fresh View id only the first time a name is seen; later
     * lookups return the same int until release().
     */
    private int idFor(String name) {
        Integer id = ids.get(name);
        if (id == null) {
            id = View.generateViewId();
            ids.put(name, id);
        }
        return id;
    }

    /**
     * The current configuration orientation is handed to WidgetFactory with each element it
     * creates.
     */
    private int orientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * Builds the view of one element with its children. The pager's child elements are built as
     * screens of the owning activity instead of pager children.
     */
    private View build(Element element, ViewGroup parent, LayoutActivity owner, boolean retain) {
        if (INCLUDE_TAG.equals(element.name)) {
            return buildInclude(element, parent, owner, retain);
        }

        // When the factory returns null for an unknown element name, its whole subtree is skipped,
        // and the parent simply gets no child for it.
        View view = WidgetFactory.create(element.name, activity, orientation());
        if (view == null) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Unknown widget: " + element.name);
            return null;
        }

        // The tag holds a copy of the attributes in a HashMap without order. Widget hooks,
        // registerScreen and ActionResolver read the attributes from this tag.
        HashMap<String, String> tag = new HashMap<>(element.attributes);
        String id = element.attributes.get("android:id");
        // Every element with an id is recorded in screenIds under its stripped name, not only
        // screen roots; a later element with the same name overwrites the entry.
        if (id != null) {
            view.setId(idFor(stripId(id)));
            if (owner != null) {
                owner.screenIds.put(stripId(id), view.getId());
            }
        }
        view.setTag(tag);
        // Children get layout params that match their parent's type. A view with no parent (a root
        // or a pager screen) gets plain margin params that default to match_parent.
        if (parent != null) {
            view.setLayoutParams(layoutParams(parent, element.attributes));
        } else {
            view.setLayoutParams(marginParams(new ViewGroup.MarginLayoutParams(
                    dimension(element.attributes.get("android:layout_width"), ViewGroup.LayoutParams.MATCH_PARENT),
                    dimension(element.attributes.get("android:layout_height"), ViewGroup.LayoutParams.MATCH_PARENT)), element.attributes));
        }

        // onSetTagComplete runs once the id, tag and layout params are set, before any attribute
        // is applied.
        GnWidgetLifeCycle widget = view instanceof GnWidgetLifeCycle ? (GnWidgetLifeCycle) view : null;
        if (widget != null) {
            widget.onSetTagComplete(activity);
        }

        // Each attribute is offered to the widget first; only if the widget does not handle it
        // does applyAttribute see it. An attribute's failure is logged and the rest still run: for
        // example, a textColor that Color.parseColor rejects throws IllegalArgumentException.
        for (Map.Entry<String, String> attribute : element.attributes.entrySet()) {
            boolean handled = false;
            if (widget != null) {
                handled = widget.invokeObrolioMethod(appId, view, attribute.getKey(), attribute.getValue(), this);
            }
            if (!handled) {
                try {
                    applyAttribute(view, attribute.getKey(), attribute.getValue());
                } catch (Exception e) {
                    Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Attribute " + attribute.getKey() + "=\"" + attribute.getValue() + "\" of " + element.name + ": " + e.getMessage());
                }
            }
        }

        // The pager widget is cast to FragmentViewPager. Its child elements are not added to it;
        // each child is built with a null parent and registered as a screen of its own.
        if (WidgetFactory.isPager(element.name) && owner != null) {
            owner.viewPager = (FragmentViewPager) view;
            if (owner.rootIds == null) {
                owner.rootIds = new ArrayList<>();
            }
            for (Element screen : element.children) {
                String previousScreen = currentScreen;
                // A pager child without android:id is named after its element name, so a bare
                // LinearLayout child becomes the screen "LinearLayout".
                currentScreen = screenName(screen, screen.name);
                View screenView = build(screen, null, owner, retain);
                if (screenView != null) {
                    registerScreen(owner, screenView, currentScreen, retain);
                }
                currentScreen = previousScreen;
            }
        } else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (Element child : element.children) {
                try {
                    View childView = build(child, (ViewGroup) view, owner, retain);
                    // A child that already has a parent, for example one a widget hook has
                    // attached, is skipped, because addView throws IllegalStateException for such
                    // a view.
                    if (childView != null && childView.getParent() == null) {
                        ((ViewGroup) view).addView(childView);
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Unable to build " + child.name + " " + child.attributes.get("android:id") + ": " + e);
                }
            }
        }

        // onAllMethodsInvoked runs after every attribute and every child has been processed.
        if (widget != null) {
            widget.onAllMethodsInvoked(view);
        }

        // Actions are bound last, after the widget hooks. Because build recurses into children
        // first, the children's actions are bound before the parent's.
        ActionResolver resolver = ActionResolver.getInstance();
        resolver.registerLifeCycle(view);
        // every pair: keys without a listener still get the auto-capitalize and bank-details steps
        for (Map.Entry<String, String> attribute : element.attributes.entrySet()) {
            resolver.bindAction(view, attribute.getKey(), attribute.getValue());
        }
        return view;
    }

    /**
     * &lt;include layout="name"/&gt; builds the layout file name.xml in place. The screen being
     * built records "@+id/name" among its arguments, so the loader does not load that file as a
     * screen of its own.
     */
    private View buildInclude(Element element, ViewGroup parent, LayoutActivity owner, boolean retain) {
        // An include without a layout attribute builds nothing, and the parent gets no child for
        // it.
        String layout = element.attributes.get("layout");
        if (layout == null) {
            return null;
        }
        // For example, "@layout/footer" gives "footer", which is looked up as "footer.xml" through
        // StringResources.
        String name = layout.replace("@layout/", "");
        String fileName = name.endsWith(".xml") ? name : name + ".xml";
        String xml = StringResources.getInstance().getLayoutXml(fileName);
        if (xml == null) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Included layout not found: " + fileName);
            return null;
        }
        Element included;
        try {
            included = readElements(prepareXml(xml));
        } catch (Exception e) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Unable to read layout " + fileName + ": " + e.getMessage());
            return null;
        }
        if (included == null) {
            return null;
        }
        // Attributes on the include element other than layout replace the included root's
        // attributes of the same name, for example android:id or android:layout_width.
        for (Map.Entry<String, String> attribute : element.attributes.entrySet()) {
            if (!attribute.getKey().equals("layout")) {
                included.attributes.put(attribute.getKey(), attribute.getValue());
            }
        }
        // The screen's argument array is copied into a list, the include is appended, and the
        // result is stored back. For example, screen "home" with args ["x"] that includes
        // footer.xml ends with ["x", "@+id/footer"]. The same include appears again each time it
        // is built.
        if (owner != null && currentScreen != null) {
            // fileName always ends in ".xml" at this point, so cutting four characters leaves the
            // bare layout name.
            String includedName = fileName.substring(0, fileName.length() - 4);
            String[] args = (String[]) owner.screenArgs.get(currentScreen);
            ArrayList<String> list = new ArrayList<>();
            if (args != null) {
                for (String arg : args) {
                    list.add(arg);
                }
            }
            list.add("@+id/" + includedName);
            owner.screenArgs.put(currentScreen, list.toArray(new String[0]));
        }
        // The included root is built against the include's own parent, so it gets layout params
        // for the place where the include stood.
        return build(included, parent, owner, retain);
    }

    /**
     * Children default to wrap_content. TableRow and TableLayout are tested before LinearLayout
     * because both extend it; testing LinearLayout first would catch them and miss the column,
     * span and table params. Layout gravity is applied only for LinearLayout and FrameLayout
     * parents.
     */
    private ViewGroup.LayoutParams layoutParams(ViewGroup parent, Map<String, String> attributes) {
        int width = dimension(attributes.get("android:layout_width"), ViewGroup.LayoutParams.WRAP_CONTENT);
        int height = dimension(attributes.get("android:layout_height"), ViewGroup.LayoutParams.WRAP_CONTENT);
        String gravity = attributes.get("android:layout_gravity");

        if (parent instanceof TableRow) {
            TableRow.LayoutParams params = new TableRow.LayoutParams(width, height);
            // A malformed weight, column or span throws out of build. For a child, the parent's
            // loop logs the error and skips that child.
            if (attributes.get("android:layout_weight") != null) {
                params.weight = Float.parseFloat(attributes.get("android:layout_weight"));
            }
            if (attributes.get("android:layout_column") != null) {
                params.column = Integer.parseInt(attributes.get("android:layout_column"));
            }
            if (attributes.get("android:layout_span") != null) {
                params.span = Integer.parseInt(attributes.get("android:layout_span"));
            }
            return marginParams(params, attributes);
        }
        if (parent instanceof TableLayout) {
            TableLayout.LayoutParams params = new TableLayout.LayoutParams(width, height);
            return marginParams(params, attributes);
        }
        if (parent instanceof LinearLayout) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            if (attributes.get("android:layout_weight") != null) {
                params.weight = Float.parseFloat(attributes.get("android:layout_weight"));
            }
            if (gravity != null) {
                params.gravity = gravity(gravity);
            }
            return marginParams(params, attributes);
        }
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            // Every attribute is tried as a rule, and addRule ignores keys that are not
            // RelativeLayout rules.
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                addRule(params, attribute.getKey(), attribute.getValue());
            }
            return marginParams(params, attributes);
        }
        if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            if (gravity != null) {
                params.gravity = gravity(gravity);
            }
            return marginParams(params, attributes);
        }
        return marginParams(new ViewGroup.MarginLayoutParams(width, height), attributes);
    }

    /**
     * Sibling references go through idFor, which creates the target's id if it is not built yet.
     * Start and end map to LEFT and RIGHT rules. A parent rule is added only when
     * Boolean.parseBoolean reads the value as "true", ignoring case.
     */
    private void addRule(RelativeLayout.LayoutParams params, String name, String value) {
        switch (name) {
            case "android:layout_below": params.addRule(RelativeLayout.BELOW, idFor(stripId(value))); break;
            case "android:layout_above": params.addRule(RelativeLayout.ABOVE, idFor(stripId(value))); break;
            case "android:layout_toRightOf":
            case "android:layout_toEndOf": params.addRule(RelativeLayout.RIGHT_OF, idFor(stripId(value))); break;
            case "android:layout_toLeftOf":
            case "android:layout_toStartOf": params.addRule(RelativeLayout.LEFT_OF, idFor(stripId(value))); break;
            case "android:layout_alignTop": params.addRule(RelativeLayout.ALIGN_TOP, idFor(stripId(value))); break;
            case "android:layout_alignBottom": params.addRule(RelativeLayout.ALIGN_BOTTOM, idFor(stripId(value))); break;
            case "android:layout_alignLeft":
            case "android:layout_alignStart": params.addRule(RelativeLayout.ALIGN_LEFT, idFor(stripId(value))); break;
            case "android:layout_alignRight":
            case "android:layout_alignEnd": params.addRule(RelativeLayout.ALIGN_RIGHT, idFor(stripId(value))); break;
            case "android:layout_alignParentTop": if (Boolean.parseBoolean(value)) params.addRule(RelativeLayout.ALIGN_PARENT_TOP); break;
            case "android:layout_alignParentBottom": if (Boolean.parseBoolean(value)) params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); break;
            case "android:layout_alignParentLeft":
            case "android:layout_alignParentStart": if (Boolean.parseBoolean(value)) params.addRule(RelativeLayout.ALIGN_PARENT_LEFT); break;
            case "android:layout_alignParentRight":
            case "android:layout_alignParentEnd": if (Boolean.parseBoolean(value)) params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); break;
            case "android:layout_centerInParent": if (Boolean.parseBoolean(value)) params.addRule(RelativeLayout.CENTER_IN_PARENT); break;
            case "android:layout_centerHorizontal": if (Boolean.parseBoolean(value)) params.addRule(RelativeLayout.CENTER_HORIZONTAL); break;
            case "android:layout_centerVertical": if (Boolean.parseBoolean(value)) params.addRule(RelativeLayout.CENTER_VERTICAL); break;
            default: break;
        }
    }

    /**
     * A side attribute wins over start or end, which wins over android:layout_margin; the default
     * is 0. For example, layout_margin="8px" with marginStart="4px" gives left 4, top 8, right 8
     * and bottom 8 pixels.
     */
    private ViewGroup.MarginLayoutParams marginParams(ViewGroup.MarginLayoutParams params, Map<String, String> attributes) {
        int margin = dimension(attributes.get("android:layout_margin"), 0);
        params.setMargins(
                dimension(attributes.get("android:layout_marginLeft"), dimension(attributes.get("android:layout_marginStart"), margin)),
                dimension(attributes.get("android:layout_marginTop"), margin),
                dimension(attributes.get("android:layout_marginRight"), dimension(attributes.get("android:layout_marginEnd"), margin)),
                dimension(attributes.get("android:layout_marginBottom"), margin));
        return params;
    }

    /**
     * Applies one standard attribute that the widget did not take itself. gn: attributes and
     * layout_* attributes (used for the layout params) are left to the tag.
     */
    private void applyAttribute(View view, String name, String value) {
        // An attribute whose view type does not match, and any unknown name (including gn: and
        // layout_* keys), is skipped without error. Parse failures throw to the per-attribute
        // catch in build.
        switch (name) {
            case "android:text":
                if (view instanceof TextView) ((TextView) view).setText(text(value));
                break;
            case "android:hint":
                if (view instanceof TextView) ((TextView) view).setHint(text(value));
                break;
            case "android:textSize":
                // dimension() already converts to pixels, for example "14sp" with the font scale
                // applied, so the size is set in COMPLEX_UNIT_PX to avoid scaling it a second
                // time.
                if (view instanceof TextView) ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension(value, 0));
                break;
            case "android:textColor":
                if (view instanceof TextView) ((TextView) view).setTextColor(Color.parseColor(value));
                break;
            case "android:textColorHint":
                if (view instanceof TextView) ((TextView) view).setHintTextColor(Color.parseColor(value));
                break;
            case "android:textStyle":
                // The current typeface is kept and only its style changes, for example to BOLD for
                // "bold".
                if (view instanceof TextView) ((TextView) view).setTypeface(((TextView) view).getTypeface(), textStyle(value));
                break;
            case "android:singleLine":
                if (view instanceof TextView) ((TextView) view).setSingleLine(Boolean.parseBoolean(value));
                break;
            case "android:maxLines":
                if (view instanceof TextView) ((TextView) view).setMaxLines(Integer.parseInt(value));
                break;
            case "android:lines":
                if (view instanceof TextView) ((TextView) view).setLines(Integer.parseInt(value));
                break;
            case "android:inputType":
                if (view instanceof TextView) ((TextView) view).setInputType(inputType(value));
                break;
            case "android:gravity":
                if (view instanceof TextView) ((TextView) view).setGravity(gravity(value));
                else if (view instanceof LinearLayout) ((LinearLayout) view).setGravity(gravity(value));
                else if (view instanceof RelativeLayout) ((RelativeLayout) view).setGravity(gravity(value));
                break;
            case "android:orientation":
                // Any value other than "vertical", including a misspelling, gives HORIZONTAL.
                if (view instanceof LinearLayout) ((LinearLayout) view).setOrientation("vertical".equals(value) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                break;
            case "android:background":
                // Values starting with "#" are parsed as colors; any other value is looked up as
                // an app drawable. When the lookup finds nothing, the existing background stays.
                if (value.startsWith("#")) view.setBackgroundColor(Color.parseColor(value));
                else {
                    Drawable background = drawable(value);
                    if (background != null) view.setBackground(background);
                }
                break;
            case "android:src":
                if (view instanceof ImageView) {
                    Drawable image = drawable(value);
                    if (image != null) ((ImageView) view).setImageDrawable(image);
                }
                break;
            case "android:scaleType":
                // The camel-case name is turned into the enum constant name: "centerCrop" becomes
                // "CENTER_CROP" and "fitXY" becomes "FIT_XY". A name that matches no constant
                // throws IllegalArgumentException.
                if (view instanceof ImageView) ((ImageView) view).setScaleType(ImageView.ScaleType.valueOf(value.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase()));
                break;
            case "android:visibility":
                // Any value other than "gone" or "invisible" makes the view visible.
                view.setVisibility("gone".equals(value) ? View.GONE : "invisible".equals(value) ? View.INVISIBLE : View.VISIBLE);
                break;
            case "android:enabled":
                view.setEnabled(Boolean.parseBoolean(value));
                break;
            case "android:clickable":
                view.setClickable(Boolean.parseBoolean(value));
                break;
            case "android:focusable":
                view.setFocusable(Boolean.parseBoolean(value));
                break;
            case "android:alpha":
                view.setAlpha(Float.parseFloat(value));
                break;
            case "android:minHeight":
                view.setMinimumHeight(dimension(value, 0));
                break;
            case "android:minWidth":
                view.setMinimumWidth(dimension(value, 0));
                break;
            // Sets all four sides. Because attributes are applied in document order, a single-side
            // padding written after this one still changes its side, and one written before it is
            // overwritten.
            case "android:padding": {
                int padding = dimension(value, 0);
                view.setPadding(padding, padding, padding, padding);
                break;
            }
            // Start and end are applied as left and right, whatever the layout direction.
            case "android:paddingLeft":
            case "android:paddingStart":
                view.setPadding(dimension(value, 0), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                break;
            case "android:paddingTop":
                view.setPadding(view.getPaddingLeft(), dimension(value, 0), view.getPaddingRight(), view.getPaddingBottom());
                break;
            case "android:paddingRight":
            case "android:paddingEnd":
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), dimension(value, 0), view.getPaddingBottom());
                break;
            case "android:paddingBottom":
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), dimension(value, 0));
                break;
            case "android:checked":
                if (view instanceof android.widget.CompoundButton) ((android.widget.CompoundButton) view).setChecked(Boolean.parseBoolean(value));
                break;
            case "android:stretchColumns":
                if (view instanceof TableLayout) {
                    // "*" stretches every column; otherwise the value is a comma list of column
                    // indexes, so "0, 2" stretches columns 0 and 2.
                    if ("*".equals(value)) ((TableLayout) view).setStretchAllColumns(true);
                    else for (String column : value.split(",")) ((TableLayout) view).setColumnStretchable(Integer.parseInt(column.trim()), true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * "@string/$key" and "@variable/name" references are resolved (DataService.resolveText); text
     * may carry HTML.
     */
    private CharSequence text(String value) {
        // Only values that start with the string or variable prefix go through
        // DataService.resolveText. A null result becomes empty text, and the rest is rendered as
        // HTML, so <b>Hi</b> shows bold.
        String text = value.startsWith(ResourceKeys.STRING_PREFIX) || value.startsWith(ResourceKeys.VARIABLE_PREFIX)
                ? DataService.resolveText(value) : value;
        if (text == null) {
            return "";
        }
        return Html.fromHtml(text);
    }

    /**
     * A nine-patch is preferred over the plain drawable. A drawable with constant state is copied
     * through newDrawable, so each view gets its own Drawable object, with its own bounds and
     * callback, rather than the instance held by StringResources.
     */
    private Drawable drawable(String value) {
        GnDrawable gnDrawable = StringResources.getInstance().getDrawable(new ObrolioApp(appId), value);
        if (gnDrawable == null) {
            return null;
        }
        Drawable drawable = gnDrawable.getNinePatchDrawable() != null ? gnDrawable.getNinePatchDrawable() : gnDrawable.getDrawable();
        return drawable == null || drawable.getConstantState() == null ? drawable : drawable.getConstantState().newDrawable();
    }

    /**
     * "match_parent"/"fill_parent", "wrap_content", or a number with px, dp/dip, sp, pt or mm;
     * a plain number counts as pixels.
     */
    private int dimension(String value, int fallback) {
        // Only trailing letters count as the unit. For example, "16dp" gives 16 times the display
        // density, which is 32 pixels at density 2.0; "12" and unknown units such as "10em" count
        // as pixels. A value with no number, such as "dp", makes Float.parseFloat throw. The
        // result is rounded to the nearest pixel.
        if (value == null) {
            return fallback;
        }
        switch (value) {
            case "match_parent":
            case "fill_parent":
                return ViewGroup.LayoutParams.MATCH_PARENT;
            case "wrap_content":
                return ViewGroup.LayoutParams.WRAP_CONTENT;
            default:
                break;
        }
        String number = value.replaceAll("[a-zA-Z]+$", "");
        String unit = value.substring(number.length());
        float amount = Float.parseFloat(number);
        int complexUnit;
        switch (unit) {
            case "dp":
            case "dip": complexUnit = TypedValue.COMPLEX_UNIT_DIP; break;
            case "sp": complexUnit = TypedValue.COMPLEX_UNIT_SP; break;
            case "pt": complexUnit = TypedValue.COMPLEX_UNIT_PT; break;
            case "mm": complexUnit = TypedValue.COMPLEX_UNIT_MM; break;
            case "in": complexUnit = TypedValue.COMPLEX_UNIT_IN; break;
            default: complexUnit = TypedValue.COMPLEX_UNIT_PX; break;
        }
        return Math.round(TypedValue.applyDimension(complexUnit, amount, activity.getResources().getDisplayMetrics()));
    }

    /**
     * The parts of a "|" list are ORed together. For example, "center_vertical|right" gives
     * CENTER_VERTICAL | RIGHT; unknown parts are ignored, and a value with no known part gives 0.
     */
    public static int gravity(String value) {
        int gravity = 0;
        for (String part : value.split("\\|")) {
            switch (part.trim()) {
                case "center": gravity |= Gravity.CENTER; break;
                case "center_vertical": gravity |= Gravity.CENTER_VERTICAL; break;
                case "center_horizontal": gravity |= Gravity.CENTER_HORIZONTAL; break;
                case "left": gravity |= Gravity.LEFT; break;
                case "right": gravity |= Gravity.RIGHT; break;
                case "start": gravity |= Gravity.START; break;
                case "end": gravity |= Gravity.END; break;
                case "top": gravity |= Gravity.TOP; break;
                case "bottom": gravity |= Gravity.BOTTOM; break;
                case "fill": gravity |= Gravity.FILL; break;
                case "fill_horizontal": gravity |= Gravity.FILL_HORIZONTAL; break;
                case "fill_vertical": gravity |= Gravity.FILL_VERTICAL; break;
                default: break;
            }
        }
        return gravity;
    }

    /**
     * "bold|italic" gives BOLD | ITALIC; a value with neither part gives NORMAL.
     */
    private static int textStyle(String value) {
        int style = Typeface.NORMAL;
        for (String part : value.split("\\|")) {
            if (part.trim().equals("bold")) style |= Typeface.BOLD;
            if (part.trim().equals("italic")) style |= Typeface.ITALIC;
        }
        return style;
    }

    /**
     * Each known part adds its class and flag bits. For example, "textCapWords|textNoSuggestions"
     * gives TYPE_CLASS_TEXT with both flags; "none" and unknown parts add nothing, so a value made
     * only of them gives 0.
     */
    public static int inputType(String value) {
        int type = 0;
        for (String part : value.split("\\|")) {
            switch (part.trim()) {
                case "text": type |= InputType.TYPE_CLASS_TEXT; break;
                case "textCapSentences": type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES; break;
                case "textCapWords": type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS; break;
                case "textCapCharacters": type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS; break;
                case "textMultiLine": type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE; break;
                case "textNoSuggestions": type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; break;
                case "textEmailAddress": type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; break;
                case "textPassword": type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD; break;
                case "textVisiblePassword": type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD; break;
                case "textUri": type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI; break;
                case "number": type |= InputType.TYPE_CLASS_NUMBER; break;
                case "numberDecimal": type |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL; break;
                case "numberSigned": type |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED; break;
                case "numberPassword": type |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD; break;
                case "phone": type |= InputType.TYPE_CLASS_PHONE; break;
                case "datetime": type |= InputType.TYPE_CLASS_DATETIME; break;
                case "date": type |= InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE; break;
                case "time": type |= InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME; break;
                case "none": break;
                default: break;
            }
        }
        return type;
    }
}
