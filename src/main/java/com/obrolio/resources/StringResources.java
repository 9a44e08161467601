package com.obrolio.resources;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Xml;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.files.DatabaseInitializer;
import com.obrolio.logging.Logger;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.XmlUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The deployed apps' resources for the selected language: strings and string arrays, drawables
 * and runtime layout files. Files of an app (see AppFiles):
 *
 *  apps/<appId>/values-<lang>/strings.xml, apps/<appId>/values/strings.xml
 *      Android-style <resources> with <string name="$key">text</string> and
 *      <string-array name="name"><item>text</item></string-array>
 *  apps/<appId>/values/styles.xml
 *      <resources><style name="name"><item name="attribute">value</item></style></resources>
 *  apps/<appId>/drawable/<name>.png (also .9.png, .jpg, .jpeg, .gif, .webp)
 *  apps/<appId>/<layout>.xml, and shared layouts in the root folder
 *
 * A key the running app lacks is looked up in "$defaultApp", the launcher's own app.
 */
public class StringResources {

    private static final String TAG = "com.obrolio.resources.StringResources";

    public static final String DEFAULT_APP = "$defaultApp";

    public static final Language DEFAULT_LOCALE = Language.ENGLISH;

    private static final String[] DRAWABLE_EXTENSIONS = {".9.png", ".png", ".jpg", ".jpeg", ".gif", ".webp"};

    private static StringResources instance;

    // parsed strings files by path, with the modification time they were read at
    private final Map<String, Table> tables = new HashMap<>();

    public enum Language {
        ENGLISH("en"), GERMAN("de"), FRENCH("fr"), SPANISH("es"), ITALIAN("it"), DUTCH("nl"),
        POLISH("pl"), PORTUGUESE("pt"), TURKISH("tr"), ARABIC("eg");

        private final String code;

        Language(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        // The language with this code; English for an unknown code.
        public static Language fromCode(String code) {
            for (Language language : values()) {
                if (language.code.equalsIgnoreCase(code)) {
                    return language;
                }
            }
            return DEFAULT_LOCALE;
        }
    }

    public static class LocaleManager {

        // The device language when the launcher has strings for it, else English
        public static String getDefaultLocaleCode() {
            String device = Locale.getDefault().getLanguage();
            if (device.equals("ar")) {
                return Language.ARABIC.getCode();
            }
            return Language.fromCode(device).getCode();
        }
    }

    private static class Table {
        long lastModified;
        Map<String, String> strings = new HashMap<>();
        Map<String, List<String>> arrays = new HashMap<>();
    }

    public static synchronized StringResources getInstance() {
        if (instance == null) {
            instance = new StringResources();
        }
        return instance;
    }

    /**
     * The text of "@string/$name" (running app, then "$defaultApp"), "@string/<appId>/$name"
     * (that app) or "@string/name". An unknown key is returned as given, so its text starts with
     * ResourceKeys.STRING_PREFIX; null stays null.
     */
    public String getString(String key) {
        if (key == null) {
            return null;
        }
        if (!key.startsWith(ResourceKeys.STRING_PREFIX)) {
            return key;
        }
        String name = key.substring(ResourceKeys.STRING_PREFIX.length());
        int slash = name.indexOf('/');
        if (slash > 0) {
            String text = findString(name.substring(0, slash), name.substring(slash + 1));
            return text != null ? text : key;
        }
        return getString(currentApp(), key);
    }

    // The text of key in app's strings, else in "$defaultApp"'s; the key itself when unknown.
    public String getString(ObrolioApp app, String key) {
        String name = key.startsWith(ResourceKeys.STRING_PREFIX) ? key.substring(ResourceKeys.STRING_PREFIX.length()) : key;
        String text = findString(app.getAppId(), name);
        if (text == null && !DEFAULT_APP.equals(app.getAppId())) {
            text = findString(DEFAULT_APP, name);
        }
        return text != null ? text : key;
    }

    /**
     * The items of "@array/name" with "@string/" items resolved; an empty array when unknown.
     */
    public String[] getStringArray(String key) {
        List<String> items = findArray(key.replace("@array/", ""));
        String[] result = new String[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = getString(items.get(i));
        }
        return result;
    }

    // The items of string array table as written (string keys), for getValues' texts.
    public String[] getLabels(String table) {
        return findArray(table).toArray(new String[0]);
    }

    // The texts of string array table, parallel to getLabels.
    public String[] getValues(String table) {
        return getStringArray(table);
    }

    public boolean isRightToLeft() {
        return ObrolioLauncherApplication.getLocaleCode().equals(Language.ARABIC.getCode());
    }

    /**
     * A runtime layout file ("name", "name.xml" or "@layout/name") as text: from the running
     * app's folder, else the root folder, else "$defaultApp"; null when none has it.
     */
    public String getLayoutXml(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = fileName.replace("@layout/", "");
        if (!name.endsWith(".xml")) {
            name = name + ".xml";
        }
        AppDirectory[] folders = {
                AppFiles.INSTANCE.getAppDirectory(currentApp()),
                AppFiles.INSTANCE.getRootDirectory(),
                AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(DEFAULT_APP))};
        for (AppDirectory folder : folders) {
            String xml = DatabaseInitializer.instance.readFile(folder.resolveChild(name));
            if (xml != null) {
                return xml;
            }
        }
        return null;
    }

    // A drawable ("@drawable/name" or "name") of the running app
    public GnDrawable getDrawable(String ref) {
        return getDrawable(currentApp(), ref);
    }

    /**
     * A drawable of app's drawable folder, else of "$defaultApp"'s; null when neither has it or
     * it can't be decoded.
     */
    public GnDrawable getDrawable(ObrolioApp app, String ref) {
        String name = ref.replace("@drawable/", "");
        File file = findDrawable(app.getAppId(), name);
        if (file == null && !DEFAULT_APP.equals(app.getAppId())) {
            file = findDrawable(DEFAULT_APP, name);
        }
        if (file == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return null;
        }
        return new GnDrawable(new BitmapDrawable(ObrolioLauncherApplication.getInstance().getResources(), bitmap),
                BitmapUtils.toNinePatchDrawable(bitmap));
    }

    /**
     * The file path of the running app's drawable "@drawable/name"; when no file exists yet, the
     * path without extension followed by "null" (the caller then saves it as ".png").
     */
    public String getDrawablePath(String ref) {
        String name = ref.replace("@drawable/", "");
        File file = findDrawable(currentApp().getAppId(), name);
        if (file != null) {
            return file.getPath();
        }
        String extension = null;
        return drawableFolder(currentApp().getAppId()).resolveChild(name).getPath() + extension;
    }

    /**
     * A style ("@style/name" or "name") of the running app's values/styles.xml, else of
     * "$defaultApp"'s: its items map attribute names to values. Null when neither has it.
     */
    public GnStyle getStyle(String ref) {
        String name = ref.replace("@style/", "");
        GnStyle style = XmlUtils.loadStyle(stylesFile(currentApp().getAppId()), name);
        if (style == null && !DEFAULT_APP.equals(currentApp().getAppId())) {
            style = XmlUtils.loadStyle(stylesFile(DEFAULT_APP), name);
        }
        return style;
    }

    private File stylesFile(String appId) {
        return AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(appId)).resolveFolder("values").resolveChild("styles.xml");
    }

    private ObrolioApp currentApp() {
        ObrolioApp app = ObrolioLauncherApplication.getInstance().getObrolioApp();
        return app != null ? app : new ObrolioApp(DEFAULT_APP);
    }

    private AppDirectory drawableFolder(String appId) {
        return AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(appId)).resolveFolder("drawable");
    }

    private File findDrawable(String appId, String name) {
        for (String extension : DRAWABLE_EXTENSIONS) {
            File file = drawableFolder(appId).resolveChild(name + extension);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    // name in the app's strings for the selected language, then its language-neutral strings
    private String findString(String appId, String name) {
        for (Table table : tablesOf(appId)) {
            String text = table.strings.get(name.toLowerCase(Locale.ROOT));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    private List<String> findArray(String name) {
        List<String> appIds = new ArrayList<>();
        appIds.add(currentApp().getAppId());
        appIds.add(DEFAULT_APP);
        for (String appId : appIds) {
            for (Table table : tablesOf(appId)) {
                List<String> items = table.arrays.get(name.toLowerCase(Locale.ROOT));
                if (items != null) {
                    return items;
                }
            }
        }
        return new ArrayList<>();
    }

    private List<Table> tablesOf(String appId) {
        AppDirectory appDirectory = AppFiles.INSTANCE.getAppDirectory(new ObrolioApp(appId));
        List<Table> result = new ArrayList<>();
        for (String folder : new String[]{"values-" + ObrolioLauncherApplication.getLocaleCode(), "values"}) {
            Table table = table(appDirectory.resolveFolder(folder).resolveChild("strings.xml"));
            if (table != null) {
                result.add(table);
            }
        }
        return result;
    }

    // The parsed strings file, read again when it changed; null when it does not exist
    private synchronized Table table(File file) {
        if (!file.isFile()) {
            return null;
        }
        Table table = tables.get(file.getPath());
        if (table != null && table.lastModified == file.lastModified()) {
            return table;
        }
        table = new Table();
        table.lastModified = file.lastModified();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String stringName = null;
            List<String> array = null;
            StringBuilder text = new StringBuilder();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("string")) {
                        stringName = parser.getAttributeValue(null, "name");
                        text.setLength(0);
                    } else if (parser.getName().equals("string-array")) {
                        array = new ArrayList<>();
                        table.arrays.put(parser.getAttributeValue(null, "name").toLowerCase(Locale.ROOT), array);
                    } else if (parser.getName().equals("item")) {
                        text.setLength(0);
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("string") && stringName != null) {
                        table.strings.put(stringName.toLowerCase(Locale.ROOT), text.toString().trim());
                        stringName = null;
                    } else if (parser.getName().equals("item") && array != null) {
                        array.add(text.toString().trim());
                    } else if (parser.getName().equals("string-array")) {
                        array = null;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogGroup.EXCEPTION, TAG, "Unable to read strings " + file.getPath() + ": " + e.getMessage());
        }
        tables.put(file.getPath(), table);
        return table;
    }
}
