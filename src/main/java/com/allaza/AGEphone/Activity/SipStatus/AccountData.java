/*
 * A serializable snapshot of one SIP account's registration and online state, keyed by an account
 * id held in the SipGroup base. The constructor stores every value once and derives a bare domain
 * from the account URI, with no setters afterwards. PrintToLog writes each field as a separate
 * debug line under a caller-supplied indentation.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import com.allaza.AGEphone.Helper.ManagedLog;

import java.io.Serializable;

public class AccountData extends SipGroup implements Serializable {
    private static final String LOG_TAG = "AccountData";
    private static final long serialVersionUID = -7668259238878262313L;


	public AccountData(int accountId, boolean isDefault, String accountUri,
			boolean hasRegistration, int expires, int status,
			int registrationLastError, String statusText, boolean onlineStatus,
			String onlineStatusText) {
		super(accountId);

		this.isDefault = isDefault;
		this.accountUri = accountUri;
		this.hasRegistration = hasRegistration;
		this.expires = expires;
		this.status = status;
		this.registrationLastError = registrationLastError;
		this.statusText = statusText;
		this.onlineStatus = onlineStatus;
		this.onlineStatusText = onlineStatusText;

		accountDomain = "";

		String temp = accountUri;

		// cut off sip:
		int position_sip = temp.indexOf("sip:");
		// The length check leaves a URI ending exactly in "sip:" unchanged instead of cutting it
		// to an empty string. Without "sip:" the text is kept as is.
		if (position_sip >= 0 && position_sip + 4 < temp.length())
			temp = temp.substring(position_sip + 4);

		// cut off username
		int position_at = temp.indexOf('@');
		// With no '@', the whole remaining text is treated as the domain. A trailing '@' is
		// likewise left in place rather than producing an empty domain.
		if (position_at >= 0 && position_at + 1 < temp.length())
			temp = temp.substring(position_at + 1);

		// cut off port
		int position_colon = temp.indexOf(':');
		// Requires the colon past index 0, so a leading colon is never cut down to an empty
		// domain.
		if (position_colon > 0)
			temp = temp.substring(0, position_colon);

		accountDomain = temp;
	}
	
	public void PrintToLog(final String indentation)
	{
		ManagedLog.d(LOG_TAG, indentation + String.format("accountId : %d", id));
		ManagedLog.d(LOG_TAG, indentation + String.format("isDefault : %b", isDefault));
		ManagedLog.d(LOG_TAG, indentation + String.format("accountUri : %s", accountUri));
		ManagedLog.d(LOG_TAG, indentation + String.format("hasRegistration : %b", hasRegistration));
		ManagedLog.d(LOG_TAG, indentation + String.format("expires : %d", expires));		
		ManagedLog.d(LOG_TAG, indentation + String.format("status : %d", status));
		ManagedLog.d(LOG_TAG, indentation + String.format("registrationLastError : %d", registrationLastError));
		ManagedLog.d(LOG_TAG, indentation + String.format("statusText : %s", statusText));
		ManagedLog.d(LOG_TAG, indentation + String.format("onlineStatus : %b", onlineStatus));
		ManagedLog.d(LOG_TAG, indentation + String.format("onlineStatusText : %s", onlineStatusText));			
	}

	public int getAccountId() {
		// The account id lives in the SipGroup base, set through super(accountId).
		return super.getId();
	}

	public boolean IsDefault() {
		return isDefault;
	}

	public String getAccountUri() {
		return accountUri;
	}

	public String getAccountDomain() {
		return accountDomain;
	}

	public boolean hasRegistration() {
		return hasRegistration;
	}

	public int getExpires() {
		return expires;
	}

	public int getStatus() {
		return status;
	}

	public int getRegistrationLastError() {
		return registrationLastError;
	}

	public String getStatusText() {
		return statusText;
	}

	public boolean getOnlineStatus() {
		return onlineStatus;
	}

	public String getOnlineStatusText() {
		return onlineStatusText;
	}

	/**
	 * Filled in only by the constructor; accountDomain is derived from accountUri there and is not
	 * set independently.
	 */
	protected boolean isDefault;
	protected String accountUri;
	protected String accountDomain;
	protected boolean hasRegistration;
	protected int expires;
	protected int status;
	protected int registrationLastError;
	protected String statusText;
	protected boolean onlineStatus;
	protected String onlineStatusText; 
}
