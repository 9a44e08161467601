// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.generation.source.file;

import com.enaikoon.ag.storage.couch.service.generation.source.ConfigurationSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The configuration files in a directory. */
public class FileConfigurationSource implements ConfigurationSource {
    private final File root;

    public FileConfigurationSource(File configurationRoot) {
        this.root = configurationRoot;
    }

    @Override
    public InputStream open(String fileName) throws IOException {
        File file = new File(root, fileName);
        return file.isFile() ? new FileInputStream(file) : null;
    }
}
