package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.util.AttributeSet;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Groups sub-widgets that each own one setting. Every lifecycle, lock and settings call is
 * forwarded to all registered sub-widgets in registration order, and an empty collection does
 * nothing.
 */
public class SettingSubWidgetCollection extends BaseSettingWidget {
    private static final String LOG_TAG = "SettingSubWidgetCollection";

    /*
     * This field is used for our cheap version of "dependency
     * injection" - just look if we are within an inflate-process at this point
     * and if so assign a reference of this instance. That way all the sub-widgets
     * we care about, may just look into this field for getting a reference to an
     * existing sub-widget-collection and call {@link registerSettingSubWidget}
     */
    static SettingSubWidgetCollection currentSettingWidgetCollection = null;

    private List<SettingSubWidget> settingSubWidgets = new LinkedList<SettingSubWidget>();
    private Map<MixedPath, SettingSubWidget> mappingSettingIdentifierToSettingSubWidget = new HashMap<MixedPath, SettingSubWidget>();

    public SettingSubWidgetCollection(Context context, AttributeSet attrs) {
        super(context, attrs);

        prepare();
    }

    public SettingSubWidgetCollection(Context context, AttributeSet attrs, String explanationHeading, String explanationText) {
        super(context, attrs, explanationHeading, explanationText);

        prepare();
    }

    public SettingSubWidgetCollection(Context context, String explanationHeading, String explanationText) {
        super(context, explanationHeading, explanationText);

        prepare();
    }

    /**
     * Register a {@link SettingSubWidget} to let this group
     * handle this widget.
     *
     * @param settingSubWidget The widget to be integrated into
     *                         the sub-widgets-collection
     */
    void registerSettingSubWidget(SettingSubWidget settingSubWidget) {
        // The widget goes into the list before the duplicate check. A widget whose identifier
        // repeats still gets every broadcast call and is counted by getSettingIdentifierCount, but
        // lookups by identifier only find the newest one.
        this.settingSubWidgets.add(settingSubWidget);

        // put returns the previous mapping. A non-null result means two sub-widgets share an
        // identifier, and the newer one replaces the older in the map.
        final SettingSubWidget oldSettingSubWidget = this.mappingSettingIdentifierToSettingSubWidget.put(
                settingSubWidget.getSettingIdentifier(), settingSubWidget);

        if (oldSettingSubWidget != null) {
            ErrorManager.handleError(
                    ErrorManager.ErrorEventType.CRITICAL_ERROR,
                    LOG_TAG,
                    "setting sub widgets use same setting identifier (%s)",
                    settingSubWidget.getSettingIdentifier()
            );
        }
    }

    @Override
    public void onFinishInflate() {
        // reset field denoting we are currently in an inflate-process
        currentSettingWidgetCollection = null;

        super.onFinishInflate();
    }

    /**
     * Called from every constructor, so only the most recently constructed collection is visible
     * to sub-widgets. It stays visible until some collection's onFinishInflate clears the field.
     */
    private void prepare() {
	/*
	 * this is cheap version of "dependency injection" - just look if we are within an inflate-process
	 * at this point and if so assign a reference of this instance. That way all the sub-widgets
	 * we care about, may just look into this field for getting a reference to an existing
	 * sub-widget-collection and call {@link registerSettingSubWidget}
	 */
        currentSettingWidgetCollection = this;
    }

    @Override
    public void onSettingWidgetViewOpened() {
        for (SettingSubWidget settingSubWidget : this.settingSubWidgets) {
            settingSubWidget.onViewOpened();
        }
    }

    @Override
    public void onSettingWidgetViewClosed() {
        for (SettingSubWidget settingSubWidget : this.settingSubWidgets) {
            settingSubWidget.onViewClosed();
        }
    }

    @Override
    public void lockSettingWidget() {
        for (SettingSubWidget settingSubWidget : this.settingSubWidgets) {
            settingSubWidget.lockWidget();
        }
    }

    @Override
    public void unlockSettingWidget() {
        for (SettingSubWidget settingSubWidget : this.settingSubWidgets) {
            settingSubWidget.unlockWidget();
        }
    }

    @Override
    public void highlightSettingWidget(IndexedPath settingIdentifier) {
        SettingSubWidget subWidgetToHighlight = this.getSettingSubWidget(settingIdentifier);
        if (subWidgetToHighlight != null) {
            subWidgetToHighlight.highlightWidget();
        }
    }

    @Override
    public void unhighlightSettingWidget(IndexedPath settingIdentifier) {
        SettingSubWidget subWidgetToUnhighlight = this.getSettingSubWidget(settingIdentifier);
        if (subWidgetToUnhighlight != null) {
            subWidgetToUnhighlight.unhighlightWidget();
        }
    }

    @Override
    public void unhighlightSettingWidget(MixedPath settingIdentifier) {
        // Only a completely indexed path can be turned into an IndexedPath. Any other path is
        // ignored without an error.
        if (settingIdentifier.isCompletelyIndexed()) {
            this.unhighlightSettingWidget(settingIdentifier.getIndexedPath());
        }
    }

    @Override
    public int getSettingIdentifierCount() {
        return this.settingSubWidgets.size();
    }

    @Override
    public MixedPath getSettingIdentifier(int index) throws IndexOutOfBoundsException {
        // The index follows registration order. An index outside 0 to getSettingIdentifierCount()
        // - 1 throws IndexOutOfBoundsException from the list.
        return this.settingSubWidgets.get(index).getSettingIdentifier();
    }

    @Override
    public String getSettingName(IndexedPath settingsIdentifier) {
        String settingName;

        SettingSubWidget settingSubWidget = this.getSettingSubWidget(settingsIdentifier);

        if (settingSubWidget == null) {
            ErrorManager.handleError(
                    ErrorManager.ErrorEventType.CRITICAL_ERROR,
                    LOG_TAG,
                    "not setting widget is registered for the passed setting identifier (%s)",
                    settingsIdentifier
            );
            // After the critical error is reported, callers get an empty name rather than null.
            settingName = "";
        } else {
            settingName = settingSubWidget.getSettingName();
        }

        return settingName;
    }

    /**
     * Tries an exact map lookup first and falls back to a linear generic match. The fallback walks
     * a HashMap, so if several keys match, which widget is returned is not defined.
     */
    private SettingSubWidget getSettingSubWidget(IndexedPath settingIdentifier) {
        SettingSubWidget result = this.mappingSettingIdentifierToSettingSubWidget.get(settingIdentifier);

        /*
         * check if we found a mapped setting sub widget and if not
         * try to find something that matches {@code settingIdentifier} in a more generical way
         */
        if (result == null) {
            for (Map.Entry<MixedPath, SettingSubWidget> entry : this.mappingSettingIdentifierToSettingSubWidget.entrySet()) {
                if (entry.getKey().doesMatchGenerical(settingIdentifier)) {
                    result = entry.getValue();
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void fillSettingDataForDatabaseQuery(
            GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries,
            ProfileUniqueIdentifier profileUniqueId,
            ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries,
            boolean useDefaultValues) {
        for (SettingSubWidget settingSubWidget : this.settingSubWidgets) {
            settingSubWidget.fillSettingDataForDatabaseQuery(globalSettingQueries, profileUniqueId, profileSettingQueries, useDefaultValues);
        }
    }

    @Override
    public void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues) {
        for (SettingSubWidget settingSubWidget : this.settingSubWidgets) {
            settingSubWidget.fillSettingDataWithStoredSettings(globalSettingValues, profileUniqueId, profileSettingValues);
        }
    }

    @Override
    public void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsValueCollection profileSettings) {
        for (SettingSubWidget settingSubWidget : this.settingSubWidgets) {
            settingSubWidget.updateUsedSettings(globalSettings, profileUniqueId, profileSettings);
        }
    }
}
