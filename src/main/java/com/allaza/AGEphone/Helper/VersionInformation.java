package com.allaza.AGEphone.Helper;

import android.text.TextUtils;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Provides access to version names of the ApplicationBase and formats it in nice looking manner.
 */
public class VersionInformation
{
    /**
     * Specifies how to display the versions of AGEphone.
     */
    public enum VersionNameDisplayType
    {
        /**
         * Displays the application version.
         */
        APPLICATION_VERSION,

        /**
         * Displays the application version followed by the library version (if different from the application version).
         */
        APPLICATION_AND_LIBRARY_VERSION,

        /**
         * Displays the application version followed by the library version with its title (if different from the application version).
         */
        ALL_VERSIONS_JOINING_EQUAL_SECTIONS,

        /**
         * Displays the application version, followed by the library version, the SipManager version and the engine version, each if not empty.
         */
        ALL_VERSIONS;

        /**
         * Returns whether we want to display a section for the library version string.
         *
         * @return A boolean value determining whether to display the library version.
         */
        public boolean displayLibraryVersionString()
        {
            // Relies on the declaration order of the constants, so reordering them changes which
            // sections appear. Only APPLICATION_VERSION hides the library version.
            return this.ordinal() >= APPLICATION_AND_LIBRARY_VERSION.ordinal();
        }

        /**
         * Returns whether we want to display a section for the SipManager version string.
         *
         * @return A boolean value determining whether to display the SipManager version.
         */
        public boolean displaySipManagerVersionString()
        {
            // Only ALL_VERSIONS is at or after this ordinal.
            return this.ordinal() >= ALL_VERSIONS.ordinal();
        }

        /**
         * Returns whether we want to display a section for the engine version string.
         *
         * @return A boolean value determining whether to display the engine version.
         */
        public boolean displayEngineVersionString()
        {
            return this.ordinal() >= ALL_VERSIONS.ordinal();
        }
    }

    /**
     * Gets the string of all versions to display to the user.
     *
     * @return The version string of the ApplicationBase.
     */
    public static String getVersionInformation()
    {
        return getVersionInformation(AGEphoneProfile.getVersionNameDisplayType());
    }

    /**
     * Gets the string of all versions to display to the user.
     *
     * @param type the combination of all versions desired by the caller.
     *
     * @return The version string of the ApplicationBase.
     */
    public static String getVersionInformation(final VersionNameDisplayType type)
    {
        String localizedApplicationVersionString = ApplicationBase.getLocalizedVersionName();

        String applicationVersionString = ApplicationBase.getVersion();

        String libraryVersionString = StringFormatter.getString(R.string.library_version_string);

        // A missing resource comes back as "" from StringFormatter, so it hides its section just
        // like an empty string does.
        boolean showLibraryVersion = (type.displayLibraryVersionString() && (!TextUtils.isEmpty(libraryVersionString)));

        String sipManagerVersionString = StringFormatter.getString(R.string.sip_manager_version_string);

        boolean showSipManagerVersion = (type.displaySipManagerVersionString() && (!TextUtils.isEmpty(sipManagerVersionString)));

        String engineVersionString = StringFormatter.getString(R.string.engine_version_string);

        boolean showEngineVersion = (type.displayEngineVersionString() && (!TextUtils.isEmpty(engineVersionString)));

        // For every type except ALL_VERSIONS, a section equal to the one before it in the chain is
        // dropped: library against application, SIP manager against library, engine against SIP
        // manager. The raw strings are compared, even when the earlier section is itself hidden.
        if (type != VersionNameDisplayType.ALL_VERSIONS)
        {
            // This compares against the unlocalized version, while the output starts with the
            // localized name.
            if (showLibraryVersion && libraryVersionString.equals(applicationVersionString))
            {
                showLibraryVersion = false;
            }

            if (showSipManagerVersion && sipManagerVersionString.equals(libraryVersionString))
            {
                showSipManagerVersion = false;
            }

            if (showEngineVersion && engineVersionString.equals(sipManagerVersionString))
            {
                showEngineVersion = false;
            }
        }

        // Result shape: "<app> (<title>: <library>, <title>: <sip manager>, <title>: <engine>)".
        // The parentheses appear only if at least one section is shown.
        String finalText = localizedApplicationVersionString;

        if (showLibraryVersion || showSipManagerVersion || showEngineVersion)
        {
            finalText += " (";

            // Ensures ", " is inserted only before the second and later entries.
            boolean isEntryAlreadyHandled = false;

            if (showLibraryVersion)
            {
                // APPLICATION_AND_LIBRARY_VERSION shows the library version bare, e.g. "<app>
                // (<library>)". The other types prefix it with its title.
                if (type != VersionNameDisplayType.APPLICATION_AND_LIBRARY_VERSION)
                {
                    finalText += StringFormatter.getString(R.string.library_version_string_title) + ": ";
                }

                finalText += libraryVersionString;

                isEntryAlreadyHandled = true;
            }

            if (showSipManagerVersion)
            {
                if (isEntryAlreadyHandled)
                {
                    finalText += ", ";
                }

                finalText += StringFormatter.getString(R.string.sip_manager_version_string_title) + ": ";
                finalText += sipManagerVersionString;

                isEntryAlreadyHandled = true;
            }

            if (showEngineVersion)
            {
                if (isEntryAlreadyHandled)
                {
                    finalText += ", ";
                }

                finalText += StringFormatter.getString(R.string.engine_version_string_title) + ": ";
                finalText += engineVersionString;
            }

            finalText += ")";
        }

        return finalText;
    }
}
