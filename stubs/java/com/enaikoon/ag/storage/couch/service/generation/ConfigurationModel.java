// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.generation;

import com.enaikoon.ag.storage.couch.service.generation.configurationxml.ConfigurationType;

/** The result of parsing a configuration set. */
public class ConfigurationModel {
    private final ConfigurationType configuration;

    public ConfigurationModel(ConfigurationType configuration) {
        this.configuration = configuration;
    }

    public ConfigurationType getConfiguration() {
        return configuration;
    }
}
