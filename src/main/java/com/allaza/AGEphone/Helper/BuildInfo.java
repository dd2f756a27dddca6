/*
 * Holds the application's internal name and version code in static fields, filled in two stages.
 * initializeBasics must run first to store both values.
 * initializeDetailsPossiblyUsingRelationsToOtherComponents then compares the version with the one
 * saved in the "BuildInfo" shared preferences. When they differ, it saves the new version (plus
 * the name on a first start), commits, and asks the backup agent for a new backup. In debug
 * builds, each stage throws RuntimeException when it is called out of order or twice, or when its
 * results disagree with UpgradeManager's upgrade and first-start state.
 */
package com.allaza.AGEphone.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.UpgradeManager;

public class BuildInfo
{
    private static final String IDENTIFIER_INTERNAL_APPLICATION_NAME =
        "internalApplicationName";
    private static final String IDENTIFIER_APPLICATION_VERSION =
        "applicationVersion";

    private static String internalApplicationName;
    private static int applicationVersion;
    /**
     * Both flags are enforced only when AGEphoneProfile.isDebug() is true; release builds skip the
     * order checks.
     */
    private static boolean isInitialized = false;
    private static boolean isFullyInitialized = false;
    public static final int INVALID_VERSION_CODE = -1;

    public static final String SHARED_PREFERENCES_IDENTIFIER =
        "BuildInfo";

    // initializeBasics
    public static void initializeBasics(String internalApplicationName, int applicationVersion)
    {
        if ( true == AGEphoneProfile.isDebug() )
        {
            if (isInitialized != false)
                throw new RuntimeException();
            // INVALID_VERSION_CODE (-1) is also the value read back at 318 when no version has
            // been stored yet.
            if ( applicationVersion == INVALID_VERSION_CODE )
                throw new RuntimeException();
        }

        BuildInfo.internalApplicationName = internalApplicationName;
        BuildInfo.applicationVersion = applicationVersion;

        isInitialized = true;
    }

    public static void initializeDetailsPossiblyUsingRelationsToOtherComponents(Context context)
    {
        if ( true == AGEphoneProfile.isDebug() )
        {
            if (isInitialized != true)
                throw new RuntimeException();
            if (isFullyInitialized != false)
                throw new RuntimeException();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(
            SHARED_PREFERENCES_IDENTIFIER, 0);

        // A result of -1 means nothing has been stored, which is treated as a first program start.
        int previousApplicationVersion 
            = sharedPreferences.getInt(IDENTIFIER_APPLICATION_VERSION, -1);

        // Example: stored 41 and current 42 writes 42; the name is left as it was because the
        // stored value was not -1.
        if ( previousApplicationVersion != applicationVersion )
        {
            if ( true == AGEphoneProfile.isDebug()
                && false == UpgradeManager.isUpOrDowngradeOrFirstStart() )
                throw new RuntimeException();
            
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putInt(IDENTIFIER_APPLICATION_VERSION, applicationVersion);
            // The name is written only on a first start, so a later change of name is never saved,
            // and the debug check below would then throw.
            if ( previousApplicationVersion == -1 )
            {
                if ( true == AGEphoneProfile.isDebug()
                    && false == UpgradeManager.isFirstProgramStart() )
                    throw new RuntimeException();

                editor.putString(IDENTIFIER_INTERNAL_APPLICATION_NAME,
                    internalApplicationName);
            }
            // commit writes synchronously, so the new values are on disk before the backup request
            // is made.
            editor.commit();
                        
            // Update BackupAgent
            AGEphoneBackupAgent.onDataChanged();
        }

        if ( true == AGEphoneProfile.isDebug() )
        {
            String previousInternalApplicationName 
                = sharedPreferences.getString(IDENTIFIER_INTERNAL_APPLICATION_NAME, 
                    null);
    
            // In debug builds, the stored name must equal the current one, including after an
            // upgrade.
            if ( false == internalApplicationName.equals(previousInternalApplicationName) )
                throw new RuntimeException();
        }
                
        isFullyInitialized = true;
    }

    public static String getInternalApplicationName()
    {
        return internalApplicationName;
    }

    public static int getApplicationVersion()
    {
        return applicationVersion;
    }
}
