package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * View for editing an account.
 */
public class EditAccountView extends SettingsSubView {

    /**
     * Log tag.
     */
    private static final String LOG_TAG = "EditAccountView";

    /**
     * Custom sub view showing the header.
     */
    private ViewHeader viewHeader;

    /**
     * Constructor.
     *
     * @param context Current context.
     */
    public EditAccountView(Context context) {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context Current context.
     * @param attrs   Additional parameters.
     */
    public EditAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets viewHeader, which initialize() uses. initialize must therefore run only after inflation
     * has finished.
     */
    @Override
    public void onFinishInflate() {
        // super runs first, so the base class completes its inflation handling before the header
        // lookup.
        super.onFinishInflate();

        // Receive Views for fast access
        this.viewHeader = (ViewHeader) UserInterface.findSubViewWithAssertion(this, R.id.ViewHeader);
    }

    /**
     * Initialize this view.
     *
     * @param context                     Application context.
     * @param buttonHandler               Button handler for header.
     * @param profileUniqueId             The unique identifier of the profile this view is initialized with.
     * @param additionalInitializationData Additional initialization data.
     */
    @Override
    public void initialize(Context context,
                           ViewHeader.SettingsHeaderButtonHandlerInterface buttonHandler,
                           ProfileUniqueIdentifier profileUniqueId, Bundle additionalInitializationData) {

        // configure the view header
        this.viewHeader.updateHeader(StringFormatter.getString(R.string.account), buttonHandler, true, true, profileUniqueId);

        // initialize base class
        super.initialize(context, buttonHandler, profileUniqueId, additionalInitializationData);
    }
}
