/*
 * Holds the descriptive data of a settings template and builds profiles from it: a subclass passes
 * its type to the constructor, then initialize must run once to set the id, priority, name, icon,
 * default profile name and the available and highlighted country sets. Each country spec is either
 * a pipe-separated code list or the negative form "^(A|B)", meaning every known code except those
 * listed. Tokens are checked against ISOCountryCodeHelper, and bad ones are reported through
 * ErrorManager. Templates sort by priority and then by name; subclasses supply profile creation
 * and deprecated-profile handling, while the migration and calling-rule hooks do nothing by
 * default.
 */
package com.allaza.AGEphone.Activity.SipSettings.Profiles;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ISOCountryCodeHelper;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.UnencryptedSettingsDatabaseHelper;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class SettingsTemplate implements Comparable<SettingsTemplate> {

    private static final String LOG_TAG = SettingsTemplate.class.getSimpleName();

    /**
     * Value returned by getNameForProfileActivation unless a subclass overrides that method.
     */
    protected static final String DEFAULT_NAME_FOR_PROFILE_ACTIVATION = "standard";


    /**
     * Set by the constructor, so unlike the fields below it is known before initialize runs.
     */
    private String uniqueTemplateType;
    public String getTemplateType() {
        return this.uniqueTemplateType;
    }

    /**
     * Stays null, like the name and default profile name, until initialize runs.
     */
    private String uniqueTemplateId;
    public String getTemplateId() {
        return this.uniqueTemplateId;
    }

    /**
     * First sort key in compareTo; a larger value sorts later.
     */
    private float orderOfPriority;
    public float geOrderOfPriority() {
        return this.orderOfPriority;
    }

    private String templateName;
    public String getTemplateName() {
        return this.templateName;
    }

    private int templateIconResourceId;
    public int getTemplateIconResourceId() {
        return this.templateIconResourceId;
    }

    private String defaultProfileName;
    public String getDefaultProfileName() {
        return this.defaultProfileName;
    }
    public String getNameForProfileActivation() {
        return DEFAULT_NAME_FOR_PROFILE_ACTIVATION;
    }

    /**
     * Before initialize these are empty mutable sets; initialize replaces both with unmodifiable
     * sets, so callers can't change them afterwards.
     */
    Set<String> availableCountries = new HashSet<>();
    public Set<String> getAvailableCountries() {
        return this.availableCountries;
    }
    Set<String> highlightedCountries = new HashSet<>();
    public Set<String> getHighlightedCountries() {
        return this.highlightedCountries;
    }

    private boolean canGetInstantiatedByUser = false;
    public boolean canGetInstantiatedByUser() {
        return this.canGetInstantiatedByUser;
    }


    /**
     * Becomes true only at the end of the first successful initialize call; later calls then leave
     * every field unchanged.
     */
    private boolean isInitialized = false;
    public boolean isInitialized() {
        return this.isInitialized;
    }


    /**
     * Only the type is fixed here, and the template stays uninitialized until initialize is
     * called.
     */
    public SettingsTemplate(String uniqueTemplateType) {
        this.uniqueTemplateType = uniqueTemplateType;
    }

    /**
     * Both country strings must be non-null because trim() is called on them. A repeated call
     * reports a BUG and returns without changing anything.
     */
    public void initialize(String uniqueTemplateId, float orderOfPriority, String availableCountries, String highlightedCountries, int templateIconResourceId, String templateName, String defaultProfileName, boolean canGetInstantiatedByUser) {
        if (isInitialized) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Object is already initialized");
        } else {
            this.uniqueTemplateId = uniqueTemplateId;
            this.orderOfPriority = orderOfPriority;
            this.templateIconResourceId = templateIconResourceId;
            this.templateName = templateName;
            this.defaultProfileName = defaultProfileName;
            this.canGetInstantiatedByUser = canGetInstantiatedByUser;

            String[] availableCountryArray;

            Set<String> availableCountryMutableSet = new HashSet<>();
            // Trimming first lets the "^(" and ")" checks see the real ends, so " ^(DE) " still
            // counts as a negative set.
            availableCountries = availableCountries.trim();
            if (availableCountries.startsWith("^(") && availableCountries.endsWith(")")) {
                // Strips the two-character prefix and the closing parenthesis: "^(DE|AT)" gives
                // "DE|AT", which the split turns into {"DE", "AT"}.
                String negativeCountrySetString = availableCountries.substring(2, availableCountries.length()-1);
                String[] negativeCountryArray = negativeCountrySetString.split("\\|");
                Set<String> negativeCountriesMutableSet = new HashSet<>();

                // Only known codes enter the exclusion set; ANY, NONE and unknown tokens are
                // reported and ignored, so they don't narrow the result.
                for (String negativeCurrentCountry : negativeCountryArray) {
                    if (ISOCountryCodeHelper.countryCodes.contains(negativeCurrentCountry)) {
                        negativeCountriesMutableSet.add(negativeCurrentCountry);
                    } else {
                        if (negativeCurrentCountry.equals(ISOCountryCodeHelper.ANY_COUNTRY_IDENTIFIER)) {
                            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "ANY country code can not be used in a negative set for available countries");
                        } else if (negativeCurrentCountry.equals(ISOCountryCodeHelper.NONE_COUNTRY_IDENTIFIER)) {
                            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "NONE country code can not be used in a negative set for available countries");
                        } else {
                            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Invalid country code in use (%s)", negativeCurrentCountry);
                        }
                    }
                }

                // Takes the complement over all known codes: with "^(DE|AT)", every code in
                // ISOCountryCodeHelper.countryCodes except DE and AT becomes available.
                for (String iterationCountry : ISOCountryCodeHelper.countryCodes) {
                    if (!negativeCountriesMutableSet.contains(iterationCountry)) {
                        availableCountryMutableSet.add(iterationCountry);
                    }
                }
            } else {
                // Positive form: each pipe-separated token is kept if it is a known code or the
                // ANY marker, and any other token is dropped with a warning.
                availableCountryArray = availableCountries.split("\\|");
                for (String currentCountry : availableCountryArray) {
                    if (ISOCountryCodeHelper.countryCodes.contains(currentCountry)) {
                        availableCountryMutableSet.add(currentCountry);
                    } else {
                        if (currentCountry.equals(ISOCountryCodeHelper.ANY_COUNTRY_IDENTIFIER)) {
                            // ANY is stored as a literal marker rather than expanded; the
                            // highlighted-country logic below checks for it.
                            availableCountryMutableSet.add(currentCountry);
                        } else if (currentCountry.equals(ISOCountryCodeHelper.NONE_COUNTRY_IDENTIFIER)) {
                            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "NONE country code can not be used for available countries");
                        } else {
                            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Invalid country code in use (%s)", currentCountry);
                        }
                    }
                }
            }
            // Must be assigned before the highlighted set is built, because the negative
            // highlighted branch reads this.availableCountries.
            this.availableCountries = Collections.unmodifiableSet(availableCountryMutableSet);

            Set<String> highlightedCountryMutableSet = new HashSet<>();
            highlightedCountries = highlightedCountries.trim();
            // An empty highlighted spec takes the same path as an explicit NONE, which raises no
            // warning in the positive branch.
            if (highlightedCountries.length() == 0) {
                highlightedCountries = ISOCountryCodeHelper.NONE_COUNTRY_IDENTIFIER;
            }
            if (highlightedCountries.startsWith("^(") && highlightedCountries.endsWith(")")) {
                String negativeCountrySetString = highlightedCountries.substring(2, highlightedCountries.length()-1);
                String[] negativeCountryArray = negativeCountrySetString.split("\\|");
                Set<String> negativeCountriesMutableSet = new HashSet<>();

                for (String negativeCurrentCountry : negativeCountryArray) {
                    // Members of a negative highlighted set must be among the available countries;
                    // if ANY is available, any known code counts.
                    if (this.availableCountries.contains(negativeCurrentCountry)
                            || (this.availableCountries.contains(ISOCountryCodeHelper.ANY_COUNTRY_IDENTIFIER)
                                && ISOCountryCodeHelper.countryCodes.contains(negativeCurrentCountry))) {
                        negativeCountriesMutableSet.add(negativeCurrentCountry);
                    } else {
                        // A token that fails the membership check is reported and left out, so it
                        // does not reduce the highlighted set.
                        if (negativeCurrentCountry.equals(ISOCountryCodeHelper.ANY_COUNTRY_IDENTIFIER)) {
                            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "ANY country code can not be used in a negative set for highlighted countries");
                        } else if (negativeCurrentCountry.equals(ISOCountryCodeHelper.NONE_COUNTRY_IDENTIFIER)) {
                            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "NONE country code can not be used in a negative set for highlighted countries");
                        } else {
                            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Invalid country code in use (%s)", negativeCurrentCountry);
                        }
                    }
                }

                Set<String> countrySetToIterateOver;
                // With ANY available, the complement is taken over every known code; otherwise it
                // is taken over the available codes only. For example, available {DE, AT, CH} with
                // "^(AT)" gives highlighted {DE, CH}.
                if (this.availableCountries.contains(ISOCountryCodeHelper.ANY_COUNTRY_IDENTIFIER)) {
                    countrySetToIterateOver = ISOCountryCodeHelper.countryCodes;
                } else {
                    countrySetToIterateOver = this.availableCountries;
                }

                for (String iterationCountry : countrySetToIterateOver) {
                    if (!negativeCountriesMutableSet.contains(iterationCountry)) {
                        highlightedCountryMutableSet.add(iterationCountry);
                    }
                }
            } else {
                // The local array is reused for the highlighted tokens. Known codes are added here
                // without checking that they are also available.
                availableCountryArray = highlightedCountries.split("\\|");
                for (String currentCountry : availableCountryArray) {
                    if (ISOCountryCodeHelper.countryCodes.contains(currentCountry)) {
                        highlightedCountryMutableSet.add(currentCountry);
                    } else {
                        // ANY is kept as a marker, NONE is skipped silently, and any other unknown
                        // token is reported and dropped.
                        if (currentCountry.equals(ISOCountryCodeHelper.ANY_COUNTRY_IDENTIFIER)) {
                            highlightedCountryMutableSet.add(currentCountry);
                        } else if (!currentCountry.equals(ISOCountryCodeHelper.NONE_COUNTRY_IDENTIFIER)) {
                            ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Invalid country code in use (%s)", currentCountry);
                        }
                    }
                }

                if (highlightedCountryMutableSet.contains(ISOCountryCodeHelper.NONE_COUNTRY_IDENTIFIER) && highlightedCountryMutableSet.size() > 1) {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "NONE country code for highlighted countries can only be used without other countries");
                }
                if (highlightedCountryMutableSet.contains(ISOCountryCodeHelper.ANY_COUNTRY_IDENTIFIER)) {
                    if (highlightedCountryMutableSet.size() > 1) {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "ANY country code for highlighted countries can only be used without other countries");
                    }
                    // ANY adds every available country and keeps the marker itself. For example,
                    // available "DE|AT" with highlighted "ANY" gives {ANY, DE, AT}, and available
                    // "ANY" gives just {ANY}.
                    highlightedCountryMutableSet.addAll(availableCountryMutableSet);
                }
            }
            this.highlightedCountries = Collections.unmodifiableSet(highlightedCountryMutableSet);

            // Set only after both sets are built, so an exception thrown while parsing leaves it
            // false.
            this.isInitialized = true;
        }
    }

    /**
     * The base version only writes a verbose log entry; a subclass can override it to set up its
     * own calling rules.
     */
    public void initializeTemplateSpecificCallingRules() {
        ManagedLog.v(LOG_TAG, "initializeTemplateSpecificCallingRules()");
    }

    /**
     * An ascending sort puts a lower orderOfPriority first. Equal priorities compare names in
     * reverse case-insensitive order: "alpha" against "Beta" gives -1 * -1 = 1, so "Beta" sorts
     * first. templateName must be set, so both templates need to be initialized.
     */
    @Override
    public int compareTo(SettingsTemplate other) {
        if (this.orderOfPriority == other.orderOfPriority) {
            return (this.templateName.compareToIgnoreCase(other.templateName) * -1);
        } else {
            if (this.orderOfPriority > other.orderOfPriority) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    public interface DeprecatedTemplate {
        String getTemplateIdReplacement();
    }

    /**
     * Receives the database being upgraded; the returned object tells which stored profile ids
     * this template takes over and how each is treated.
     */
    public abstract DeprecatedProfileHandling getDeprecatedProfileHandling(SQLiteDatabase db);
    /**
     * Callbacks for deprecated profiles: the ids handled, whether an unused profile is removed,
     * the template id it moves to, and hooks run before and after the database upgrade.
     */
    public interface DeprecatedProfileHandling {
        String[] handlesDeprecatedProfileIds();
        boolean checkAndRemoveProfileIfNotInUse(UnencryptedSettingsDatabaseHelper.UpgradeToProfileManagementInterface profileManagement, SQLiteDatabase db, String profileId);
        String getNewTemplateIdForDeprecatedProfile(String profileId, String currentTemplateId);
        void conductCustomInstructionsBeforeDatabaseUpgrade(String profileId);
        void conductCustomInstructionsAfterDatabaseUpgrade(String profileId, String newProfileId);
    }

    /**
     * Each subclass creates its own SettingsProfile type from the given definition;
     * CommonPublicServerSettingsTemplate, for example, returns a
     * CommonPublicServerSettingsProfile.
     */
    public abstract SettingsProfile instantiateProfile(Context activityContext, ProfileDefinition profileDefinition);

    /**
     * The default returns false without touching the update collections and throws nothing; a
     * subclass can override it to apply preference changes between the two versions.
     */
    public boolean migrateSharedPreferences(Context activityContext, int oldSharedPreferenceVersion, int newSharedPreferenceVersion, ProfileSettings.ProfileSettingsUpdateCollection updateCollection, ProfileSettings.ProfileSettingsUpdateCollection defaultsUpdateCollection, ProfileUniqueIdentifier profileUniqueId, String sharedPreferencesProfileId)
            throws Exceptions.SettingBaseException {
        return false;
    }
}
