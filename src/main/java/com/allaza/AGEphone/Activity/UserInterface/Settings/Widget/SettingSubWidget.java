/*
 * Base view that binds one setting widget to a single setting path, either global or per-profile,
 * and routes load and save requests to scope-specific overloads that subclasses implement. The
 * path comes either from an XML attribute resolved through the setting-path enums or is passed in
 * directly, and every constructor ends in prepare, which refuses a null path. When inflation
 * finishes, the widget registers with the sub-widget collection held in a static field and keeps
 * that collection for looking up its display name. The public query, fill and update methods pick
 * the global or profile branch from isGlobalSetting and turn setting exceptions into logged errors
 * instead of throwing.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public abstract class SettingSubWidget extends LinearLayout implements SettingSubWidgetInterface {

    private static final String LOG_TAG = "SettingSubWidget";
    private IndexedPath settingIdentifier;
    private boolean isGlobalSetting;
    /**
     * Assigned only in onFinishInflate, so it stays null unless that has run; getSettingName
     * depends on it.
     */
    private SettingSubWidgetCollection subWidgetCollection;

    public SettingSubWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read definitions from XML layout
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.SettingSubWidget);

        String settingIdentifierAsString = attributeArray.getString(R.styleable.SettingSubWidget_settingIdentifier);

        IndexedPath settingIdentifier = null;

        // determine if this setting is a "global" setting or "profile" setting                
        boolean isGlobalSetting = SettingPaths.isGlobalSetting(settingIdentifierAsString);

        // add a suitable indexed path to the object
        try {
            if (isGlobalSetting) {
                SettingPaths.GlobalSettingPath globalSettingIdentifier = SettingPaths.GlobalSettingPath.valueOf(settingIdentifierAsString);
                settingIdentifier = ApplicationBase.getSettingsAccessor().getIndexedPath(globalSettingIdentifier);
            } else {
                SettingPaths.ProfileSettingPath profileSettingIdentifier = SettingPaths.ProfileSettingPath.valueOf(settingIdentifierAsString);
                settingIdentifier = ApplicationBase.getSettingsAccessor().getIndexedPath(profileSettingIdentifier);
            }
        } catch (Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
        } catch (Exception e) {
            // Any other failure, such as valueOf rejecting an unknown or missing name, lands here;
            // if the handler returns, settingIdentifier stays null and prepare then throws a
            // NullPointerException.
            ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Invalid settingIdentifier in use (%s)!", String.valueOf(settingIdentifierAsString));
        }

        attributeArray.recycle();
        
        ManagedLog.v(LOG_TAG, "isGlobalSetting = " + isGlobalSetting + " for " + settingIdentifierAsString + " (" + settingIdentifier + ")");
        
        prepare(settingIdentifier, isGlobalSetting);
    }

    public SettingSubWidget(Context context, AttributeSet attrs, IndexedPath settingIdentifier, boolean isGlobalSetting) {
        super(context, attrs);
        prepare(settingIdentifier, isGlobalSetting);
    }

    public SettingSubWidget(Context context, IndexedPath settingIdentifier, boolean isGlobalSetting) {
        super(context);
        prepare(settingIdentifier, isGlobalSetting);
    }

    private void prepare(IndexedPath settingIdentifier, boolean isGlobalSetting) {
        // Every constructor passes through here, so a constructed widget never holds a null path.
        if (settingIdentifier == null) {
            throw new NullPointerException();
        }
        this.settingIdentifier = settingIdentifier;
        this.isGlobalSetting = isGlobalSetting;
    }

    @Override
    public void onFinishInflate() {
        // Relies on an enclosing collection having set the static currentSettingWidgetCollection
        // before its children finish inflating; without one, inflation fails.
        if (SettingSubWidgetCollection.currentSettingWidgetCollection == null) {
            throw new RuntimeException("setting sub widgets have to be wrapped by a sub widget collection!");
        }
        SettingSubWidgetCollection.currentSettingWidgetCollection.registerSettingSubWidget(this);
        subWidgetCollection = SettingSubWidgetCollection.currentSettingWidgetCollection;
    }

    @Override
    public MixedPath getSettingIdentifier() {
        // Wraps the stored path in a new MixedPath on each call.
        return new MixedPath(settingIdentifier);
    }

    @Override
    public String getSettingName() {
        String result = "";
        // Prefers the explanation bar heading, then the path's element name, then an empty string,
        // so the result is never null.
        if (subWidgetCollection.explanationbar != null)
            result = subWidgetCollection.explanationbar.getExplanationHeading();
        if (result == null || result.length() == 0)
            result = settingIdentifier.getElementAsString(); // fallback
        return result != null ? result : "";
    }

    @Override
    public void fillSettingDataForDatabaseQuery(
            GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries, ProfileUniqueIdentifier profileUniqueId,
            ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries,
            boolean useDefaultValues) {

        // Queues a read for this one setting in the collection matching its scope; the other
        // collection is not touched.
        try {
            if (isGlobalSetting) {
                globalSettingQueries.addGlobalSettingQueryForValue(settingIdentifier);
            } else { // Profileproperty
                profileSettingQueries.addProfileSettingQueryForValue(profileUniqueId, settingIdentifier);
            }
        } catch (Exceptions.SettingConsistencyException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

    }

    @Override
    public void fillSettingDataWithStoredSettings(
            GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, ProfileUniqueIdentifier profileUniqueId,
            ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues) {

        // Dispatches to the subclass's scope-specific writer; consistency errors are logged rather
        // than passed to the caller.
        try {
            if (isGlobalSetting) {
                fillSettingDataWithStoredSettings(globalSettingValues, settingIdentifier);
            } else {
                fillSettingDataWithStoredSettings(profileSettingValues, profileUniqueId, settingIdentifier);
            }
        } catch (Exceptions.SettingConsistencyException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

    }

    @Override
    public void updateUsedSettings(
            GlobalSettings.GlobalSettingsValueCollection globalSettings, ProfileUniqueIdentifier profileUniqueId,
            ProfileSettings.ProfileSettingsValueCollection profileSettings) {

        // Same scope dispatch for loading stored values; a missing setting is logged instead of
        // thrown.
        try {
            if (isGlobalSetting) {
                updateUsedSettings(globalSettings, settingIdentifier);
            } else {
                updateUsedSettings(profileSettings, profileUniqueId, settingIdentifier);
            }
        } catch (Exceptions.SettingNotFoundException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }
    
    public boolean isGlobalSetting() {
    	return isGlobalSetting;
    }

    /**
     * Subclasses add their current value for the given path to the update collection; this
     * overload is called only for global settings.
     */
    protected abstract void fillSettingDataWithStoredSettings(
            GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, IndexedPath settingIdentifier)
            throws Exceptions.SettingConsistencyException;
    protected abstract void fillSettingDataWithStoredSettings(
            ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier)
            throws Exceptions.SettingConsistencyException;

    /**
     * Subclasses read and apply the stored value for the path; this overload serves global
     * settings, and the next one serves profile settings.
     */
    protected abstract void updateUsedSettings(
            GlobalSettings.GlobalSettingsValueCollection globalSettings, IndexedPath settingIdentifier) throws Exceptions.SettingNotFoundException;

    protected abstract void updateUsedSettings(
            ProfileSettings.ProfileSettingsValueCollection profileSettings, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier)
            throws Exceptions.SettingNotFoundException;

}
