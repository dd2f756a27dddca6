/*
 * Holds the state that one database step needs and fixes the order in which it is used: call
 * setDatabase and setOperationMode first, then run(). run() stores the subclass's table choice
 * before onRun() can see it.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

import com.allaza.AGEphone.Settings.Database.SettingsDatabaseTypes;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * One step of a SettingsDatabaseTransactionCollection. The collection sets the operation mode and
 * the database, then calls run(), which picks the table for the mode and calls onRun().
 */
public abstract class SettingsDatabaseInnerTransaction
{
	protected SQLiteDatabase database = null;
	/**
	 * Stays null until run() fills it, so subclasses can rely on it only from onRun() onward.
	 */
	protected SettingsDatabaseTypes.DatabaseTable table = null;
	protected SettingsDatabaseTypes.OperationMode operationMode = SettingsDatabaseTypes.OperationMode.NORMAL;
	/**
	 * Subclass constructors overwrite this; a subclass that does not keeps QUERY.
	 */
	protected TransactionType transactionType = TransactionType.QUERY;

	public void setOperationMode(SettingsDatabaseTypes.OperationMode operationMode)
	{
		this.operationMode = operationMode;
	}

	public void setDatabase(SQLiteDatabase database)
	{
		this.database = database;
	}

	public TransactionType getTransactionType()
	{
		return transactionType;
	}

	public void run()
	{
		table = getDatabaseTable();
		onRun();
	}

	protected abstract SettingsDatabaseTypes.DatabaseTable getDatabaseTable();

	protected abstract void onRun();

	public static enum TransactionType {
		QUERY,
		UPDATE
	}
}
