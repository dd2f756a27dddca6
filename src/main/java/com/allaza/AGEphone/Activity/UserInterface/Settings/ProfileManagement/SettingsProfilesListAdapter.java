package com.allaza.AGEphone.Activity.UserInterface.Settings.ProfileManagement;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.LayoutManager;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Rows 0..n-1 show the n profiles. When profile management is enabled, one extra "new profile" row
 * follows. Example: 3 profiles -> getCount() 4, and position 3 is the "new profile" view.
 */
public class SettingsProfilesListAdapter extends BaseAdapter implements SettingsProfileRepository.GeneralSettingsProfileChangeListener {
    private static final String LOG_TAG = "SettingsProfilesListAdapter";

    private boolean showNewSettingsProfileView = false;

    private NewSettingsProfileView newSettingsProfileView = null;
    private Set<SettingsProfileView> createdSettingsProfileViews;

    public SettingsProfilesListAdapter(Context context) {
        super();

        // Fixed at construction. When false, newSettingsProfileView stays null and getCount()
        // never includes its row.
        showNewSettingsProfileView = AGEphoneProfile.enableSettingProfileManagement();

        createdSettingsProfileViews = new HashSet<>();

        loadNewProfileView();
    }

    /**
     * Must be paired with dispose() to unregister the listener.
     */
    public void initialize() {
        SettingsProfileRepository.registerGeneralSettingsProfileChangeListener(this);

        if (showNewSettingsProfileView) {
            newSettingsProfileView.initialize();
        }
    }

    public void dispose() {
        if (showNewSettingsProfileView) {
            // dispose "new settings profile" view
            newSettingsProfileView.dispose();
        }

        // dispose all created views
        disposeCreatedViews();

        SettingsProfileRepository.unregisterSettingsProfileChangeListener(this);
    }

    /**
     * Replaces the "new profile" view with a freshly inflated, enabled instance and rebuilds the
     * list. NewSettingsProfileView calls this when creation becomes possible again.
     */
    public void reloadNewProfileView() {
        // load a new instance of the "new settings profile" view
        loadNewProfileView();

        if (showNewSettingsProfileView) {
            // initialize the (new) "new settings profile" view
            newSettingsProfileView.initialize();
        }

        // reload entire view list
        super.notifyDataSetChanged();
    }

    private void loadNewProfileView() {
        if (showNewSettingsProfileView) {
            newSettingsProfileView = (NewSettingsProfileView) LayoutManager.inflateLayout(R.layout.view_settings_profiles_new_item, null, false);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;

        int settingsProfileCount = SettingsProfileRepository.getProfileCount();

        if (position < settingsProfileCount) {
            // "settings profile" view
            SettingsProfileView settingsProfileView;

            // The "new profile" view is not a SettingsProfileView, so it is never reused as a
            // profile row. A reused row releases its previous profile before being initialized
            // with the new one.
            if (convertView instanceof SettingsProfileView) {
                // -> reuse passed view
                settingsProfileView = (SettingsProfileView)convertView;
                result = settingsProfileView;
                settingsProfileView.dispose();

                // keep reused view tracked so a later dispose releases it
                createdSettingsProfileViews.add(settingsProfileView);
            } else {
                // layout inflation is required
                settingsProfileView = (SettingsProfileView) LayoutManager.inflateLayout(
                        R.layout.view_settings_profiles_list_item,
                        parent,
                        false);
                result = settingsProfileView;

                // memorize created settings profile view
                createdSettingsProfileViews.add(settingsProfileView);
            }

            boolean displayTemplateName = true; // always show the template name
            settingsProfileView.initialize(SettingsProfileRepository.getProfile(position), displayTemplateName);
        } else {
            // "new settings profile" view
            result = newSettingsProfileView;
        }

        return result;
    }

    @Override
    public int getCount() {
        int result = SettingsProfileRepository.getProfileCount();
        if (showNewSettingsProfileView) {
            // one more element than settings profiles: the "new settings profile" button
            result += 1;
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        Object result = null;

        int settingsProfileCount = SettingsProfileRepository.getProfileCount();

        if (position < settingsProfileCount) {
            // fetch settings profile item
            result = SettingsProfileRepository.getProfile(position);
        } else {
            // item has to be rendered by this class
            // -> return null as in there is no special data object associated with it
        }

        return result;
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0L;
    }

    private void disposeCreatedViews() {
        // dispose all "settings profile" views
        for (SettingsProfileView settingsProfileView : createdSettingsProfileViews) {
            settingsProfileView.dispose();
        }
        createdSettingsProfileViews.clear();
    }

    @Override
    public void onSettingsProfileChanged(SettingsProfile settingsProfile, Set<SettingsProfileRepository.SettingsProfileChangeType> changeTypes) {
        // ignore this event as we are interested in the lists change event only
    }

    @Override
    public void onSettingsProfileChangesFinished(Set<SettingsProfileRepository.SettingsProfileChangeType> changeTypes) {
        // apply external change -> update the entire list
        // -> this will reload all displayed views with fresh data
        super.notifyDataSetChanged();
    }
}
