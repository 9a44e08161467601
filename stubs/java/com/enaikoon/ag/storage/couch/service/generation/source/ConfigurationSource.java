// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.generation.source;

import java.io.IOException;
import java.io.InputStream;

/** Where the files of a configuration set are read from. */
public interface ConfigurationSource {
    /** The file with the given name, or null when the source has none. */
    InputStream open(String fileName) throws IOException;
}
