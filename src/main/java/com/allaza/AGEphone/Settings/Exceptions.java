/*
 * Groups the exceptions of the settings system under one holder. The checked ones derive from
 * SettingBaseException, which passes a text for the user and a separate internal text on to
 * AGEphoneBasicCheckedException. MissingSettingException is unchecked and carries a single
 * message. Catching SettingBaseException therefore covers the not found, consistency, locked and
 * path errors, but never MissingSettingException.
 */
package com.allaza.AGEphone.Settings;

import com.allaza.AGEphone.BasicExceptions;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;

/**
 * The exceptions of the settings system.
 */
public class Exceptions {

    /**
     * The kinds of consistency failure that callers name when they create a
     * SettingConsistencyException.
     */
    public enum ConsistencyErrorType {
        PATH_IS_DEFINED_MULTIPLE_TIMES,
        UNKNOWN_PATH,
        UNKNOWN_PROFILE_ID
    }

    /**
     * Base of the checked exceptions of the settings system.
     */
    public static class SettingBaseException extends BasicExceptions.AGEphoneBasicCheckedException {

        private static final long serialVersionUID = 1L;

        public SettingBaseException(String userErrorDescription, String internalErrorDescription) {
            super(userErrorDescription, internalErrorDescription);
        }

        /**
         * Builds a settings exception from any basic checked exception; the subclasses' wrapping
         * constructors go through this one.
         */
        public SettingBaseException(BasicExceptions.AGEphoneBasicCheckedException otherException) {
            super(otherException);
        }
    }

    /**
     * A setting is read or written that has no definition or no stored value.
     */
    public static class SettingNotFoundException extends SettingBaseException {

        private static final long serialVersionUID = 1L;

        public SettingNotFoundException(UniqueKey uniqueKey, String userErrorDescription, String internalErrorDescription) {
            super(userErrorDescription, internalErrorDescription);
        }

        /**
         * Wraps another settings exception so it can be thrown again as a not found error.
         */
        public SettingNotFoundException(SettingBaseException otherException) {
            super(otherException);
        }
    }

    /**
     * The stored settings contradict each other or their definitions.
     */
    public static class SettingConsistencyException extends SettingBaseException {

        private static final long serialVersionUID = 1L;

        public SettingConsistencyException(String userErrorDescription, String internalErrorDescription) {
            super(userErrorDescription, internalErrorDescription);
        }

        public SettingConsistencyException(ConsistencyErrorType consistencyErrorType, String userErrorDescription, String internalErrorDescription) {
            super(userErrorDescription, internalErrorDescription);
        }
    }

    /**
     * A setting that has to be defined is missing from the definitions.
     */
    public static class MissingSettingException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * Takes a single message, with no separate user text as the checked exceptions have.
         */
        public MissingSettingException(String message) {
            super(message);
        }
    }

    /**
     * The settings database is locked by another operation.
     */
    public static class DatabaseIsLockedException extends SettingBaseException {

        private static final long serialVersionUID = 1L;

        /**
         * The same message serves as both the user description and the internal description.
         */
        public DatabaseIsLockedException(String message) {
            super(message, message);
        }
    }
}
