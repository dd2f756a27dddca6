/*
 * Shows the settings menu of buttons that open the detail screens for the current profile.
 * onFinishInflate looks up the header and buttons, sets which buttons are visible from the profile
 * flags, and wires one click listener per button. Each listener passes the canOpenView gate,
 * closes it, logs the interaction and opens a layout through showSettingsSubView with the profile
 * id. onViewOpen recomputes visibility and reopens the gate. Quick info items on the network and
 * general buttons are created on attach, shown or hidden with visibility and closing, and disposed
 * on detach.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.Items.GeneralSettingsButtonQuickInfoItem;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.Items.NetworkSettingsButtonQuickInfoItem;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphoneLibraryBase.R;

public class SettingsDetailsView extends SettingsSubView
{
	private static final String LOG_TAG = "SettingsDetailsView";

	private ViewHeader viewHeader;

	private Button buttonEditAccount;
	private Button buttonOpenDialingRulesView;
	private Button buttonOpenParkSettingsView;
	private Button buttonOpenNetworkView;
	private Button buttonOpenSipView;
	private Button buttonOpenMediaView;
	private Button buttonOpenGeneralView;
	private Button buttonOpenPowerView;

	/**
	 * Guards against double taps: the first accepted click sets it false, and only onFinishInflate
	 * and onViewOpen set it back to true, so further taps open nothing until this view is opened
	 * again.
	 */
	private boolean canOpenView;

	public SettingsDetailsView(Context context)
	{
		super(context);
	}

	public SettingsDetailsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();

		this.viewHeader = (ViewHeader) UserInterface.findSubViewWithAssertion(this, R.id.SettingsDetailsViewHeader);

		// The gate is armed before any listener is attached, so the first click after inflation is
		// always accepted.
		this.canOpenView = true;

		this.buttonEditAccount = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsDetailsViewAccountButton);
		this.buttonOpenDialingRulesView = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsDetailsViewDialingRulesButton);
		this.buttonOpenParkSettingsView = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsDetailsViewParkSettingsButton);
		this.buttonOpenNetworkView = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsDetailsViewNetworkButton);
		this.buttonOpenSipView = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsDetailsViewSipButton);
		this.buttonOpenMediaView = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsDetailsViewMediaButton);
		this.buttonOpenGeneralView = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsDetailsViewGeneralButton);
		this.buttonOpenPowerView = (Button) UserInterface.findSubViewWithAssertion(this, R.id.SettingsDetailsViewPowerButton);

		// Visibility is applied before listeners are wired; a button set to GONE cannot be
		// clicked, so its listener never runs.
		this.updateChildViewVisibility();

		this.buttonEditAccount.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (SettingsDetailsView.this.canOpenView)
				{
					// Cleared before the sub view is opened, so a second tap during the transition
					// is ignored rather than opening the screen twice.
					SettingsDetailsView.this.canOpenView = false;

					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Account settings button activated");

					SettingsDetailsView.this.showSettingsEditAccountView();

					InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
				}
			}
		});

		this.buttonOpenDialingRulesView.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (SettingsDetailsView.this.canOpenView)
				{
					SettingsDetailsView.this.canOpenView = false;

					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Dialing rules settings button activated");

					SettingsDetailsView.this.showSettingsDialingRulesView();

					InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
				}
			}
		});

		this.buttonOpenParkSettingsView.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (SettingsDetailsView.this.canOpenView)
				{
					SettingsDetailsView.this.canOpenView = false;

					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Park settings button activated");

					SettingsDetailsView.this.showSettingsParkView();

					InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
				}
			}
		});

		this.buttonOpenNetworkView.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (SettingsDetailsView.this.canOpenView)
				{
					SettingsDetailsView.this.canOpenView = false;

					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER,
						"Network settings button activated");

					// Only the network and general buttons carry quick info items, and only their
					// listeners call this before opening their screen.
					NetworkSettingsButtonQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();

					SettingsDetailsView.this.showSettingsNetworkView();

					InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
				}
			}
		});

		this.buttonOpenSipView.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (SettingsDetailsView.this.canOpenView)
				{
					SettingsDetailsView.this.canOpenView = false;

					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Sip settings button activated");

					SettingsDetailsView.this.showSettingsSipView();

					InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
				}
			}
		});

		this.buttonOpenMediaView.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (SettingsDetailsView.this.canOpenView)
				{
					SettingsDetailsView.this.canOpenView = false;

					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Media settings button activated");

					SettingsDetailsView.this.showSettingsMediaView();

					InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
				}
			}
		});

		this.buttonOpenGeneralView.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (SettingsDetailsView.this.canOpenView)
				{
					SettingsDetailsView.this.canOpenView = false;

					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER,
						"General settings button activated");

					GeneralSettingsButtonQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();

					SettingsDetailsView.this.showSettingsGeneralView();

					InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
				}
			}
		});

		this.buttonOpenPowerView.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (SettingsDetailsView.this.canOpenView)
				{
					SettingsDetailsView.this.canOpenView = false;

					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Power settings button activated");

					SettingsDetailsView.this.showSettingsPowerView();

					InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
				}
			}
		});
	}

	/**
	 * Every show method passes a layout resource and the profile id held by the base class to
	 * showSettingsSubView; being protected, a subclass may override any of them to open a
	 * different layout.
	 */
	protected void showSettingsEditAccountView()
	{
		showSettingsSubView(R.layout.view_settings_edit_account, super.getProfileUniqueId());
	}

	protected void showSettingsDialingRulesView()
	{
		showSettingsSubView(R.layout.view_settings_dialing_rules, super.getProfileUniqueId());
	}

	protected void showSettingsParkView()
	{
		showSettingsSubView(R.layout.view_settings_park, super.getProfileUniqueId());
	}

	protected void showSettingsNetworkView()
	{
		showSettingsSubView(R.layout.view_settings_network, super.getProfileUniqueId());
	}

	protected void showSettingsSipView()
	{
		showSettingsSubView(R.layout.view_settings_sip, super.getProfileUniqueId());
	}

	protected void showSettingsMediaView()
	{
		showSettingsSubView(R.layout.view_settings_media, super.getProfileUniqueId());
	}

	protected void showSettingsGeneralView()
	{
		showSettingsSubView(R.layout.view_settings_general, super.getProfileUniqueId());
	}

	protected void showSettingsPowerView()
	{
		showSettingsSubView(R.layout.view_settings_power, super.getProfileUniqueId());
	}

	@Override
	public void initialize(
		Context context,
		ViewHeader.SettingsHeaderButtonHandlerInterface owner,
		ProfileUniqueIdentifier profileUniqueId,
		Bundle additionalInitializationData)
	{
		// The base class is initialized first, so the profile id and owner are stored before the
		// header is updated with the same values.
		super.initialize(context, owner, profileUniqueId, additionalInitializationData);

		this.viewHeader.updateHeader(StringFormatter.getString(R.string.details), owner, true, false, profileUniqueId);
	}

	/**
	 * Quick info items are created only for buttons the current profile shows, matching the
	 * conditions in updateChildViewVisibility.
	 */
	@Override
	public void onAttachedToWindow()
	{
		try
		{
			SettingsProfile currentProfile = SettingsProfileRepository.getCurrentProfile();

			if (currentProfile.getShowDetailedNetworkSettings())
			{
				NetworkSettingsButtonQuickInfoItem.createItemIfApplicable(buttonOpenNetworkView);
			}

			if (currentProfile.getShowDetailedGeneralSettings())
			{
				GeneralSettingsButtonQuickInfoItem.createItemIfApplicable(buttonOpenGeneralView);
			}
		}
		catch (ObjectNotAccessibleException e)
		{
			// A failure to read the profile is reported as a bug and no items are created, but
			// super.onAttachedToWindow still runs.
			ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
		}

		super.onAttachedToWindow();
	}

	/**
	 * Pairs with onAttachedToWindow; both items are disposed even if neither was created, so the
	 * calls must cope with an absent item.
	 */
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		NetworkSettingsButtonQuickInfoItem.disposeItemIfApplicable();
		GeneralSettingsButtonQuickInfoItem.disposeItemIfApplicable();
	}

	/**
	 * Called when the user returns to this view, so visibility is recomputed from the profile as
	 * it is now and the click gate reopened.
	 */
	@Override
	public void onViewOpen()
	{
		this.updateChildViewVisibility();

		this.canOpenView = true;
	}

	/**
	 * Both close overloads run handleViewClosed; this one then returns the base class decision on
	 * whether closing is allowed.
	 */
	@Override
	public boolean onViewClose(CloseViewSpecialReason closeViewSpecialReason)
	{
		this.handleViewClosed();

		return super.onViewClose(closeViewSpecialReason);
	}

	@Override
	public void onViewClose()
	{
		this.handleViewClosed();
	}

	private void handleViewClosed()
	{
		NetworkSettingsButtonQuickInfoItem.itemGetsInvisibleIfApplicable();
		GeneralSettingsButtonQuickInfoItem.itemGetsInvisibleIfApplicable();
	}

	/**
	 * Returning false from both menu methods means this view adds no options menu and handles no
	 * menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}

	/**
	 * applyChanges, discardChanges and setDefaults do nothing, because this view holds no setting
	 * values; hasChanges and differsFromDefaults therefore always return false.
	 */
	@Override
	public void applyChanges()
	{
	}

	@Override
	public void discardChanges()
	{
	}

	@Override
	public void setDefaults()
	{
	}

	@Override
	public boolean hasChanges()
	{
		return false;
	}

	@Override
	public boolean differsFromDefaults()
	{
		return false;
	}

	/**
	 * Sets each button to VISIBLE or GONE from the current profile; some buttons also need an
	 * app-wide flag. Example: the dialing rules button shows only if
	 * AGEphoneProfile.showDialingRulesSettings() and the profile's detailed dialing rule flag are
	 * both true; if either is false it becomes GONE.
	 */
	private void updateChildViewVisibility()
	{
		SettingsProfile currentProfile = null;

		ManagedLog.w(LOG_TAG, "updateChildViewVisibility()");

		try
		{
			currentProfile = SettingsProfileRepository.getCurrentProfile();
		}
		catch (ObjectNotAccessibleException e)
		{
			ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, e);
		}

		// If reading the profile failed, no button is changed, so each keeps the visibility it
		// already had.
		if (currentProfile == null)
		{
			ManagedLog.w(LOG_TAG, "updateChildViewVisibility() CurrentProfile is null");
		}
		else
		{
			// account settings
			if (currentProfile.getShowDetailedAccountSettings())
			{
				this.buttonEditAccount.setVisibility(VISIBLE);
			}
			else
			{
				this.buttonEditAccount.setVisibility(GONE);
			}

			// dialing rules
			if (AGEphoneProfile.showDialingRulesSettings() && currentProfile.getShowDetailedDialingRuleSettings())
			{
				this.buttonOpenDialingRulesView.setVisibility(VISIBLE);
			}
			else
			{
				this.buttonOpenDialingRulesView.setVisibility(GONE);
			}

			// park settings
			if (AGEphoneProfile.useParkFunctionality() && currentProfile.getShowDetailedParkSettings())
			{
				this.buttonOpenParkSettingsView.setVisibility(VISIBLE);
			}
			else
			{
				this.buttonOpenParkSettingsView.setVisibility(GONE);
			}

			// network settings
			if (currentProfile.getShowDetailedNetworkSettings())
			{
				// The quick info item is told it may show before its button becomes visible; the
				// general settings branch does the same.
				NetworkSettingsButtonQuickInfoItem.itemGetsVisibleIfApplicable();
				this.buttonOpenNetworkView.setVisibility(VISIBLE);
			}
			else
			{
				this.buttonOpenNetworkView.setVisibility(GONE);
			}

			// sip settings
			if (currentProfile.getShowDetailedSipSettings())
			{
				this.buttonOpenSipView.setVisibility(VISIBLE);
			}
			else
			{
				this.buttonOpenSipView.setVisibility(GONE);
			}

			// media settings
			if (currentProfile.getShowDetailedMediaSettings())
			{
				this.buttonOpenMediaView.setVisibility(VISIBLE);
			}
			else
			{
				this.buttonOpenMediaView.setVisibility(GONE);
			}

			// general settings
			if (currentProfile.getShowDetailedGeneralSettings())
			{
				GeneralSettingsButtonQuickInfoItem.itemGetsVisibleIfApplicable();
				this.buttonOpenGeneralView.setVisibility(VISIBLE);
			}
			else
			{
				this.buttonOpenGeneralView.setVisibility(GONE);
			}

			// power settings
			if (AGEphoneProfile.isDebug())
			{
				this.buttonOpenPowerView.setVisibility(VISIBLE);
			}
			else
			{
				this.buttonOpenPowerView.setVisibility(GONE);
			}
		}
	}
}
