/*
 * Keeps the files under the application base path within the global file age and size limits.
 * initialize runs both checks once, then registers two setting-change listeners so that a later
 * change to either limit runs the matching check again. Each check reads its limit as a string
 * from the global settings, converts it through safeValueOf and hands it to FileUtils, which
 * deletes what is over the limit. Setting read failures and NullPointerExceptions are reported
 * through ErrorManager rather than thrown to the caller.
 */
package com.allaza.AGEphone.Service.Helper;

import android.content.Context;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;

public class FileStorageSupervisor
{
	private static final String LOG_TAG = "FileStorageSupervisor";

	/**
	 * Both checks run before the listeners are registered, so limits already set are applied at
	 * startup even if they never change again; registration failures are only reported, and the
	 * startup checks still stand.
	 */
	public static void initialize(Context context)
	{
		ManagedLog.d(LOG_TAG, "Initializing file storage supervision");

		FileStorageSupervisor.checkAgeRestrictions();
		FileStorageSupervisor.checkSizeRestrictions();

		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
		try
		{
			// The listener fields are declared further down but are static initializers, so they
			// are already set when this static method runs.
			settingsAccessor.registerSpecificGlobalSettingChangeListener(SettingPaths.GlobalSettingPath.GENERAL_FILE_AGE_LIMIT, FileStorageSupervisor.fileAgeLimitSettingChangeListener);
			settingsAccessor.registerSpecificGlobalSettingChangeListener(SettingPaths.GlobalSettingPath.GENERAL_FILE_SIZE_LIMIT, FileStorageSupervisor.fileSizeLimitSettingChangeListener);
		}
		catch (Exceptions.SettingBaseException e)
		{
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
		}
		catch (NullPointerException e)
		{
			ErrorManager.handleKnownException(ErrorManager.KnownIssueType.NPE_IN_FILE_STORAGE_SUPERVISOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
		}
	}

	public static void dispose(Context context)
	{
		ManagedLog.d(LOG_TAG, "Disposing file storage supervision");
	}

	/**
	 * Also called by the age listener, so it can run again at any time after initialize; any
	 * NullPointerException in the read or in the delete step is caught and reported as a known
	 * issue.
	 */
	public static void checkAgeRestrictions()
	{
		ManagedLog.d(LOG_TAG, "Checking file age restrictions");

		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

		try
		{
			String fileAgeLimit = settingsAccessor.readGlobalStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_FILE_AGE_LIMIT));
			ManagedLog.d(LOG_TAG, "fileAgeLimit : %s", fileAgeLimit);
			// The raw string goes through safeValueOf here, unlike the listener, which calls
			// valueOf on the new entry's value.
			FileUtils.ifOverFileAgeLimitDelete(FileUtils.getApplicationBasePath(), SipTypes.FileAgeLimit.safeValueOf(fileAgeLimit));
		}
		catch (Exceptions.SettingBaseException e)
		{
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e, "invalid file age limit");
		}
		catch (NullPointerException npe)
		{
			ErrorManager.handleKnownException(ErrorManager.KnownIssueType.NPE_IN_FILE_STORAGE_SUPERVISOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, npe);
		}
	}

	/**
	 * Unlike the age check, the read is split from the delete: a settings exception is reported
	 * and the empty default string is still passed on, while a NullPointerException ends the check
	 * with no deletion.
	 */
	public static void checkSizeRestrictions()
	{
		ManagedLog.d(LOG_TAG, "Checking file size restrictions");

		String fileSizeLimitString = "";
		SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
		try
		{
			fileSizeLimitString = settingsAccessor.readGlobalStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_FILE_SIZE_LIMIT));
		}
		catch (Exceptions.SettingBaseException e)
		{
			ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
		}
		catch (NullPointerException e)
		{
			ErrorManager.handleKnownException(ErrorManager.KnownIssueType.NPE_IN_FILE_STORAGE_SUPERVISOR, ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
			return;
		}
		SipTypes.FileSizeLimit fileSizeLimit = SipTypes.FileSizeLimit.safeValueOf(fileSizeLimitString);

		ManagedLog.d(LOG_TAG, "fileSizeLimit : %s", fileSizeLimit);

		FileUtils.ifOverFileSizeLimitDelete(FileUtils.getApplicationBasePath(), fileSizeLimit);
	}

	private static SettingsAccessor.GlobalSettingChangeListener fileAgeLimitSettingChangeListener = new SettingsAccessor.GlobalSettingChangeListener()
	{
		@Override
		public void onSettingChanged(SettingsAccessor.SettingChangeType type, GlobalSettingsDatabaseEntry oldEntry, GlobalSettingsDatabaseEntry newEntry, int changesetId)
		{
			// The new value comes straight from the changed entry rather than a fresh settings
			// read, but checkAgeRestrictions reads the setting again itself.
			SipTypes.FileAgeLimit currentFileAgeLimit = SipTypes.FileAgeLimit.valueOf(newEntry.getStringValue());
			ManagedLog.d(LOG_TAG, "File age limit setting changed (%s)", currentFileAgeLimit.toString());

			// A change to UNLIMITED triggers no check, since there would be no age limit to apply.
			if(currentFileAgeLimit != SipTypes.FileAgeLimit.UNLIMITED)
			{
				checkAgeRestrictions();
			}
		}
	};

	private static SettingsAccessor.GlobalSettingChangeListener fileSizeLimitSettingChangeListener = new SettingsAccessor.GlobalSettingChangeListener()
	{
		@Override
		public void onSettingChanged(SettingsAccessor.SettingChangeType type, GlobalSettingsDatabaseEntry oldEntry, GlobalSettingsDatabaseEntry newEntry, int changesetId)
		{
			SipTypes.FileSizeLimit currentFileSizeLimit = SipTypes.FileSizeLimit.valueOf(newEntry.getStringValue());
			ManagedLog.d(LOG_TAG, "File size limit setting changed (%s)", currentFileSizeLimit.toString());

			// As with the age limit, switching to UNLIMITED skips the check.
			if(currentFileSizeLimit != SipTypes.FileSizeLimit.UNLIMITED)
			{
				checkSizeRestrictions();
			}
		}
	};
}
