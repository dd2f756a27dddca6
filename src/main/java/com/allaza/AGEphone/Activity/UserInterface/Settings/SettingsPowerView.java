/*
 * Settings sub-view for power options that finds its header after inflation and, on initialize,
 * sets the header's title to the power string and passes it the button handler and profile; it
 * declares no setting paths of its own.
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

public class SettingsPowerView extends SettingsSubView
{
	
	private static final String LOG_TAG = "SettingsPowerView";
	
	private ViewHeader viewHeader;
	
	
	public SettingsPowerView(Context context)
	{
		super(context);
	}
	
	public SettingsPowerView(Context context, AttributeSet set)
	{
		super(context, set);
	}
	
	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		
		// The lookup runs in onFinishInflate, so initialize, which uses viewHeader, must be called
		// after inflation.
		viewHeader = (ViewHeader) UserInterface.findSubViewWithAssertion(this, R.id.SettingsPowerViewHeader);
		
	}

	@Override
	public void initialize(Context context, ViewHeader.SettingsHeaderButtonHandlerInterface buttonHandler, ProfileUniqueIdentifier localProfileUniqueIdentifier, Bundle extras)
	{
		super.initialize(context, buttonHandler, localProfileUniqueIdentifier, extras);
		
		viewHeader.updateHeader(StringFormatter.getString(R.string.power), buttonHandler, true, true, localProfileUniqueIdentifier);
	}
	
}
