package com.allaza.AGEphone.Activity.UserInterface.QuickInfo.Items;

import android.view.View;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.QuickInfoItemWithLayoutCheck;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.QuickInfoManager;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.QuickInfoView;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Holds at most one live item in the static instance. Every static entry point does nothing while
 * AGEphoneProfile.showQuickInfoBubbles() returns false.
 */
public class DisplayOrientationSettingQuickInfoItem extends QuickInfoItemWithLayoutCheck.ScrollableQuickInfoItemWithLayoutCheck
{
	private static final String LOG_TAG = "DisplayOrientationSettingQuickInfoItem";

	private static final String QUICK_INFO_IDENTIFIER = "DisplayOrientationSetting";

	private static DisplayOrientationSettingQuickInfoItem instance = null;

	public DisplayOrientationSettingQuickInfoItem(View generalSettingLayoutView)
	{
		super(QUICK_INFO_IDENTIFIER, generalSettingLayoutView, StringFormatter.getString(R.string.quick_info_orientation_setting), StringFormatter.getString(R.string.quick_info_orientation_setting),
				StringFormatter.getString(R.string.quick_info_orientation_setting), QuickInfoManager.PRIORITY_DEFAULT);
	}

	@Override
	public void onQuickInfoWasClicked(QuickInfoView quickInfoView)
	{
		// The base click handling runs first. Then the current static item is disposed without
		// being disabled, so a later createItemIfApplicable call can show it again.
		super.onQuickInfoWasClicked(quickInfoView);

		disposeItemIfApplicable();
	}

	//
	// Static methods ...
	//

	/**
	 * Creates the QuickInfoItem if requested by AGEphoneProfile.
	 * 
	 * @param aGeneralSettingLayoutView the view the quick info is attached to
	 * 
	 * @returns <i>true</i> if an item was created, <i>false</i> if an item was not created
	 */
	public static boolean createItemIfApplicable(View aGeneralSettingLayoutView)
	{
		boolean itemWasCreated = false;

		if (AGEphoneProfile.showQuickInfoBubbles())
		{
			// The previous item is disposed before it is replaced, so only one item of this type
			// is ever held.
			if (instance != null)
			{
				disposeItemIfApplicable();
			}

			instance = new DisplayOrientationSettingQuickInfoItem(aGeneralSettingLayoutView);
			itemWasCreated = true;
		}

		return itemWasCreated;
	}

	/**
	 * Disposes the QuickInfoItem if requested by AGEphoneProfile.
	 */
	public static void disposeItemIfApplicable()
	{
		disposeItemIfApplicable(false);
	}

	/**
	 * Disposes the QuickInfoItem if requested by AGEphoneProfile
	 * and disables it so that it is not shown again.
	 */
	public static void disposeItemIfApplicableAndPreventFromShowingAgain()
	{
		disposeItemIfApplicable(true);
	}

	private static void disposeItemIfApplicable(boolean aPreventFromShowingAgain)
	{
		// With no current item this does nothing, so repeated dispose calls are harmless.
		if (AGEphoneProfile.showQuickInfoBubbles() && instance != null)
		{
			// disableItem takes its context from the instance's triggering view, so it must run
			// before dispose and before instance is cleared.
			if (aPreventFromShowingAgain)
			{
				instance.disableItem(instance.getTriggeringView().getContext());
			}

			instance.dispose();
			instance = null;
		}
	}

	/**
	 * Triggers the visibility of the quick info if applicable.
	 */
	public static void itemGetsVisibleIfApplicable()
	{
		if (AGEphoneProfile.showQuickInfoBubbles() && instance != null)
		{
			instance.triggeringViewGetsVisible();
		}
	}

	/**
	 * Notifies the item that its triggering view got invisible, if applicable.
	 */
	public static void itemGetsInvisibleIfApplicable()
	{
		if (AGEphoneProfile.showQuickInfoBubbles() && instance != null)
		{
			instance.triggeringViewGetsInvisible();
		}
	}
}
