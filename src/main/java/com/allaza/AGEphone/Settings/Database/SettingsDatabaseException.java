/*
 * Pairs an unchecked exception with a DatabaseExceptionType, so callers can tell a rollback
 * failure from a consistency failure through getDatabaseExceptionType() and need not parse the
 * message, which always begins with the type's name.
 */
package com.allaza.AGEphone.Settings.Database;

/**
 * Unchecked, because it is also raised from the transaction listener's onRollback().
 */
public class SettingsDatabaseException extends RuntimeException
{
    private static final long serialVersionUID = 7308561542238001862L;

    public enum DatabaseExceptionType
    {
        ROLLBACK_EXCEPTION,
        CONSISTENCY_EXCEPTION
    }

    private final DatabaseExceptionType databaseExceptionType;

    public SettingsDatabaseException(DatabaseExceptionType databaseExceptionType)
    {
        super(databaseExceptionType.toString());

        this.databaseExceptionType = databaseExceptionType;
    }

    public SettingsDatabaseException(DatabaseExceptionType databaseExceptionType, String format, Object... args)
    {
        // For example, CONSISTENCY_EXCEPTION with format "%d rows" and argument 3 gives the
        // message "CONSISTENCY_EXCEPTION: 3 rows".
        super(databaseExceptionType.toString() + ": " + String.format(format, args));

        this.databaseExceptionType = databaseExceptionType;
    }

    public DatabaseExceptionType getDatabaseExceptionType()
    {
        return databaseExceptionType;
    }
}
