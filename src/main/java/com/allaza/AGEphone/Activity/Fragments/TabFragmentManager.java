package com.allaza.AGEphone.Activity.Fragments;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTabHost;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Owns one instance of each tab fragment. The multi-line and history fragments exist only when the
 * profile enables them; otherwise their fields stay null, and every step below checks for that.
 */
public class TabFragmentManager
{

	// log tag of this class
	private final static String LOG_TAG = "TabFragmentManager";

	// attached fragment activity
	private FragmentActivity fragmentActivity;

	// layout resource id for the container of all tab fragments
	private int viewContainerResourceId;

	// map of all tab fragments used by this manager
	private Map<CustomTabHost.TabType, TabFragment> tabFragmentsInUse = new HashMap<CustomTabHost.TabType, TabFragment>();

	// instances of the different tab fragments managed by this class
	private FragmentMultiLine fragmentMultiLine;
	private FragmentDial fragmentDial;
	private FragmentContacts fragmentContacts;
	private FragmentHistory fragmentHistory;
	private FragmentSettings fragmentSettings;

	// mock function data
	private static Map<TabFragment.TabContentViewMockInterface, List<Pair<String, Object[]>>> mockFunctionData = new HashMap<TabFragment.TabContentViewMockInterface, List<Pair<String, Object[]>>>();

	/**
	 * Creates the fragments without an activity, so initialize must run before any transition. The
	 * profile flags read here decide for the whole lifetime of this manager which optional tabs
	 * exist.
	 */
	public TabFragmentManager()
	{
		// create the different tab fragments managed by this class
		if (AGEphoneProfile.useMultiLineView())
			fragmentMultiLine = FragmentMultiLine.instantiate();

		fragmentDial = FragmentDial.instantiate();
		fragmentContacts = FragmentContacts.instantiate();

		if (AGEphoneProfile.useCallHistory() || AGEphoneProfile.useEventLog())
			fragmentHistory = FragmentHistory.instantiate();

		fragmentSettings = FragmentSettings.instantiate();
	}

	/**
	 * Adds every fragment to the container and then detaches it in the same transaction. Each
	 * fragment is registered under its tag, but none is shown until startTabFragmentTransition
	 * attaches one. The map is rebuilt, so calling this again does not leave stale entries.
	 */
	public void initialize(FragmentActivity fragmentActivity)
	{
		// store activity and resource id for future use
		this.fragmentActivity = fragmentActivity;
		viewContainerResourceId = R.id.realtabcontent;

		// create fragment manager and transaction
		FragmentManager fragmentManager = this.fragmentActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// add required fragments (again) to transaction
		tabFragmentsInUse.clear();

		if (fragmentMultiLine != null)
			tabFragmentsInUse.put(CustomTabHost.TabType.MULTILINE, fragmentMultiLine);
		tabFragmentsInUse.put(CustomTabHost.TabType.DIALPAD, fragmentDial);
		tabFragmentsInUse.put(CustomTabHost.TabType.CONTACTS, fragmentContacts);

		if (fragmentHistory != null)
			tabFragmentsInUse.put(CustomTabHost.TabType.HISTORY, fragmentHistory);

		tabFragmentsInUse.put(CustomTabHost.TabType.SETTINGS, fragmentSettings);

		// add tab fragments to the transaction
		for (Map.Entry<CustomTabHost.TabType, TabFragment> tabFragment : tabFragmentsInUse.entrySet())
		{
			BaseFragment fragment = tabFragment.getValue();
			// The fragment receives the activity before it is added to the transaction.
			fragment.initialize(this.fragmentActivity);
			fragmentTransaction.add(viewContainerResourceId, fragment, fragment.getFragmentTag());
		}

		// detach the previously added fragments again
		if (fragmentMultiLine != null)
			fragmentTransaction.detach(fragmentMultiLine);

		fragmentTransaction.detach(fragmentDial);
		fragmentTransaction.detach(fragmentContacts);

		if (fragmentHistory != null)
			fragmentTransaction.detach(fragmentHistory);

		fragmentTransaction.detach(fragmentSettings);

		// commit fragment transaction
		fragmentTransaction.commitAllowingStateLoss();

		// finish the fragment transaction immediately
		fragmentManager.executePendingTransactions();
	}

	/**
	 * Does the fragment work only if initialize ran. The fragment fields then stay null, so this
	 * instance cannot be initialized again. The mock data and the map are cleared in every case;
	 * the mock data is static, so this affects every manager.
	 */
	public void dispose()
	{
		if (fragmentActivity != null)
		{
			// create fragment manager and transaction
			FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			// remove fragments from current transaction
			if (fragmentMultiLine != null)
				fragmentTransaction.remove(fragmentMultiLine);

			fragmentTransaction.remove(fragmentDial);
			fragmentTransaction.remove(fragmentContacts);

			if (fragmentHistory != null)
				fragmentTransaction.remove(fragmentHistory);

			fragmentTransaction.remove(fragmentSettings);

			fragmentTransaction.commitAllowingStateLoss();

			// finish the fragment transaction immediately
			fragmentManager.executePendingTransactions();

			// reset fragment instances
			fragmentMultiLine = null;
			fragmentDial = null;
			fragmentContacts = null;
			fragmentHistory = null;
			fragmentSettings = null;

			// reset fragment activity
			fragmentActivity = null;
		}

		// clear mock data
		clearTabContentViewMockFunctionData();

		// clear list of tab fragments in use
		tabFragmentsInUse.clear();
	}

	/**
	 * Detaches the old fragment and attaches the new one. Either may be null. Does nothing when
	 * both are the same instance. Requires initialize first, because fragmentActivity must be set.
	 */
	public void startTabFragmentTransition(TabFragment oldFragment, TabFragment newFragment, boolean doesMoveToTheRight)
	{
		ManagedLog.i(LOG_TAG, "starting tab fragment transition (%s -> %s)", (oldFragment != null ? oldFragment.getFragmentTag() : String.valueOf(oldFragment)), (newFragment != null ? newFragment.getFragmentTag() : String.valueOf(newFragment)));

		if (oldFragment != newFragment)
		{
			// create fragment transaction
			FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();

			// read the performance mode
			CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(ApplicationBase.getSettingsAccessor());
			SipTypes.PerformanceMode performanceMode = currentGeneralSettings.getPerformanceMode();

			// configure the transition animation (animations only in high performance mode)
			int animationIn = 0;
			int animationOut = 0;

			// A resource id of 0 means no animation, so other performance modes switch tabs
			// instantly.
			if (performanceMode == SipTypes.PerformanceMode.HIGH_PERFORMANCE)
			{
				// With no previous fragment, the new one always moves in from the left, whatever
				// doesMoveToTheRight says.
				if ((oldFragment != null) && doesMoveToTheRight)
				{
					// moving to the right
					animationIn = R.anim.move_in_from_right;
					animationOut = R.anim.fade_out;
				}
				else
				{
					// moving to the left or no previous fragment
					animationIn = R.anim.move_in_from_left;
					animationOut = R.anim.fade_out;
				}
			}

			// The same pair is used for the pop animations.
			fragmentTransaction.setCustomAnimations(animationIn, animationOut, animationIn, animationOut);

			// detach old fragment and attach new fragment instance
			if (oldFragment != null)
			{
				// avoid duplicate operation in the transaction
				if (!oldFragment.isDetached())
					fragmentTransaction.detach(oldFragment);
			}

			if (newFragment != null)
			{
				// avoid duplicate operation in the transaction
				if (newFragment.isDetached())
					fragmentTransaction.attach(newFragment);
			}

			// commit transaction
			fragmentTransaction.commitAllowingStateLoss();

			// finish the fragment transaction immediately
			fragmentActivity.getSupportFragmentManager().executePendingTransactions();
		}
	}

	public FragmentMultiLine getFragmentMultiLine()
	{
		return fragmentMultiLine;
	}

	public FragmentDial getFragmentDial()
	{
		return fragmentDial;
	}

	public FragmentContacts getFragmentContacts()
	{
		return fragmentContacts;
	}

	public FragmentHistory getFragmentHistory()
	{
		return fragmentHistory;
	}

	public FragmentSettings getFragmentSettings()
	{
		return fragmentSettings;
	}

	public Map<CustomTabHost.TabType, TabFragment> getTabFragmentsInUse()
	{
		return tabFragmentsInUse;
	}

	/**
	 * Records a call with no arguments as an empty array, not null.
	 */
	public static void addTabContentViewMockFunctionData(TabFragment.TabContentViewMockInterface mockObject, String functionIdentifier)
	{
		addTabContentViewMockFunctionData(mockObject, functionIdentifier, new Object[] {});
	}

	/**
	 * Calls are stored per mock object in the order they arrive, in a static map that every
	 * manager shares.
	 */
	public static void addTabContentViewMockFunctionData(TabFragment.TabContentViewMockInterface mockObject, String functionIdentifier, Object... data)
	{
		List<Pair<String, Object[]>> functionData = mockFunctionData.get(mockObject);

		if (functionData == null)
		{
			functionData = new LinkedList<Pair<String, Object[]>>();
			mockFunctionData.put(mockObject, functionData);
		}

		functionData.add(new Pair<String, Object[]>(functionIdentifier, data));
	}

	/**
	 * Returns the recorded calls and removes them, so each call is handed out only once. Returns
	 * null when nothing was recorded for this object.
	 */
	public static List<Pair<String, Object[]>> gatherTabContentViewMockFunctionData(TabFragment.TabContentViewMockInterface mockObject)
	{
		List<Pair<String, Object[]>> functionData = mockFunctionData.get(mockObject);

		if (functionData != null)
			mockFunctionData.remove(mockObject);

		return functionData;
	}

	private static void clearTabContentViewMockFunctionData()
	{
		mockFunctionData.clear();
	}

}
