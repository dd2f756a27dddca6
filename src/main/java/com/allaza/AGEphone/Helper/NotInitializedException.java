/*
 * Unchecked exception for a singleton used before initialization, with or without a message.
 */
package com.allaza.AGEphone.Helper;

/**
 * Thrown when a singleton is used before it was initialized.
 */
public class NotInitializedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotInitializedException() {
        super();
    }

    public NotInitializedException(String message) {
        super(message);
    }
}
