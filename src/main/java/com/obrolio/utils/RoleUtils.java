package com.obrolio.utils;

import com.enaikoon.ag.storage.api.entity.Action;
import com.enaikoon.ag.storage.api.entity.Table;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.converters.DatabaseManager;

/**
 * Role checks of the signed-in user against the running app's tables.
 */
public class RoleUtils {

    /**
     * Whether one of the user's roles lets them read a table of the running app (a table that
     * sets no rights is open to every role). Until the app's tables are loaded nothing restricts
     * the user.
     */
    public static boolean hasMatchingRole(AgUserAndroid user) {
        if (user == null) {
            return false;
        }
        String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        boolean appHasTables = false;
        for (Table table : DatabaseManager.tables.values()) {
            if (appId.equals(table.getAppId())) {
                appHasTables = true;
                if (user.hasAccessToTable(Action.READ, table)) {
                    return true;
                }
            }
        }
        return !appHasTables;
    }
}
