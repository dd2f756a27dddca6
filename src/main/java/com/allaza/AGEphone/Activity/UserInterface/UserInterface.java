/*
 * Keeps the one user-interface instance of the main activity and exposes it through static
 * methods, most of which report an error via ErrorManager when no instance exists. Setup runs in
 * order: initialize creates the instance and the layout, animation, hierarchy and helper
 * singletons; finalize inflates the main layout at the stored display size; onStartupCompleted
 * runs queued callbacks; activateMainLayout shows the root view, which openView requires. Tab
 * listeners, context-menu handlers and the current socket view live on the instance until dispose.
 * Static helpers also name views by id, print view trees and apply the orientation setting.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Fragments.FragmentContacts.ContactsViewInterface;
import com.allaza.AGEphone.Activity.Fragments.FragmentContacts.ContactsViewMock;
import com.allaza.AGEphone.Activity.Fragments.FragmentDial.DialViewInterface;
import com.allaza.AGEphone.Activity.Fragments.FragmentDial.DialViewMock;
import com.allaza.AGEphone.Activity.Fragments.FragmentSettings.SettingsViewInterface;
import com.allaza.AGEphone.Activity.Fragments.FragmentSettings.SettingsViewMock;
import com.allaza.AGEphone.Activity.Fragments.TabFragmentManager;
import com.allaza.AGEphone.Activity.SipSettings.SipGeneralSettings.DisplayOrientation;
import com.allaza.AGEphone.Activity.UpgradeManager;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost.TabType;
import com.allaza.AGEphone.Activity.UserInterface.History.HistoryHostView;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.QuickInfoManager;
import com.allaza.AGEphone.Activity.UserInterface.TopAnimator.TopAnimatorView;
import com.allaza.AGEphone.Activity.UserInterface.Various.TextSizeManager;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.SocketViewInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.ViewHierarchyController;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.ErrorManager.KnownIssueType;
import com.allaza.AGEphone.Helper.FunctionalityLocker;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InitializationManager;
import com.allaza.AGEphone.Helper.InitializationManager.InitializationElementType;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Serves both as the singleton state holder and as the InitializationManager element of type
 * USER_INTERFACE; its isInitialized method reports only whether the instance exists, while the
 * field of the same name tracks whether startup has completed.
 */
public class UserInterface implements InitializationManager.InitializationElement
{
	/**
	 * The view-naming helpers compare view ids against this value to decide whether a view carries
	 * an id of its own or whether its parents must be searched instead.
	 */
	public static final int INVALID_RESOURCE_ID = 0;
	
	// constants
	private static final String LOG_TAG = "UserInterface";
	/**
	 * Shared error text used by most static accessors when they are called while no instance
	 * exists.
	 */
	private static final String LOG_MESSAGE_ACTIVITY_NOT_RUNNING = "activity is not running";

	// display dimensions
	private static int displayWidth;
	/**
	 * Window size in pixels, kept static so it outlives dispose and can be overridden through
	 * setDisplayDimensions; finalize and changeVisibleLayout measure layouts with these values as
	 * EXACTLY specs, so a size still at zero produces a zero-sized layout.
	 */
	private static int displayHeight;
	
	/**
	 * Null before initialize and after dispose; this is the field most static methods test before
	 * doing anything.
	 */
	private static UserInterface instance;
	/**
	 * Static rather than on the instance, so onCreateOptionsMenu sets it even when no instance
	 * exists and onOptionsMenuClosed clears it.
	 */
	private static boolean isOptionsMenuVisible = false;
	
	/**
	 * Activity handed to initialize; used for inflation, fragment setup and theme lookups, and set
	 * to null on dispose.
	 */
	private FragmentActivity activity;

	private RootView mainView;
	private CustomTabHost tabHost;
	private TopAnimatorView topAnimatorView;
	/**
	 * Created together with the instance and disposed with it; it hands the fragments in use to
	 * the tab host and supplies the dial, contacts, history and settings fragments to the getters
	 * below.
	 */
	private TabFragmentManager tabFragmentManager = new TabFragmentManager();
	private ScreenlockView screenlockView;
	/**
	 * Placeholder contact picture decoded from resources; getDefaultContactBitmap decodes it again
	 * whenever it is null or has been recycled.
	 */
	private Bitmap defaultContactBitmap;
	
	/**
	 * Set only by onStartupCompletedByInstance, not by finalize, so until then layout callbacks
	 * are queued rather than run.
	 */
	private boolean isInitialized = false; // true if layout loading was completed
	/**
	 * Becomes true once activateMainLayout has set the root view as the activity content; openView
	 * does nothing before that.
	 */
	private boolean isMainLayoutActive = false;
	
	/**
	 * Callbacks waiting for startup to complete; the list is set to null afterwards, so later
	 * registrations must take the immediate path in addLayoutLoadingCompletedCallbackByInstance.
	 */
	private LinkedList<LayoutLoadingCompletedCallback> layoutLoadingCompletedCallbacks;
	
	/**
	 * Listeners for tab switches; add refuses duplicates, and any still registered at dispose are
	 * logged and a warning is raised.
	 */
	private List<TabChangedCallback> tabChangedCallbacks = new LinkedList<TabChangedCallback>();
	private List<TabSubViewChangedCallback> tabSubViewChangedCallbacks = new LinkedList<TabSubViewChangedCallback>();
	
	/**
	 * Links each view registered for a context menu to the handler that builds and serves its
	 * menu; a view can hold only one handler.
	 */
	private Map<View, ContextMenuHandler> mappingActivatingViewToContextMenuHandler = new HashMap<View, ContextMenuHandler>();
	/**
	 * Handler and menu of the context menu being shown; they are set together in
	 * onCreateContextMenu and cleared together in onContextMenuClosed, so item selections reach
	 * the handler that built the menu.
	 */
	private ContextMenuHandler currentContextMenuHandler = null;
	private ContextMenu currentContextMenu = null;
	
	/**
	 * View currently in front, as set by setCurrentSocketView; it receives back presses, options
	 * menu events and sub-view requests from openView.
	 */
	private SocketViewInterface currentSocketView;

	/**
	 * Second initialization element of type USER_INTERFACE_COMPONENTS, created at the end of
	 * finalizeInstance; it stays null if finalize never got that far, which dispose checks before
	 * deregistering it.
	 */
	private InitializationManager.InitializationElement componentsInitializationElement;
	
	/**
	 * Only initialize creates instances; the contact picture is decoded here so the getter
	 * normally returns the cached copy.
	 */
	private UserInterface(FragmentActivity activity)
	{
		this.activity = activity;
		
		defaultContactBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.picture_base);
		
		// temporarily store list while initialization is not finished (null later, not needed)
		layoutLoadingCompletedCallbacks = new LinkedList<>();
	}
	
	/**
	 * Returns false without raising an error when no instance exists, unlike
	 * hasInitializationFinished, which reports one.
	 */
	public static boolean isLayoutLoadingCompleted()
	{
		return instance != null && instance.isInitialized;
	}
	
	public static void addLayoutLoadingCompletedCallback(LayoutLoadingCompletedCallback layoutLoadingCompletedCallback)
	{
		addLayoutLoadingCompletedCallback(layoutLoadingCompletedCallback, false);
	}
	
	/**
	 * With shouldGetInformedFirst the callback goes to the head of the queue, so among several
	 * such callbacks the one added last runs first. Without an instance the callback is dropped
	 * after an error is reported.
	 */
	public static void addLayoutLoadingCompletedCallback(LayoutLoadingCompletedCallback layoutLoadingCompletedCallback, boolean shouldGetInformedFirst)
	{
		if(instance != null)
		{
			instance.addLayoutLoadingCompletedCallbackByInstance(layoutLoadingCompletedCallback, shouldGetInformedFirst);
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
	}
	
	/**
	 * When startup has already completed the callback runs at once on the caller's thread;
	 * otherwise it is queued. The flag must be tested first because the queue is null after
	 * startup.
	 */
	private void addLayoutLoadingCompletedCallbackByInstance(LayoutLoadingCompletedCallback layoutLoadingCompletedCallback, boolean shouldGetInformedFirst)
	{
		if(isInitialized)
		{
			// already finished, process immediately
			layoutLoadingCompletedCallback.handleLayoutLoadingCompleted();
		}
		else
		{
			if(shouldGetInformedFirst)
				layoutLoadingCompletedCallbacks.addFirst(layoutLoadingCompletedCallback);
			else
				layoutLoadingCompletedCallbacks.addLast(layoutLoadingCompletedCallback);
		}
	}
	
	/**
	 * Never returns null from this code: without an instance it reports an error and decodes a
	 * fresh copy through the application context that is not cached, so each such call decodes
	 * again.
	 */
	public static Bitmap getDefaultContactBitmap()
	{
		Bitmap defaultContactBitmap;
		
		if(instance != null)
		{
			// reload the bitmap if it was never loaded or got recycled
			if(instance.defaultContactBitmap == null || instance.defaultContactBitmap.isRecycled())
				instance.defaultContactBitmap = BitmapFactory.decodeResource(ApplicationBase.getContext().getResources(), R.drawable.picture_base);
			
			defaultContactBitmap = instance.defaultContactBitmap;
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
			defaultContactBitmap = BitmapFactory.decodeResource(ApplicationBase.getContext().getResources(), R.drawable.picture_base);
		}
		
		return defaultContactBitmap;
	}
	
	// ****************************** initialization/finalization ******************************
	public static void initialize(FragmentActivity activity)
	{
		// Replaces any earlier instance without disposing it; the instance is registered with
		// InitializationManager before the layout, animation, hierarchy and helper singletons are
		// set up.
		instance = new UserInterface(activity);
		InitializationManager.elementHasBeenInitialized(instance);
		
		LayoutManager.initialize(activity);
		AnimationRepository.initialize();
		ViewHierarchyController.initialize();
		Helper.initialize(activity);
	}
	
	/**
	 * Second setup stage, to be called after initialize; the argument is not used, as
	 * finalizeInstance works with the activity stored by initialize.
	 */
	public static void finalize(FragmentActivity activity)
	{
		if(instance != null)
		{
			instance.finalizeInstance();
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
	}
	
	/**
	 * Order matters here: the display size must be read before the layout is measured,
	 * QuickInfoManager.initialize runs before inflation and finishInitialization after it, the
	 * fragment manager must be initialized before the tab host asks it for fragments, and the
	 * components element is registered only once everything else has run.
	 */
	private void finalizeInstance()
	{
		retrieveDisplayDimensions(activity);
		
		FunctionalityLocker.FunctionalityLockerRepository.initialize();

		// set initial quick info icon state
		if(AGEphoneProfile.showQuickInfoBubbles())
		{
			QuickInfoManager.initialize(activity);
		}
		
		// inflate main view
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the tree stays detached until activateMainLayout sets it
		// as content.
		mainView = (RootView) inflater.inflate(R.layout.main, null);
		
		// explicitly measure and lay out the view with the display dimensions
		mainView.measure(MeasureSpec.makeMeasureSpec(getDisplayWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getDisplayHeight(), MeasureSpec.EXACTLY));
		// Gives the detached tree real sizes before it is displayed; with a stored size of 1080 by
		// 1731, for example, the root is measured and laid out at exactly 1080 by 1731 from the
		// top-left corner.
		mainView.layout(0, 0, getDisplayWidth(), getDisplayHeight());
		
		// add quick info icon
		if(AGEphoneProfile.showQuickInfoBubbles())
		{
			// Runs after layout so the quick info icon is added to the measured main view; on
			// first program start quick info is then switched off.
			QuickInfoManager.finishInitialization(mainView);
			
			// disable quick info on first program start
			if(UpgradeManager.isFirstProgramStart())
				QuickInfoManager.updateCurrentEnabledState(false);
		}
		
		tabFragmentManager.initialize(activity);
		
		// initialize TopAnimatorView
		topAnimatorView = findSubViewWithAssertion(mainView, R.id.TopAnimatorView);
		// Sub views are looked up in the detached main view rather than through the activity,
		// since the layout is not yet the content view.
		topAnimatorView.initialize(activity);

		// initialize tabhost
		tabHost = findSubViewWithAssertion(mainView, R.id.tabhost);
		// Receives the fragment list prepared by the tab fragment manager above.
		tabHost.initialize(tabFragmentManager.getTabFragmentsInUse());

		// initialize ScreenlockView
		screenlockView = findSubViewWithAssertion(mainView, R.id.ScreenLockView);
		
		// calculate text sized if they were not already loaded
		TextSizeManager.calculateIfNecessary();
		
		// These lockers are set up after the views exist; dispose tears down all three locker
		// parts in the reverse of their setup order.
		FunctionalityLocker.BasicFunctionalityLocker.initialize();
		FunctionalityLocker.BackgroundProgressLayerSecuredGroup.initialize();
		
		// register the user interface components as initialized
		componentsInitializationElement = new InitializationManager.InitializationElement()
		{
			// Reports true for as long as it is registered, since it is only created once
			// finalizeInstance reaches this point.
			@Override
			public boolean isInitialized()
			{
				return true;
			}
			
			@Override
			public InitializationElementType getInitializationElementType()
			{
				return InitializationElementType.USER_INTERFACE_COMPONENTS;
			}
			
			// The dependencies needed to set up differ from those needed to work: the working list
			// adds the conversation, call, account and screenlock managers.
			@Override
			public InitializationElementType[] getInitializationDependencies()
			{
				return new InitializationElementType[] {
					InitializationElementType.ERROR_MANAGER,
					InitializationElementType.DIALOG_MANAGER
				};
			}
			
			@Override
			public InitializationElementType[] getWorkingDependencies()
			{
				return new InitializationElementType[] {
					InitializationElementType.ERROR_MANAGER,
					InitializationElementType.DIALOG_MANAGER,
					InitializationElementType.CONVERSATION_MANAGER,
					InitializationElementType.CALL_MANAGER,
					InitializationElementType.ACCOUNT_MANAGER,
					InitializationElementType.SCREENLOCK_MANAGER
				};
			}
			
			// Rolling back this element disposes the whole user interface, including the base
			// instance and its own registration.
			@Override
			public void rollbackInitialization()
			{
				UserInterface.dispose();
			}
		};
		InitializationManager.elementHasBeenInitialized(componentsInitializationElement);
	}
	
	public static void onStartupCompleted()
	{
		if(instance != null)
		{
			instance.onStartupCompletedByInstance();
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
	}
	
	/**
	 * Must run only once per instance, since the queue is null afterwards. The flag is set before
	 * the loop so that a callback registering another callback gets it run at once instead of
	 * changing the list being iterated; queued callbacks run in list order.
	 */
	public void onStartupCompletedByInstance()
	{
		isInitialized = true;
		
		// call callbacks
		for(LayoutLoadingCompletedCallback layoutLoadingCompletedCallback : layoutLoadingCompletedCallbacks)
		{
			layoutLoadingCompletedCallback.handleLayoutLoadingCompleted();
		}
		layoutLoadingCompletedCallbacks.clear();
		layoutLoadingCompletedCallbacks = null;
	}
	
	/**
	 * Disposes the instance's own views first, then the shared UI singletons roughly in reverse of
	 * their setup, then deregisters both initialization elements; the static reference is cleared
	 * last so the calls above still see the instance.
	 */
	public static void dispose()
	{
		if(instance != null)
		{
			instance.disposeInstance();
			QuickInfoManager.dispose();
			FunctionalityLocker.BackgroundProgressLayerSecuredGroup.dispose();
			FunctionalityLocker.BasicFunctionalityLocker.dispose();
			FunctionalityLocker.FunctionalityLockerRepository.dispose();

			TextSizeManager.dispose();
			ViewHierarchyController.dispose();

			Helper.dispose();
			AnimationRepository.dispose();
			
			LayoutManager.dispose();

			// The components element exists only if finalize completed.
			if(instance.componentsInitializationElement != null)
				InitializationManager.elementHasBeenDisposed(instance.componentsInitializationElement);
			InitializationManager.elementHasBeenDisposed(instance);

			instance = null;
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
	}
	
	/**
	 * Drops references to the activity and views so they can be garbage collected; the top
	 * animator and tab host are disposed only when finalize created them, while the fragment
	 * manager always exists.
	 */
	private void disposeInstance()
	{
		if(topAnimatorView!=null)
			topAnimatorView.dispose();
		tabFragmentManager.dispose();
		
		activity = null;
		mainView = null;
		topAnimatorView = null;
		if(tabHost!=null)
		{
			tabHost.dispose();
			tabHost = null;
		}
		screenlockView = null;
		currentSocketView = null;
		defaultContactBitmap = null;
		
		// Still non-null only when startup never completed.
		if(layoutLoadingCompletedCallbacks != null)
		{
			layoutLoadingCompletedCallbacks.clear();
			layoutLoadingCompletedCallbacks = null;
		}
		
		// After this the instance must not be used again; dispose clears the static reference
		// right after this method returns.
		mappingActivatingViewToContextMenuHandler = null;
		currentContextMenuHandler = null;
		currentContextMenu = null;
		
		// Each listener still registered is logged by its string form before the list is cleared
		// and a single warning is raised; the sub-view list below is handled the same way.
		if(!tabChangedCallbacks.isEmpty())
		{
			for(TabChangedCallback tabChangedCallback : tabChangedCallbacks)
			{
				ManagedLog.d(LOG_TAG, "Tab changed callback still registered: %s", String.valueOf(tabChangedCallback));
			}
			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "There are still tab changed callbacks registered!");
			tabChangedCallbacks.clear();
		}
		
		if(!tabSubViewChangedCallbacks.isEmpty())
		{
			for(TabSubViewChangedCallback tabSubViewChangedCallback : tabSubViewChangedCallbacks)
			{
				ManagedLog.d(LOG_TAG, "Tab subview changed callback still registered: %s", String.valueOf(tabSubViewChangedCallback));
			}
			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "There are still tab subview changed callbacks registered!");
			tabSubViewChangedCallbacks.clear();
		}
	}
	
	// ****************************** class specific methods and functions ****************************** 	
	public static void messageToUser(String text)
	{
		// Only writes the text to the debug log; nothing is shown on screen.
		ManagedLog.d(LOG_TAG, "messageToUser: "+text);
	}
	
	/**
	 * Returns whether the back press was consumed: false when there is no instance or no socket
	 * view, otherwise whatever the socket view's header done button handling reports.
	 */
	public static boolean handleBackButtonPressed()
	{
		boolean result = false;
		
		if(instance != null)
		{
			if(instance.currentSocketView != null)
			{
				result = instance.currentSocketView.handleSettingsHeaderDoneButtonPressed(); //try to simulate a header button press instead
			}
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
		
		return result;
	}
	
	/**
	 * The cast is unchecked, so T is chosen by the caller and a wrong type shows up as
	 * ClassCastException where the result is assigned. Returns null after a critical error when
	 * the top view is null or no sub view has the id.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findSubViewWithAssertion(View topView, int subViewId)
	{
		T subView = null;
		
		if(topView == null)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "A null pointer was passed");
		}
		else
		{
			subView = (T)topView.findViewById(subViewId);
			if(subView == null)
				ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Sub view not found");
		}
		
		return subView;
	}
	
	
	/**
	 * Adds the callback only if the list does not already contain an equal one, so registering
	 * twice still needs just one removal.
	 */
	public static void addTabChangedCallback(TabChangedCallback tabChangedCallback)
	{
		if(instance != null)
		{
			if(!instance.tabChangedCallbacks.contains(tabChangedCallback))
				instance.tabChangedCallbacks.add(tabChangedCallback);
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
	}
	
	/**
	 * Removing a callback that was never added leaves the list unchanged.
	 */
	public static void removeTabChangedCallback(TabChangedCallback tabChangedCallback)
	{
		if(instance != null)
		{
			instance.tabChangedCallbacks.remove(tabChangedCallback);
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
	}
	
	/**
	 * Listeners run synchronously on the caller's thread in the order they were added.
	 */
	public static void informTabChangedCallbacks(TabType oldTabType, TabType newTabType)
	{
		if(instance != null)
		{
			// work on copy to prevent ConcurrentModificationException during
			// callback execution if callbacks add/remove other callbacks
			List<TabChangedCallback> freshTabChangedCallbacks = new ArrayList<TabChangedCallback>(instance.tabChangedCallbacks);
			
			for(TabChangedCallback tabChangedCallback : freshTabChangedCallbacks)
			{
				tabChangedCallback.onTabChanged(oldTabType, newTabType);
			}
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
	}
	
	public static void addTabSubViewChangedCallback(TabSubViewChangedCallback tabSubViewChangedCallback)
	{
		if(instance != null)
		{
			if(!instance.tabSubViewChangedCallbacks.contains(tabSubViewChangedCallback))
				instance.tabSubViewChangedCallbacks.add(tabSubViewChangedCallback);
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
	}
	
	public static void removeTabSubViewChangedCallback(TabSubViewChangedCallback tabSubViewChangedCallback)
	{
		if(instance != null)
		{
			instance.tabSubViewChangedCallbacks.remove(tabSubViewChangedCallback);
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
	}
	
	/**
	 * Same copy-then-iterate approach as for tab changes, with the sub view id passed through
	 * unchanged.
	 */
	public static void informTabSubViewChangedCallbacks(TabType tabType, int subViewId)
	{
		if(instance != null)
		{
			// work on copy to prevent ConcurrentModificationException during
			// callback execution if callbacks add/remove other callbacks
			List<TabSubViewChangedCallback> freshTabSubViewChangedCallbacks = new ArrayList<TabSubViewChangedCallback>(instance.tabSubViewChangedCallbacks);
			
			for(TabSubViewChangedCallback tabSubViewChangedCallback : freshTabSubViewChangedCallbacks)
			{
				tabSubViewChangedCallback.onTabSubViewChanged(tabType, subViewId);
			}
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
	}
	
	/**
	 * A tab id of -1 from the tab host means the tab type is not part of the current tab set.
	 */
	public static boolean isTabAvailable(TabType tabType)
	{
		boolean available = false;
		
		if(instance == null)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "UserInterface is not initialized");
		}
		else
		{
			if(instance.tabHost.getTabId(tabType) != -1)
				available = true;
		}
		
		return available;
	}
	
	/**
	 * These overloads pass sub view id 0 when only the tab is given.
	 */
	public static void openView(TabType tabType)
	{
		openView(tabType, 0);
	}
	public static void openView(int tabId)
	{
		openView(tabId, 0);
	}
	/**
	 * Resolves the type to an id first; an unknown type yields -1, which is passed on to
	 * setCurrentTab.
	 */
	public static void openView(TabType tabType, int subViewId)
	{
		openView(getTabId(tabType), subViewId);
	}
	/**
	 * Guards are tested in order: no instance, main layout not yet active (logged only at info
	 * level), main view missing. The tab is switched before openSubView, so the sub view request
	 * goes to whichever socket view is current after setCurrentTab returns; exceptions are
	 * reported and swallowed.
	 */
	public static void openView(int tabId, int subViewId)
	{
		if(instance == null)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "UserInterface is not initialized");
		}
		else if(instance.isMainLayoutActive == false)
		{
			ManagedLog.i(LOG_TAG, "Main layout is not active yet, skipping call to open specific view");
		}
		else if(instance.mainView == null)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "User interface is not loaded yet, cannot switch to specific tab");
		}
		else
		{
			try
			{
				UserInterface.getTabHost().setCurrentTab(tabId);
				instance.currentSocketView.openSubView(subViewId);
			}
			catch(Exception e)
			{
				// A message-less exception is reported with an empty string.
				ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e.getMessage()!=null?e.getMessage():"");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each call replaces the previous view; passing null leaves back presses and options menus
	 * unhandled.
	 */
	public static void setCurrentSocketView(SocketViewInterface socketViewInterface)
	{
		if(instance != null)
		{
			instance.currentSocketView = socketViewInterface;
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
	}

	/**
	 * Returns -1 without reporting an error when there is no instance or tab host.
	 */
	public static int getCurrentTabId()
	{
		int currentTabId = -1;
		
		if(instance != null && instance.tabHost != null)
			currentTabId = instance.tabHost.getCurrentTab();
		
		return currentTabId;
	}
	
	public static TabType getCurrentTabType()
	{
		TabType tabType = null;
		
		if(instance != null && instance.tabHost != null)
			tabType = instance.tabHost.getCurrentTabType();
		
		return tabType;
	}
	
	/**
	 * Returns null when there is no instance; that case is caught as a NullPointerException rather
	 * than tested.
	 */
	public static SocketViewInterface getCurrentSocketView()
	{
		SocketViewInterface socketView = null;
		
		try
		{
			socketView = instance.currentSocketView;
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		
		return socketView;
	}

	/**
	 * A second registration for a view already in the map is rejected with an error and the first
	 * handler stays. The map entry is stored before the activity registration so
	 * onCreateContextMenu can find the handler.
	 */
	public static void registerForContextMenu(View activatingView, ContextMenuHandler contextMenuHandler)
	{
		if(instance == null)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
		else if(instance.mappingActivatingViewToContextMenuHandler.containsKey(activatingView))
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "View for context menu is already occupied");
		}
		else
		{
			instance.mappingActivatingViewToContextMenuHandler.put(activatingView, contextMenuHandler);
			GlobalClassAccess.getMainActivity().getActivity().registerForContextMenu(activatingView);
		}
	}
	
	/**
	 * The activity registration is removed only for views that were actually in the map.
	 */
	public static void unregisterFromContextMenu(View activatingView)
	{
		if(instance == null)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
		else
		{
			if(instance.mappingActivatingViewToContextMenuHandler.remove(activatingView) != null)
				GlobalClassAccess.getMainActivity().getActivity().unregisterForContextMenu(activatingView);
		}
	}
	
	/**
	 * Closes any open context menu before opening the one for this view; does nothing when the
	 * main activity is not valid.
	 */
	public static void openContextMenu(View activatingView)
	{
		GlobalClassAccess.MainActivityInterface mainActivityInterface = GlobalClassAccess.getMainActivity();
		if(mainActivityInterface.isValid())
		{
			mainActivityInterface.getActivity().closeContextMenu();
			mainActivityInterface.getActivity().openContextMenu(activatingView);			
		}
	}
	
	/**
	 * A leftover menu is cleared first: if the same menu object is passed again, its handler is
	 * told it closed so it is released; a different one is closed. The handler is then looked up
	 * by view, and without one the new menu is closed and a BUG is reported.
	 */
	public static void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo)
	{
		ManagedLog.i(LOG_TAG, "Showing context menu");
		if(instance == null)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
		else
		{
			if(instance.currentContextMenu != null)
			{
				if(instance.currentContextMenu == menu)
				{
					onContextMenuClosed(instance.currentContextMenu); //close context menu to free the handler
					ManagedLog.i(LOG_TAG, "The context menu got reused from an older state");
				}
				else
				{
					instance.currentContextMenu.close();
					ManagedLog.i(LOG_TAG, "An existing context menu got closed");
				}
				
				instance.currentContextMenu = null;
			}
			
			ContextMenuHandler contextMenuHandler = instance.mappingActivatingViewToContextMenuHandler.get(view);
			if(contextMenuHandler == null)
			{
				ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "No context menu handler was registered for the view to create a context menu for (%s)", String.valueOf(view));
				menu.close();
			}
			else
			{
				instance.currentContextMenuHandler = contextMenuHandler;
				instance.currentContextMenu = menu;
				
				contextMenuHandler.onCreateContextMenu(menu, view, menuInfo);
			}
		}
	}
	
	/**
	 * Routes the selection to the handler of the menu currently open and returns its answer; false
	 * when no menu handler is active.
	 */
	public static boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;

		if(instance == null)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "UserInterface is not initialized");
		}
		else if(instance.currentContextMenuHandler == null)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Context menu is not properly initialized");
		}
		else
		{
			result = instance.currentContextMenuHandler.onContextItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Acts only while a handler is active, so a close with no menu open is silent. The handler is
	 * informed before the current handler and menu are cleared.
	 */
	public static void onContextMenuClosed(Menu menu)
	{
		ManagedLog.i(LOG_TAG, "Context menu gets closed");
		if(instance == null)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "UserInterface is not initialized");
		}
		else if(instance.currentContextMenuHandler != null)
		{
			if(instance.currentContextMenuHandler == null)
			{
				ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Context menu is not properly initialized");
			}
			else if(instance.currentContextMenu == null)
			{
				ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Context menu is not properly initialized");
			}
			else
			{
				instance.currentContextMenuHandler.onContextMenuClosed(menu);
				
				instance.currentContextMenu = null;
				instance.currentContextMenuHandler = null;
			}
		}
	}
	
	/**
	 * Marks the options menu as visible even when no instance exists, and returns what the current
	 * socket view returns, or false without one.
	 */
	public static boolean onCreateOptionsMenu(Menu menu) //this method has to be called by the mainapplication
	{
		boolean result = false;
		isOptionsMenuVisible = true;
		if(instance != null)
		{
			if(instance.currentSocketView != null)
				result = instance.currentSocketView.onCreateOptionsMenu(menu);
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
		return result;
	}
	
	public static boolean onOptionsItemSelected(MenuItem item) //this method has to be called by the mainapplication
	{
		boolean result = false;
		if(instance != null)
		{
			if(instance.currentSocketView != null)
				result = instance.currentSocketView.onOptionsItemSelected(item);
		}
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		}
		return result;
	}
	
	/**
	 * Only clears the visibility flag; the socket view is not informed.
	 */
	public static void onOptionsMenuClosed(Menu menu)
	{
		isOptionsMenuVisible = false;
	}
	
	public static boolean isOptionsMenuVisible()
	{
		return isOptionsMenuVisible;
	}
	
	/**
	 * Inflates the given layout at display size and sets it as content on the main activity;
	 * mainView and isMainLayoutActive are left unchanged, so openView still treats the main layout
	 * as active.
	 */
	public static void changeVisibleLayout(int layoutRessourceId)
	{
		LayoutInflater layoutInflater = (LayoutInflater)ApplicationBase.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		View newView = layoutInflater.inflate(layoutRessourceId, null);

		// explicitly measure and lay out the view with the display dimensions
		newView.measure(MeasureSpec.makeMeasureSpec(getDisplayWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getDisplayHeight(), MeasureSpec.EXACTLY));
		newView.layout(0, 0, getDisplayWidth(), getDisplayHeight());
		
		TextSizeManager.calculateIfNecessary();
		
		GlobalClassAccess.MainActivityInterface mainActivityInterface = GlobalClassAccess.getMainActivity();
		if(mainActivityInterface.isValid())
			mainActivityInterface.getActivity().setContentView(newView);
	}
	
	/**
	 * Reads the visible frame of the decor view, which excludes areas covered by system bars: a
	 * 1080 by 1920 screen with a 63 px status bar and a 126 px navigation bar gives 1080 by 1731.
	 * On NotFoundException the previous values are kept.
	 */
	public static void retrieveDisplayDimensions(Activity activity)
	{
		Rect displaySize = new Rect();
        Window window = activity.getWindow();

        try
        {
        	window.getDecorView().getWindowVisibleDisplayFrame(displaySize);
        	displayWidth = displaySize.width();
        	displayHeight = displaySize.height();
        }
        catch(NotFoundException nfe)
        {
        	ManagedLog.w(LOG_TAG, "Unknown error, Failed to window.getDecorView()");
        }
	}

	/**
	 * Overrides the stored size; layouts measured afterwards by finalize or changeVisibleLayout
	 * use these values.
	 */
	public static void setDisplayDimensions(int displayWidth, int displayHeight)
	{
		UserInterface.displayWidth = displayWidth;
		UserInterface.displayHeight = displayHeight;
	}
	
	public static int getDisplayWidth()
	{
		return displayWidth;
	}

	public static int getDisplayHeight()
	{
		return displayHeight;
	}

	// ****************************** getters and setters ****************************** 
	public static TabFragmentManager getTabFragmentManager()
	{
		TabFragmentManager tabFragmentManager = null;
		
		if(instance != null)
			tabFragmentManager = instance.tabFragmentManager;
		else
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		
		return tabFragmentManager;
	}
	
	public static RootView getRootView()
	{
		RootView rootView = null;
		
		if(instance != null)
			rootView = instance.mainView;
		else
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		
		return rootView;
	}
	
	/**
	 * Returns a DialViewMock instead of null when there is no instance, so callers can still
	 * invoke methods on the result; getContactsView does the same with ContactsViewMock.
	 */
	public static DialViewInterface getDialView()
	{
		DialViewInterface dialView;
		
		if(instance != null)
			dialView = instance.tabFragmentManager.getFragmentDial().getDialView();
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
			dialView = new DialViewMock();
		}
		
		return dialView;
	}
	
	public static ContactsViewInterface getContactsView()
	{
		ContactsViewInterface contactsView;
		
		if(instance != null)
			contactsView = instance.tabFragmentManager.getFragmentContacts().getContactsView();
		else
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
			contactsView = new ContactsViewMock();
		}
		
		return contactsView;
	}
	
	/**
	 * Returns null with an error when neither call history nor event log is enabled in the
	 * profile, as well as when there is no instance.
	 */
	public static HistoryHostView getHistoryHostView()
	{
		HistoryHostView historyHostView = null;
		
		if(instance != null)
		{
			if(AGEphoneProfile.useCallHistory() || AGEphoneProfile.useEventLog())
				historyHostView = instance.tabFragmentManager.getFragmentHistory().getHistoryHostView();
			else
				ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "History view is not accessible");
		}
		else
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		
		return historyHostView;	
	}
	
	/**
	 * Falls back to SettingsViewMock both when there is no instance and when the fragment has no
	 * settings view, reporting a known-issue BUG in either case; without an instance a warning is
	 * also logged first.
	 */
	public static SettingsViewInterface getSettingsView()
	{
		SettingsViewInterface settingsView = null;
		
		if(instance == null)
			ManagedLog.w(LOG_TAG, "getSettingsView() No instance");
		else
			settingsView = instance.tabFragmentManager.getFragmentSettings().getSettingsView();

		if(settingsView == null)
		{
			ErrorManager.handleKnownError(KnownIssueType.NO_SETTINGS_VIEW, ErrorManager.ErrorEventType.BUG, LOG_TAG, "No settings view");
			settingsView = new SettingsViewMock();
		}
		
		return settingsView;
	}
	
	public static TopAnimatorView getTopAnimator()
	{
		TopAnimatorView topAnimatorView = null;
		
		if(instance != null)
			topAnimatorView = instance.topAnimatorView;
		else
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		
		return topAnimatorView;		
	}
	
	public static ScreenlockView getScreenlockView()
	{
		ScreenlockView screenlockView = null;
		
		if(instance != null)
			screenlockView = instance.screenlockView;
		else
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		
		return screenlockView;
	}
	
	public static CustomTabHost getCustomTabHost()
	{
		CustomTabHost customTabHost = null;
		
		if(instance != null)
			customTabHost = instance.tabHost;
		else
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		
		return customTabHost;
	}
	
	/**
	 * Returns -1 when there is no instance or when the tab host does not know the type.
	 */
	public static int getTabId(TabType tabType)
	{
		int tabId = -1;
		
		if(instance != null)
			tabId = instance.tabHost.getTabId(tabType);
		else
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		
		return tabId;
	}
	
	public static CustomTabHost getTabHost()
	{
		CustomTabHost tabHost = null;
		
		if(instance != null)
			tabHost = instance.tabHost;
		else
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		
		return tabHost;
	}
	
	/**
	 * Resolves a theme attribute to the resource it refers to, following references because of the
	 * true argument. A missing attribute only logs a warning and the TypedValue's resourceId is
	 * returned as is; -1 means there was no instance or activity.
	 */
	public static int getResourceIdInCurrentTheme(int attrId)
	{
		
		int resourceId = -1;
		
		if(instance != null && instance.activity != null)
		{
			// value will be changed by method Resources.Theme.resolveAttribute
			TypedValue outValue = new TypedValue();
			
			if(!instance.activity.getTheme().resolveAttribute(attrId, outValue, true))
				ManagedLog.w(LOG_TAG, "getResourceIdInCurrentTheme() Attribute not found (attrId:"+attrId+")");
	
			resourceId = outValue.resourceId;
		}
		else
			ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "UserInterface is not initialized");
		
		return resourceId;
	}
	
	/**
	 * Unlike isLayoutLoadingCompleted, reports an error when no instance exists.
	 */
	public static boolean hasInitializationFinished()
	{
		boolean result = false;
		
		if(instance != null)
			result = instance.isInitialized;
		else
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, LOG_MESSAGE_ACTIVITY_NOT_RUNNING);
		
		return result;
	}
	
	// ****************************** InitializationElement interface methods ******************************
	@Override
	public InitializationElementType getInitializationElementType()
	{
		return InitializationElementType.USER_INTERFACE;
	}

	@Override
	public InitializationElementType[] getInitializationDependencies()
	{
		return new InitializationElementType[] { InitializationElementType.ERROR_MANAGER };
	}
	
	@Override
	public InitializationElementType[] getWorkingDependencies()
	{
		return new InitializationElementType[] { InitializationElementType.ERROR_MANAGER };
	}

	/**
	 * Counts as initialized as soon as the instance exists, before finalize or startup completion.
	 */
	@Override
	public boolean isInitialized()
	{
		return instance != null;
	}

	/**
	 * Tests the instance first because dispose reports an error when none exists.
	 */
	@Override
	public void rollbackInitialization()
	{
		if(instance != null)
			UserInterface.dispose();
	}
	
	
	// ****************************** interfaces ******************************
	public interface LayoutLoadingCompletedCallback
	{
		/**
		 * Called once when startup completes, or immediately on registration if it already has.
		 */
		public void handleLayoutLoadingCompleted();
	}
	
	public interface TabChangedCallback
	{
		public void onTabChanged(TabType previousTabType, TabType currentTabType);
	}
	
	public interface TabSubViewChangedCallback
	{
		public void onTabSubViewChanged(TabType tabType, int tabSubViewId);
	}

	
	// ****************************** helper functions ******************************
	public static void activateMainLayout()
	{
		// Succeeds only once per instance and only after finalize produced the root view; it sets
		// that view as the activity content, after which openView starts switching tabs.
		if(instance == null)
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "UserInterface is not initialized");
		else if(instance.isMainLayoutActive)
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Main layout already got activated");
		else if(UserInterface.getRootView() == null)
		{
			ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "UserInterface is not initialized");
		}
		else
		{
			View mainView = UserInterface.getRootView();
			GlobalClassAccess.getMainActivity().getActivity().setContentView(mainView);

			instance.isMainLayoutActive = true;
		}
	}
	
	// This function disconnects the view from an entire drawable-object, so that the object can be GC'ed
	public static void cleanUpUnusedDrawable(Drawable drawable)
	{
		// drawable may be null
		if(drawable != null)
		{
			// Clearing the callback stops the drawable from keeping a reference back to the view
			// it was drawn in.
			drawable.setCallback(null);
		}
	}
	
	/**
	 * Gives the view's own id name in parentheses, or the name of its nearest ancestor with an id
	 * when the view has none.
	 */
	public static String getFirstAvailableIdResourceNameOfView(View view)
	{
		return getIdResourceNameOfViewOrParents(view, 0);
	}
	
	/**
	 * Walks up when a layer is requested or the view has no id, counting only ancestors with ids
	 * and stopping at the one that takes the count past parentLayerToLookAt. With layer 1 and
	 * ancestors A and B both having ids, A makes the count 1 and B makes it 2, so B's name is
	 * returned plainly. If the walk reaches the root first, or layer 0 is asked of a view with its
	 * own id, the name is put in parentheses.
	 */
	public static String getIdResourceNameOfViewOrParents(View view, int parentLayerToLookAt)
	{
		String resourceName = "";
		int viewId = view.getId();
		ViewParent viewParent;
		int currentLayer = 0;
		
		if(parentLayerToLookAt > 0 || viewId == INVALID_RESOURCE_ID)
		{
			viewParent = view.getParent();
			while(viewParent != null)
			{
				if(viewParent instanceof View)
				{
					viewId = ((View)viewParent).getId();
					if(viewId != INVALID_RESOURCE_ID)
					{
						currentLayer++;
						if(currentLayer > parentLayerToLookAt)
							break;
					}
				}
				
				viewParent = viewParent.getParent();
			}
		}
		
		// A final id of INVALID_RESOURCE_ID gives "unknown"; an id with no resource entry gives
		// "invalid" in place of the name.
		if(viewId != INVALID_RESOURCE_ID)
		{
			if(currentLayer <= parentLayerToLookAt)
				resourceName += "(";
			
			try
			{
				resourceName += ApplicationBase.getContext().getResources().getResourceEntryName(viewId);
			} 
			catch (NotFoundException e)
			{
				resourceName += "invalid";
			}

			if(currentLayer <= parentLayerToLookAt)
				resourceName += ")";
		}
		else
			resourceName = "unknown";
		
		return resourceName;
	}
	
	/**
	 * Lists id names from the view up to the root, separated by commas and skipping views without
	 * id: a view "button" inside "row" inside "list" gives "button, row, list". An id without a
	 * resource entry appears as "(invalid)".
	 */
	public static String getIdResourceNameHierarchyWhereAvailable(View view)
	{
		String resourceName = "";
		int viewId = view.getId();
		
		Resources resources = ApplicationBase.getContext().getResources();
		if(viewId != INVALID_RESOURCE_ID)
		{
			try
			{
				resourceName += resources.getResourceEntryName(viewId);
			} 
			catch (NotFoundException e)
			{
				resourceName += "(invalid)";
			}
		}
		
		ViewParent viewParent = view.getParent();
		while(viewParent != null)
		{
			if(viewParent instanceof View)
			{
				viewId = ((View)viewParent).getId();
				if(viewId != INVALID_RESOURCE_ID)
				{
					if(resourceName.length() > 0)
						resourceName += ", ";
					
					try
					{
						resourceName += resources.getResourceEntryName(viewId);
					} 
					catch (NotFoundException e)
					{
						resourceName += "(invalid)";
					}
				}
			}
			
			viewParent = viewParent.getParent();
		}
		
		return resourceName;
	}
	
	/**
	 * Prints the tree to the debug log with one dot per level as prefix, and stops descending
	 * below depth 10.
	 */
	public static void printViewTree(Context context, View viewToPrint)
	{
		final int maximumDepth = 10;
		
		ManagedLog.debugPrint(LOG_TAG, "printing view tree:");
		printViewTree(context.getResources(), viewToPrint, ".", 0, maximumDepth);
	}

	/**
	 * Null children print "(null)" and views beyond maximumDepth print "(...)" without descending.
	 * Since the test is greater-than, with a maximum of 10 the depths 0 to 10 print in full; the
	 * root at depth 0 gets prefix ".", its children "..", and so on.
	 */
	private static void printViewTree(Resources resources, View view, String prefix, int depth, int maximumDepth)
	{
		String viewDescription;
		
		if(view == null)
		{
			ManagedLog.debugPrint(LOG_TAG, prefix + "(null)");
		}
		else if(depth > maximumDepth)
		{
			ManagedLog.debugPrint(LOG_TAG, prefix + "(...)");
		}
		else
		{
			int viewId = view.getId();
			
			// Views without an id report -1 here and are printed by their string form alone; an id
			// with no resource entry is printed as a number after the view.
			if(viewId != -1)
			{
				try
				{
					viewDescription = String.format("%s (%s)", resources.getResourceEntryName(viewId), view.toString());
				} 
				catch (NotFoundException e)
				{
					viewDescription = String.format("%s (%d)", view.toString(), viewId);
				}
			}
			else
			{
				viewDescription = view.toString();
			}
			
			ManagedLog.debugPrint(LOG_TAG, prefix + viewDescription);
			
			if(view instanceof ViewGroup)
			{
				// Prefix and depth are this call's own copies, so extending them affects only the
				// children of this view.
				prefix += ".";
				
				depth++;
				for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
					printViewTree(resources, ((ViewGroup)view).getChildAt(i), prefix, depth, maximumDepth);
			}
		}
	}
	
	/**
	 * Accepts a full measure spec as well as a bare mode, since only the mode bits are read.
	 */
	public static String measureSpecModeToString(int measureSpecMode)
	{
		switch(MeasureSpec.getMode(measureSpecMode))
		{
			case MeasureSpec.AT_MOST:
				return "AT_MOST";
			case MeasureSpec.EXACTLY:
				return "EXACTLY";
			case MeasureSpec.UNSPECIFIED:
				return "UNSPECIFIED";
			default:
				return "UNKNOWN";
		}
	}
	
	/**
	 * Returns whether the activity will be recreated; false when the main activity is not running.
	 */
	public static boolean checkAndUpdateDisplayOrientationAccordingToUserSetting()
	{
		boolean activityWillRestart;
		
		Activity mainActivity = GlobalClassAccess.getMainActivity().getActivity();
		
		if(mainActivity == null)
		{
			ManagedLog.w(LOG_TAG, "Main activity is not running, cannot adjust display orientation");
			activityWillRestart = false;
		}
		else
		{
			activityWillRestart = checkAndUpdateDisplayOrientationAccordingToUserSetting(mainActivity);
		}
		
		return activityWillRestart;
	}
	
	/**
	 * Maps the stored setting to a requested orientation and applies it only when it differs from
	 * the current request; the return value predicts whether the change recreates the activity.
	 */
	public static boolean checkAndUpdateDisplayOrientationAccordingToUserSetting(Activity activity)
	{
		boolean activityWillRestart;

		try
		{
			// the current activity and resource orientation actually do not need to be the same,
			// e.g. if the user locked the screen in landscape mode on a device in portrait mode
			
			int currentActivityOrientation = activity.getRequestedOrientation();
			int currentResourceOrientation = activity.getResources().getConfiguration().orientation;
			ManagedLog.d(LOG_TAG, "[ORIENTATION] Current activity orientation: %s, Current resource orientation: %s", activityOrientationToString(currentActivityOrientation), resourceOrientationToString(currentResourceOrientation));

			SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
			// Without a settings accessor nothing is changed and false is returned.
			if(settingsAccessor == null)
			{
				ErrorManager.handleKnownError(KnownIssueType.APPLICATION_BASE_SESSION_USAGE_NOT_THREADSAFE, ErrorEventType.BUG, LOG_TAG, "No settings accessor");
				activityWillRestart = false;
			}
			else
			{
				DisplayOrientation currentOrientationSetting = DisplayOrientation.safeValueOf(settingsAccessor.readGlobalStringValue(SettingPaths.GlobalSettingPath.GENERAL_DISPLAY_ORIENTATION));
				ManagedLog.d(LOG_TAG, "[ORIENTATION] Device orientation setting: %s", currentOrientationSetting);
				
				int requestedActivityOrientation;
				// PORTRAIT and LANDSCAPE map to the fixed orientations; every other setting value
				// maps to SCREEN_ORIENTATION_USER.
				switch(currentOrientationSetting)
				{
					case PORTRAIT:
						requestedActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					case LANDSCAPE:
						requestedActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					default:
						requestedActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
						break;
				}
				
				if(requestedActivityOrientation != currentActivityOrientation)
				{
					ManagedLog.d(LOG_TAG, "[ORIENTATION] Requesting activity orientation: %s...", activityOrientationToString(requestedActivityOrientation));
					activity.setRequestedOrientation(requestedActivityOrientation);
					
					// From USER a restart is expected only if the device is not already in the
					// requested orientation: with resource orientation portrait, setting PORTRAIT
					// reports false while LANDSCAPE reports true. Switching to USER never reports
					// a restart, and switching between two fixed orientations always does.
					if(currentActivityOrientation == ActivityInfo.SCREEN_ORIENTATION_USER)
					{
						if((requestedActivityOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && currentResourceOrientation == Configuration.ORIENTATION_PORTRAIT)
								|| (requestedActivityOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && currentResourceOrientation == Configuration.ORIENTATION_LANDSCAPE))
							activityWillRestart = false;
						else
							activityWillRestart = true;
					}
					else if(requestedActivityOrientation == ActivityInfo.SCREEN_ORIENTATION_USER)
						activityWillRestart = false;
					else
						activityWillRestart = true;
				}
				else
				{
					ManagedLog.d(LOG_TAG, "[ORIENTATION] NOT requesting activity orientation.");
					activityWillRestart = false;
				}
				
				ManagedLog.d(LOG_TAG, "[ORIENTATION] activityWillRestart = %b", activityWillRestart);
			}
		}
		catch(Exceptions.SettingBaseException e)
		{
			// A failed settings read leaves the orientation unchanged and reports no restart.
			ErrorManager.handleKnownError(KnownIssueType.DISPLAY_ORIENTATION_SETTINGS_BASE_EXCEPTION, ErrorEventType.BUG, LOG_TAG, "Error reading settings");
			activityWillRestart = false;
		}
		
		return activityWillRestart;
	}
	
	/**
	 * Values not listed fall back to their decimal number, for logging;
	 * activityOrientationToString below does the same.
	 */
	public static String resourceOrientationToString(int resourceOrientation)
	{
		switch(resourceOrientation)
		{
			case Configuration.ORIENTATION_LANDSCAPE:
				return "ORIENTATION_LANDSCAPE";
				
			case Configuration.ORIENTATION_PORTRAIT:
				return "ORIENTATION_PORTRAIT";
				
			case Configuration.ORIENTATION_UNDEFINED:
				return "ORIENTATION_UNDEFINED";
				
			default:
				return Integer.toString(resourceOrientation);
		}
	}
	
	public static String activityOrientationToString(int activityOrientation)
	{
		switch(activityOrientation)
		{
			case ActivityInfo.SCREEN_ORIENTATION_BEHIND:
				return "SCREEN_ORIENTATION_BEHIND";
				
			case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
				return "SCREEN_ORIENTATION_FULL_SENSOR";
				
			case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
				return "SCREEN_ORIENTATION_FULL_USER";
				
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				return "SCREEN_ORIENTATION_LANDSCAPE";
				
			case ActivityInfo.SCREEN_ORIENTATION_LOCKED:
				return "SCREEN_ORIENTATION_LOCKED";
				
			case ActivityInfo.SCREEN_ORIENTATION_NOSENSOR:
				return "SCREEN_ORIENTATION_NOSENSOR";
				
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				return "SCREEN_ORIENTATION_PORTRAIT";
				
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				return "SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
				
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				return "SCREEN_ORIENTATION_REVERSE_PORTRAIT";
				
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
				return "SCREEN_ORIENTATION_SENSOR";
				
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
				return "SCREEN_ORIENTATION_SENSOR_LANDSCAPE";
				
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				return "SCREEN_ORIENTATION_SENSOR_PORTRAIT";
				
			case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				return "SCREEN_ORIENTATION_UNSPECIFIED";
				
			case ActivityInfo.SCREEN_ORIENTATION_USER:
				return "SCREEN_ORIENTATION_USER";
				
			case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
				return "SCREEN_ORIENTATION_USER_LANDSCAPE";
				
			case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
				return "SCREEN_ORIENTATION_USER_PORTRAIT";
				
			default:
				return Integer.toString(activityOrientation);
		}
	}
}
