// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.inviu.ag.channels;

import com.enaikoon.ag.storage.api.entity.Table;
import com.enaikoon.ag.storage.api.store.TableSource;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.TableType;

import java.util.ArrayList;
import java.util.List;

/**
 * The data channels of an app for a user: "appdata_&lt;table id&gt;" for each table of the app's
 * configuration that the company has, and "appdata_&lt;table id&gt;_&lt;userId&gt;" instead for a table
 * with private entries (each user gets only his own).
 */
public final class ChannelGenerator {
    private ChannelGenerator() {
    }

    /** Null when there is no configuration to derive the channels from. */
    public static ChannelSet generate(String appId, String userId, String company, ConfigurationType configuration, TableSource tables) {
        if (configuration == null) return null;
        List<String> channels = new ArrayList<>();
        for (TableType tableType : configuration.getTables()) {
            Table table = tables.getTableByCompanyAndAppIdAndName(company, appId, tableType.getId());
            if (table == null) continue;
            channels.add(table.isPrivateEntries() ? "appdata_" + table.getId() + "_" + userId : "appdata_" + table.getId());
        }
        return new ChannelSet(channels);
    }
}
