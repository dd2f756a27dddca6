/*
 * Describes the remote party of a call: the SIP URIs kept by the UserInfo base, the
 * P-Asserted-Identity URI, the dialed number and two filtered user ids. Both filtered ids are
 * filled lazily: when empty, CallInfoUtils.selectRemoteUriToUse picks a URI from this object and
 * its user id is cached, the lookup variant first passing through applyCharacterFilter. printToLog
 * reads through those getters and so can fill the caches, and clone copies the current field
 * references into a new instance.
 */
package com.allaza.AGEphone.Activity.Data.CallHistory;

import android.text.TextUtils;

import com.allaza.AGEphone.Activity.SipStatus.ParsedSipUri;
import com.allaza.AGEphone.Helper.CallInfoUtils;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.io.Serializable;

public class RemoteUserInfo extends UserInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = -2909551324533863385L;
	private ParsedSipUri pAssertedIdentity;
	private String dialedNumber;
	private String filteredRemoteUserIdForLookup;
	private String filteredRemoteUserIdForScreen;

	public RemoteUserInfo(ParsedSipUri info, ParsedSipUri contact, ParsedSipUri pAssertedIdentity, String dialedNumber, String filteredRemoteUserIdForLookup, String filteredRemoteUserIdForScreen) {
		super(info, contact);
		this.pAssertedIdentity = pAssertedIdentity;
		this.dialedNumber = dialedNumber;
		this.filteredRemoteUserIdForLookup = filteredRemoteUserIdForLookup;
		this.filteredRemoteUserIdForScreen = filteredRemoteUserIdForScreen;
	}

	public ParsedSipUri getPAssertedIdentity() {
		return pAssertedIdentity;
	}

	public String getDialedNumber() {
		return dialedNumber;
	}

    public String getFilteredRemoteUserIdForLookup() {
        // TextUtils.isEmpty is true for both null and "", so a cached empty result is not kept and
        // is recomputed on every call.
        if(TextUtils.isEmpty(this.filteredRemoteUserIdForLookup)) {
			ParsedSipUri remoteUri = CallInfoUtils.selectRemoteUriToUse(this);
			String filterdRemoteUserId = remoteUri.getUserId();

            filterdRemoteUserId = CallInfoUtils.applyCharacterFilter(filterdRemoteUserId);

			// Storing the result means later calls skip the URI selection and filtering.
			this.filteredRemoteUserIdForLookup = filterdRemoteUserId;
		}

        return this.filteredRemoteUserIdForLookup;
    }

	public String getFilteredRemoteUserIdForScreen() {
		// Same lazy caching as the lookup id, but the user id is stored without
		// applyCharacterFilter.
		if(TextUtils.isEmpty(this.filteredRemoteUserIdForScreen)) {
			ParsedSipUri remoteUri = CallInfoUtils.selectRemoteUriToUse(this);
			String filterdRemoteUserId = remoteUri.getUserId();

			this.filteredRemoteUserIdForScreen = filterdRemoteUserId;
		}

		return this.filteredRemoteUserIdForScreen;
	}

	public void printToLog(ManagedLog.LogLevel logLevel, String module, String prefix) {

		ManagedLog.println(logLevel, module, prefix + "  Info : " + getInfo());
		ManagedLog.println(logLevel, module, prefix + "  Contact : " + getContact());
		ManagedLog.println(logLevel, module, prefix + "  P-AssertedIdentity : " + this.getPAssertedIdentity());
		ManagedLog.println(logLevel, module, prefix + "  DialedNumber : " + this.getDialedNumber());
		// Calling these getters here computes and stores the filtered ids if they were still
		// empty, so logging can change the object's cached state.
		ManagedLog.println(logLevel, module, prefix + "  FilteredRemoteUserIdForLookup : " + this.getFilteredRemoteUserIdForLookup());
		ManagedLog.println(logLevel, module, prefix + "  FilteredRemoteUserIdForScreen : " + this.getFilteredRemoteUserIdForScreen());
	}

    @Override
    public RemoteUserInfo clone() {
		// Built through the constructor instead of super.clone, so the ParsedSipUri objects are
		// shared with the original, and the filtered ids are copied as they stand at that moment.
		return new RemoteUserInfo(this.getInfo(), this.getContact(), this.pAssertedIdentity, this.dialedNumber, this.filteredRemoteUserIdForLookup, this.filteredRemoteUserIdForScreen);
	}

}
