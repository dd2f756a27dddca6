/*
 * Groups the app's nested exception types; StartupException reports a component that was set up in
 * a way it cannot work with, and builds its message with String.format.
 */
package com.allaza.AGEphone.Helper;

public class Exceptions {

    /**
     * Thrown when a component finds itself set up in a way it cannot work with.
     */
    public static class StartupException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * The format and arguments go straight to String.format, so a format that does not match
         * the arguments throws IllegalFormatException here instead of creating the exception.
         */
        public StartupException(String format, Object... args) {
            super(String.format(format, args));
        }
    }
}
