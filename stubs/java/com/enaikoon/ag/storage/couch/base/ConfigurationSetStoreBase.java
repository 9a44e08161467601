// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.base;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.enaikoon.ag.storage.api.entity.ConfigurationSet;
import com.enaikoon.ag.storage.api.entity.NamedInputStream;
import com.enaikoon.ag.storage.couch.service.generation.ConfigurationParserImpl;
import com.enaikoon.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.enaikoon.ag.storage.couch.service.generation.exception.ConfigurationParseException;
import com.enaikoon.ag.storage.couch.service.generation.source.ZipConfigurationSource;

import java.io.IOException;

/**
 * Base of the store of configuration-set documents. A set's archive ("&lt;appId&gt;.zip", or the
 * set's {@code filename}) is an attachment of its document.
 */
public abstract class ConfigurationSetStoreBase {
    protected final QueryExecutor queryExecutor;

    protected ConfigurationSetStoreBase(QueryExecutor queryExecutor) {
        this.queryExecutor = queryExecutor;
    }

    public abstract ConfigurationSet getConfigurationSet(String configurationSetId);

    public abstract ConfigurationSet getConfigurationSetByAppId(String appId);

    public abstract String getConfigurationSetId(String appId);

    /** The archive of the app's configuration set, named by its file name; null when there is none. */
    public NamedInputStream getConfigurationSetArchive(String appId) {
        ConfigurationSet set = getConfigurationSetByAppId(appId);
        if (set == null) return null;
        Document document = queryExecutor.getDatabase().getExistingDocument(set.getId());
        if (document == null) return null;
        String name = set.getFilename() != null ? set.getFilename() : appId + ".zip";
        com.couchbase.lite.Attachment attachment = document.getCurrentRevision().getAttachment(name);
        if (attachment == null) return null;
        try {
            return new NamedInputStream(name, attachment.getContent());
        } catch (CouchbaseLiteException e) {
            return null;
        }
    }

    /** The configuration.xml of the app's configuration set, parsed; null when the set has no archive. */
    public ConfigurationType getConfiguration(String appId) throws ConfigurationParseException {
        NamedInputStream archive = getConfigurationSetArchive(appId);
        if (archive == null) return null;
        try (NamedInputStream in = archive) {
            return new ConfigurationParserImpl().parseConfiguration(new ZipConfigurationSource(in), false).getConfiguration();
        } catch (IOException e) {
            throw new ConfigurationParseException("Cannot read the configuration set of " + appId, e);
        }
    }
}
