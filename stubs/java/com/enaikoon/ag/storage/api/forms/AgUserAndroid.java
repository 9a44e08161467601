// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.forms;

import com.enaikoon.ag.storage.api.entity.Action;
import com.enaikoon.ag.storage.api.entity.AgUser;
import com.enaikoon.ag.storage.api.entity.Table;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The server's account record of the signed-in user (GET api/ag/user): the apps he may use, where
 * his data syncs, his upload quotas and his roles. {@code id} carries an error marker
 * ("Error_ACCOUNTDISABLED", ...) on a user built for a refused request; it is not the user id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgUserAndroid extends AgUser {
    private String id;
    private List<AgAppAndroid> applications = new ArrayList<>();
    private ReplicationDetails replicationDetails;
    private UserLimitsAndroid userLimits = new UserLimitsAndroid();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public List<AgAppAndroid> getApplications() { return applications; }
    public void setApplications(List<AgAppAndroid> applications) { this.applications = applications; }
    public ReplicationDetails getReplicationDetails() { return replicationDetails; }
    public void setReplicationDetails(ReplicationDetails replicationDetails) { this.replicationDetails = replicationDetails; }
    public UserLimitsAndroid getUserLimits() { return userLimits; }
    public void setUserLimits(UserLimitsAndroid userLimits) { this.userLimits = userLimits == null ? new UserLimitsAndroid() : userLimits; }

    /** True when the table sets no rights, or one of the user's roles has the action on it. */
    public boolean hasAccessToTable(Action action, Table table) {
        if (table == null) return false;
        if (table.getRights().isEmpty()) return true;
        for (String role : getRoles()) {
            List<Action> actions = table.getRights().get(role);
            if (actions != null && actions.contains(action)) return true;
        }
        return false;
    }

    /** Table access, and on a table with private entries only the entries the user created. */
    public boolean hasAccessToEntry(Action action, Table table, Map<String, Object> entry) {
        if (table == null) return true;
        if (!hasAccessToTable(action, table)) return false;
        Object owner = entry == null ? null : entry.get("$createdBy");
        return !table.isPrivateEntries() || owner == null || owner.toString().equals(getUserId());
    }

    public boolean hasCreateEntryAccess(Table table) {
        return hasAccessToTable(Action.CREATE, table);
    }

    @Override
    public String toString() {
        return "AgUserAndroid{userId=" + getUserId() + ", userName=" + getUserName() + ", company=" + getCompany()
                + ", id=" + id + ", roles=" + getRoles() + ", applications=" + applications.size()
                + ", replicationUrl=" + (replicationDetails == null ? null : replicationDetails.getUrl()) + "}";
    }
}
