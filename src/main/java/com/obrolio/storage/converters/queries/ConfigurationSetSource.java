package com.obrolio.storage.converters.queries;

import com.enaikoon.ag.storage.api.entity.ConfigurationSet;

/**
 * Lookup of the configuration-set documents in the "system" database.
 */
public interface ConfigurationSetSource {

    ConfigurationSet getConfigurationSet(String configurationSetId);

    ConfigurationSet getConfigurationSetByAppId(String appId);

    String getConfigurationSetId(String appId);
}
