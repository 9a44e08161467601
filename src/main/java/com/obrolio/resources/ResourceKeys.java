package com.obrolio.resources;

/**
 * Prefixes of the references that configuration values use.
 */
public class ResourceKeys {

    // "@string/$name": a string of the app's strings; an unresolved key keeps this prefix
    public static final String STRING_PREFIX = "@string/";

    // "@variable/name": an app variable
    public static final String VARIABLE_PREFIX = "@variable/";

    // "@database/<appId>_<table>": a table of another app
    public static final String DATABASE_PREFIX = "@database/";

    // "@string/$column_<field>": the caption of a table column
    public static final String COLUMN_PREFIX = STRING_PREFIX + "$column_";

    // The launcher's own apps ("$defaultApp", "$module..."), which follow the selected language
    public static boolean isBuiltInApp(String appId) {
        return appId != null && appId.startsWith("$");
    }
}
