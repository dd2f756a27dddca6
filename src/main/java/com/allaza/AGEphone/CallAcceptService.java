/*
 * Runs on the IntentService worker thread and forwards a call accept for the given call id over
 * the phone connection.
 */
package com.allaza.AGEphone;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.allaza.AGEphone.connection.ConnectionManager;

public class CallAcceptService extends IntentService{

    private static final String LOG_TAG = "CallAcceptService";

    public CallAcceptService() {
        super("CallAcceptService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String action = workIntent.getAction();
        if(action.equals(IntentActions.CALL_ACCEPT.getAction())){
            Log.d(LOG_TAG, "onHandleIntent");
            // A missing id extra yields 0; the key string "CALL_ID" matches what OnCallActivity
            // puts in.
            int callId = workIntent.getIntExtra(Keys.CallAcceptKey.CALL_ID.name(),0);
            ConnectionManager.INSTANCE.sendCallAccept(callId);
        }
    }
}
