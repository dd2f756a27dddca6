/*
 * Runs a batch of inner transactions as one SQLCipher database transaction and tracks its outcome
 * through listener callbacks. Callers add transactions, and each one is stamped with the
 * collection's operation mode. run then prepares the database through the settings accessor,
 * begins a transaction with this object as listener, runs every inner transaction in order, marks
 * success and ends the transaction. On commit, a settings-changed broadcast is sent only if an
 * UPDATE transaction was added; on rollback, onRollback throws.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import android.content.Context;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.ContentProvider.DatabaseHelper;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.OnSettingsDatabaseChangedIntent;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseException;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteTransactionListener;

public class SettingsDatabaseTransactionCollection implements SQLiteTransactionListener {
	private static final String LOG_TAG = SettingsDatabaseTransactionCollection.class.getName();
	
	private final Context context;
	protected final SettingsDatabaseTypes.OperationMode operationMode;
	/**
	 * Static, so the lock in run is shared by every collection instance, which makes their runs
	 * serial.
	 */
	private static Object synchronizeObject = new Object();
	
	private List<SettingsDatabaseInnerTransaction> transactions = null;
    
    protected TransactionState transactionState = TransactionState.NONE;
    
    private boolean isUpdate = false;
    
    private SQLiteDatabase database = null;
    
    public SettingsDatabaseTransactionCollection(final Context context, final SettingsDatabaseTypes.OperationMode operationMode) {
		this.context       = context;
		this.operationMode = operationMode;
		
		transactionState = TransactionState.NONE;
		
		transactions = new LinkedList<SettingsDatabaseInnerTransaction>();
	
		isUpdate = false;
    }
    
    public void addTransaction(final SettingsDatabaseInnerTransaction transaction) {
    	if(transaction == null) {
    		throw new NullPointerException();
    	}
    	
    	transaction.setOperationMode(this.operationMode);
    	transactions.add(transaction);
		// A single UPDATE transaction is enough for onCommit to broadcast.
		if(transaction.getTransactionType() == SettingsDatabaseInnerTransaction.TransactionType.UPDATE) {
			isUpdate = true;
		}
    }
    
    protected void reset() {
    	transactionState = TransactionState.NONE;
    	
    	transactions.clear();
    }
    
    public void run() {
    	synchronized(synchronizeObject)
    	{
	    	final SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
	    	
	    	// run reads the database field after this call, so a successful prepare must leave it
	    	// set, for example through setDatabase. On failure, run returns without running any
	    	// transaction.
	    	boolean success = settingsAccessor.prepareDatabaseTransaction(this);
	    	
	    	if(!success)
	    	{
	    		ManagedLog.v(LOG_TAG, "run() Could not access Database");
	    		database = null;
	    		return;
	    	}
	    	
			try {
				DatabaseHelper.runTaskWithRetry(new Runnable() {
					@Override
					public void run() {
						// Passing this object as listener routes the begin, commit and rollback
						// events to onBegin, onCommit and onRollback.
						database.beginTransactionWithListener(SettingsDatabaseTransactionCollection.this);
					}
				});
		    	try {
			    	// Each inner transaction receives the shared database just before it runs. If
			    	// one throws, setTransactionSuccessful is skipped and the finally block ends
			    	// the transaction unmarked, which rolls the batch back.
			    	for(final SettingsDatabaseInnerTransaction transaction : transactions) {
						transaction.setDatabase(database);
						DatabaseHelper.runTaskWithRetry(new Runnable() {
							@Override
							public void run() {
						    	transaction.run();
							}
						});
			    	}
			    	
					DatabaseHelper.runTaskWithRetry(new Runnable() {
						@Override
						public void run() {
				    		database.setTransactionSuccessful();
						}
					});
		    	} finally {
					DatabaseHelper.runTaskWithRetry(new Runnable() {
						@Override
						public void run() {
				    		database.endTransaction();
						}
					});
		    	}
			} catch (final SettingsDatabaseException e) {
				e.printStackTrace();
				throw e;
			} catch (Exceptions.DatabaseIsLockedException e) {
				e.printStackTrace();
				// A locked database is rethrown as a ROLLBACK_EXCEPTION that keeps the lock error
				// as its cause, so callers see both failure kinds as SettingsDatabaseException.
				throw (SettingsDatabaseException) new SettingsDatabaseException(SettingsDatabaseException.DatabaseExceptionType.ROLLBACK_EXCEPTION).initCause(e);
			} finally
			{
				// Clearing the field means every run has to go through prepareDatabaseTransaction
				// again.
				database = null;
			}
    	}
    }
	
	/**
	 * This method is called when a new transaction is about to start.
	 */
	@Override
	public void onBegin() {
		transactionState = TransactionState.BEGIN;
	}

	/**
	 * This method is called when the transaction succeed.
	 */
	@Override
	public void onCommit() {
		transactionState = TransactionState.COMMIT;
		
		if(isUpdate) {
			final OnSettingsDatabaseChangedIntent onSettingsDatabaseChangedIntent = new OnSettingsDatabaseChangedIntent(context);
			onSettingsDatabaseChangedIntent.broadcast();
		}
	}

	/**
	 * This method is called when the transaction fails.
	 */
	@Override
	public void onRollback() {
		ManagedLog.v(LOG_TAG, "onRollback()");
		
		transactionState = TransactionState.ROLLBACK;
		
		// Throwing here hands the rollback to the caller as a SettingsDatabaseException, after the
		// state has been set to ROLLBACK.
		throw new SettingsDatabaseException(SettingsDatabaseException.DatabaseExceptionType.ROLLBACK_EXCEPTION);
	}

	public final void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}
	
	protected static enum TransactionState {
		NONE,
		BEGIN,
		COMMIT,
		ROLLBACK
	}

}
