// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.exception;

/** An entry that breaks a column rule; {@code type} names the rule, {@code details} the field(s). */
public class ValidationException extends Exception {
    public enum Type { REQUIRED, DATA_TYPE, UNKNOWN_FIELD, INVALID }

    private final Type type;
    private final Object details;

    public ValidationException(Type type, Object details) {
        super(type + ": " + details);
        this.type = type;
        this.details = details;
    }

    public Type getType() { return type; }
    public Object getDetails() { return details; }
}
