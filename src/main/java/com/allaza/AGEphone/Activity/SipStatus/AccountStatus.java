/*
 * Holds the current set of AccountData records in the GenericGroupStatus base and moves them
 * between components through Intent extras. Each extra is a parallel array with one field per key.
 * writeToIntent flattens getData() into these arrays plus an "accountCount" extra. readFromIntent
 * validates every extra and rebuilds the records, and updateStatus(Intent) feeds that result into
 * the base update. hasRegistration and isRegistered answer questions by scanning the stored
 * records.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import android.content.Intent;

import com.allaza.AGEphone.Helper.ManagedLog;

import java.io.Serializable;
import java.security.InvalidParameterException;

public class AccountStatus extends GenericGroupStatus<AccountData> implements Serializable {
	
	/**
	 * Returns a fresh zero-length AccountData array, giving the generic base a correctly typed
	 * empty array.
	 */
	@Override
	AccountData[] createEmptyDataArray() {
		return new AccountData[0];
	}

	private static final String LOG_TAG = "AccountStatus";
	
    private static final long serialVersionUID = -6911566649651257588L;

	@Override
	public void reset()
	{
		super.reset();
	}

	
	/**
	 * otherStatus must be non-null; its record array is handed straight to the base update.
	 */
	public void update(AccountStatus otherStatus)
	{
		super.updateStatus(otherStatus.data);
	}


	/**
	 * readFromIntent throws before super.updateStatus runs, so a malformed intent leaves the
	 * stored records unchanged.
	 */
	public void updateStatus(Intent intent) throws InvalidParameterException
	{
		AccountData[] data = readFromIntent(intent);
		
		super.updateStatus(data);
	}

	
	public boolean hasRegistration() {
		// True if any account has a registration; an empty record array gives false.
		for (AccountData accountData : data)
			if (accountData.hasRegistration())
				return true;
		
		return false;
	}
	
	
	public boolean isRegistered() {
		// An account counts only if it has a registration and its status equals
		// ACCOUNT_STATE_REGISTERED. The scan stops at the first match, and an empty array gives
		// false.
		for (AccountData accountData : data)
			if (accountData.hasRegistration())
			if (accountData.getStatus() == SipTypes.ACCOUNT_STATE_REGISTERED)
				return true;
		
		return false;
	}
	
	
	public void PrintToLog()
	{
		final String indentation = "  ";

		ManagedLog.d(LOG_TAG, "Printing account status : ");
		
		// count comes from the base class. When it is zero a single line is logged; otherwise
		// accounts are numbered from 1 and their fields are indented twice.
		if (count == 0)
		{
			ManagedLog.d(LOG_TAG, indentation + "no accounts present");
		}
		else
		{
			for (int i = 0; i < data.length; i++)
			{
				ManagedLog.d(LOG_TAG, indentation + String.format("Printing %d. account : ", i + 1));
				
				AccountData accountData = data[i];
				
				accountData.PrintToLog(indentation + indentation);
			}
		}
	}

	
	/**
	 * Index i in every array belongs to the same account. For example, two records give arrays of
	 * length 2 and an accountCount of 2.
	 */
	public void writeToIntent(Intent intent) {		
		AccountData[] data = getData();
		
	    int accountCount = data.length;
	    
	    int[] accountIds = new int[accountCount];
	    boolean[] isDefault = new boolean[accountCount];
		String[] accountUri = new String[accountCount];
		boolean[] hasRegistration = new boolean[accountCount];
		int[] expires = new int[accountCount];
		int[] status = new int[accountCount];
		int[] registrationLastError = new int[accountCount];
		String[] statusText = new String[accountCount];
		boolean[] onlineStatus = new boolean[accountCount];
		String[] onlineStatusText = new String[accountCount];
		
	    for (int i = 0; i < accountCount; i++)
	    {
	    	accountIds[i] = data[i].getAccountId();
	    	isDefault[i] = data[i].IsDefault();
	    	accountUri[i] = data[i].getAccountUri();
	    	hasRegistration[i] = data[i].hasRegistration();
	    	expires[i] = data[i].getExpires();
	    	status[i] = data[i].getStatus();
	    	registrationLastError[i] = data[i].getRegistrationLastError();
	    	statusText[i] = data[i].getStatusText();
	    	onlineStatus[i] = data[i].getOnlineStatus();
	    	onlineStatusText[i] = data[i].getOnlineStatusText();
	    }
	    
	    writeToIntent(intent, accountCount, accountIds, isDefault, accountUri,
	    		hasRegistration, expires, status, registrationLastError,
	    		statusText, onlineStatus, onlineStatusText);
	}


	/**
	 * These keys must match the ones read in readFromIntent. Array lengths are not checked here,
	 * and being static it can be called with arrays built without an AccountStatus instance.
	 */
	public static void writeToIntent(Intent intent, int accountCount,
			int[] accountIds, boolean[] isDefault, String[] accountUri,
			boolean[] hasRegistration, int[] expires, int[] status,
			int[] registrationLastError, String[] statusText,
			boolean[] onlineStatus, String[] onlineStatusText) {

	    intent.putExtra("accountCount", accountCount);
	    intent.putExtra("accountIds", accountIds);
	    intent.putExtra("isDefault", isDefault);
	    intent.putExtra("accountUri", accountUri);
	    intent.putExtra("hasRegistration", hasRegistration);
	    intent.putExtra("expires", expires);
	    intent.putExtra("status", status);
	    intent.putExtra("registrationLastError", registrationLastError);
	    intent.putExtra("statusText", statusText);
	    intent.putExtra("onlineStatus", onlineStatus);
	    intent.putExtra("onlineStatusText", onlineStatusText);
	}
	
	
	public static AccountData[] readFromIntent(Intent intent) throws InvalidParameterException
	{
		// A null intent is reported as InvalidParameterException, not a NullPointerException.
		if (intent == null)
			throw new InvalidParameterException("Null pointer was passed");
		
	    // -1 is the default that marks a missing count. Any other stored value, including 0, is
	    // accepted, and 0 yields an empty array.
	    int accountCount = intent.getIntExtra("accountCount", -1);

	    if (accountCount == -1)
	    	throw new InvalidParameterException("Intent does not contain required data (accountCount)");
	    
	    AccountData[] data = new AccountData[accountCount];
	    
	    int[] accountIds = intent.getIntArrayExtra("accountIds");

	    if (accountIds == null)
	    	throw new InvalidParameterException(String.format("Intent does not contain required data (accountIds)"));

	    boolean[] isDefault = intent.getBooleanArrayExtra("isDefault");

	    if (isDefault == null)
	    	throw new InvalidParameterException(String.format("Intent does not contain required data (isDefault)"));
	    
	    String[] accountUri = intent.getStringArrayExtra("accountUri");

	    if (accountUri == null)
	    	throw new InvalidParameterException(String.format("Intent does not contain required data (accountUri)"));

	    boolean[] hasRegistration = intent.getBooleanArrayExtra("hasRegistration");

	    if (hasRegistration == null)
	    	throw new InvalidParameterException(String.format("Intent does not contain required data (hasRegistration)"));

	    int[] expires = intent.getIntArrayExtra("expires");

	    if (expires == null)
	    	throw new InvalidParameterException(String.format("Intent does not contain required data (expires)"));

	    int[] status = intent.getIntArrayExtra("status");

	    if (status == null)
	    	throw new InvalidParameterException(String.format("Intent does not contain required data (status)"));

	    int[] registrationLastError = intent.getIntArrayExtra("registrationLastError");

	    if (registrationLastError == null)
	    	throw new InvalidParameterException(String.format("Intent does not contain required data (registrationLastError)"));

	    String[] statusText = intent.getStringArrayExtra("statusText");

	    if (statusText == null)
	    	throw new InvalidParameterException(String.format("Intent does not contain required data (statusText)"));

	    boolean[] onlineStatus = intent.getBooleanArrayExtra("onlineStatus");

	    if (onlineStatus == null)
	    	throw new InvalidParameterException(String.format("Intent does not contain required data (onlineStatus)"));

	    String[] onlineStatusText = intent.getStringArrayExtra("onlineStatusText");

	    if (onlineStatusText == null)
	    	throw new InvalidParameterException(String.format("Intent does not contain required data (onlineStatusText)"));
	    
	    // Arrays shorter than accountCount throw while indexing and are reported as "Wrong array
	    // size". For example, accountCount 3 with two accountIds fails at i = 2. Longer arrays are
	    // accepted, and their extra entries are ignored.
	    try
	    {
		    for (int i = 0; i < accountCount; i++)
			    data[i] = new AccountData(accountIds[i], isDefault[i], accountUri[i],
			    		hasRegistration[i], expires[i], status[i], registrationLastError[i],
			    		statusText[i], onlineStatus[i], onlineStatusText[i]);
		}
		catch (IndexOutOfBoundsException exception)
		{
			throw new InvalidParameterException("Wrong array size");
		}
	    
	    return data;
	}
}
