/*
 * West profile that adds a rate compare button to the settings base view. The button appears only
 * when the default locale is Japanese and the profile's stored rate compare setting reads true.
 * Tapping it opens the rate compare activity and logs the start and end of that interaction. The
 * common profile buttons from the base class are always added first, independent of those checks.
 */
package com.allaza.AGEphone.NTT.Profiles;

import android.content.Context;
import android.view.View;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsTypeMap;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsBaseViewDynamicButtons;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.NTT.RateCompare.RateCompareActivity;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileDefinition;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphoneBase.R;

import java.util.Locale;

public class NttWestSettingsProfile extends NttSettingsProfile
{
    private static final String LOG_TAG = "NttWestSettingsProfile";

    private static final long serialVersionUID = -1398476991604946352L;

    public NttWestSettingsProfile(Context context, ProfileDefinition definition)
    {
        super(context, definition);
    }

    @Override
    protected SettingsTypeMap getProfileSettings(SettingsTypeMap defaultSettings)
    {
        // no fixed settings in NTT profile
        return defaultSettings;
    }

    /**
     * check active locale is Japanese or not. it will be used to decide showing rate_compare.
     */
    public static boolean isActiveLocale()
    {
        // get current locale
        Locale currentLocale;
        currentLocale = Locale.getDefault();
        ManagedLog.d(LOG_TAG, "current locale : " + currentLocale.toString());
        // Only the exact locales ja_JP and ja match. A Japanese locale for another country, such
        // as ja_US, returns false.
        return Locale.JAPAN.equals(currentLocale) || Locale.JAPANESE.equals(currentLocale);
    }

    public boolean isEnableRateCompare()
    {
        final ProfileUniqueIdentifier UNIQUE_IDENTIFIER = getUniqueProfileIdentifier();
        boolean isEnableRateCompare = false;
        // A failed read is reported as a warning and leaves the result false, so the button stays
        // hidden.
        try
        {
            isEnableRateCompare = ApplicationBase.getSettingsAccessor().readProfileBooleanValue(UNIQUE_IDENTIFIER, SettingPaths.ProfileSettingPath.NTT_SPECIFIC_ENABLE_RATE_COMPARE);
        }
        catch (Exceptions.SettingBaseException exception)
        {
            ErrorManager.handleException(ErrorManager.ErrorEventType.WARNING, LOG_TAG, exception);
        }
        return isEnableRateCompare;
    }

    @Override
    public void addProfileSpecificButtonsToSettingBaseView(SettingsBaseViewDynamicButtons.ButtonProvider buttonProvider)
    {
        // The common buttons are added before any profile-specific ones, so the rate compare
        // button comes after them.
        super.addCommonProfileSpecificButtonsToSettingBaseView(buttonProvider);

        // App shall display RateCompare-menu only in Japanese
        if(NttWestSettingsProfile.isActiveLocale() && isEnableRateCompare()) {
            buttonProvider.addButton(R.string.rates_compare, new View.OnClickListener() {
                public void onClick(View v) {
                    // log interaction start
                    InteractionMonitoring.interactionEntry(LOG_TAG,
                            InteractionMonitoring.InteractionSource.USER,
                            "Rate compare button activated");

                    // Opens the activity with the main activity's display context. The exit entry
                    // is logged only after startActivity returns.
                    RateCompareActivity.startActivity( GlobalClassAccess.getMainActivity().getDisplayContext() );

                    // log interaction exit
                    InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                }
            });
        }
    }
}
