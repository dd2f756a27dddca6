/*
 * Checked exception, so callers must handle an object that is not available yet or any more.
 */
package com.allaza.AGEphone.Helper;

/**
 * Thrown when an object that is asked for is not available (yet or any more).
 */
public class ObjectNotAccessibleException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectNotAccessibleException() {
        super();
    }

    public ObjectNotAccessibleException(String message) {
        super(message);
    }
}
