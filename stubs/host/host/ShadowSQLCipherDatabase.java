/*
 * Host stand-in (Robolectric shadow), not part of the app: SQLCipher's native library (libsqlcipher)
 * is built for Android devices only and can't be loaded here. This shadow keeps the SQLCipher API
 * that the settings database uses and runs each call on a plain SQLite database at the same path
 * (Robolectric's SQLite); the key is not applied, so the file is not encrypted.
 */
package host;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteTransactionListener;

import net.sqlcipher.CursorWrapper;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = SQLiteDatabase.class, isInAndroidSdk = false)
public class ShadowSQLCipherDatabase {

    @RealObject
    private SQLiteDatabase realDatabase;

    private android.database.sqlite.SQLiteDatabase database;

    @Implementation
    protected static void loadLibs(Context context) {
    }

    @Implementation
    protected static void loadLibs(Context context, File workingDir) {
    }

    @Implementation
    protected void openDatabaseInternal(char[] password, SQLiteDatabaseHook hook) {
        if (hook != null) {
            hook.preKey(realDatabase);
        }
        database = android.database.sqlite.SQLiteDatabase.openDatabase(realDatabase.getPath(), null,
                android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY);
        if (hook != null) {
            hook.postKey(realDatabase);
        }
    }

    @Implementation
    protected boolean isOpen() {
        return database != null && database.isOpen();
    }

    @Implementation
    protected boolean isReadOnly() {
        return database.isReadOnly();
    }

    @Implementation
    protected void close() {
        if (database != null) {
            database.close();
        }
    }

    @Implementation
    protected void finalize() {
    }

    @Implementation
    protected int getVersion() {
        return database.getVersion();
    }

    @Implementation
    protected void setVersion(int version) {
        database.setVersion(version);
    }

    @Implementation
    protected void beginTransaction() {
        database.beginTransaction();
    }

    @Implementation
    protected void beginTransactionWithListener(final net.sqlcipher.database.SQLiteTransactionListener listener) {
        database.beginTransactionWithListener(new SQLiteTransactionListener() {
            @Override
            public void onBegin() {
                listener.onBegin();
            }

            @Override
            public void onCommit() {
                listener.onCommit();
            }

            @Override
            public void onRollback() {
                listener.onRollback();
            }
        });
    }

    @Implementation
    protected void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Implementation
    protected void endTransaction() {
        database.endTransaction();
    }

    @Implementation
    protected boolean inTransaction() {
        return database.inTransaction();
    }

    @Implementation
    protected net.sqlcipher.Cursor rawQueryWithFactory(SQLiteDatabase.CursorFactory cursorFactory, String sql,
                                                       String[] selectionArgs, String editTable) {
        // The cursorFactory and editTable are ignored, and the cursor is always this wrapper.
        // SQLCipher builds the cursor with the given factory when there is one.
        return new CursorWrapper(new SQLiteCursor(database.rawQuery(sql, selectionArgs)));
    }

    @Implementation
    protected long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues,
                                        int conflictAlgorithm) {
        try {
            return database.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    @Implementation
    protected int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
                                       int conflictAlgorithm) {
        try {
            return database.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    @Implementation
    protected int delete(String table, String whereClause, String[] whereArgs) {
        // An android.database.SQLException escapes from delete as it is. SQLCipher throws its own
        // net.sqlcipher SQLiteException, which the insert, update and execSQL calls here convert
        // to.
        return database.delete(table, whereClause, whereArgs);
    }

    @Implementation
    protected void execSQL(String sql) {
        try {
            database.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    @Implementation
    protected void execSQL(String sql, Object[] bindArgs) {
        try {
            database.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    @Implementation
    protected void rawExecSQL(String sql) {
        database.rawQuery(sql, null).close();
    }

    /** SQLCipher's cursor type over a plain SQLite cursor. */
    private static class SQLiteCursor extends android.database.CursorWrapper implements net.sqlcipher.Cursor {
        SQLiteCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
