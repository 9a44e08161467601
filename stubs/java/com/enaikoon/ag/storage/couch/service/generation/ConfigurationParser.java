// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.generation;

import com.enaikoon.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.enaikoon.ag.storage.couch.service.generation.exception.ConfigurationParseException;
import com.enaikoon.ag.storage.couch.service.generation.exception.TemplateParseException;
import com.enaikoon.ag.storage.couch.service.generation.source.ConfigurationSource;

import java.io.File;
import java.util.List;

/** Parses an app's configuration.xml. */
public interface ConfigurationParser {
    /** One template per table of the file. */
    List<TableTemplate> parseTableTemplates(File configurationXml) throws TemplateParseException;

    /** The configuration.xml of the source; with {@code validate}, table and column ids must be present and unique. */
    ConfigurationModel parseConfiguration(ConfigurationSource source, boolean validate) throws ConfigurationParseException;
}
