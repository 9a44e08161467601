// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.generation.source;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The configuration files in a configuration-set archive, found by name in any folder ("settings/configuration.xml"). */
public class ZipConfigurationSource implements ConfigurationSource {
    private final Map<String, byte[]> files = new HashMap<>();

    public ZipConfigurationSource(InputStream archive) throws IOException {
        ZipInputStream zip = new ZipInputStream(archive);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (!entry.isDirectory()) {
                String name = entry.getName();
                files.put(name.substring(name.lastIndexOf('/') + 1), IOUtils.toByteArray(zip));
            }
        }
    }

    @Override
    public InputStream open(String fileName) {
        byte[] content = files.get(fileName);
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
