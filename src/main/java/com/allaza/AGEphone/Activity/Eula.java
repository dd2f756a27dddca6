/*
 * Shows the EULA screen and reacts to the user's answer: acceptance starts the main activity, and
 * either answer closes this screen. It registers itself with ApplicationBase as the active user
 * interface when created and unregisters when destroyed. Each lifecycle override logs the
 * transition with the instance hash before passing on to the state-tracking base class.
 */
package com.allaza.AGEphone.Activity;

import android.content.Intent;
import android.os.Bundle;

import com.allaza.AGEphone.Activity.UserInterface.EulaView;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

public class Eula extends BaseActivityClasses.BaseActivity implements ApplicationBase.ApplicationUserInterface, EulaView.EulaViewListener {

    // <editor-fold defaultstate="collapsed" desc="Constants">

    private static final String LOG_TAG = "Eula";

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onX">

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onCreate() Instance: %s", this.hashCode());

        // activate application user interface
        ApplicationBase.applicationUserGotActivated(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_eula);
        // The view with this id in the layout must be an EulaView, or the cast throws.
        EulaView eulaView = (EulaView) super.findViewById(R.id.EulaView);
        eulaView.setEulaViewListener(this);
    }

    @Override
    protected void onStop() {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onStop() Instance: %s", this.hashCode());
        super.onStop();
    }

    @Override
    protected void onPause() {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onPause() Instance: %s", this.hashCode());
        super.onPause();
    }

    @Override
    protected void onResume() {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onResume() Instance: %s", this.hashCode());
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        ManagedLog.i(LOG_TAG, "[LIFECYCLE] onDestroy() Instance: %s", this.hashCode());
        super.onDestroy();

        // deactivate application user interface
        ApplicationBase.applicationUserGotDeactivated(this);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="EULA response">

    @Override
    public void onEulaViewResult(boolean wasEulaAccepted) {
        if (wasEulaAccepted) {
            ManagedLog.iTagged(LOG_TAG, "LIFECYCLE", "createShowMainActivityIntent");
            super.startActivity(createShowMainActivityIntent());
        }
        // Runs for both answers, so declining just closes the screen without starting anything
        // else.
        super.finish();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Helpers">

    protected Intent createShowMainActivityIntent() {
        return ApplicationBase.retrieveIntentToStartMainActivity();
    }

    // </editor-fold>

}
