package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.allaza.AGEphone.Activity.SipSettings.SipCodecSettings;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SettingWidgetErrorComponents;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SettingWidgetInterface;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.Path.SettingsPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.Validity.MinimumIntegerValueCheck;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Shows the codec-priority-layout for a dedicated network.
 */
public class SettingsCodecPrioritiesView extends SettingsSubView implements SettingWidgetInterface, SettingWidgetErrorComponents.SettingWidgetErrorOverride {
    /**
     * The current log's tag.
     */
    private static final String LOG_TAG = "SettingsCodecPrioritiesView";
    /**
     * View used to display the header-panel.
     */
    private ViewHeader viewHeader;
    /**
     * View used to display the list of codecs.
     */
    private CodecsViewList codecsViewList;
    /**
     * The connectivity type in use.
     */
    private ConnectivityType connectivityType;
    /**
     * Identifier of the codec count setting.
     */
    private String settingIdentifierCodecCount;
    /**
     * Path of the codec count setting.
     */
    private IndexedPath settingIndexedPathCodecCount;
    /**
     * Path of the codec list entries.
     */
    private BasicPath settingBasicPathCodecListEntry;
    /**
     * The setting name.
     */
    private String settingName;

    /**
     * Initializes a new instance of the class.
     *
     * @param context the context of the application
     * @param attrs   the attributes of the XML View that is being inflated.
     */
    public SettingsCodecPrioritiesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // get connectivity type from XML attribute
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.com_allaza_AGEphone_Activity_UserInterface_Settings_SettingsCodecPrioritiesView);
        String connectivityTypeString = styledAttributes.getString(R.styleable.com_allaza_AGEphone_Activity_UserInterface_Settings_SettingsCodecPrioritiesView_connectivityType);
        // The attribute string is read before recycling, because the TypedArray must not be used
        // after recycle().
        styledAttributes.recycle();
        // A missing attribute is reported as a bug, but construction goes on with WIFI so the view
        // can still be built.
        if (connectivityTypeString == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Connectivity type not specified");
            connectivityTypeString = ConnectivityType.WIFI.toString();
        }
        try {
            // Unknown strings already fall back to DEFAULT_VALUE inside safeValueOf, with a
            // warning logged.
            connectivityType = ConnectivityType.safeValueOf(connectivityTypeString);
        } catch (final IllegalArgumentException e) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Unknown connectivity type in use (%s)", connectivityTypeString);
            connectivityType = ConnectivityType.WIFI;
        }
        // prefetch setting paths
        final SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        // Each branch fetches the count path and the list-entry template for one network. If the
        // accessor throws, the paths keep their previous value and only the error is reported.
        switch (connectivityType) {
            case MOBILE:
                // This string form is what adjustErrorMessage compares against the error's setting
                // identifier.
                this.settingIdentifierCodecCount = SettingsPath.get(SettingPaths.ProfileSettingPath.MEDIA_3G_CODEC_COUNT);
                try {
                    settingIndexedPathCodecCount = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.MEDIA_3G_CODEC_COUNT);
                    settingBasicPathCodecListEntry = settingsAccessor.getBasicPath(SettingPaths.ProfileSettingPath.MEDIA_3G_CODEC_LIST_ENTRY);
                } catch (final Exceptions.SettingBaseException e) {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
                }
                break;
            case WIFI:
                this.settingIdentifierCodecCount = SettingsPath.get(SettingPaths.ProfileSettingPath.MEDIA_WIFI_CODEC_COUNT);
                try {
                    settingIndexedPathCodecCount = settingsAccessor.getIndexedPath(SettingPaths.ProfileSettingPath.MEDIA_WIFI_CODEC_COUNT);
                    settingBasicPathCodecListEntry = settingsAccessor.getBasicPath(SettingPaths.ProfileSettingPath.MEDIA_WIFI_CODEC_LIST_ENTRY);
                } catch (final Exceptions.SettingBaseException e) {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
                }
                break;
        }
        try {
            // One name, taken from the list-entry definition, is returned by getSettingName for
            // every identifier. On a consistency failure it falls back to an empty string with a
            // warning instead of failing construction.
            settingName = settingsAccessor.getSettingsValidator().getProfileSettingElemenDefinition(settingBasicPathCodecListEntry).getSettingName();
        } catch (final Exceptions.SettingConsistencyException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, e);
            settingName = "";
        }
    }

    @Override
    public void onFinishInflate() {
        // We register that this view implements the settings widget.
        registerSettingWidget(this);
        super.onFinishInflate();
        // These views stay null until onFinishInflate has run, and initialize and the lock methods
        // rely on them.
        viewHeader = (ViewHeader) UserInterface.findSubViewWithAssertion(this, R.id.SettingsCodecsViewHeader);
        codecsViewList = (CodecsViewList) UserInterface.findSubViewWithAssertion(this, R.id.SettingsCodecsViewList);
    }

    @Override
    public void initialize(final Context context, final ViewHeader.SettingsHeaderButtonHandlerInterface backButtonHandler, final ProfileUniqueIdentifier activeProfileUniqueIdentifier, final Bundle additionalInitializationData) {
        super.initialize(context, backButtonHandler, activeProfileUniqueIdentifier, additionalInitializationData);
        // update header
        viewHeader.updateHeader(StringFormatter.getString(R.string.codecs), backButtonHandler, true, true, activeProfileUniqueIdentifier);
    }

    /**
     * Fill the codec-list with data.
     *
     * @param codecsUsed      the codecs in use, in order of priority
     * @param codecsAvailable all available codecs
     */
    private void updateData(final List<SipCodecSettings.Codec> codecsUsed, final Set<SipCodecSettings.Codec> codecsAvailable) {
        // Removes the used codecs from a copy of the available set, so the part below the divider
        // holds only the unused ones, in the set's iteration order. For example, available {A, B,
        // C, D} with used [C, A] gives C, A above the divider and B, D below. A used codec that is
        // missing from the available set is still shown above the divider.
        final List<SipCodecSettings.Codec> codecsUnused = new LinkedList<SipCodecSettings.Codec>();
        final List<SipCodecSettings.Codec> codecsAvailCopy = new ArrayList<SipCodecSettings.Codec>(codecsAvailable);
        for (final SipCodecSettings.Codec codecUsed : codecsUsed) {
            codecsAvailCopy.remove(codecUsed);
        }
        for (final SipCodecSettings.Codec codecUnused : codecsAvailCopy) {
            codecsUnused.add(codecUnused);
        }
        final CodecsViewList.DragAndDropAdapter adpater = (CodecsViewList.DragAndDropAdapter) codecsViewList.getAdapter();
        adpater.fillData(codecsUsed, codecsAvailCopy);
    }

    /**
     * Get all of the (prioritized) codec-items that are above the divider.
     *
     * @return List<Codec>
     */
    private List<SipCodecSettings.Codec> getCodecsInUseList() {
        // Items above the divider are the codecs in use; index 0 has the highest priority.
        final CodecsViewList.DragAndDropAdapter adapter = (CodecsViewList.DragAndDropAdapter) codecsViewList.getAdapter();
        // This logs the divider index, not the adapter's item count.
        ManagedLog.i(LOG_TAG, "adapter size" + adapter.getDividerIndex());
        return adapter.getItemsAboveDivider();
    }

    @Override
    public void onSettingWidgetViewOpened() {
    }

    @Override
    public void onSettingWidgetViewClosed() {
        // do nothing
    }

    @Override
    public void lockSettingWidget() {
        codecsViewList.setEnabled(false);
    }

    @Override
    public void unlockSettingWidget() {
        codecsViewList.setEnabled(true);
    }

    @Override
    public void highlightSettingWidget(final IndexedPath settingIdentifier) {
        // do nothing
    }

    @Override
    public void unhighlightSettingWidget(final IndexedPath settingIdentifier) {
        // do nothing
    }

    @Override
    public void unhighlightSettingWidget(final MixedPath settingIdentifier) {
        // do nothing
    }

    /**
     * Matches the two identifiers handed out by getSettingIdentifier.
     */
    @Override
    public int getSettingIdentifierCount() {
        // we need two values for the whole view, one to get how many and another for each single item in the list.
        return 2;
    }

    @Override
    public MixedPath getSettingIdentifier(final int index) throws IndexOutOfBoundsException {
        // Index 0 is the count path and index 1 is the entry template; any other index throws.
        final MixedPath settingIdentifier;
        switch (index) {
            case 0:
                settingIdentifier = new MixedPath(settingIndexedPathCodecCount);
                break;
            case 1:
                settingIdentifier = new MixedPath(settingBasicPathCodecListEntry);
                break;
            default:
                throw new IndexOutOfBoundsException();
        }
        return settingIdentifier;
    }

    @Override
    public String getSettingName(final IndexedPath settingsIdentifier) {
        return settingName;
    }

    /**
     * The count is read first because it decides how many entry queries are added. A count of 3
     * queues entries 0, 1 and 2. A count of zero or less queues only the count itself.
     */
    @Override
    public void fillSettingDataForDatabaseQuery(final GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries, final ProfileUniqueIdentifier activeProfileUniqueIdentifier, final ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries, final boolean requestDefaultValues) {
        try {
            final int newCount;
            if (requestDefaultValues) {
                newCount = ApplicationBase.getSettingsAccessor().readProfileIntDefaultValue(activeProfileUniqueIdentifier, settingIndexedPathCodecCount);
            } else {
                newCount = ApplicationBase.getSettingsAccessor().readProfileIntValue(activeProfileUniqueIdentifier, settingIndexedPathCodecCount);
            }
            profileSettingQueries.addOrReplaceProfileSettingQueryForValue(activeProfileUniqueIdentifier, settingIndexedPathCodecCount);
            for (int i = 0; i < newCount; i++) {
                final IndexedPath settingIndexedPath = settingBasicPathCodecListEntry.createIndexedPath(i);
                profileSettingQueries.addOrReplaceProfileSettingQueryForValue(activeProfileUniqueIdentifier, settingIndexedPath);
            }
        } catch (final Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e, "Invalid path setup");
        }
    }

    /**
     * Persists the list as a count plus one entry per codec, in priority order. For example, [C,
     * A] writes a count of 2, entry 0 = C's identifier and entry 1 = A's. Entries at or beyond the
     * new count are not written here, so a list shrinking from 4 to 2 leaves the stored entries 2
     * and 3 as they were.
     */
    @Override
    public void fillSettingDataWithStoredSettings(final GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, final ProfileUniqueIdentifier activeProfileUniqueIdentifier, final ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues) {
        final List<SipCodecSettings.Codec> activeCodecs = getCodecsInUseList();
        final int newCount = activeCodecs.size();
        profileSettingValues.addOrReplaceProfileSettingUpdate(activeProfileUniqueIdentifier, settingIndexedPathCodecCount, newCount);
        for (int i = 0; i < newCount; i++) {
            try {
                final IndexedPath settingIndexedPath = settingBasicPathCodecListEntry.createIndexedPath(i);
                profileSettingValues.addOrReplaceProfileSettingUpdate(activeProfileUniqueIdentifier, settingIndexedPath, activeCodecs.get(i).getInternalIdentifier());
            } catch (final SettingPathInconsistencyException e) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Invalid path setup");
                break;
            }
        }
    }

    /**
     * Rebuilds the list from the stored count and entries. Entries that hold an unknown codec are
     * reported and skipped, so the list can be shorter than the count while keeping the stored
     * order. A settings exception leaves the displayed list unchanged.
     */
    @Override
    public void updateUsedSettings(final GlobalSettings.GlobalSettingsValueCollection globalSettings, final ProfileUniqueIdentifier activeProfileUniqueIdentifier, final ProfileSettings.ProfileSettingsValueCollection profileSettings) {
        try {
            final List<SipCodecSettings.Codec> activeCodecs = new LinkedList<SipCodecSettings.Codec>();
            final int count;
            count = profileSettings.getIntValue(activeProfileUniqueIdentifier, settingIndexedPathCodecCount);
            for (int i = 0; i < count; i++) {
                final IndexedPath settingIndexedPath = settingBasicPathCodecListEntry.createIndexedPath(i);
                final String codecValue = profileSettings.getStringValue(activeProfileUniqueIdentifier, settingIndexedPath);
                try {
                    final SipCodecSettings.Codec codec = SipCodecSettings.Codec.fromInternalIdentifier(codecValue);
                    activeCodecs.add(codec);
                } catch (final ObjectNotAccessibleException e) {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e, "Database stores invalid codec");
                }
            }
            final Set<SipCodecSettings.Codec> codecsAvailable = SipCodecSettings.getAvailableCodecSet();
            updateData(activeCodecs, codecsAvailable);
        } catch (final Exceptions.SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
    }

    @Override
    public boolean skipErrorMessage(final IndexedPath erroneousSettingIdentifier, final ValidityCheckFailedException validityCheckException) {
        // we never skip an error in here
        return false;
    }

    @Override
    public void adjustErrorMessage(final SettingWidgetErrorComponents.SettingWidgetErrorDescription errorDescription, final ValidityCheckFailedException validityCheckException) {
        // we adjust the default error text if the erroneous validity check is the MinimumIntegerValueCheck for the number of codecs in use field
        if ((validityCheckException.getValidityCheckThatFailed() instanceof MinimumIntegerValueCheck) && settingIdentifierCodecCount.equals(errorDescription.settingIdentifier)) {
            // empty the value string
            errorDescription.settingValue = "";
            // adjust the message
            errorDescription.errorMessage = StringFormatter.getString(R.string.codec_list_cannot_be_empty);
        }
    }

    /**
     * The type of connection the codec priorities should be displayed for
     */
    public enum ConnectivityType {
        /**
         * The special value for the WiFi Codec Priorities
         */
        WIFI(0),
        /**
         * The special value for the Mobile Codec Priorities
         */
        MOBILE(1);

        /**
         * The tag of this class.
         */
        private static final String LOG_TAG = "ConnectivityType";

        /**
         * The default value for this enum that is used as fall-back value.
         */
        public static final ConnectivityType DEFAULT_VALUE = WIFI;

        /**
         * The internally used integer value.
         */
        private final int intValue;

        /**
         * Create a new instance of the class.
         *
         * @param intValue the newly created instance's internal integer value.
         */
        private ConnectivityType(final int intValue) {
            // WIFI maps to 0 and MOBILE maps to 1; fromInt maps these values back.
            this.intValue = intValue;
        }

        /**
         * Get the integer representation of the enum value.
         *
         * @return integer representation of the enum value
         */
        public int toInt() {
            return intValue;
        }

        /**
         * Get the integer representation of the given enum value.
         *
         * @param fromData the value that can be specified for this setting.
         * @return Integer representation of the specified connectivity type
         */
        public static int toInt(final ConnectivityType fromData) {
            // A null argument throws a NullPointerException here.
            return fromData.intValue;
        }

        /**
         * Get the enum value for a given integer value.
         * <p>
         * Attention: This will use a fall-back instead of throwing an exception if the given value is invalid.
         *
         * @param valueToConvert An integer representation of the value.
         * @return The ConnectivityType Type for the given value.
         */
        public static ConnectivityType fromInt(final int valueToConvert) {
            // loop through all values and check which matches the given one
            for (final ConnectivityType value : values()) {
                // An unmatched value, for example 5, logs a warning and yields DEFAULT_VALUE
                // (WIFI).
                if (valueToConvert == value.intValue) {
                    // we found the matching value
                    return value;
                }
            }
            ManagedLog.w(LOG_TAG, "fromInt() \"" + valueToConvert + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        /**
         * Translate a string representation to an enum value. If toConvert represents an invalid string a default value is used instead.
         *
         * @param toConvert String representation of one of the enum values
         * @return Enum value that matches the given string if existent, otherwise the default value
         */
        public static ConnectivityType safeValueOf(final String toConvert) {
            // Enum.valueOf is case-sensitive and throws on null and on unknown names. Both cases
            // are caught here, so this method never throws. For example, "Mobile" and null both
            // yield WIFI.
            ConnectivityType resultingEnum = DEFAULT_VALUE;
            try {
                resultingEnum = valueOf(toConvert);
            } catch (final Exception e) {
                // we keep the default value
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + toConvert + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            }
            return resultingEnum;
        }
    }
}
