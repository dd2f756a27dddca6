/*
 * The holder receives one call for each widget, in the order the widgets register.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

/**
 * Takes the setting widgets that register themselves while a settings sub view is inflated
 */
public interface LoadingSettingSubViewWidgetHolder
{
    public void loadSettingWidget(SettingWidgetInterface settingWidget);
}
