/*
 * Main activity for the beta build: after the base startup completes, it logs a warning when the
 * app was upgraded from a version between the database encryption changes.
 */
package com.allaza.AGEphoneBeta;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.Helper.ManagedLog;

public class AGEphoneBetaActivity extends AGEphone {

	private static final String LOG_TAG = "AGEphoneBetaActivity";

	@Override
	protected void onStartupCompleted() {
		super.onStartupCompleted();

		// warn when upgrading from a version between the database encryption changes
		if (UpgradeManager.isUpgrade()) {
			// Both bounds are exclusive, so the two boundary versions themselves are not warned
			// about.
			if (UpgradeManager.getLastVersion() > AGEphoneProfile.versionNumberForChangeToEncryptedDatabase()) {
				if (UpgradeManager.getLastVersion() < AGEphoneProfile.versionNumberForChangeBackToUnencryptedDatabase()) {
					ManagedLog.w(LOG_TAG, "Reverted settings because database encryption settings changed.");
				}
			}
		}
	}

}
