/*
 * Shows the incoming call screen on the watch, turning the display on and keeping it on. The
 * caller's name, call id and picture come from the launching intent's extras, and the buttons hand
 * the call id to CallAcceptService or DenialService. A receiver registered in onCreate and
 * unregistered in onDestroy closes the screen when a CALLEND broadcast arrives.
 */
package com.allaza.AGEphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class OnCallActivity extends Activity{

    private static final String LOG_TAG = "OnCallActivity";

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any CALLEND closes the screen; the call id in the broadcast is not compared with
            // this screen's call.
            if(action.equals(IntentActions.CALLEND.getAction()))
            {
                Log.d(LOG_TAG, "Receiver finish");
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oncall);

        // These window flags wake the display when the screen opens and stop it from timing out
        // while it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentActions.CALLEND.getAction());
        registerReceiver( receiver , intentFilter);

        Log.d(LOG_TAG, "onCreate()");

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub_oncall);
        // The views exist only once the stub has inflated its layout, so the name and picture are
        // filled in within this callback.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {

                TextView text = ((TextView) stub.findViewById(R.id.incomingText));
                // A missing name extra appends the text "null" through string concatenation.
                text.append("\n" + getName());

                Bitmap bm = getUserIcon();
                stub.setBackground(new BitmapDrawable(getResources(), bm));
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would leak.
        unregisterReceiver(receiver);
    }

    public void onClickCallAccept(View view) {
        Intent callAcceptIntent = new Intent(this, CallAcceptService.class);
        callAcceptIntent.setAction(IntentActions.CALL_ACCEPT.getAction());
        // The IgnoreKey name is the same string "CALL_ID" that CallAcceptService reads under
        // CallAcceptKey.
        callAcceptIntent.putExtra(Keys.IgnoreKey.CALL_ID.name(), getCallId());
        startService(callAcceptIntent);

        // Only accepting shows the open-on-phone confirmation; the accept itself goes through the
        // service.
        showAnimationForOpenOnPhone();
    }

    public void onClickDenial(View view) {
        Intent denialIntent = new Intent(this, DenialService.class);
        denialIntent.setAction(IntentActions.DENIAL.getAction());
        denialIntent.putExtra(Keys.DenialKey.CALL_ID.name(), getCallId());
        startService(denialIntent);
    }

    /**
     * Returns the name of the caller determined by the extra data
     * @return the name associated with the call
     */
    private String getName(){
        Intent intent = getIntent();
        return intent.getStringExtra(Keys.CallKey.NAME.name());
    }

    /**
     * Returns the call id of the call determined by the extra data
     * @return the id of the associated call
     */
    private int getCallId(){
        Intent intent = getIntent();
        // 0 is the fallback, matching the default the services use when the extra is missing.
        return intent.getIntExtra(Keys.CallKey.CALL_ID.name(), 0);
    }

    private Bitmap getUserIcon(){
        Intent intent = getIntent();
        // Null when no picture extra was sent; the cast expects the sender to have put a Bitmap.
        return (Bitmap) intent.getParcelableExtra(Keys.CallKey.PICTURE.name());
    }

    private void showAnimationForOpenOnPhone() {
        Intent openOnPhone = new Intent(this, ConfirmationActivity.class);
        openOnPhone.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
        openOnPhone.putExtra(ConfirmationActivity.EXTRA_MESSAGE, getString(R.string.common_open_on_phone));
        startActivity(openOnPhone);
    }
}
