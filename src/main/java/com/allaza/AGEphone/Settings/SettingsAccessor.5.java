package com.allaza.AGEphone.Settings;

import android.content.Context;
import android.os.AsyncTask;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseAdapter;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseException;
import com.allaza.AGEphone.Settings.Database.SettingsDatabaseObserver;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValueCollection;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinition;
import com.allaza.AGEphone.Settings.Validity.SettingsValidator;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedException;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFailedExceptionCollection;
import com.allaza.AGEphone.Settings.XML.InitialProfileDefinitionsXMLParser;
import com.allaza.AGEphone.Settings.XML.XMLDefaultsAndTemplatesResult;
import com.allaza.AGEphone.Settings.XML.XMLInitialProfileDefinitionsResult;
import com.allaza.AGEphoneLibraryBase.R;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads and writes global and profile settings through the database adapter, and acts as the
 * settings source for validity checks. Its own writes are followed by an explicit
 * resynchronization, so the matching observer notification is queued to be skipped.
 */
public class SettingsAccessor implements ValidityCheck.ValidityCheckSettingsAccessInterface, SettingsDatabaseObserver.OnSettingsDatabaseChangedListener
{
    // Validator which is used to check data to be written
    private SettingsValidator settingsValidator = null;

    // Observer mechanism for settings updates
    private int changesetId = -1;

    // Database
    private SettingsDatabaseAdapter databaseAdapter;

    /**
     * Changeset ids that the database observer should not report back to this accessor, because
     * the write that produces them is followed by a direct resynchronization. The queue is
     * concurrent because ids are added on the calling thread, while notifications may arrive from
     * elsewhere. Duplicate ids are possible, and each removal drops only one occurrence.
     */
    private ConcurrentLinkedQueue<Integer> databaseUpdateChangesetIdsToIgnore = new ConcurrentLinkedQueue<>();

    /**
     * Called on the main thread once an asynchronous write has finished.
     */
    public interface SettingUpdateConductedCallback
    {
        void onSettingUpdateConducted();
    }

    /**
     * The order matters. First migrate or clear the existing database, then read the current
     * profile path, then upgrade the defaults and templates, and on a first start create the
     * initial profiles.
     */
    private void upgradeOrInitializeSettings(Context context, XMLDefaultsAndTemplatesResult xmlDefaultsAndTemplatesResult, int oldVersion, int newVersion, boolean isFirstStart)
    {
        if(context == null)
        {
            throw new NullPointerException();
        }

        ManagedLog.i("SettingsAccessor", "upgrading settings");

        long initialTime = System.currentTimeMillis();
        long lastTime = printElapsedTime(initialTime, initialTime, "f01");

        // On a first start there is nothing to migrate.
        if(!isFirstStart)
        {
            // Versions below the migration minimum cannot be migrated, so all stored settings are
            // discarded and the user is told.
            if(oldVersion < AGEphoneProfile.minimumVersionNumberForMigrate())
            {
                ManagedLog.i("SettingsAccessor", "Upgrading from outdated version, reverting settings");

                UpgradeManager.showUpgradeFromOutdatedVersionSettingsHadToBeRevertedMessageWithinUpgradeDialog();

                databaseAdapter.clearDatabase();
            }
            else
            {
                // Equal versions also go through the migrator. Only a downgrade (newVersion <
                // oldVersion) clears the database.
                if(newVersion >= oldVersion)
                {
                    SettingsMigrator.checkForAndApplyMigration(context, this, oldVersion, newVersion);
                }
                else
                {
                    databaseAdapter.clearDatabase();
                }
            }
        }

        lastTime = printElapsedTime(initialTime, lastTime, "f02");

        IndexedPath oldCurrentProfileIndexedPath = null;

        try
        {
            // This is read after any clearing or migration, so it reflects the surviving state. If
            // the read fails, null is passed on to the defaults and templates upgrade.
            oldCurrentProfileIndexedPath = getIndexedPath(SettingPaths.GlobalSettingPath.CURRENT_PROFILE);
        }
        catch(Exceptions.SettingBaseException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, "SettingsAccessor", e, "Could not retrieve current profile indexed path");
        }

        lastTime = printElapsedTime(initialTime, lastTime, "f03");

        databaseAdapter.upgradeOrInitializeGlobalDefaultsAndTemplates(settingsValidator, xmlDefaultsAndTemplatesResult.getGlobalDefaultValues(), xmlDefaultsAndTemplatesResult.getTemplateDefinitions(), oldCurrentProfileIndexedPath, isFirstStart);

        lastTime = printElapsedTime(initialTime, lastTime, "f04");

        if(isFirstStart)
        {
            InitialProfileDefinitionsXMLParser initialProfileDefinitionsXMLParser =new InitialProfileDefinitionsXMLParser();

            XMLInitialProfileDefinitionsResult xmlInitialProfileDefinitionsResult = initialProfileDefinitionsXMLParser.parseFromResources(context, R.xml.project_initial_profile_definitions);

            // Any failure here throws a RuntimeException and skips the remaining initial profiles.
            for(XMLInitialProfileDefinitionsResult.XMLInitialProfileDefinition xmlInitialProfileDefinition : xmlInitialProfileDefinitionsResult.getInitialProfileDefinitions())
            {
                TemplateDefinition templateDefinition =  xmlDefaultsAndTemplatesResult.getTemplateDefinitions().get(xmlInitialProfileDefinition.templateId);
                if(templateDefinition == null)
                {
                    throw new RuntimeException(String.format("Unknown templateId was specified within initial profile definition (%s)", xmlInitialProfileDefinition.templateId));
                }

                String profileName = xmlInitialProfileDefinition.profileName;
                if(profileName == null)
                {
                    // getIdentifier returns 0 when no string resource has that name. The raw name
                    // is then used as the profile name.
                    int defaultProfileNameResourceId = context.getResources().getIdentifier(templateDefinition.getDefaultProfileNameResourceName(), "string", context.getPackageName());
                    if(defaultProfileNameResourceId != 0)
                    {
                        profileName = StringFormatter.getString(defaultProfileNameResourceId);
                    }
                    else
                    {
                        profileName = templateDefinition.getDefaultProfileNameResourceName();
                        // In debug builds, a name that still contains "@string" is an unresolved
                        // resource reference and fails loudly.
                        if(AGEphoneProfile.isDebug() && profileName.contains("@string"))
                        {
                            throw new RuntimeException(String.format("String resource not found (%s)", profileName));
                        }
                    }
                }

                try
                {
                    createProfileDefinition(xmlInitialProfileDefinition.templateId, profileName);
                }
                catch(ValidityCheckFailedException e)
                {
                    throw new RuntimeException(String.format("Could not create initial profile definition (%s)", profileName));
                }
                catch(Exceptions.SettingBaseException e)
                {
                    throw new RuntimeException(String.format("Could not create initial profile definition (%s)", profileName));
                }
            }
        }

        printElapsedTime(initialTime, lastTime, "f05");
    }

    /**
     * Runs the global check once, then checks each profile that has at least one value in the
     * collection once. Profiles with no values at all in the collection are not checked.
     */
    public void checkAndApplyActionIfMissing(GlobalSettings.GlobalSettingsValueCollection globalSettingRegularValues, ProfileSettings.ProfileSettingsValueCollection profileSettingRegularValues, boolean isStrict)
            throws Exceptions.SettingNotFoundException
    {
        checkAndApplyActionIfMissing(globalSettingRegularValues, isStrict);

        Set<ProfileUniqueIdentifier> profileSettingsToCheck = new HashSet<>();

        for(ProfileSettings.ProfileSettingsValue profileSettingRegularValue : profileSettingRegularValues)
        {
            profileSettingsToCheck.add(profileSettingRegularValue.getProfileUniqueId());
        }

        for(ProfileUniqueIdentifier profileUniqueId : profileSettingsToCheck)
        {
            checkAndApplyActionIfMissing(profileSettingRegularValues, profileUniqueId, isStrict);
        }
    }

    /**
     * A definition counts as missing when no value shares its basic path. In strict mode every
     * missing definition throws unless it is a list or a list entry, whatever its
     * action-if-missing. Otherwise only THROW_ERROR throws.
     */
    private void checkAndApplyActionIfMissing(GlobalSettings.GlobalSettingsValueCollection globalSettingRegularValues, boolean isStrict)
    {
        // Create a map with all global settings element definitions
        Map<BasicPath, SettingsElementDefinition> globalSettingDefinitions = new HashMap<>();
        for(SettingsElementDefinition globalSettingElementDefinition : settingsValidator.getGlobalElementDefinitionIterator())
        {
            BasicPath globalSettingElementPath = globalSettingElementDefinition.getBasicPath();
            globalSettingDefinitions.put(globalSettingElementPath, globalSettingElementDefinition);
        }

        // Remove all global settings elements for which values exist from the definition map
        for(GlobalSettings.GlobalSettingsValue globalSettingRegularValue : globalSettingRegularValues)
        {
            IndexedPath globalSettingRegularValuePath = globalSettingRegularValue.getPath();
            BasicPath globalSettingRegularValueBasicPath = globalSettingRegularValuePath.getBasicPath();
            globalSettingDefinitions.remove(globalSettingRegularValueBasicPath);
        }

        // Check for missing settings and apply the action for missing values
        for(Map.Entry<BasicPath, SettingsElementDefinition> globalSettingDefinitionEntry : globalSettingDefinitions.entrySet())
        {
            BasicPath globalSettingDefinitionBasicPath = globalSettingDefinitionEntry.getKey();
            SettingsElementDefinition globalSettingElementDefinition = globalSettingDefinitionEntry.getValue();

            if(isStrict)
            {
                if((!globalSettingElementDefinition.getIsListEntry()) && (!globalSettingElementDefinition.getIsList()))
                {
                    throw new Exceptions.MissingSettingException(String.format("Global definition is missing (%s)", globalSettingDefinitionBasicPath.getPathAsString()));
                }

                continue;
            }

            switch(globalSettingElementDefinition.getActionIfMissing())
            {
                case THROW_ERROR:
                    throw new Exceptions.MissingSettingException(String.format("Global definition is missing (%s)", globalSettingDefinitionBasicPath.getPathAsString()));
                default:
                    // Nothing to do
                    break;
            }
        }
    }

    /**
     * Same rule as the global check, limited to the values of one profile. List membership is
     * tested with getIsContainedInList instead of getIsListEntry.
     */
    private void checkAndApplyActionIfMissing(ProfileSettings.ProfileSettingsValueCollection profileSettingRegularValues, ProfileUniqueIdentifier profileUniqueId, boolean isStrict)
            throws Exceptions.SettingNotFoundException
    {
        // Create a map with all profile settings element definitions
        Map<BasicPath, SettingsElementDefinition> profileSettingDefinitions = new HashMap<>();
        for(SettingsElementDefinition profileSettingElementDefinition : settingsValidator.getProfileElementDefinitionIterator())
        {
            BasicPath profileSettingElementPath = profileSettingElementDefinition.getBasicPath();
            profileSettingDefinitions.put(profileSettingElementPath, profileSettingElementDefinition);
        }

        // Remove all profile settings elements for which values exist from the definition map
        for(ProfileSettings.ProfileSettingsValue profileSettingRegularValue : profileSettingRegularValues.getProfileIterable(profileUniqueId))
        {
            IndexedPath profileSettingRegularValuePath = profileSettingRegularValue.getPath();
            BasicPath profileSettingRegularValueBasicPath = profileSettingRegularValuePath.getBasicPath();
            profileSettingDefinitions.remove(profileSettingRegularValueBasicPath);
        }

        // Check for missing settings and apply the action for missing values
        for(Map.Entry<BasicPath, SettingsElementDefinition> profileSettingDefinitionEntry : profileSettingDefinitions.entrySet())
        {
            BasicPath profileSettingDefinitionBasicPath = profileSettingDefinitionEntry.getKey();
            SettingsElementDefinition profileSettingElementDefinition = profileSettingDefinitionEntry.getValue();

            if(isStrict)
            {
                if((!profileSettingElementDefinition.getIsContainedInList()) && (!profileSettingElementDefinition.getIsList()))
                {
                    throw new Exceptions.MissingSettingException(String.format("Profile definition is missing (%s)", profileSettingDefinitionBasicPath.getPathAsString()));
                }

                continue;
            }

            switch(profileSettingElementDefinition.getActionIfMissing())
            {
                case THROW_ERROR:
                    throw new Exceptions.MissingSettingException(String.format("Profile definition is missing (%s, %s)", profileUniqueId, profileSettingDefinitionBasicPath.getPathAsString()));
                default:
                    // Nothing to do
                    break;
            }
        }
    }

    public ProfileDefinition createProfileDefinition(String templateId, String profileNameByUser)
            throws ValidityCheckFailedException, Exceptions.SettingBaseException
    {
        ManagedLog.i("SettingsAccessor", "createProfileDefinition() templateId: %s, profileNameByUser = %s", templateId, profileNameByUser);

        // Ignore next update of the database observer
        int changesetIdToIgnore = databaseAdapter.getDatabaseObserver().getNextChangesetId();
        databaseUpdateChangesetIdsToIgnore.add(changesetIdToIgnore);

        // Update the database
        ProfileDefinition newProfileDefinition;
        try
        {
            newProfileDefinition = databaseAdapter.createProfileDefinition(getIndexedPath(SettingPaths.GlobalSettingPath.CURRENT_PROFILE), templateId, profileNameByUser);
        }
        catch(Exceptions.SettingConsistencyException | SettingsDatabaseException | ValidityCheckFailedException e)
        {
            // In case an exception occurred remove the changeset id again
            databaseUpdateChangesetIdsToIgnore.remove(Integer.valueOf(changesetIdToIgnore));

            throw e;
        }

        // Update/synchronize the settings accessor with the database
        onSettingsDatabaseChanged(changesetId);

        return newProfileDefinition;
    }

    public void shiftListPositionOfProfileDefinition(ProfileDefinition profileDefinition, int newListIndex)
            throws Exceptions.SettingConsistencyException
    {
        ManagedLog.i("SettingsAccessor", "shiftListIndexOfProfileDefinition() profile: profileUniqueId: %s, profileNameByUser = %s, old index = %d  new index = %d",
                profileDefinition.getProfileUniqueId(), profileDefinition.getProfileNameByUser(), profileDefinition.getListIndex(), newListIndex);

        // Ignore next update of the database observer
        int changesetIdToIgnore =  databaseAdapter.getDatabaseObserver().getNextChangesetId();
        databaseUpdateChangesetIdsToIgnore.add(changesetIdToIgnore);

        // Update the database
        databaseAdapter.shiftListPositionOfProfileDefinition(profileDefinition, newListIndex);

        // Update/synchronize the settings accessor with the database
        onSettingsDatabaseChanged(changesetId);
    }

    public void updateProfileDefinition(ProfileDefinition targetProfileDefinition, String newProfileNameByUser)
            throws ValidityCheckFailedException
    {
        ManagedLog.i("SettingsAccessor", "updateProfileDefinition() profileUniqueId: %s, profileNameByUser = %s", targetProfileDefinition.getProfileUniqueId(), newProfileNameByUser);

        // Ignore next update of the database observer
        int changesetIdToIgnore =  databaseAdapter.getDatabaseObserver().getNextChangesetId();
        databaseUpdateChangesetIdsToIgnore.add(changesetIdToIgnore);

        // Update the database
        databaseAdapter.updateProfileDefinition(targetProfileDefinition, newProfileNameByUser);

        // Update/synchronize the settings accessor with the database
        onSettingsDatabaseChanged(changesetId);
    }

    public ProfileDefinition cloneProfileDefinition(ProfileDefinition sourceProfileDefinition, String profileNameByUser)
            throws ValidityCheckFailedException, Exceptions.SettingConsistencyException
    {
        ManagedLog.i("SettingsAccessor", "cloneProfileDefinition() profileUniqueId: %s, profileNameByUser = %s", sourceProfileDefinition.getProfileUniqueId(), profileNameByUser);

        // Ignore next update of the database observer
        int changesetIdToIgnore =  databaseAdapter.getDatabaseObserver().getNextChangesetId();
        databaseUpdateChangesetIdsToIgnore.add(changesetIdToIgnore);

        // Update the database
        ProfileDefinition newProfileDefinition;
        newProfileDefinition = databaseAdapter.cloneProfileDefinition(sourceProfileDefinition, profileNameByUser);

        // Update/synchronize the settings accessor with the database
        onSettingsDatabaseChanged(changesetId);

        return newProfileDefinition;
    }

    public void deleteProfileDefinition(ProfileDefinition profileDefinitionToDelete)
    {
        ManagedLog.i("SettingsAccessor", "deleteProfileDefinition() profileUniqueId: %s, profileNameByUser = %s", profileDefinitionToDelete.getProfileUniqueId(), profileDefinitionToDelete.getProfileNameByUser());

        // Ignore next update of the database observer
        int changesetIdToIgnore =  databaseAdapter.getDatabaseObserver().getNextChangesetId();
        databaseUpdateChangesetIdsToIgnore.add(changesetIdToIgnore);

        // Update the database
        try
        {
            // Lookup and path errors are reported, not thrown. The accessor is resynchronized even
            // when the deletion failed.
            databaseAdapter.deleteProfileDefinition(getIndexedPath(SettingPaths.GlobalSettingPath.CURRENT_PROFILE), profileDefinitionToDelete);
        }
        catch(EntryNotFoundException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SettingsAccessor", e);
        }
        catch(SettingPathInconsistencyException e)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, "SettingsAccessor", e);
        }

        // Update/synchronize the settings accessor with the database
        onSettingsDatabaseChanged(changesetId);
    }

    public void writeSettingRegularValuesAsynchronous(GlobalSettings.GlobalSettingsValueCollection globalSettingRegularValuesToUpdate, ProfileSettings.ProfileSettingsValueCollection profileSettingRegularValuesToUpdate)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        // Writes both collections and passes no callback.
        writeSettingRegularValuesAsynchronous(globalSettingRegularValuesToUpdate, profileSettingRegularValuesToUpdate, null);
    }

    public void writeSettingRegularValuesAsynchronous(GlobalSettings.GlobalSettingsValueCollection globalSettingRegularValuesToUpdate)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        // Writes only the global values, with null for the profile collection and no callback.
        writeSettingRegularValuesAsynchronous(globalSettingRegularValuesToUpdate, null, null);
    }

    public void writeSettingRegularValuesAsynchronous(ProfileSettings.ProfileSettingsValueCollection profileSettingValuesToUpdate)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        // Writes only the profile values, with null for the global collection and no callback.
        writeSettingRegularValuesAsynchronous(null, profileSettingValuesToUpdate, null);
    }

    public void writeSettingRegularValuesAsynchronous(GlobalSettings.GlobalSettingsValueCollection globalRegularSettingValuesToUpdate, ProfileSettings.ProfileSettingsValueCollection profileRegularSettingValuesToUpdate, final SettingUpdateConductedCallback callback)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        // Validate elements to be written
        settingsValidator.checkValidity(this, globalRegularSettingValuesToUpdate, profileRegularSettingValuesToUpdate);

        // Validation has already run on the calling thread, so validity and not-found exceptions
        // reach the caller synchronously. Only the database write runs in the background. Unlike
        // the synchronous variant, this path registers no changeset id to ignore and does not
        // resynchronize.
        new AsyncTask<Object, Void, SettingUpdateConductedCallback> (){
            @Override
            protected SettingUpdateConductedCallback doInBackground (Object... params){
                // The parameter indices follow the argument order of execute(): global values,
                // profile values, callback.
                GlobalSettings.GlobalSettingsValueCollection globalRegularSettingValuesToUpdate = (GlobalSettings.GlobalSettingsValueCollection)params[0];
                ProfileSettings.ProfileSettingsValueCollection profileRegularSettingValuesToUpdate = (ProfileSettings.ProfileSettingsValueCollection)params[1];
                SettingUpdateConductedCallback callback = (SettingUpdateConductedCallback)params[2];

                writeSettingRegularValuesSynchronousInternal(globalRegularSettingValuesToUpdate, profileRegularSettingValuesToUpdate);

                // The callback is returned rather than called here, so that onPostExecute runs it
                // on the main thread after the write.
                return callback;
            }
            @Override
            protected void onPostExecute(SettingUpdateConductedCallback callback){
                // A null callback is allowed and means no notification.
                if(callback != null)
                    callback.onSettingUpdateConducted();
            }
        }.execute(globalRegularSettingValuesToUpdate, profileRegularSettingValuesToUpdate, callback);
    }

    public void writeSettingRegularValuesSynchronous(GlobalSettings.GlobalSettingsUpdateCollection globalSettingRegularValuesToUpdate)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        // Passes null for the profile collection.
        writeSettingRegularValuesSynchronous(globalSettingRegularValuesToUpdate, null);
    }

    public void writeSettingRegularValuesSynchronous(ProfileSettings.ProfileSettingsUpdateCollection profileSettingRegularValuesToUpdate)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        // Passes null for the global collection.
        writeSettingRegularValuesSynchronous(null, profileSettingRegularValuesToUpdate);
    }

    /**
     * Validation runs before the changeset id is registered, so a validation failure leaves the
     * ignore queue untouched.
     */
    public void writeSettingRegularValuesSynchronous(GlobalSettings.GlobalSettingsUpdateCollection globalRegularSettingValuesToUpdate, ProfileSettings.ProfileSettingsUpdateCollection profileRegularSettingValuesToUpdate)
            throws ValidityCheckFailedExceptionCollection, Exceptions.SettingNotFoundException
    {
        // Validate elements to be written
        settingsValidator.checkValidity(this, globalRegularSettingValuesToUpdate, profileRegularSettingValuesToUpdate);

        // Ignore next update of the database observer
        int changesetIdToIgnore = databaseAdapter.getDatabaseObserver().getNextChangesetId();
        databaseUpdateChangesetIdsToIgnore.add(changesetIdToIgnore);

        // Write values to the database
        writeSettingRegularValuesSynchronousInternal(globalRegularSettingValuesToUpdate, profileRegularSettingValuesToUpdate);

        // Update/synchronize the settings accessor with the database
        onSettingsDatabaseChanged(changesetId);
    }

    private void writeSettingRegularValuesSynchronousInternal(GlobalSettings.GlobalSettingsValueCollection globalRegularSettingValuesToUpdate, ProfileSettings.ProfileSettingsValueCollection profileRegularSettingValuesToUpdate)
    {
        databaseAdapter.updateSettings(globalRegularSettingValuesToUpdate, profileRegularSettingValuesToUpdate);
    }

    /**
     * The profile definitions are read at call time and handed to the migration together with the
     * collections to update and delete.
     */
    void migrateSettings(GlobalSettings.GlobalSettingsValueCollection globalRegularSettingValuesToUpdate, GlobalDefaultValueCollection globalDefaultValuesToUpdate, GlobalSettings.GlobalSettingsValueCollection globalRegularSettingValuesToDelete, ProfileSettings.ProfileSettingsUpdateCollection profileRegularSettingValuesToUpdate, TemplateSettings.TemplateSettingsUpdateCollection templateDefaultValuesToUpdate, Set<IndexedPath> profileRegularSettingValuesToDelete)
    {
        // Write values to the database
        SettingsDatabasePackageAccessor.migrateSettings(databaseAdapter, globalRegularSettingValuesToUpdate, globalDefaultValuesToUpdate, globalRegularSettingValuesToDelete, profileRegularSettingValuesToUpdate, templateDefaultValuesToUpdate, profileRegularSettingValuesToDelete, readProfileDefinitions());
    }
}
