/*
 * Base for write transactions. The constructor marks the transaction as UPDATE and stores the
 * update type, and onRun dispatches to updateValues, updateDefaults or delete according to that
 * type.
 */
package com.allaza.AGEphone.Settings.Database.Transaction;

public abstract class SettingsDatabaseUpdateTransaction extends SettingsDatabaseInnerTransaction {
	protected UpdateType updateType;
	protected String targetValueColumn = "";
	
	public SettingsDatabaseUpdateTransaction(UpdateType updateType) {
		super();
		if(updateType == null)
			throw new NullPointerException("null value in contructor"); 
    	transactionType = TransactionType.UPDATE;
    	setUpdateType(updateType);
	}
	
	protected abstract String getTargetColumn();
	
	protected void setUpdateType(final UpdateType updateType) {
		this.updateType = updateType;
		// getTargetColumn is called from the constructor, before subclass fields are assigned, so
		// implementations must not read them. The ones shown return a constant.
		targetValueColumn = getTargetColumn();
	}

	@Override
	protected void onRun() {
		switch(updateType) {
			case UPDATE_VALUES: {
				updateValues();
				break;
			}
			case UPDATE_DEFAULTS: {
				updateDefaults();
				break;
			}
			case DELETE:
			{
				delete();
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	protected abstract void updateValues();
	
	protected abstract void updateDefaults();
	
	protected abstract void delete();
	
	public static enum UpdateType {
		UPDATE_VALUES,
		UPDATE_DEFAULTS,
		DELETE
	}
}
