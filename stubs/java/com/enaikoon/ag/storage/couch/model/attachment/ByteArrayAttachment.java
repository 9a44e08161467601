// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.model.attachment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Content held in memory. */
public class ByteArrayAttachment extends Attachment {
    private final byte[] data;

    public ByteArrayAttachment(byte[] data) {
        this.data = data;
    }

    @Override
    public InputStream openStream() {
        return new ByteArrayInputStream(data);
    }
}
