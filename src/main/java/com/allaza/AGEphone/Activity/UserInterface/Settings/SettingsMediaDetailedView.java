/*
 * Settings page for detailed media options: after inflation it finds its header and, on devices
 * below API level 14, hides the OpenSL audio source selector; initialize then gives the header the
 * media title and the back handler. All other loading and saving is left to the base class.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SpinnerSettingWidget;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphoneLibraryBase.R;

public class SettingsMediaDetailedView extends SettingsSubView
{
    private ViewHeader viewHeader;

    public SettingsMediaDetailedView(Context context)
    {
        super(context);
    }

    public SettingsMediaDetailedView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        viewHeader = (ViewHeader) UserInterface.findSubViewWithAssertion(this, R.id.SettingsMediaDetailedViewHeader);

        // Below API level 14 the OpenSL audio source widget is hidden rather than offered.
        if (DeviceInfo.supportsApiLevel(14) == false)
        {
            SpinnerSettingWidget audioSourceWidget = (SpinnerSettingWidget) UserInterface.findSubViewWithAssertion(this, R.id.AudioSourceForOpenSl);

            if (audioSourceWidget != null)
            {
                audioSourceWidget.setVisibility(GONE);
            }
        }
    }

    @Override
    public void initialize(Context context, ViewHeader.SettingsHeaderButtonHandlerInterface backButtonHandler, ProfileUniqueIdentifier profileUniqueId, Bundle additionalInitializationData)
    {
        super.initialize(context, backButtonHandler, profileUniqueId, additionalInitializationData);

        // Header needs onFinishInflate to have run first, since viewHeader is assigned there.
        viewHeader.updateHeader(StringFormatter.getString(R.string.media), backButtonHandler, true, true, profileUniqueId);
    }
}
