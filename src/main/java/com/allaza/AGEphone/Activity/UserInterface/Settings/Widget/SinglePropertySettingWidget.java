/*
 * Ties a settings widget to exactly one setting path and records whether that path names a global
 * setting or a profile setting. The path comes either from the settingIdentifier layout attribute,
 * resolved through StringFormatter, SettingPaths and the settings accessor, or directly from the
 * caller of the programmatic constructors. For every data operation the shared methods here check
 * the arguments, look for a duplicate or missing entry, and branch on the global flag. The query
 * step adds the path itself. Storing and loading values go through four abstract hooks, where
 * subclasses move the value between their view and the global or profile collection.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

public abstract class SinglePropertySettingWidget extends BaseSettingWidget {
    private static final String LOG_TAG = "SinglePropertySettingWidget";

    /**
     * Set once by prepare, which rejects null, so every data method can key on it without a null
     * check.
     */
    private IndexedPath settingIdentifier;

    /**
     * Chooses which collection each data method reads or writes; the profile unique id matters
     * only when this is false.
     */
    private boolean isGlobalSetting;

    public SinglePropertySettingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attribute string is run through StringFormatter before any lookup, so formatter keys
        // written in the layout value are substituted first.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SinglePropertySettingWidget);

        // get stored string value for settingIdentifier
        String settingIdentifierString = a.getString(R.styleable.SinglePropertySettingWidget_settingIdentifier);

        // resolve/format settingIdentifier value
        // (or better said allow formatting variables inside of the settingIdentifier if feasible!)
        settingIdentifierString = StringFormatter.replaceFormatterKeysWithFormatterValues(settingIdentifierString);

        // resolve what kind of setting are we actually pointing to

        IndexedPath settingIdentifier = null;
        // SettingPaths classifies the string first, and then valueOf on the matching enum converts
        // the name. A name that is not a constant of that enum makes valueOf throw
        // IllegalArgumentException, which the generic catch below reports.
        boolean isGlobalSetting = SettingPaths.isGlobalSetting(settingIdentifierString);

        try {
            if (isGlobalSetting) {
                SettingPaths.GlobalSettingPath globalSettingPath = SettingPaths.GlobalSettingPath.valueOf(settingIdentifierString);
                settingIdentifier = ApplicationBase.getSettingsAccessor().getIndexedPath(globalSettingPath);
            } else {
                SettingPaths.ProfileSettingPath profileSettingPath = SettingPaths.ProfileSettingPath.valueOf(settingIdentifierString);
                settingIdentifier = ApplicationBase.getSettingsAccessor().getIndexedPath(profileSettingPath);
            }
        } catch (Exceptions.SettingBaseException e) {
            // Neither catch rethrows, and settingIdentifier stays null on both paths, so the null
            // check after recycling the TypedArray ends construction with a RuntimeException.
            ErrorManager.handleException(
                    ErrorManager.ErrorEventType.CRITICAL_ERROR,
                    LOG_TAG,
                    e
            );
        } catch (Exception e) {
            // don't really need to handle here as the condition below will be true and will be handled.
            e.printStackTrace();

            ErrorManager.handleError(
                    ErrorManager.ErrorEventType.CRITICAL_ERROR,
                    LOG_TAG,
                    "Invalid settingIdentifier in use (%s)!",
                    String.valueOf(settingIdentifierString)
            );
        }

        // clean up
        a.recycle();

        // Reached with null after any failure in the try block, so no instance built from a layout
        // exists without a resolved path.
        if (settingIdentifier == null) {
            throw new RuntimeException("settingIdentifier was not specified");
        }

        ManagedLog.v(
                LOG_TAG,
                "isGlobalSetting = " + isGlobalSetting + " for " + settingIdentifierString + " (" + settingIdentifier + ")"
        );

        // everything alright to prepare for further use
        prepare(settingIdentifier, isGlobalSetting);
    }

    /**
     * Skips attribute parsing: the caller supplies an already resolved path together with the
     * global flag.
     */
    public SinglePropertySettingWidget(Context context, AttributeSet attributeSet, String explanationHeading, String explanationText, IndexedPath settingIdentifier, boolean isGlobalSetting) {
        super(context, attributeSet, explanationHeading, explanationText);

        this.prepare(settingIdentifier, isGlobalSetting);
    }

    /**
     * Same as the constructor above, but without an attribute set.
     */
    public SinglePropertySettingWidget(Context context, String explanationHeading, String explanationText, IndexedPath settingIdentifier, boolean isGlobalSetting) {
        super(context, explanationHeading, explanationText);

        this.prepare(settingIdentifier, isGlobalSetting);
    }

    /**
     * Every constructor ends here, so a null path always aborts construction with
     * NullPointerException.
     */
    private void prepare(final IndexedPath settingIdentifier, boolean isGlobalSetting) {
        // various asserts
        if (settingIdentifier == null) {
            throw new NullPointerException();
        }

        // save setting identifier & knowledge whether the setting is a global setting
        this.settingIdentifier = settingIdentifier;
        this.isGlobalSetting = isGlobalSetting;
    }

    /**
     * Only delegates to the base class; there is no per-path work to do after inflation.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // nothing else to do at this point.
    }

    /**
     * Registers this widget's path in the query collection that matches the global flag, so the
     * stored value can be loaded for it.
     */
    @Override
    public void fillSettingDataForDatabaseQuery(
            GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries,
            ProfileUniqueIdentifier profileUniqueId,
            ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries,
            boolean useDefaultValues) {
        // All three arguments must be non-null even though each call uses only one collection;
        // otherwise an ERROR is reported and nothing is added.
        if (globalSettingQueries == null || profileUniqueId == null || profileSettingQueries == null) {
            ErrorManager.handleError(
                    ErrorManager.ErrorEventType.ERROR,
                    LOG_TAG,
                    "null pointer was passed"
            );
            return;
        }

        // Another widget may already have queued the same path (for a profile setting, the same
        // profile id and path). That case is reported and skipped, so each path is queried at most
        // once per collection.
        if (this.isGlobalSetting) {
            // we are handling a global setting
            if (globalSettingQueries.containsEntry(this.settingIdentifier)) {
                ErrorManager.handleError(
                        ErrorManager.ErrorEventType.ERROR,
                        LOG_TAG,
                        "setting data identifier is already in use (%s)",
                        this.settingIdentifier
                );
            } else {
                // A consistency failure while adding is reported at ERROR level and swallowed,
                // unlike the two value methods below, which rethrow.
                try {
                    globalSettingQueries.addGlobalSettingQueryForValue(this.settingIdentifier);
                } catch (Exceptions.SettingConsistencyException e) {
                    ErrorManager.handleException(
                            ErrorManager.ErrorEventType.ERROR,
                            LOG_TAG,
                            e
                    );
                }
            }
        } else {
            // we are handling a profile setting
            if (profileSettingQueries.containsEntry(profileUniqueId, this.settingIdentifier)) {
                ErrorManager.handleError(
                        ErrorManager.ErrorEventType.ERROR,
                        LOG_TAG,
                        "setting data identifier is already in use (%s)",
                        this.settingIdentifier
                );
            } else {
                try {
                    profileSettingQueries.addProfileSettingQueryForValue(profileUniqueId, this.settingIdentifier);
                } catch (Exceptions.SettingConsistencyException e) {
                    ErrorManager.handleException(
                            ErrorManager.ErrorEventType.ERROR,
                            LOG_TAG,
                            e
                    );
                }
            }
        }
    }

    /**
     * Collects this widget's current value for saving, with the same null and duplicate rules as
     * the query method. The value itself is added by the subclass hook for the chosen collection.
     */
    @Override
    public void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues) {
        if (globalSettingValues == null || profileUniqueId == null || profileSettingValues == null) {
            ErrorManager.handleError(
                    ErrorManager.ErrorEventType.ERROR,
                    LOG_TAG,
                    "null pointer was passed"
            );
            return;
        }

        if (this.isGlobalSetting) {
            // we are handling a global setting
            if (globalSettingValues.containsEntry(this.settingIdentifier)) {
                ErrorManager.handleError(
                        ErrorManager.ErrorEventType.ERROR,
                        LOG_TAG,
                        "setting data identifier is already in use (%s)",
                        this.settingIdentifier
                );
            } else {
                try {
                    this.fillSettingDataWithStoredSettings(globalSettingValues, this.settingIdentifier);
                } catch (Exceptions.SettingConsistencyException e) {
                    // A consistency failure from the hook is wrapped unchecked and propagates to
                    // the caller, aborting the save.
                    throw new RuntimeException(e);
                }
            }
        } else {
            // we are handling a profile setting
            if (profileSettingValues.containsEntry(profileUniqueId, this.settingIdentifier)) {
                ErrorManager.handleError(
                        ErrorManager.ErrorEventType.ERROR,
                        LOG_TAG,
                        "setting data identifier is already in use (%s)",
                        this.settingIdentifier
                );
            } else {
                try {
                    this.fillSettingDataWithStoredSettings(profileSettingValues, profileUniqueId, this.settingIdentifier);
                } catch (Exceptions.SettingConsistencyException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Applies a loaded value to the widget. The check is inverted here: the loaded collection must
     * already contain the path, otherwise an ERROR is reported and the widget is left to its hook
     * untouched. Unlike the other two methods, profileUniqueId is not null-checked.
     */
    @Override
    public void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsValueCollection profileSettings) {
        if (globalSettings == null || profileSettings == null) {
            ErrorManager.handleError(
                    ErrorManager.ErrorEventType.ERROR,
                    LOG_TAG,
                    "null pointer was passed"
            );
            return;
        }

        if (this.isGlobalSetting) {
            // we are handling a global setting
            if (!globalSettings.containsEntry(this.settingIdentifier)) {
                ErrorManager.handleError(
                        ErrorManager.ErrorEventType.ERROR,
                        LOG_TAG,
                        "setting data identifier is not present (%s)",
                        this.settingIdentifier
                );
            } else {
                try {
                    this.updateUsedSettings(globalSettings, this.settingIdentifier);
                } catch (Exceptions.SettingNotFoundException e) {
                    // A missing value reported by the hook after the contains check passed is
                    // turned into an unchecked exception.
                    throw new RuntimeException(e);
                }
            }
        } else {
            // we are handling a profile setting
            if (!profileSettings.containsEntry(profileUniqueId, this.settingIdentifier)) {
                ErrorManager.handleError(
                        ErrorManager.ErrorEventType.ERROR,
                        LOG_TAG,
                        "setting data identifier is not present (%s)",
                        this.settingIdentifier
                );
            } else {
                try {
                    this.updateUsedSettings(profileSettings, profileUniqueId, this.settingIdentifier);
                } catch (Exceptions.SettingNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * A single-property widget always exposes exactly one identifier, so 0 is the only valid
     * index.
     */
    @Override
    public int getSettingIdentifierCount() {
        return 1;
    }

    /**
     * Any index other than 0 throws. Each call wraps the stored path in a new MixedPath.
     */
    @Override
    public MixedPath getSettingIdentifier(int index) throws IndexOutOfBoundsException {
        if (index != 0) {
            throw new IndexOutOfBoundsException();
        }

        return new MixedPath(this.settingIdentifier);
    }

    public MixedPath getSettingIdentifier() {
        return new MixedPath(this.settingIdentifier);
    }

    /**
     * The argument is ignored because there is only one path. The name falls back in order: the
     * explanation heading, then the path element as a string, then "". For example, a heading of
     * "" with an element string present yields the element string.
     */
    @Override
    public String getSettingName(IndexedPath settingsIdentifier) {
        String settingName = "";

		/*
         * first check if a explanation-bar is existing in
		 * this widget and if so default to it's title but only
		 * if it actually has a title defined - else default to the internal representation
		 * of the setting identifier
		 */
        if (this.explanationbar != null) {
            settingName = this.explanationbar.getExplanationHeading();
        }

        if (settingName == null || settingName.length() == 0) {
            settingName = this.settingIdentifier.getElementAsString();
        }

        if (settingName == null) {
            settingName = "";
        }

        return settingName;
    }

    /**
     * Tells callers which of the two collections this widget's path lives in.
     */
    public boolean isGlobalSetting() {
        return this.isGlobalSetting;
    }

    /**
     * Abstract definitions
     */

    protected abstract void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, IndexedPath settingIdentifier)
            throws Exceptions.SettingConsistencyException;

    /**
     * Hooks for subclasses: add this widget's current value at the given path. The global variant
     * has no profile id.
     */
    protected abstract void fillSettingDataWithStoredSettings(ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier)
            throws Exceptions.SettingConsistencyException;

    protected abstract void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettings, IndexedPath settingIdentifier)
            throws Exceptions.SettingNotFoundException;

    /**
     * Hooks for subclasses: read the value at the given path from the loaded collection and show
     * it in the widget.
     */
    protected abstract void updateUsedSettings(ProfileSettings.ProfileSettingsValueCollection profileSettings, ProfileUniqueIdentifier profileUniqueId, IndexedPath settingIdentifier)
            throws Exceptions.SettingNotFoundException;
}
