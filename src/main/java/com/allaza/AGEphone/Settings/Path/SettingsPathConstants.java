package com.allaza.AGEphone.Settings.Path;

/**
 * Constants shared by all setting paths.
 */
public class SettingsPathConstants
{
    /** Separates the elements of a setting path (e.g. Profile/Account/Domain). */
    public static final String PATH_SEPARATOR = "/";
}
