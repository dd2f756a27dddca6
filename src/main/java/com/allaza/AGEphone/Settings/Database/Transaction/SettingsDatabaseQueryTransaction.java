/*
 * Marks a step as a read and sends run() on to query(); after run() the caller collects the filled
 * resultCollection with getResult().
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

/**
 * Base for read transactions. Subclasses create resultCollection in their constructor and fill it
 * in query().
 */
public abstract class SettingsDatabaseQueryTransaction<T> extends SettingsDatabaseInnerTransaction
{
	protected T resultCollection;

	public SettingsDatabaseQueryTransaction()
	{
		transactionType = TransactionType.QUERY;
	}

	public T getResult()
	{
		return resultCollection;
	}

	@Override
	protected void onRun()
	{
		query();
	}

	protected abstract void query();
}
