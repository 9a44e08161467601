// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.generation.exception;

/** Table templates that cannot be read or parsed. */
public class TemplateParseException extends Exception {
    public TemplateParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
