/*
 * A lock-screen view whose three sliders pass their actions on to ScreenlockManager. Accept and
 * decline go through the instance given to setScreenlockManager, while unlock uses the static
 * ScreenlockManager.unlockScreen. The owner controls which sliders are visible, and taps elsewhere
 * on the view are caught and only recorded.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Activity.ScreenlockManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphoneLibraryBase.R;

public class ScreenlockView extends LinearLayout implements View.OnClickListener {
    private static final String LOG_TAG = "ScreenlockView";

    /**
     * Must be set through setScreenlockManager before the accept or decline slider fires, because
     * their handlers call it without a null check.
     */
    private ScreenlockManager screenlockManager;

    private ScreenlockViewSliderBar widgetUnlock;

    private ScreenlockViewSliderBar widgetUnlockAndAcceptBar;

    private ScreenlockViewSliderBar widgetUnlockAndDeclineCall;

    public ScreenlockView(Context context) {
        super(context);
    }

    public ScreenlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        widgetUnlockAndAcceptBar = UserInterface.findSubViewWithAssertion(this, R.id.ScreenLockViewAcceptBar);
        widgetUnlockAndDeclineCall = UserInterface.findSubViewWithAssertion(this, R.id.ScreenLockViewDeclineBar);
        widgetUnlock = UserInterface.findSubViewWithAssertion(this, R.id.ScreenLockViewUnlockBar);

        // Setting a click listener makes this view clickable, so taps on its empty area are
        // consumed by onClick instead of reaching views underneath.
        setOnClickListener(this);

        widgetUnlockAndAcceptBar.setScreenlockSliderTriggerHandler(new ScreenlockViewSliderBar.ScreenlockSliderTriggerHandler() {
            @Override
            public void handleSliderTriggered() {
                screenlockManager.handleUnlockScreenAndAnswerCall();
            }
        });

        widgetUnlockAndDeclineCall.setScreenlockSliderTriggerHandler(new ScreenlockViewSliderBar.ScreenlockSliderTriggerHandler() {
            @Override
            public void handleSliderTriggered() {
                screenlockManager.handleUnlockScreenAndDeclineCall();
            }
        });

        widgetUnlock.setScreenlockSliderTriggerHandler(new ScreenlockViewSliderBar.ScreenlockSliderTriggerHandler() {
            @Override
            public void handleSliderTriggered() {
                // Unlocking goes through a static call and does not depend on screenlockManager
                // being set.
                ScreenlockManager.unlockScreen();
            }
        });
    }

    public void setScreenlockManager(ScreenlockManager screenlockManager) {
        this.screenlockManager = screenlockManager;
    }

    /**
     * A disabled slider becomes INVISIBLE rather than GONE, so the other sliders keep their
     * positions. The same holds for the two setters below.
     */
    public void setSliderAnswerCallEnabled(boolean isEnabled) {
        if (isEnabled) {
            widgetUnlockAndAcceptBar.setVisibility(VISIBLE);
        } else {
            widgetUnlockAndAcceptBar.setVisibility(INVISIBLE);
        }
    }

    public void setSliderDeclineCallEnabled(boolean isEnabled) {
        if (isEnabled) {
            widgetUnlockAndDeclineCall.setVisibility(VISIBLE);
        } else {
            widgetUnlockAndDeclineCall.setVisibility(INVISIBLE);
        }
    }

    public void setSliderUnlockEnabled(boolean isEnabled) {
        if (isEnabled) {
            widgetUnlock.setVisibility(VISIBLE);
        } else {
            widgetUnlock.setVisibility(INVISIBLE);
        }
    }

    /**
     * Only records the intercepted tap; no lock state changes.
     */
    @Override
    public void onClick(View v) {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Click on active screen lock got intercepted");
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    }
}
