/*
 * Holds two nested types used when a validity check refuses a value. The override interface lets a
 * widget either suppress the message or rewrite its parts. The description holds those parts as
 * public strings, and adjustErrorMessage changes them in place, since it returns nothing.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;

/**
 * Lets a setting widget change or drop the error messages its sub view shows for refused values.
 */
public class SettingWidgetErrorComponents
{
    /**
     * Implemented by setting widgets whose errors need another text than the default one
     */
    public interface SettingWidgetErrorOverride
    {
        /**
         * @return True if no error message should be shown for this error
         */
        public boolean skipErrorMessage(IndexedPath erroneousSettingIdentifier, ValidityCheckFailedException validityCheckException);

        /**
         * Changes the parts of the error message as needed
         */
        public void adjustErrorMessage(SettingWidgetErrorDescription errorDescription, ValidityCheckFailedException validityCheckException);
    }

    /**
     * Parts of the error message shown for one refused setting value
     */
    public static class SettingWidgetErrorDescription
    {
        /** Path of the refused setting in its string form */
        public String settingIdentifier;
        /**
         * The name, the value and the message are kept as given and may be replaced by
         * adjustErrorMessage.
         */
        public String settingName;
        public String settingValue;
        public String errorMessage;

        public SettingWidgetErrorDescription(IndexedPath settingIdentifier, String settingName, String settingValue, String errorMessage)
        {
            // The path is turned into text once, here; a null path throws a NullPointerException.
            this.settingIdentifier = settingIdentifier.toString();
            this.settingName = settingName;
            this.settingValue = settingValue;
            this.errorMessage = errorMessage;
        }
    }
}
