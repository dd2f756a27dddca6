/*
 * Keeps one registry of settings templates behind static methods and turns stored profile
 * definitions into live profile objects. Each template entry names a class, which is created by
 * reflection, given an icon and display names looked up from Android resources, and stored both in
 * a map keyed by template id and in a sorted list. The required call order is
 * initializeRepository, then optionally handleUpgrade, then finishInitialization, and only then
 * the getters. finishInitialization rebuilds the registry from the database and marks it loaded.
 * In the activity process it also subscribes the instance to profile-definition events, so that
 * newly created definitions become profile objects in SettingsProfileRepository.
 */
package com.allaza.AGEphone.Activity.SipSettings.Profiles;

import android.content.Context;
import android.content.res.Resources;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.BasicExceptions;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.TemplatePropertiesDatabaseEntry;
import com.allaza.AGEphone.Settings.Database.Entries.TemplatePropertiesDatabaseEntryCollection;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseException;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinition;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinitionCollection;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SettingsTemplateRepository {
    /**
     * Thrown by instantiateProfile, either wrapping a lower-level settings or database failure or
     * carrying a plain description of what went wrong.
     */
    public static class SettingTemplateInstantiationException extends BasicExceptions.AGEphoneBasicCheckedException {
        public SettingTemplateInstantiationException(BasicExceptions.AGEphoneBasicCheckedException wrappedException) {
            super(wrappedException);
        }

        public SettingTemplateInstantiationException(Exception wrappedException) {
            super(wrappedException);
        }

        public SettingTemplateInstantiationException(String errorDescription) {
            super(errorDescription);
        }
    }

    /**
     * Holds the actual registry. The map and the list always contain the same template objects,
     * because addTemplate is the only place that adds to either of them.
     */
    private static class SettingsTemplateRepositoryInstance implements SettingsAccessor.ProfileDefinitionChangeListener {
        /**
         * Set to true only at the end of finishInitialization. After that, addTemplate rejects new
         * entries and the index-based getters start returning data.
         */
        private boolean isLoaded = false;
        private Map<String, SettingsTemplate> templates;
        private List<SettingsTemplate> templateOrdering;

        public SettingsTemplateRepositoryInstance() {
            templates = new HashMap<String, SettingsTemplate>();
            templateOrdering = new LinkedList<SettingsTemplate>();
        }

        /**
         * Builds the registry from template definitions passed in during an upgrade. It throws if
         * loading has already finished, and it leaves isLoaded false, so the later
         * finishInitialization clears everything and reloads from the database anyway.
         */
        public void handleUpgrade(Context context, TemplateDefinitionCollection templateDefinitions) {
            if (isLoaded == true) {
                throw new RuntimeException("SettingsTemplateRepository is already fully initialized");
            }

            // Starting empty prevents a repeated call from re-adding ids that are already present,
            // which addTemplate would report as duplicates.
            templates.clear();
            templateOrdering.clear();

            for (TemplateDefinition templateDefinition : templateDefinitions) {
                SettingsTemplate settingsTemplate = null;

                String templateType = templateDefinition.getTemplateType();

                try {
                    // The template type must be a fully qualified class name with an accessible
                    // no-argument constructor. A class that loads but is not a SettingsTemplate
                    // leaves settingsTemplate as null.
                    Class<?> classInstance = Class.forName(templateType);
                    Object instance = classInstance.newInstance();

                    if (instance instanceof SettingsTemplate) {
                        settingsTemplate = (SettingsTemplate) instance;
                    }
                }
                catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                catch (InstantiationException e) {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // A missing class, a class that cannot be instantiated, or a class of the wrong
                // type all end up here. The entry is reported as a bug and skipped, and the rest
                // of the definitions still load.
                if (settingsTemplate == null) {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, "SettingsTemplateRepository", "Invalid template stored within database");
                    continue;
                }

                Resources resources = context.getResources();
                // getIdentifier returns 0 when no resource with that name exists. An icon id of 0
                // is passed to initialize unchanged, while for names a 0 triggers the fallback
                // below.
                int templateIconId = resources.getIdentifier(templateDefinition.getTemplateIconResourceName(), "drawable", context.getPackageName());
                int templateNameId = resources.getIdentifier(templateDefinition.getTemplateNameResourceName(), "string", context.getPackageName());

                String templateName;
                // If the name resource cannot be found, the raw resource name is used as literal
                // text. In debug builds a raw name containing "@string" means an unresolved
                // reference, for example "@string/x" with no matching resource, and it throws
                // instead of showing the raw name.
                if (templateNameId != 0) {
                    templateName = StringFormatter.getString(templateNameId);
                }
                else {
                    templateName = templateDefinition.getTemplateNameResourceName();
                    if (AGEphoneProfile.isDebug() == true && templateName.contains("@string")) {
                        throw new RuntimeException(String.format("String resource not found (%s)", templateName));
                    }
                }

                // The default profile name uses the same lookup and the same debug check as the
                // template name.
                int defaultProfileNameId = resources.getIdentifier(templateDefinition.getDefaultProfileNameResourceName(), "string", context.getPackageName());

                String defaultProfileName;
                if (defaultProfileNameId != 0) {
                    defaultProfileName = StringFormatter.getString(defaultProfileNameId);
                }
                else {
                    defaultProfileName = templateDefinition.getDefaultProfileNameResourceName();
                    if (AGEphoneProfile.isDebug() == true && defaultProfileName.contains("@string")) {
                        throw new RuntimeException(String.format("String resource not found (%s)", defaultProfileName));
                    }
                }

                settingsTemplate.initialize(templateDefinition.getTemplateId(), templateDefinition.getOrderOfPriority(), templateDefinition.getAvailableCountries(), templateDefinition.getHighlightedCountries(), templateIconId, templateName, defaultProfileName, templateDefinition.canGetInstantiatedByUser());

                // If two definitions share an id, the first one wins and the later one is only
                // reported.
                addTemplate(settingsTemplate);
            }

            // Sorting and then reversing puts the list in descending order of SettingsTemplate's
            // own compareTo. For example, templates that compare as A < B < C end up ordered C, B,
            // A, which is the order used by getTemplate(int).
            Collections.sort(templateOrdering);
            Collections.reverse(templateOrdering);
        }

        /**
         * Loads the registry from the template properties stored in the settings database,
         * replacing anything handleUpgrade put there. A second call only reports a known issue and
         * changes nothing.
         */
        public void finishInitialization(Context context) {
            if (isLoaded == true) {
                ErrorManager.handleKnownError(ErrorManager.KnownIssueType.SETTINGS_TEMPLATE_REPOSITORY_ALREADY_INITIALIZED,
                        ErrorManager.ErrorEventType.BUG,"SettingsTemplateRepository","SettingsTemplateRepository is already fully initialized");
            }
            else {
                templates.clear();
                templateOrdering.clear();

                // This local variable hides the templates field only inside this block.
                // addTemplate still writes to the field.
                TemplatePropertiesDatabaseEntryCollection templates = ApplicationBase.getSettingsAccessor().getTemplateProperties();
                for (TemplatePropertiesDatabaseEntry templateProperties : templates) {
                    SettingsTemplate settingsTemplate = null;

                    String templateType = templateProperties.getTemplateType();

                    try {
                        Class<?> classInstance = Class.forName(templateType);
                        Object instance = classInstance.newInstance();

                        if (instance instanceof SettingsTemplate) {
                            settingsTemplate = (SettingsTemplate) instance;
                        }
                    }
                    catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (InstantiationException e) {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    if (settingsTemplate == null) {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, "SettingsTemplateRepository", "Invalid template stored within database");
                        continue;
                    }

                    Resources resources = context.getResources();
                    int templateIconId = resources.getIdentifier(templateProperties.getTemplateIconResourceName(), "drawable", context.getPackageName());
                    int templateNameId = resources.getIdentifier(templateProperties.getTemplateNameResourceName(), "string", context.getPackageName());

                    String templateName;
                    if (templateNameId != 0) {
                        templateName = StringFormatter.getString(templateNameId);
                    }
                    else {
                        templateName = templateProperties.getTemplateNameResourceName();
                        if (AGEphoneProfile.isDebug() == true && templateName.contains("@string")) {
                            throw new RuntimeException(String.format("String resource not found (%s)", templateName));
                        }
                    }

                    int defaultProfileNameId = resources.getIdentifier(templateProperties.getDefaultProfileNameResourceName(), "string", context.getPackageName());

                    String defaultProfileName;
                    if (defaultProfileNameId != 0) {
                        defaultProfileName = StringFormatter.getString(defaultProfileNameId);
                    }
                    else {
                        defaultProfileName = templateProperties.getDefaultProfileNameResourceName();
                        if (AGEphoneProfile.isDebug() == true && defaultProfileName.contains("@string")) {
                            throw new RuntimeException(String.format("String resource not found (%s)", defaultProfileName));
                        }
                    }

                    settingsTemplate.initialize(templateProperties.getTemplateId(), templateProperties.getOrderOfPriority(), templateProperties.getAvailableIsoCountryCodes(), templateProperties.getHighlightedIsoCountryCodes(), templateIconId, templateName, defaultProfileName, templateProperties.canGetInstantiatedByUser());

                    addTemplate(settingsTemplate);
                }

                Collections.sort(templateOrdering);
                Collections.reverse(templateOrdering);

                // From this point on, addTemplate refuses entries and getTemplateCount and
                // getTemplate(int) return real data.
                instance.isLoaded = true;
            }
        }

        /**
         * Rejects all additions once loading has finished. For a duplicate id it reports an error
         * and adds the template to neither collection, which keeps the map and the list the same
         * size.
         */
        private void addTemplate(SettingsTemplate template) {
            if (isLoaded == true) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "Cannot load template after loading finished");
                return;
            }

            String templateId = template.getTemplateId();
            if (templates.containsKey(templateId) == true) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR,"SettingsTemplateRepository","Specified template id is already in use (%s)", templateId);
            }
            else {
                templates.put(templateId, template);
                templateOrdering.add(template);
            }
        }

        /**
         * Returns 0 before loading has finished, so callers cannot tell "not loaded yet" apart
         * from "no templates".
         */
        public int getTemplateCount() {
            if (isLoaded == false) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "Cannot retrieve template before loading has finished");
                return 0;
            }

            return templateOrdering.size();
        }

        /**
         * Indexes into the descending sorted list. A negative or too-large index is reported and
         * returns null instead of throwing, and before loading finishes the result is always null.
         */
        public SettingsTemplate getTemplate(int index) {
            if (isLoaded == false) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "Cannot retrieve template before loading has finished");
                return null;
            }

            SettingsTemplate settingsTemplate;
            try {
                settingsTemplate = templateOrdering.get(index);
            }
            catch (IndexOutOfBoundsException e) {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR,"SettingsTemplateRepository","Trying to access invalid profile (index %d)", index);
                settingsTemplate = null;
            }

            return settingsTemplate;
        }

        /**
         * Unlike the index-based getter, this does not check isLoaded, so it can return templates
         * while loading is still in progress. An unknown id returns null.
         */
        public SettingsTemplate getTemplate(String uniqueId) {
            return templates.get(uniqueId);
        }

        /**
         * Creates a profile from the template chosen by the user. The profile object is not built
         * here: the settings accessor creates the definition, and the profile is then looked up by
         * its unique id. So it must already be in SettingsProfileRepository when
         * createProfileDefinition returns, and in this file only the CREATED branch of
         * onProfileDefinitionChanged adds one.
         */
        public SettingsProfile instantiateProfile(Context context, String templateId, String profileNameByUser, boolean activateProfile) throws SettingTemplateInstantiationException, ValidityCheckFailedException {
            ManagedLog.i(LOG_TAG, "Instantiating profile: template: %s profileNameByUser: %s", templateId, profileNameByUser);

            SettingsTemplate template = templates.get(templateId);
            if (template == null) {
                String errorDescription = String.format("Specified template does not exist (%s)", templateId);
                ManagedLog.w(LOG_TAG, errorDescription);
                throw new SettingTemplateInstantiationException(errorDescription);
            }

            ProfileDefinition profileDefinition;
            try {
                profileDefinition = ApplicationBase.getSettingsAccessor().createProfileDefinition(template.getTemplateId(), profileNameByUser);
            }
            catch (ValidityCheckFailedException e) {
                throw e;
            }
            catch (Exceptions.SettingBaseException e) {
                throw new SettingTemplateInstantiationException(e);
            }
            catch (SettingsDatabaseException e) {
                throw new SettingTemplateInstantiationException(e);
            }

            SettingsProfile settingsProfile = SettingsProfileRepository.getProfile(profileDefinition.getProfileUniqueId());
            // A missing profile means no profile object was registered for the new definition, and
            // the caller gets an exception instead of null.
            if (settingsProfile == null) {
                String errorDescription = "An error happened while instantiating the profile";
                ManagedLog.w(LOG_TAG, errorDescription);

                throw new SettingTemplateInstantiationException(errorDescription);
            }

            // onInstantiated is called only on this user-driven path. Profiles rebuilt at startup
            // never receive it.
            settingsProfile.onInstantiated();

            return settingsProfile;
        }

        /**
         * Only CREATED events are handled; every other change type falls through the switch and
         * does nothing. The new definition's template must be in the registry, or the event is
         * reported as a bug and no profile is created.
         */
        @Override
        public void onProfileDefinitionChanged(SettingsAccessor.SettingChangeType changeType, ProfileUniqueIdentifier uniqueId, ProfileDefinition oldValue, ProfileDefinition newValue, int changeSetUniqueId) {
            switch (changeType) {
                case CREATED:
                    ProfileDefinition profileDefinition = newValue;

                    String templateId = profileDefinition.getTemplateId();

                    ManagedLog.i(LOG_TAG, "Database reports creation of new profile, instantiating profile class: templateId: %s profileUniqueId: %s", templateId, profileDefinition.getProfileUniqueId());

                    SettingsTemplate template = templates.get(templateId);
                    if (template == null) {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, "SettingsTemplateRepository", "Specified template does not exist (%s)", templateId);
                    }
                    else {
                        Context context = ApplicationBase.getContext();
                        SettingsProfile settingsProfile = template.instantiateProfile(context, profileDefinition);
                        // This path passes false to addProfile, while the startup path passes
                        // true.
                        SettingsProfileRepository.addProfile(settingsProfile, false);
                    }
                    break;
            }
        }

        /**
         * Rebuilds profile objects for every profile id stored in the database, visiting them in
         * the order readExistingProfileUniqueIds returns them.
         */
        void instantiateExistingProfilesOnStartup(Context context, SettingsProfileRepository profileRepository, SettingsAccessor settingsAccessor) {
            ManagedLog.i(LOG_TAG, "Instantiating existing profiles...");

            List<ProfileUniqueIdentifier> profileIds = settingsAccessor.readExistingProfileUniqueIds();
            Map<ProfileUniqueIdentifier, ProfileDefinition> profileDefinitions = settingsAccessor.readProfileDefinitions();
            for (ProfileUniqueIdentifier profileIdentifier : profileIds) {
                ProfileDefinition profileDefinition = profileDefinitions.get(profileIdentifier);
                if (profileDefinition == null) {
                    // An id without a matching definition is treated as a corrupt setup and stops
                    // startup with an unchecked exception.
                    throw new RuntimeException("Invalid profile setup, profile id is missing in profile definitions");
                }

                SettingsTemplate template = templates.get(profileDefinition.getTemplateId());
                if (template == null) {
                    // A definition whose template no longer exists is deleted from the database
                    // instead of being loaded, so the error is reported only once rather than on
                    // every start.
                    ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "Specified template does not exist (%s), deleting definition within database...", profileDefinition.getTemplateId());

                    ApplicationBase.getSettingsAccessor().deleteProfileDefinition(profileDefinition);
                    continue;
                }

                ManagedLog.i(LOG_TAG, "Instantiating profile: templateId: %s profileUniqueId: %s", profileDefinition.getTemplateId(), profileDefinition.getProfileUniqueId());

                SettingsProfile settingsProfile = template.instantiateProfile(context, profileDefinition);
                SettingsProfileRepository.addProfile(settingsProfile, true);
            }
        }
    }

    private static final String LOG_TAG = "SettingsTemplateRepository";

    /**
     * This is null until initializeRepository runs and again after disposeRepository. Every static
     * method below checks for null and reports an error instead of throwing.
     */
    private static SettingsTemplateRepositoryInstance instance;

    /**
     * Always creates a fresh, empty, unloaded instance and replaces any previous one.
     */
    public static void initializeRepository() {
        instance = new SettingsTemplateRepositoryInstance();
    }

    public static void handleUpgrade(Context context, TemplateDefinitionCollection templateDefinitions) {
        if (instance == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "SettingsTemplateRepository is not initialized");
            return;
        }

        instance.handleUpgrade(context, templateDefinitions);
    }

    /**
     * The listener is registered only after loading, so creation events can always find their
     * template. Only the ACTIVITY process registers, so other process types never build profiles
     * from these events.
     */
    public static void finishInitialization(Context context) {
        if (instance == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "SettingsTemplateRepository is not initialized");
            return;
        }

        instance.finishInitialization(context);

        if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY) {
            ApplicationBase.getSettingsAccessor().registerGeneralProfileDefinitionChangeListener(instance);
        }
    }

    /**
     * Unregisters the listener in the activity process, reports an error if the settings accessor
     * is already gone, and clears the instance in every case.
     */
    public static void disposeRepository() {
        if (ApplicationBase.getProcessType() == ApplicationBase.ProcessType.ACTIVITY) {
            if (ApplicationBase.getSettingsAccessor() != null) {
                ApplicationBase.getSettingsAccessor().unregisterProfileDefinitionChangeListener(instance);
            }
            else {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "ApplicationBase#getSettingAccessor is null");
            }
        }

        instance = null;
    }

    /**
     * If the repository was never initialized, this returns an iterable that yields nothing.
     * Otherwise it returns the map's values, whose order is HashMap order rather than the
     * descending order used by getTemplate(int), and it does not check isLoaded.
     */
    public static Iterable<SettingsTemplate> getTemplates() {
        if (instance == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "SettingsTemplateRepository is not initialized");
            return new Iterable<SettingsTemplate>() {
                @Override
                public Iterator<SettingsTemplate> iterator() {
                    return new Iterator<SettingsTemplate>() {
                        @Override
                        public boolean hasNext() {
                            return false;
                        }

                        @Override
                        public SettingsTemplate next() {
                            return null;
                        }

                        @Override
                        public void remove() {

                        }
                    };
                }
            };
        }

        return instance.templates.values();
    }

    public static int getTemplateCount() {
        if (instance == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "SettingsTemplateRepository is not initialized");
            return 0;
        }

        return instance.getTemplateCount();
    }

    public static SettingsTemplate getTemplate(int index) {
        if (instance == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "SettingsTemplateRepository is not initialized");
            return null;
        }

        return instance.getTemplate(index);
    }

    public static SettingsTemplate getTemplate(String uniqueId) {
        if (instance == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "SettingsTemplateRepository is not initialized");
            return null;
        }

        return instance.getTemplate(uniqueId);
    }

    /**
     * Returns null instead of throwing when the repository is not initialized, so callers must
     * handle a null result as well as the declared exceptions.
     */
    public static SettingsProfile instantiateProfile(Context context, String templateId, String profileNameByUser, boolean activateProfile) throws SettingTemplateInstantiationException, ValidityCheckFailedException {
        if (instance == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "SettingsTemplateRepository is not initialized");
            return null;
        }

        return instance.instantiateProfile(context, templateId, profileNameByUser, activateProfile);
    }

    /**
     * Callable only from inside this package. SettingsProfileRepository and the settings accessor
     * are passed through unchanged to the instance method.
     */
    static void instantiateExistingProfilesOnStartup(Context context, SettingsProfileRepository profileRepository, SettingsAccessor settingsAccessor) {
        if (instance == null) {
            ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, "SettingsTemplateRepository", "SettingsTemplateRepository is not initialized");
            return;
        }

        instance.instantiateExistingProfilesOnStartup(context, profileRepository, settingsAccessor);
    }
}
