package com.allaza.AGEphone.Activity.UserInterface.Theme;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.UserInterface.AnimationRepository;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsBaseView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalSettingsDatabaseEntry;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps background type names to theme resource ids and, when the background-type setting changes,
 * applies that theme and rebuilds the user interface.
 */
public class BackgroundSetting implements SettingsAccessor.GlobalSettingChangeListener{

    private static final String LOG_TAG = "BackgroundSetting";

    /**
     * Marks a type with no theme; also the fallback when an array entry is not a resource.
     */
    public static final int INVALID_ID = -1;

    private Map<String, Integer> backgroundResourceIdMap = new HashMap<String, Integer>();

    /**
     * Initialize mapping of background types to resource ID's
     */
    public BackgroundSetting(){

        // get mapped background resource id's
        Resources resources = ApplicationBase.getContext().getResources();
        // Parallel arrays: entry i of the mapping names the type whose style is entry i of the
        // styles array.
        String[] mappedBackgrounds = StringFormatter.getStringArray(R.array.background_type_items_mapping);
        TypedArray visibleValues = resources.obtainTypedArray(R.array.background_type_styles);

        // Differing lengths throw at construction instead of producing a shifted mapping.
        if(mappedBackgrounds.length != visibleValues.length()){
            throw new RuntimeException(String.format("mapped and displayed object sizes differ (%d != %d", mappedBackgrounds.length, visibleValues.length()));
        } else{

            // generate map
            for (int index = 0; index < mappedBackgrounds.length; index++){

                // A duplicate type name keeps only the last style, since HashMap.put overwrites.
                backgroundResourceIdMap.put(mappedBackgrounds[index], visibleValues.getResourceId(index, INVALID_ID));

            }

        }

    }

    /**
     * This method call initializes the class and registers this class as global setting change
     * listener
     */
    public void initialize(){

        // register this class as global setting change listener
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        // No change callbacks arrive before this call; dispose must undo it.
        settingsAccessor.registerGeneralGlobalSettingChangeListener(this);

    }

    /**
     * This method call dispose the class and removes the class from the registered global setting
     * change listeners
     */
    public void dispose(){


        // unregister this class as global setting change listener
        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
        settingsAccessor.unregisterGlobalSettingChangeListener(this);

    }

    @Override
    public void onSettingChanged(SettingsAccessor.SettingChangeType changeType, GlobalSettingsDatabaseEntry oldEntry, final GlobalSettingsDatabaseEntry newEntry, int changesetId) {

        SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();

        // It can happen that this class will be called after the main activity was destroyed. Then
        // the following call would cause a null pointer exception. Therefore it is tested prior to
        // the access to the setting whether the MainActivity reference is valid
        if(!GlobalClassAccess.getMainActivity().isValid()) {

            // A callback outside the main activity's lifetime is reported, and the listener then
            // unregisters itself so further changes are ignored.
            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.BACKGROUND_SETTINGS_CLASS_REGISTERED_OUTSIDE_MAIN_ACTIVITY_LIFETIME, ErrorManager.ErrorEventType.BUG, LOG_TAG, "BackgroundSettings class is registered as setting change listener outside of the lifetime of the main activity");

            // check whether settings accessor exists and then unregister this class
            if(settingsAccessor != null) {
                settingsAccessor.unregisterGlobalSettingChangeListener(BackgroundSetting.this);
            }

        } else{

            try {

                // Registered for all global settings; only a change to the background type goes
                // on.
                if(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_BACKGROUND_TYPE).equals(newEntry.getPath())){

                    String backgroundType = settingsAccessor.readGlobalStringValue(settingsAccessor.getIndexedPath(SettingPaths.GlobalSettingPath.GENERAL_BACKGROUND_TYPE));

                    // An unknown type name yields INVALID_ID, so only a warning is logged and the
                    // theme stays unchanged.
                    int themeId = getResourceIdForBackgroundTypeName(backgroundType);

                    if(themeId != BackgroundSetting.INVALID_ID){

                        // set theme that is the same for all code defined user-interface themes
                        GlobalClassAccess.getMainActivity().getActivity().setTheme(themeId);

                        // refresh animations
                        AnimationRepository.initialize();

//
// recreate user interface
//

                        // user interface can be completely rebuilt if new Android version API level is 11 (Honeycomb) or greater
                        if(DeviceInfo.supportsApiLevel(11)){

                            AGEphone mainActivity = GlobalClassAccess.getMainActivity().getActivity();

                            // recreate has to be performed in UI thread of main activity
                            mainActivity.runOnUiThread(new Runnable() {

                                /**
                                 * Recreate user interface
                                 */
                                @Override
                                @SuppressLint("NewApi")
                                public void run() {

                                    // Fetched again inside the Runnable because the activity may
                                    // be gone by the time it runs.
                                    AGEphone mainActivity = GlobalClassAccess.getMainActivity().getActivity();

                                    if(mainActivity == null){

                                        ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "No Activity");

                                    } else{

                                        SettingsBaseView settingsBaseView = UserInterface.getSettingsView().getSettingsBaseView();

                                        if(settingsBaseView == null){

                                            ErrorManager.handleKnownError(ErrorManager.KnownIssueType.NO_SETTINGS_VIEW, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No settings base view");

                                        } else{

                                            // The settings views are cleared and their detach hook
                                            // run before the activity is recreated.
                                            settingsBaseView.removeAllViews();
                                            settingsBaseView.onDetachedFromWindow();

                                        }

                                        // recreate activity, the new theme should be set in all activities
                                        mainActivity.recreate();

                                    }

                                }
                            });

                        // user interface can not be completely rebuilt if new Android version API level is smaller than 11
                        } else{

                            // show toast information
                            final Toast toast = Toast.makeText(ApplicationBase.getContext(), ApplicationBase.getContext().getString(R.string.restart_message), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);

                            // The toast's view is moved into this frame and the frame becomes the
                            // toast's view. When the toast disappears the frame is detached from
                            // the window, so the restart below runs only after the message has
                            // been shown.
                            @SuppressWarnings("unused")
                            FrameLayout frameLayout = new FrameLayout(ApplicationBase.getContext()) {
                                {
                                    // Must run before setView: the original toast view has to be a
                                    // child of this frame first.
                                    addView(toast.getView());

                                    // Force the toast.getView() to detach from this
                                    // FrameLayout to prevent this being added to the window.
                                    toast.setView(this);
                                }

                                @Override
                                protected void onDetachedFromWindow() {

                                    super.onDetachedFromWindow();

                                    // finish activity, close application
                                    try {

                                        AGEphone mainActivity = GlobalClassAccess.getMainActivity().getActivity();

                                        // Finishes the activity, waits 1000 ms, then starts the
                                        // main activity again on the dialpad tab.
                                        mainActivity.finish();
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // then start the main activity again
                                    Intent intent = ApplicationBase.retrieveIntentToStartMainActivity(CustomTabHost.TabType.DIALPAD);
                                    ApplicationBase.getContext().startActivity(intent);

                                }
                            };

                            // show the message
                            toast.show();

                        }

                    }

                }

            } catch (Exceptions.SettingBaseException e) {
                // Any setting read failure leaves the current theme and user interface unchanged.
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Can not read setting from storage!");
            }

        }

    }

    /**
     * This methods returns the resource ID associated with the given background type
     *
     * @param backgroundType  the type of the background as String
     *
     * @return the resource ID, or INVALID_ID if none was found
     */
    public int getResourceIdForBackgroundTypeName(String backgroundType){

        int resourceId = BackgroundSetting.INVALID_ID;

        // containsKey is checked first because get on a missing key returns null, and unboxing
        // that into an int would throw.
        if(backgroundResourceIdMap.containsKey(backgroundType)){

            resourceId = backgroundResourceIdMap.get(backgroundType);

        } else{

            ManagedLog.w(LOG_TAG, "No resource ID was found for background type with name \"%s\"", backgroundType);

        }

        return resourceId;

    }

    /**
     * Returns whether the setting for the background can be used, means there is more than one alternative for the background available
     *
     * @return whether the setting for the background can be used
     */
    public boolean isAvailableBackgroundSetting() {
      // With zero or one background there is nothing to choose, so the setting is not offered.
      return (backgroundResourceIdMap.size()>1);
    }

}
