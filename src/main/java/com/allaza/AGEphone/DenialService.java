/*
 * Worker-thread service that sends a denial for the call id in a DENIAL intent over the phone
 * connection; any other action is ignored.
 */
package com.allaza.AGEphone;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.allaza.AGEphone.connection.ConnectionManager;

public class DenialService extends IntentService{

    private static final String LOG_TAG = "DenialService";

    public DenialService() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String action = workIntent.getAction();
        if(action.equals(IntentActions.DENIAL.getAction())){
            Log.d(LOG_TAG, "onHandleIntent");
            // Without the CALL_ID extra, the denial is sent for call id 0.
            int callId = workIntent.getIntExtra(Keys.DenialKey.CALL_ID.name(),0);
            ConnectionManager.INSTANCE.sendDenial(callId);
        }
    }
}
