/*
 * Adds nothing to SettingsTemplate; it only forwards the template type to the base constructor.
 */
package com.allaza.AGEphone.Activity.SipSettings.Profiles;

/**
 * Base of the templates in this project, as DefaultSettingsProfile is of their profiles.
 */
public abstract class DefaultSettingsTemplate extends SettingsTemplate {

    public DefaultSettingsTemplate(String templateType) {
        super(templateType);
    }
}
