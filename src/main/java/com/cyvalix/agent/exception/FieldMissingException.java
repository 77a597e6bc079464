package com.cyvalix.agent.exception;

/**
 * Thrown when a value needed to go on (a JSON key, a table name, a part of a query) is missing.
 */
public class FieldMissingException extends Exception {

    public FieldMissingException(String field) {
        super(field);
    }

    /**
     * The hint tells the caller how to supply the missing field.
     */
    public FieldMissingException(String field, String hint) {
        // The hint is appended with no separator, so it should begin with its own space or
        // punctuation.
        super(field + hint);
    }
}
