/*
 * Reads queries.xml from the app configuration directory and parses it into query schemas keyed by
 * string. The "$defaultApp" app gets null. A null result from readFile also gives null and is
 * logged as the file not being present, so callers must treat null as having no queries.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.QuerySchema;
import com.obrolio.files.AppFiles;
import com.obrolio.files.DatabaseInitializer;
import com.obrolio.logging.Logger;
import com.obrolio.utils.XmlUtils;

import java.util.Map;

public class QueriesLoader {
    private static final String logTag = "com.obrolio.storage.h";

    public static Map<String, QuerySchema> loadQueries(){
        String generatedForApp = ObrolioLauncherApplication.instance.getObrolioApp().getAppId();
        if("$defaultApp".equals(generatedForApp)){
            return null;
        }
        Map<String, QuerySchema> queries;
        String queriesString = DatabaseInitializer.instance.readFile(AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("queries.xml"));
        if(queriesString == null) {
            Logger.log(Logger.LogGroup.DATABASE, logTag, "File queries.xml not present");
            return null;
        } else {
            queries = XmlUtils.parseQuerySchemas(queriesString);
            // The path is resolved a second time only for this log line. The parsed map is
            // returned whatever parseQuerySchemas produced.
            Logger.log(Logger.LogGroup.DATABASE, logTag,   "QueryViewsDaoImpl file : " + AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("queries.xml").getPath());
            return queries;
        }
    }
}
