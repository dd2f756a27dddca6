/*
 * Provides three base activities, extending Activity, FragmentActivity and ActionBarActivity, that
 * record their lifecycle position and absorb an IllegalStateException thrown while handling a key
 * release. Each lifecycle override stores the new ActivityState before delegating to the
 * superclass, so getActivityState() already reports the new state while the superclass callback
 * and any subclass code after it run. onKeyUp in all three passes a caught exception, the key code
 * and the current state to one shared static handler. That handler decides whether the exception
 * is logged as a warning or reported as a bug. The code is repeated because Java allows each class
 * only one superclass, and each extends a different platform base.
 */
package com.allaza.AGEphone.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;

public class BaseActivityClasses {

    /**
     * Listed in lifecycle order; CONSTRUCTED holds from the constructor until onCreate, and
     * RUNNING holds only between onResume and onPause.
     */
    public enum ActivityState {
        CONSTRUCTED,
        CREATED,
        STARTED,
        RUNNING,
        PAUSED,
        STOPPED,
        DESTROYED,
    }

    /**
     * Example: a back-key release arriving after onPause sees PAUSED, so the exception is only
     * logged as a warning; the same exception with state RUNNING, or for any other key, goes to
     * ErrorManager as BUG.
     */
    private static void handleIllegalStateExceptionOnKeyUp(final String LOG_TAG, String className, IllegalStateException ex, int keyCode, ActivityState activityState) {
        // An illegal state exception on a KEYCODE_BACK key up event while the activity is not running is only logged,
        // any other exception is reported as a bug
        if (keyCode == KeyEvent.KEYCODE_BACK && activityState != ActivityState.RUNNING) {
            ManagedLog.w(LOG_TAG, "Invalid back button key up event while activity is not running (%s)", className);
        }
        else {
            ErrorManager.handleException(ErrorManager.ErrorEventType.BUG, LOG_TAG, ex);
        }
    }

    /**
     * Base for plain activities; a subclass that skips the super lifecycle calls leaves the
     * recorded state behind the real one.
     */
    public static class BaseActivity extends Activity {

        private static final String LOG_TAG = "BaseActivity";

        private ActivityState activityState;

        public BaseActivity() {
            activityState = ActivityState.CONSTRUCTED;
        }

        public ActivityState getActivityState() {
            return activityState;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so code reached from the superclass call already sees
            // CREATED.
            this.activityState = ActivityState.CREATED;
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onStart() {
            this.activityState = ActivityState.STARTED;
            super.onStart();
        }

        @Override
        protected void onResume() {
            this.activityState = ActivityState.RUNNING;
            super.onResume();
        }

        @Override
        protected void onPause() {
            this.activityState = ActivityState.PAUSED;
            super.onPause();
        }

        @Override
        protected void onStop() {
            this.activityState = ActivityState.STOPPED;
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            // DESTROYED is the last value; nothing changes the state of this instance afterwards.
            this.activityState = ActivityState.DESTROYED;
            super.onDestroy();
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Stays false when the superclass throws, so a swallowed exception reports the key as
            // not handled.
            boolean result = false;
            try {
                result = super.onKeyUp(keyCode, event);
            }
            catch (IllegalStateException ex) {
                // toString() identifies the concrete activity instance in the warning text.
                handleIllegalStateExceptionOnKeyUp(LOG_TAG, this.toString(), ex, keyCode, activityState);
            }
            return result;
        }
    }

    /**
     * Same state tracking and key handling as BaseActivity, for activities built on the
     * support-library FragmentActivity.
     */
    public static class BaseFragmentActivity extends FragmentActivity {

        private static final String LOG_TAG = "BaseFragmentActivity";

        private ActivityState activityState;

        public BaseFragmentActivity() {
            activityState = ActivityState.CONSTRUCTED;
        }

        public ActivityState getActivityState() {
            return activityState;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            this.activityState = ActivityState.CREATED;
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onStart() {
            this.activityState = ActivityState.STARTED;
            super.onStart();
        }

        @Override
        protected void onResume() {
            this.activityState = ActivityState.RUNNING;
            super.onResume();
        }

        @Override
        protected void onPause() {
            this.activityState = ActivityState.PAUSED;
            super.onPause();
        }

        @Override
        protected void onStop() {
            this.activityState = ActivityState.STOPPED;
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            this.activityState = ActivityState.DESTROYED;
            super.onDestroy();
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean result = false;
            try {
                result = super.onKeyUp(keyCode, event);
            }
            catch (IllegalStateException ex) {
                handleIllegalStateExceptionOnKeyUp(LOG_TAG, this.toString(), ex, keyCode, activityState);
            }
            return result;
        }
    }

    /**
     * Same state tracking and key handling as BaseActivity, for activities built on the support
     * ActionBarActivity.
     */
    public static class BaseActionBarActivity extends ActionBarActivity {

        private static final String LOG_TAG = "BaseActionBarActivity";

        private ActivityState activityState;

        public BaseActionBarActivity() {
            activityState = ActivityState.CONSTRUCTED;
        }

        public ActivityState getActivityState() {
            return activityState;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            this.activityState = ActivityState.CREATED;
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onStart() {
            this.activityState = ActivityState.STARTED;
            super.onStart();
        }

        @Override
        protected void onResume() {
            this.activityState = ActivityState.RUNNING;
            super.onResume();
        }

        @Override
        protected void onPause() {
            this.activityState = ActivityState.PAUSED;
            super.onPause();
        }

        @Override
        protected void onStop() {
            this.activityState = ActivityState.STOPPED;
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            this.activityState = ActivityState.DESTROYED;
            super.onDestroy();
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean result = false;
            try {
                result = super.onKeyUp(keyCode, event);
            }
            catch (IllegalStateException ex) {
                handleIllegalStateExceptionOnKeyUp(LOG_TAG, this.toString(), ex, keyCode, activityState);
            }
            return result;
        }
    }

}
