/*
 * A checked settings exception whose internal text adds the path that failed to the message.
 */
package com.allaza.AGEphone.Settings.Path;

import com.allaza.AGEphone.Settings.Exceptions;

/**
 * Thrown when a setting path does not fit the defined settings (e.g. wrong number of list indices).
 */
public class SettingPathInconsistencyException extends Exceptions.SettingBaseException
{
    private static final long serialVersionUID = 2890345361185627410L;

    public SettingPathInconsistencyException(String message, String path)
    {
        // For example, message "Bad index" with path "A/B" gives the internal text "Bad index
        // (A/B)", while the user text stays "Bad index".
        super(message, String.format("%s (%s)", message, path));
    }
}
