/*
 * Reads variables.xml from the app configuration directory and parses it into variables keyed by
 * string. It returns null for the "$defaultApp" app, and also when readFile yields null, which is
 * logged under GNVALUE.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.Variable;
import com.obrolio.files.AppFiles;
import com.obrolio.files.DatabaseInitializer;
import com.obrolio.logging.Logger;
import com.obrolio.utils.XmlUtils;

import java.util.Map;

public class VariablesLoader {

    public static final String logTag = "com.obrolio.storage.i";

    public static Map<String, Variable> loadVariables() {
        String generatedForApp = ObrolioLauncherApplication.instance.getObrolioApp().getAppId();
        if ("$defaultApp".equals(generatedForApp)) {
            return null;
        }
        String valuesString = DatabaseInitializer.instance.readFile(AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("variables.xml"));
        // Only content that was actually read is parsed. Callers must still handle the null result
        // from either early exit.
        if (valuesString != null) {
            return XmlUtils.parseVariables(valuesString);
        } else {
            Logger.log(Logger.LogGroup.GNVALUE, logTag, "File variables.xml not present");
            return null;
        }
    }
}
