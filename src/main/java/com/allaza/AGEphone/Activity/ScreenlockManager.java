/*
 * Singleton that shows the app's own lock overlay over the main activity while an incoming call
 * rings under the system keyguard, and hides it otherwise. initialize creates the instance, which
 * registers for screen on/off broadcasts and waits for layout loading to obtain the
 * ScreenlockView. The static methods forward to that instance and only log when none exists.
 * checkScreenLockInstance makes the decision and pairs the overlay with KeyguardWrapper, which
 * lets the window appear over the keyguard and later restores it. While the overlay is up, the
 * call state picks which sliders are enabled, and listeners hear each lock/unlock transition.
 */
package com.allaza.AGEphone.Activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.Activity.UserInterface.ScreenlockView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InitializationManager;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class ScreenlockManager extends BroadcastReceiver implements InitializationManager.InitializationElement {

	// ------------------------------------------------------------------------
	// Constants
	private static final String LOG_TAG = "ScreenlockManager";

	// ------------------------------------------------------------------------
	// Properties and member variables
	private static ScreenlockManager instance;
	/**
	 * Queried for restricted input mode; KeyguardWrapper also uses it to create its lock and exit
	 * the keyguard.
	 */
	private KeyguardManager keyguardManager;
	private KeyguardWrapper keyguardWrapper;
	/**
	 * Set only by the layout-loading callback; lock, unlock and slider updates use it, so they
	 * rely on the layout having loaded first.
	 */
	private ScreenlockView screenlockView;
	/**
	 * Sole source of the locked state: true exactly while the overlay has been made visible by
	 * lockScreenInstance.
	 */
	private boolean isCustomLockActive = false;

	/**
	 * A set, so adding the same listener twice registers it once.
	 */
	private Set<ScreenlockListener> screenlockListeners = new HashSet<ScreenlockListener>();
	/**
	 * Weak so this singleton does not keep the activity alive; get() can return null, which
	 * KeyguardWrapper checks before touching orientation.
	 */
	private WeakReference<Activity> activity = new WeakReference<Activity>(null);

	// ------------------------------------------------------------------------
	// Construction
	private ScreenlockManager(Activity activity) {
		this.activity = new WeakReference<Activity>(activity);

		this.keyguardManager = (KeyguardManager) activity.getSystemService(Activity.KEYGUARD_SERVICE);
		this.keyguardWrapper = new KeyguardWrapper();

		// The view may not exist yet during construction, so it is fetched once UserInterface
		// reports the layout as loaded.
		UserInterface.addLayoutLoadingCompletedCallback(new UserInterface.LayoutLoadingCompletedCallback() {
			@Override
			public void handleLayoutLoadingCompleted() {
				screenlockView = UserInterface.getScreenlockView();
				if (screenlockView != null) {
					screenlockView.setScreenlockManager(ScreenlockManager.this);
				}
			}
		});

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered on the application context; dispose unregisters from that same context.
		ApplicationBase.getContext().registerReceiver(this, filter);
	}

	/**
	 * Must run before the other static methods have any effect; it also reports the element to
	 * InitializationManager.
	 */
	public static void initialize(Activity activity) {
		instance = new ScreenlockManager(activity);
		InitializationManager.elementHasBeenInitialized(instance);
	}

	/**
	 * The keyguard and orientation are restored before instance is cleared, because that step
	 * reads the instance's wrapper and activity.
	 */
	public static void dispose() {
		if (instance != null) {
			ApplicationBase.getContext().unregisterReceiver(instance);
			InitializationManager.elementHasBeenDisposed(instance);
			instance.keyguardWrapper.reenableKeyguard(instance.activity.get());
			instance = null;
		}
	}

	// ------------------------------------------------------------------------
	// Methods (Static)
	public static void onResume() {
		// The lock decision is re-evaluated on every resume.
		checkScreenLock();
	}

	public static void onPause() {
		// Pausing hides the overlay but leaves the keyguard state as it is.
		unlockScreen();
	}


	public static void checkScreenLock() {
		if (instance != null) {
			instance.checkScreenLockInstance();
		} else {
			ManagedLog.d(LOG_TAG, "[SCREEN_LOCK] checkScreenLock() instance is null");
		}
	}

	public static void lockScreen() {
		if (instance != null) {
			instance.lockScreenInstance();
		} else {
			ManagedLog.w(LOG_TAG, "[SCREEN_LOCK] lockScreen() instance is null");
		}
	}


	public static void unlockScreen() {
		if (instance != null) {
			instance.unlockScreenInstance();
		} else {
			ManagedLog.w(LOG_TAG, "[SCREEN_LOCK] unlockScreen() instance is null");
		}
	}

	/**
	 * Reports false when no instance exists.
	 */
	public static boolean isScreenLocked() {
		boolean isLocked;
		if (instance != null) {
			isLocked = instance.isScreenLockedInstance();
		} else {
			ManagedLog.d(LOG_TAG, "[SCREEN_LOCK] isScreenLocked() instance is null");
			isLocked = false;
		}
		return isLocked;
	}


	/**
	 * Any exception from the slider update is printed and swallowed, so callers never see it.
	 */
	public static void handleCallStateChanged() {
		try {
			if (instance != null) {
				instance.handleCallStateChangedInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Acts only while the overlay is shown. For example, in RINGING the answer, decline and unlock
	 * sliders each follow their AGEphoneProfile setting.
	 */
	private void handleCallStateChangedInstance() {
		if (isScreenLocked()) {
			CallStatus.OverallCallState overallCallState = GlobalClassAccess.getCallManager().getOverallCallState();

			switch (overallCallState) {
				// Idle: only the plain unlock slider remains.
				case OVERALL_CALL_STATE_IDLE:
					screenlockView.setSliderAnswerCallEnabled(false);
					screenlockView.setSliderDeclineCallEnabled(false);
					screenlockView.setSliderUnlockEnabled(true);
					break;

				case OVERALL_CALL_STATE_RINGING:
					screenlockView.setSliderAnswerCallEnabled(AGEphoneProfile.useUnlockAndAnswerSliderInRinging());
					screenlockView.setSliderDeclineCallEnabled(AGEphoneProfile.useUnlockAndDeclineSliderInRinging());
					screenlockView.setSliderUnlockEnabled(AGEphoneProfile.useUnlockSliderInRinging());
					break;

				case OVERALL_CALL_STATE_DIALING:
				// During a dialed or active call there is nothing to answer, so the answer slider
				// is always off.
				case OVERALL_CALL_STATE_TALKING:
					screenlockView.setSliderAnswerCallEnabled(false);
					screenlockView.setSliderDeclineCallEnabled(AGEphoneProfile.useUnlockAndDeclineSliderInCall());
					screenlockView.setSliderUnlockEnabled(AGEphoneProfile.useUnlockSliderInCall());
					break;

				// Other states leave the sliders as they were.
				default:
					break;
			}
		}
	}


	public void handleUnlockScreenAndAnswerCall() {
		// The call is accepted first, then the overlay is hidden; the keyguard is not touched
		// here.
		GlobalClassAccess.getCallManager().acceptCall();
		unlockScreenInstance();
	}


	public void handleUnlockScreenAndDeclineCall() {
		// A ringing call is rejected; any other state is treated as an ongoing call and hung up.
		if (GlobalClassAccess.getCallManager().getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_RINGING) {
			GlobalClassAccess.getCallManager().rejectCall();
		} else {
			GlobalClassAccess.getCallManager().hangUpCall();
		}
		unlockScreenInstance();
	}


	// ------------------------------------------------------------------------
	// Methods

	private boolean isScreenLockedInstance() {
		ManagedLog.d(LOG_TAG, "isScreenLockedInstance() isCustomLockActive = %s", isCustomLockActive);
		return isCustomLockActive;
	}


	private void checkScreenLockInstance() {
		ManagedLog.d(LOG_TAG, "[SCREEN_LOCK] checkScreenLockInstance() inKeyguardRestrictedInputMode = %s, CallState = %s",
				keyguardManager.inKeyguardRestrictedInputMode(), GlobalClassAccess.getCallManager().getOverallCallState());

		// Both conditions are required. A ringing call with no keyguard, or a keyguard with no
		// ringing call, takes the else branch.
		if (keyguardManager.inKeyguardRestrictedInputMode() && GlobalClassAccess.getCallManager().getOverallCallState() == CallStatus.OverallCallState.OVERALL_CALL_STATE_RINGING) {
			// Overlay first, then the window is allowed over the keyguard; the else branch hides
			// the overlay and then restores the keyguard.
			lockScreenInstance();
			keyguardWrapper.disableKeyguard(activity.get());
		} else {
			unlockScreenInstance();
			keyguardWrapper.reenableKeyguard(activity.get());
		}
	}


	private void lockScreenInstance() {
		ManagedLog.d(LOG_TAG, "[SCREEN_LOCK] lockScreenInstance()");
		// Idempotent: only the transition from unlocked sets the flag and notifies listeners.
		if (!isScreenLockedInstance()) {
			// The flag must be set before handleCallStateChangedInstance, which checks
			// isScreenLocked and would otherwise skip configuring the sliders.
			isCustomLockActive = true;
			handleCallStateChangedInstance();

			screenlockView.setVisibility(View.VISIBLE);

			for (ScreenlockListener listener : screenlockListeners) {
				listener.onScreenLocked();
			}
		}
	}


	private void unlockScreenInstance() {
		ManagedLog.d(LOG_TAG, "[SCREEN_LOCK] unlockScreenInstance()");
		// Idempotent: listeners are notified only on an actual transition to unlocked.
		if (isScreenLockedInstance()) {
			isCustomLockActive = false;

			screenlockView.setVisibility(View.GONE);

			for (ScreenlockListener listener : screenlockListeners) {
				listener.onScreenUnlocked();
			}
		}
	}


	/**
	 * Ignored when no instance exists, so listeners added before initialize are lost; dispose
	 * drops all registered ones with the instance.
	 */
	public static void addScreenlockListener(ScreenlockListener listener) {
		try {
			if (instance != null) {
				instance.screenlockListeners.add(listener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removeScreenlockListener(ScreenlockListener listener) {
		try {
			if (instance != null) {
				instance.screenlockListeners.remove(listener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------
	// Implements InitializationManager.InitializationElement
	@Override
	public InitializationManager.InitializationElementType getInitializationElementType() {
		return InitializationManager.InitializationElementType.SCREENLOCK_MANAGER;
	}

	@Override
	public InitializationManager.InitializationElementType[] getInitializationDependencies() {
		// Construction needs only these two elements; the call manager is first used once the
		// manager is working.
		return new InitializationManager.InitializationElementType[]{
				InitializationManager.InitializationElementType.ERROR_MANAGER,
				InitializationManager.InitializationElementType.USER_INTERFACE,
		};
	}

	@Override
	public InitializationManager.InitializationElementType[] getWorkingDependencies() {
		return new InitializationManager.InitializationElementType[]{
				InitializationManager.InitializationElementType.ERROR_MANAGER,
				InitializationManager.InitializationElementType.CALL_MANAGER,
				InitializationManager.InitializationElementType.USER_INTERFACE,
		};
	}

	@Override
	public boolean isInitialized() {
		// Checks the static instance, not this object.
		return instance != null;
	}

	@Override
	public void rollbackInitialization() {
		dispose();
	}

	// ------------------------------------------------------------------------
	// Implements BroadcastReceiver
	@Override
	public void onReceive(Context context, Intent intent) {
		// Screen on re-runs the full lock decision.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			checkScreenLockInstance();
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			// Screen off only restores the keyguard and orientation; the overlay flag is left
			// unchanged.
			keyguardWrapper.reenableKeyguard(activity.get());
		}
	}


	// ------------------------------------------------------------------------
	// Nested types
	/**
	 * For backward compatibility purposes
	 */
	private class KeyguardWrapper implements KeyguardManager.OnKeyguardExitResult {
		// ------------------------------------------------------------------------
		// Constants
		private static final String LOG_TAG = "KeyguardWrapper";
		/**
		 * Tag passed to newKeyguardLock on older API levels.
		 */
		private static final String LOCK_TAG = "AGEphoneScreenlock";

		// ------------------------------------------------------------------------
		// Properties and member variables
		private KeyguardManager.KeyguardLock keyguardLock = null;
		/**
		 * Makes disableKeyguard and reenableKeyguard idempotent; each acts only when this flag is
		 * in the opposite state.
		 */
		private boolean isKeyguardDisabled = false;
		/**
		 * Saved by disableKeyguard, restored and reset to SCREEN_ORIENTATION_USER by
		 * restoreOriginalOrientation.
		 */
		private int originalActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;

		// ------------------------------------------------------------------------
		// Construction
		private KeyguardWrapper() {
			// From API level 13 window flags are used instead, so no KeyguardLock is created and
			// keyguardLock stays null.
			if (DeviceInfo.supportsApiLevel(13) == false) {
				keyguardLock = keyguardManager.newKeyguardLock(LOCK_TAG);
			}
		}

		// ------------------------------------------------------------------------
		// Methods
		private void reenableKeyguard(Activity activity) {
			// On API level 13 and above the flags are cleared on the main activity's window, not
			// on the activity passed in; below that, a SecurityException from the lock is logged
			// and the method continues.
			if (isKeyguardDisabled) {
				if (DeviceInfo.supportsApiLevel(13)) {

					GlobalClassAccess.MainActivityInterface mainActivity = GlobalClassAccess.getMainActivity();
					Activity mainActivtiyActivity = mainActivity.getActivity();
					final Window window = mainActivtiyActivity.getWindow();

					window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

				} else {
					if (keyguardLock != null) {
						try {
							keyguardLock.reenableKeyguard();
						} catch (SecurityException exception) {
							ManagedLog.w(LOG_TAG, "[SCREEN_LOCK] [ORIENTATION] reenableKeyguard() %s", exception.getMessage());
						}
					}
				}

				restoreOriginalOrientation(activity);
				this.isKeyguardDisabled = false;
			}
		}

		/**
		 * Pins the requested orientation to the one in effect: resource landscape becomes
		 * SCREEN_ORIENTATION_LANDSCAPE, portrait becomes SCREEN_ORIENTATION_PORTRAIT, and any
		 * other value becomes SCREEN_ORIENTATION_USER.
		 */
		private void disableKeyguard(Activity activity) {
			if (isKeyguardDisabled == false) {
				// With no activity, orientation pinning is skipped but the keyguard is still
				// disabled.
				if (activity != null) {
					// get current activity orientation
					int currentActivityOrientation = activity.getRequestedOrientation();

					// get current resource orientation
					int currentResourceOrientation = activity.getResources().getConfiguration().orientation;

					ManagedLog.d(LOG_TAG, "[SCREEN_LOCK] [ORIENTATION] activity orientation = %s, resource orientation = %s.",
							UserInterface.activityOrientationToString(currentActivityOrientation),
							UserInterface.resourceOrientationToString(currentResourceOrientation));

					int newActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;

					// force the activity orientation to match the resource orientation
					switch (currentResourceOrientation) {
						case Configuration.ORIENTATION_LANDSCAPE:
							newActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
							break;

						case Configuration.ORIENTATION_PORTRAIT:
							newActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
							break;
					}

					ManagedLog.d(LOG_TAG, "[SCREEN_LOCK] [ORIENTATION] Forcing activity orientation to %s, to match resource orientation.",
							UserInterface.activityOrientationToString(newActivityOrientation));

					// remember current orientation, so it can be restored later
					originalActivityOrientation = currentActivityOrientation;

					// override activity orientation
					activity.setRequestedOrientation(newActivityOrientation);
				}

				// On API level 13 and above, flags on the main activity's window show it over the
				// keyguard and dismiss the keyguard; below that, the KeyguardLock is disabled.
				if (DeviceInfo.supportsApiLevel(13)) {
					GlobalClassAccess.MainActivityInterface mainActivity = GlobalClassAccess.getMainActivity();
					Activity mainActivtiyActivity = mainActivity.getActivity();
					final Window window = mainActivtiyActivity.getWindow();

					window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

				} else if (keyguardLock != null) {
					try {
						keyguardLock.disableKeyguard();
						// The result arrives in onKeyguardExitResult on this wrapper.
						keyguardManager.exitKeyguardSecurely(this);
					} catch (SecurityException exception) {
						ManagedLog.w(LOG_TAG, "[SCREEN_LOCK] [ORIENTATION] disableKeyguard() %s", exception.getMessage());
					}
				}

				// Set whichever branch ran, including when the lock call threw.
				this.isKeyguardDisabled = true;
			}
		}

		private void restoreOriginalOrientation(Activity activity) {
			if (activity != null) {
				ManagedLog.d(LOG_TAG, "[SCREEN_LOCK] [ORIENTATION] Reverting orientation override");
				activity.setRequestedOrientation(originalActivityOrientation);
			}

			// The stored value is reset even when activity is null, so a later restore without a
			// fresh disable falls back to SCREEN_ORIENTATION_USER.
			originalActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_USER; // default value
		}

		// ------------------------------------------------------------------------
		// Implements KeyguardManager.OnKeyguardExitResult
		@Override
		public void onKeyguardExitResult(boolean success) {
			// Only logs the outcome; the locked state is not changed here.
			ManagedLog.i(LOG_TAG, "[SCREEN_LOCK] onKeyguardExitResult(%s)", success);
		}
	}    // class KeyguardWrapper

	// ------------------------------------------------------------------------
	public interface ScreenlockListener {
		/**
		 * Called once on each transition from unlocked to locked.
		 */
		void onScreenLocked();

		/**
		 * Called once on each transition from locked to unlocked.
		 */
		void onScreenUnlocked();
	}
}
