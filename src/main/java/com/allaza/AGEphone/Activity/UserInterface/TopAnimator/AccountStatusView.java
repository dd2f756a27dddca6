/*
 * Shows the account status panel in the top animator: whether a settings profile is active, the
 * service ready state as an icon and text, and the profile's screen info. After inflation,
 * onFinishInflate checks the layout and picks animations. initialize must then be called with the
 * owning TopAnimatorView; it registers for profile and ready state changes and draws the first
 * state. Every change goes through updateInterface(ReadyState), which caches the last ready state
 * and profile identifier so that icon and text are redrawn only when one of them differs. dispose,
 * or detaching from the window, removes the profile listeners again.
 */
package com.allaza.AGEphone.Activity.UserInterface.TopAnimator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.AccountManager;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository.SettingsProfileChangeType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.PerformanceMode;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.Settings.ProfileManagement.SettingsProfilesManagementView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsSubView;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.TextViewFlipper;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.ErrorManager.KnownIssueType;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.InteractionMonitoring.InteractionSource;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Service.SipServiceState.ReadyState;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A TopAnimatorView sub-view that follows both the current settings profile (which one is active
 * and edits to it) and the account manager's ready state, and leads into profile management when
 * touched or clicked.
 */
public class AccountStatusView extends TopAnimatorSubView implements SettingsProfileRepository.CurrentSettingsProfileChangedListener, AccountManager.ReadyStateChangedListener, SettingsProfileRepository.SpecificSettingsProfileChangeListener, View.OnClickListener
{
	private static final String LOG_TAG = "AccountStatusView";

	public enum AccountStatusType
	{	
		URI,
		DISPLAY_NAME,
		USER_ID
	};
	
	
	public interface AccountStatusViewDataProvider
	{
		String getActiveAccountUri();
		
		boolean providesCustomAccountReadyStateIcon();
		int getCustomAccountReadyStateIconRessourceId();
	};

	public interface AccountStatusViewCustomAccountIconProvider
	{
		int getCustomAccountStateIconRessourceId();	
	};
	
	public AccountStatusView(Context context, AttributeSet attributes)
	{
		// Registers with the account status sub-view type at its default priority; boostPriority
		// can raise this for a limited time.
		super(context, attributes, TopAnimatorView.SubViewType.ACCOUNT_STATUS, TopAnimatorView.PRIORITY_ACCOUNT_STATUS_DEFAULT);
	}
	
	
	/**
	 * Looked up only when ready mode is used and stays null otherwise, which onGettingVisible and
	 * onGettingInvisible check before forwarding.
	 */
	private ReadyModeDisplayView readyModeStatusView;
	
	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		
		// get access to relevant child views
		accountAvailibilityViewAnimator = (ViewAnimator) UserInterface.findSubViewWithAssertion(this, R.id.AccountAvailibilityAnimator);
		// Panels are switched by child index, so the layout must keep the available group at index
		// 0 and the unavailable group at index 1; a different order fails here at inflation
		// instead of showing the wrong panel later.
		if (accountAvailibilityViewAnimator.getChildAt(CHILD_ID_ACCOUNT_STATUS_AVAILABLE).getId() != R.id.AccountAvailableGroup)
			throw new RuntimeException("Invalid view setup");

		if (accountAvailibilityViewAnimator.getChildAt(CHILD_ID_ACCOUNT_STATUS_UNAVAILABLE).getId() != R.id.AccountUnavailableGroup)
			throw new RuntimeException("Invalid view setup");		

		// special case for not-available panel (contains logic in case profile management  
		// is enabled to open profile management view when the top panel is touched)
		View accountUnavailableViewGroup = accountAvailibilityViewAnimator.getChildAt(CHILD_ID_ACCOUNT_STATUS_UNAVAILABLE);
		TextView accountUnavailableDescription = (TextView) UserInterface.findSubViewWithAssertion (accountUnavailableViewGroup, R.id.Description);
		
		// With profile management disabled, the hint text is hidden but keeps its space
		// (INVISIBLE, not GONE), and no touch handler is set on the panel.
		if (AGEphoneProfile.enableSettingProfileManagement())
		{
			accountUnavailableDescription.setVisibility(View.VISIBLE);

			// listener configuration to open up the settings views
			OnTouchListener goToSettings = new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Account status top animator view activated to open profile management");
					UserInterface.openView(CustomTabHost.TabType.SETTINGS);
					
					// Existing settings sub-views are cleared before the management view is shown;
					// if the settings view is missing, the error is reported and the flow still
					// continues.
					SettingsView settingsView = UserInterface.getSettingsView().getSettingsView();
					
					if (null == settingsView)
						ErrorManager.handleKnownError(KnownIssueType.NO_SETTINGS_VIEW, ErrorEventType.BUG, LOG_TAG, "No settings view");
					else
						settingsView.clearSettingsSubViews();
					
					SettingsSubView subView = SettingsSubView.showSettingsSubView(R.layout.view_settings_profiles_management);
					
					// Goes straight to creating a new profile, because this panel is the one shown
					// when no usable profile is current.
					if (subView instanceof SettingsProfilesManagementView)
						((SettingsProfilesManagementView)subView).createNewProfile();
					else
						ErrorManager.handleError(ErrorEventType.BUG, LOG_TAG, "Wrong view to manage setting profiles got instantiated");
					
					InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);

					// Returning false leaves the touch event unconsumed, so the view's normal
					// touch handling still runs.
					return false;
				}};
				
			accountUnavailableViewGroup.setOnTouchListener(goToSettings);			
		}
		else
		{
			accountUnavailableDescription.setVisibility(View.INVISIBLE);
		}
			
		// get access to relevant child views
		profileScreenInfo = (TextViewFlipper) findViewById(R.id.AccountStatusView_ProfileScreenInfo);
		readyStatusText = (TextView) findViewById(R.id.AccountStatusView_ReadyStatusText);
		stateIconAnimator = (ViewAnimator) findViewById(R.id.StateIconCollection);
	
    	CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());

    	// Only high performance mode gets fade transitions; in every other mode the animations are
    	// null, so panel and icon switches happen at once.
    	if (PerformanceMode.HIGH_PERFORMANCE == currentGeneralSettings.getPerformanceMode())
		{
			accountAvailibilityViewAnimator.setInAnimation(super.getContext(), android.R.anim.fade_in);
			accountAvailibilityViewAnimator.setOutAnimation(super.getContext(), android.R.anim.fade_out);
			stateIconAnimator.setInAnimation(super.getContext(), android.R.anim.fade_in);
			stateIconAnimator.setOutAnimation(super.getContext(), android.R.anim.fade_out);			
		}
		else
		{
			accountAvailibilityViewAnimator.setInAnimation(null);
			accountAvailibilityViewAnimator.setOutAnimation(null);
			stateIconAnimator.setInAnimation(null);
			stateIconAnimator.setOutAnimation(null);			
		}

		if (AGEphoneProfile.useReadyMode())
		{	
			// When ready mode is on, the layout must contain this view, since its result is used
			// without a null check.
			readyModeStatusView = (ReadyModeDisplayView) findViewById(R.id.ReadyModeDisplayView);
			readyModeStatusView.initialize(getContext());
		}
}
	
	
    @Override
    protected void onDetachedFromWindow()
    {
		// Only the profile listeners are removed here; the ready state listener and the
		// topAnimator reference stay until dispose is called.
		SettingsProfileRepository.unregisterSettingsProfileChangeListener(this);
		SettingsProfileRepository.unregisterCurrentSettingsProfileChangedListener(this);
    	super.onDetachedFromWindow();
    }	

    
	/**
	 * Initialize this instance
	 * 
	 * @param context
	 * @param topAnimatorView
	 */
	public void initialize(Context context, TopAnimatorView topAnimatorView)
	{
		ManagedLog.d(LOG_TAG, "initialize");
		// Lets panel switches check whether this view is the one currently on top, and lets
		// boostPriority reach the animator; it is null before initialize and after dispose.
		this.topAnimator = topAnimatorView; 

		SettingsProfileRepository.registerCurrentSettingsProfileChangedListener(this);		
		GlobalClassAccess.getAccountManager().addReadyStateChangedListener(this);

		ProfileUniqueIdentifier currentProfileUniqueId = SettingsProfileRepository.getCurrentProfileUniqueId();
		
		// Without a valid profile there is no profile to follow yet;
		// onCurrentSettingsProfileChanged registers one once a profile becomes current.
		if (currentProfileUniqueId == ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID)
		{
			// nothing to do
		}
		else
		{	
			SettingsProfileRepository.registerSpecificSettingsProfileChangeListener(currentProfileUniqueId, this);
		}
			
		// Called last so that all listeners are in place before the first state is drawn.
		initializeSpecialized(context);
	}
	
	
	public void dispose()
	{
		ManagedLog.d(LOG_TAG, "dispose");
		// After this, boostPriority only logs a warning.
		topAnimator = null;
		
		GlobalClassAccess.getAccountManager().removeReadyStateChangedListener(this);		      
		SettingsProfileRepository.unregisterCurrentSettingsProfileChangedListener(this);		
		SettingsProfileRepository.unregisterSettingsProfileChangeListener(this);
	}
	
	public void boostPriority(int priorityBoostTime)
	{
		// get top animator view back to us
		ManagedLog.v(LOG_TAG, "boostPriority() temporary boosting AccountStatusView");
		// Before initialize or after dispose there is no animator to ask, so only a warning is
		// logged.
		if (null != topAnimator)
			topAnimator.temporaryChangeSubViewPriority(this, TopAnimatorView.PRIORITY_ACCOUNT_STATUS_BOOSTED, priorityBoostTime);
		else
			ManagedLog.w(LOG_TAG, "boostPriority() this instance is not initialize!");					
	}
	
	@Override 
	public void onCurrentSettingsProfileChanged(SettingsProfile oldProfile, SettingsProfile newCurrentSettingsProfile)
	{
		// The earlier profile change registration is dropped before the new current profile, if
		// there is one, is registered below.
		SettingsProfileRepository.unregisterSettingsProfileChangeListener(this);
				
		if (null == newCurrentSettingsProfile)
		{
			// no valid profile --> show UI for user to get back to comprehend available profile
			if (accountAvailibilityViewAnimator.getDisplayedChild() != CHILD_ID_ACCOUNT_STATUS_UNAVAILABLE)
			{
				accountAvailibilityViewAnimator.setDisplayedChild(CHILD_ID_ACCOUNT_STATUS_UNAVAILABLE);

				// The visibility callbacks run only when this sub-view is the one the top animator
				// currently shows, since only then does switching the panel change what the user
				// sees.
				if (this == topAnimator.getCurrentTopView())
					onGettingInvisible();					
			}			
		}
		else
		{	
			SettingsProfileRepository.registerSpecificSettingsProfileChangeListener(newCurrentSettingsProfile.getUniqueProfileIdentifier(), this);

			// leave UI fully functional (if it's not already)
			if (accountAvailibilityViewAnimator.getDisplayedChild() != CHILD_ID_ACCOUNT_STATUS_AVAILABLE)
			{
				accountAvailibilityViewAnimator.setDisplayedChild(CHILD_ID_ACCOUNT_STATUS_AVAILABLE);

				if (this == topAnimator.getCurrentTopView())
					onGettingVisible();
			}
		}

		// Because the profile identifier has changed, the cache check in updateInterface lets icon
		// and text be redrawn for the new profile.
		updateInterface();
	}

	@Override
	public void onSettingsProfileChanged(SettingsProfile settingsProfile, Set<SettingsProfileChangeType> changedProfileParts)
	{
		// Only a rename by the user triggers a refresh; other changes to the profile leave the
		// display as it is.
		if (changedProfileParts.contains(SettingsProfileChangeType.UPDATED_PROFILE_NAME_BY_USER))
		{
			updateInterface();
		}
	}

	/**
	 * Change service ready state (e.g. NOT READY -> READY)
	 * 
	 * @param newReadyState
	 */
	@Override
	public boolean onReadyStateChanged(ReadyState newReadyState)
	{
		updateInterface(newReadyState);
		return false;
	}	


	/**
	 * External request for updating display elements
	 */
	public void updateInterface()
	{
		GlobalClassAccess.AccountManagerInterface accountManager = GlobalClassAccess.getAccountManager();
		// Reads the current ready state from the account manager, so callers without a state in
		// hand get the same redraw as a ready state change.
		ReadyState currentReadyState = accountManager.getReadyState();
		
		updateInterface(currentReadyState);
	}

	/**
	 * Initialize the displayed state and the click handling
	 * 
	 * @param context
	 */
	public void initializeSpecialized(Context context)
	{
		// force an update of the displayed state
		currentReadyState = null;
		// Clearing the cached state first guarantees that the current ready state used below
		// differs from it, so the icon and text are always drawn once at startup.
		updateInterface();
		
		// if profile view is enabled (that's where we jump to when the user clicks on this view)
		if (AGEphoneProfile.enableSettingProfileManagement())
			setOnClickListener(this);
	}	
	
	/**
	 * Update display elements for the given service ready state
	 * 
	 * @param newReadyState
	 */
	public void updateInterface(ReadyState newReadyState)
	{
        // newReadyState must not be null, as it is dereferenced here before any other use.
        ManagedLog.d(LOG_TAG, "updateInterface() with ready state = " + newReadyState.toString());
		
		SettingsProfile currentProfile = null;
		
		try 
		{
			// When no profile is in use the repository throws instead of returning one;
			// currentProfile then stays null and the unavailable panel is shown.
			currentProfile = SettingsProfileRepository.getCurrentProfile();
		} 
		catch (ObjectNotAccessibleException e)
		{
			// valid case here (called when no profile is currently in use)
			ManagedLog.i(LOG_TAG, "Invalid profile is currently in use");
		}

		ProfileUniqueIdentifier newCurrentProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
		
		if (null != currentProfile)
			newCurrentProfileUniqueId = currentProfile.getUniqueProfileIdentifier();

		// Both cached values are compared by identity. Example: the cache holds NOT_READY with the
		// invalid identifier, then READY arrives while profile P is current; both differ, so the
		// icon switches to child 2 and the text comes from P. A second READY call with P skips
		// this block.
		if ((currentReadyState != newReadyState) || (currentProfileUniqueId != newCurrentProfileUniqueId))
		{
			currentReadyState = newReadyState;
			currentProfileUniqueId = newCurrentProfileUniqueId;
			
			if (null != currentProfile)
			{
				stateIconAnimator.setDisplayedChild(mappingReadyStateToChildId.get(newReadyState));
				readyStatusText.setText(currentProfile.getReadyStateText(newReadyState));												
			}
			else
			{
				// Without a profile the cache records NOT_READY whatever state was passed, and
				// icon and text show not ready. Example: TRYING with no profile shows icon child 0
				// and the not-ready string; a repeated TRYING call differs from the cached
				// NOT_READY and draws the same content again.
				currentReadyState = ReadyState.NOT_READY;
				
				stateIconAnimator.setDisplayedChild(mappingReadyStateToChildId.get(ReadyState.NOT_READY));
				
				readyStatusText.setText (StringFormatter.getString(R.string.sip_service_state_text_ready_state_not_ready));
			}
					
		}		
		
		
		// Unlike icon and text, the screen info and the panel choice are applied on every call,
		// not only when the cached values changed.
		if (null != currentProfile)
		{
			// show the screen info of the current profile
			profileScreenInfo.setTextArray(currentProfile.getProfileScreenInfo());

			if (accountAvailibilityViewAnimator.getDisplayedChild() != CHILD_ID_ACCOUNT_STATUS_AVAILABLE)
			{
				accountAvailibilityViewAnimator.setDisplayedChild(CHILD_ID_ACCOUNT_STATUS_AVAILABLE);

				// Calls the base implementation directly, so unlike
				// onCurrentSettingsProfileChanged this path does not forward visibility to the
				// ready mode display view.
				if (this == topAnimator.getCurrentTopView())
					super.onGettingVisible();
			}
		}
		else
		{
			if (accountAvailibilityViewAnimator.getDisplayedChild() != CHILD_ID_ACCOUNT_STATUS_UNAVAILABLE)
			{
				accountAvailibilityViewAnimator.setDisplayedChild(CHILD_ID_ACCOUNT_STATUS_UNAVAILABLE);

				if (this == topAnimator.getCurrentTopView())
					super.onGettingInvisible();
			}
		}
	}	
	
	/**
	 * Extended implementation (also notifies the ready mode display view)
	 * 
	 * @see com.allaza.AGEphone.Activity.UserInterface.TopAnimator.TopAnimatorSubView#onGettingVisible()	
	 */
	@Override
	public void onGettingVisible()
	{
		ManagedLog.dTagged(LOG_TAG, LOG_TAG, "onGettingVisible()");		
		super.onGettingVisible();
		
		// The ready mode display view is told about visibility together with this view, but only
		// when ready mode is on and the view was found at inflation.
		if (AGEphoneProfile.useReadyMode() && (null != readyModeStatusView))
			readyModeStatusView.onGettingVisible();
	}

	@Override
	public void onGettingInvisible()
	{
		ManagedLog.dTagged(LOG_TAG, LOG_TAG, "onGettingInvisible()");		
		super.onGettingInvisible();
		
		if (AGEphoneProfile.useReadyMode() && (null != readyModeStatusView))
			readyModeStatusView.onGettingInvisible();
	}

	@Override
	public void onClick(View v)
	{
		InteractionMonitoring.interactionEntry(LOG_TAG, InteractionSource.USER, "Account status view clicked");
		
		UserInterface.openView(CustomTabHost.TabType.SETTINGS);
		SettingsView.SettingsSubViewInterface currentSettingSubView = UserInterface.getSettingsView().getCurrentSettingSubView(); 

		// The management view is opened only when it is not already the current sub-view, so
		// repeated clicks do not open it again; unlike the touch path on the unavailable panel, no
		// new profile is created.
		if (!(currentSettingSubView instanceof SettingsProfilesManagementView))
			SettingsSubView.showSettingsSubView(R.layout.view_settings_profiles_management);

		InteractionMonitoring.interactionExit(LOG_TAG, InteractionSource.USER);
	}

	// -------------------- internal state --------------------	
	
	// account availability animator child IDs
	private static final int CHILD_ID_ACCOUNT_STATUS_AVAILABLE = 0;
	/**
	 * Index of the panel shown while no usable profile is current; it holds the hint text and the
	 * touch handler.
	 */
	private static final int CHILD_ID_ACCOUNT_STATUS_UNAVAILABLE = 1;
	
	// ready state to state icon child index
	private static final Map<ReadyState, Integer> mappingReadyStateToChildId = new HashMap<ReadyState, Integer>();

	/**
	 * Each value is a child index of stateIconAnimator, so the icon order in the layout must match
	 * these numbers; updateInterface relies on every ready state it receives having an entry here.
	 */
	static
	{		
		mappingReadyStateToChildId.put(ReadyState.NOT_READY, 0);
		mappingReadyStateToChildId.put(ReadyState.TRYING, 1);
		mappingReadyStateToChildId.put(ReadyState.READY, 2);
		mappingReadyStateToChildId.put(ReadyState.DISABLED, 3);
	}
	
	
	private TextViewFlipper profileScreenInfo;
	private TextView readyStatusText;
	private ViewAnimator accountAvailibilityViewAnimator = null;
	/**
	 * Shows one ready state icon at a time, chosen through mappingReadyStateToChildId.
	 */
	private ViewAnimator stateIconAnimator;
	private TopAnimatorView topAnimator;
	
	
	/**
	 * The last ready state and profile identifier that were drawn; updateInterface redraws icon
	 * and text only when either of them changes.
	 */
	private ReadyState currentReadyState = ReadyState.NOT_READY;
	private ProfileUniqueIdentifier currentProfileUniqueId = ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID;
}
