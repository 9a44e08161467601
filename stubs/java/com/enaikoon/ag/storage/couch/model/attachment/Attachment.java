// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.model.attachment;

import java.io.IOException;
import java.io.InputStream;

/** The binary content of a file field to store. */
public abstract class Attachment {
    public abstract InputStream openStream() throws IOException;
}
