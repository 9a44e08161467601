package com.obrolio.storage.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * One &lt;replicationFilter&gt; or &lt;purgeFilter&gt; entry of configuration.xml: the app it
 * belongs to, the stored ids of its tables and its condition ("a AND b OR c").
 */
public class ConfigurationEntry {

    private String id;
    private String appId;
    private List<String> tableIds;
    private String condition;

    public ConfigurationEntry() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getTableIds() {
        return tableIds;
    }

    public void setTableIds(ArrayList<String> tableIds) {
        this.tableIds = tableIds;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
