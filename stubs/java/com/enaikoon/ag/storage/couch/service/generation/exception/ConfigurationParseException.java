// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.couch.service.generation.exception;

/** A configuration that cannot be read or parsed. */
public class ConfigurationParseException extends Exception {
    public ConfigurationParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
