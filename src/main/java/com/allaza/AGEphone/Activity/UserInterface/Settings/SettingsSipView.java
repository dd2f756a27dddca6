/*
 * Settings sub view for SIP values that adds only its own header to the shared sub view behaviour.
 * The header is located after inflation, then given the SIP title, the back handler and the
 * profile in initialize.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphoneLibraryBase.R;

public class SettingsSipView extends SettingsSubView
{
    private ViewHeader viewHeader;

    public SettingsSipView(Context context)
    {
        super(context);
    }

    public SettingsSipView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        // Looked up once here, so initialize must run after onFinishInflate or viewHeader is still
        // null.
        this.viewHeader = (ViewHeader)UserInterface.findSubViewWithAssertion(this, R.id.SettingsSipViewHeader);
    }

    @Override
    public void initialize(Context context, ViewHeader.SettingsHeaderButtonHandlerInterface backButtonHandler, ProfileUniqueIdentifier profileUniqueId, Bundle additionalInitializationData)
    {
        super.initialize(context, backButtonHandler, profileUniqueId, additionalInitializationData);

        // The base initialize runs first so the shared setup is in place before the header gets
        // the SIP title and back handler.
        this.viewHeader.updateHeader(StringFormatter.getString(R.string.sip), backButtonHandler, true, true, profileUniqueId);
    }
}
