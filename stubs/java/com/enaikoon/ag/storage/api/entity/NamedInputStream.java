// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity;

import java.io.FilterInputStream;
import java.io.InputStream;

/** The content of a stored file together with its file name. */
public class NamedInputStream extends FilterInputStream {
    private final String name;

    public NamedInputStream(String name, InputStream content) {
        super(content);
        this.name = name;
    }

    public String getName() { return name; }
}
