// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.utils;

import java.io.InputStream;

/** Scales an image to fit within the given bounds before it is stored. */
public interface ImageResizer {
    /** The image encoded as PNG for extension "png", else as JPEG. */
    InputStream resize(InputStream input, String extension, int maxWidth, int maxHeight);
}
