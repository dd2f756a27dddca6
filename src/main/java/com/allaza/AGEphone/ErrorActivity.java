package com.allaza.AGEphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * This activity is displayed if an error occurs
 */
public class ErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
    }

    /**
     * This method is called, when the "OK" button is clicked.<br>
     * It closes this activity.
     * @param view The pressed button
     */
    public void onOkClick(View view) {
        // Handlers bound through a layout's onClick attribute must stay public, return void and
        // take one View.
        finish();
    }
}
