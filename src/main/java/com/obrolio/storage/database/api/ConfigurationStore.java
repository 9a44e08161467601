package com.obrolio.storage.database.api;

import com.enaikoon.ag.storage.api.entity.NamedInputStream;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.ConfigurationType;

import java.io.File;

/**
 * Access to the configuration sets replicated into the "system" database.
 */
public interface ConfigurationStore {

    /**
     * The zip archive attached to the app's configuration set, named "&lt;appId&gt;.zip", or null.
     */
    NamedInputStream getConfigurationSetArchiveById(String appId);

    /**
     * The app's archive written to the configuration-set folder, or null.
     */
    File getAppArchive(String appName);

    /**
     * The id of the app's configuration set, or null.
     */
    String resolveName(String appId);

    /**
     * The parsed configuration.xml of the app's archive, or null.
     */
    ConfigurationType getConfiguration(String appId);
}
