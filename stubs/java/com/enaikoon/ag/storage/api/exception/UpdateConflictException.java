// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.exception;

/** The entry changed since the revision the update was based on. */
public class UpdateConflictException extends Exception {
    public UpdateConflictException(String message) {
        super(message);
    }
}
