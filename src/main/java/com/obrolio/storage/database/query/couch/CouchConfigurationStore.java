package com.obrolio.storage.database.query.couch;

import com.enaikoon.ag.storage.api.entity.ConfigurationSet;
import com.enaikoon.ag.storage.api.entity.NamedInputStream;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.enaikoon.ag.storage.couch.service.generation.exception.ConfigurationParseException;
import com.obrolio.files.AppFiles;
import com.obrolio.logging.Logger;
import com.obrolio.storage.couch.ConfigurationSetStore;
import com.obrolio.storage.database.api.ConfigurationStore;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The configuration sets replicated into the "system" database: their archives and their parsed
 * configuration.xml.
 */
public class CouchConfigurationStore implements ConfigurationStore {

    private static final String TAG = "com.obrolio.storage.a.c.a.a";

    private final ConfigurationSetStore configurationSetStore;

    public CouchConfigurationStore(ConfigurationSetStore configurationSetStore) {
        this.configurationSetStore = configurationSetStore;
    }

    /**
     * The archive of the configuration set with the given id; an app id is taken as well.
     */
    @Override
    public NamedInputStream getConfigurationSetArchiveById(String id) {
        if (id == null) {
            return null;
        }
        ConfigurationSet set = configurationSetStore.getConfigurationSet(id);
        return configurationSetStore.getConfigurationSetArchive(set != null && set.getAppId() != null ? set.getAppId() : id);
    }

    /**
     * Writes the app's archive to the configuration-set folder. Without one in the database, the
     * file where it will go (its replication writes it there) is returned as it is.
     */
    @Override
    public File getAppArchive(String appName) {
        NamedInputStream archive = configurationSetStore.getConfigurationSetArchive(appName);
        if (archive == null) {
            Logger.log(Logger.LogGroup.DATABASE, TAG, "No configuration set archive for " + appName);
            return new File(AppFiles.INSTANCE.getConfigSetsDirectory(), appName + ".zip");
        }
        File file = new File(AppFiles.INSTANCE.getConfigSetsDirectory(), archive.getName());
        try (NamedInputStream in = archive) {
            FileUtils.copyInputStreamToFile(in, file);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String resolveName(String appId) {
        return configurationSetStore.getConfigurationSetId(appId);
    }

    @Override
    public ConfigurationType getConfiguration(String appId) {
        try {
            return configurationSetStore.getConfiguration(appId);
        } catch (ConfigurationParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
