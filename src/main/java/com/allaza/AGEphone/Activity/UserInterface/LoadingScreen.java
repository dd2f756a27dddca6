package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphoneLibraryBase.R;

public class LoadingScreen extends FrameLayout implements UserInterface.LayoutLoadingCompletedCallback {
    public LoadingScreen(Context context) {
        super(context);
    }

    public LoadingScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        // get access to the widgets
        TextView loadingScreenVersionName = (TextView) findViewById(R.id.loading_screen_version_name);

        // update visibility based on profile
        if (AGEphoneProfile.showLoadingScreenVersionNumber()) {
            // The version name is filled in only when it will be visible.
            loadingScreenVersionName.setText(ApplicationBase.getLocalizedVersionName());
            loadingScreenVersionName.setVisibility(VISIBLE);
        } else {
            loadingScreenVersionName.setVisibility(INVISIBLE);
        }

        // get access to the widgets
        TextView loadingScreenSlogan = (TextView) findViewById(R.id.loading_screen_slogan);

        // update slogan visibility based on profile
        if (AGEphoneProfile.showLoadingScreenSlogan()) {
            loadingScreenSlogan.setVisibility(VISIBLE);
        } else {
            loadingScreenSlogan.setVisibility(INVISIBLE);
        }

        // get access to the widgets
        TextView loadingScreenCopyright = (TextView) findViewById(R.id.loading_screen_copyright);

        // update copyright visibility based on profile
        if (AGEphoneProfile.showLoadingScreenCopyright()) {
            loadingScreenCopyright.setVisibility(VISIBLE);
        } else {
            loadingScreenCopyright.setVisibility(INVISIBLE);
        }

        // register for the layout loading callback
        UserInterface.addLayoutLoadingCompletedCallback(this, true);
    }

    /**
     * Called through UserInterface.LayoutLoadingCompletedCallback once layout loading is done,
     * replacing this screen with the main layout.
     */
    public void handleLayoutLoadingCompleted() {
        UserInterface.activateMainLayout();
    }
}
