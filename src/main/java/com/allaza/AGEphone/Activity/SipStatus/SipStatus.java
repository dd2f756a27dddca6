/*
 * Gathers general, account, call and park status into one object, which it passes between
 * components as a Parcelable by serializing itself whole. Each Intent-based update parses one
 * section and replaces it, then logs the full status in debug builds. update(SipStatus) copies the
 * four sections from another instance in turn.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.UserInterface.TopAnimator.MockCallDataProvider;

import java.io.Serializable;
import java.security.InvalidParameterException;

public class SipStatus implements Parcelable, Serializable {
	// don't forget to update LOG_TAG when renaming class
	private final static String LOG_TAG = "SipStatus";
	private static final long serialVersionUID = -7158588729066622810L;

	protected GeneralStatus generalStatus;
	protected AccountStatus accountStatus;
	protected CallStatus callStatus;
    protected SipParkStatus parkStatus;

	public SipStatus() {
		this.generalStatus = new GeneralStatus();
		this.accountStatus = new AccountStatus();
		this.callStatus = new CallStatus();
        this.parkStatus = new SipParkStatus();
	}

	public void reset() {
		this.generalStatus.reset();
		this.accountStatus.reset();
		this.callStatus.reset();
        this.parkStatus.reset();
	}

	/**
	 * data and each of its four sections must be non-null, since every section's update
	 * dereferences its argument.
	 */
	public void update(SipStatus data) {
		this.generalStatus.update(data.generalStatus);
		this.accountStatus.update(data.accountStatus);
		this.callStatus.update(data.callStatus);
        this.parkStatus.update(data.parkStatus);
	}

	public void updateGeneralStatus() {
		this.generalStatus.updateStatus();
	}

	public void updateAccountStatus(Intent intent) throws InvalidParameterException {
		this.accountStatus.updateStatus(intent);
		
		if (AGEphoneProfile.isDebug()) {
			PrintToLog();
		}
	}

    public void updateAccountStatus(AccountData[] data) {
        this.accountStatus.updateStatus(data);
    }

	public void updateCallStatus(Intent intent) throws InvalidParameterException  {
		this.callStatus.update(CallStatus.readFromIntent(intent));
		
		if (AGEphoneProfile.isDebug()) {
			PrintToLog();
		}
	}
	
	public void updateParkStatus(Intent intent) throws InvalidParameterException  {
		// readFromIntent throws before update runs, so bad park data leaves the current park
		// status unchanged and skips the debug log.
		this.parkStatus.update(SipParkStatus.readFromIntent(intent));

		if (AGEphoneProfile.isDebug()) {
			PrintToLog();
		}

	}

	public AccountData getAccountData(int accountId) {
		return this.accountStatus.getData(accountId);
	}

	public CallDataProvider getCallData(int callId) {
		CallDataProvider result = this.callStatus.getData(callId);
		// Unknown call ids give a MockCallDataProvider instead of null, so callers such as
		// ConversationData can test isValid() rather than check for null.
		if (result == null) result = new MockCallDataProvider();
		return result;
	}
	
	public void PrintToLog() {
		generalStatus.PrintToLog();
		accountStatus.PrintToLog();
		callStatus.PrintToLog();
        parkStatus.PrintToLog();
	}

	public AccountStatus getAccountStatus() {
		return accountStatus;
	}
	
	public CallStatus getCallStatus() {
		return callStatus;
	}

    public SipParkStatus getParkStatus() {
        return parkStatus;
    }

	/**
	 * For Parcelling support
	 */
	public static final Parcelable.Creator<SipStatus> CREATOR = new Parcelable.Creator<SipStatus>() {
        public SipStatus[] newArray(int size) {
            return new SipStatus[size];
        }
        
        public SipStatus createFromParcel(Parcel in) {
        	// Reads back the Serializable written by writeToParcel; the cast depends on that
        	// pairing.
        	return (SipStatus) in.readSerializable();
        }
	};
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * For Parcelling support
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Sends the whole object graph, all four sections included, through Java serialization;
		// the transient base id maps are rebuilt by GenericGroupStatus.readObject on the receiving
		// side.
		dest.writeSerializable(this);
	}	
}
