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
 * Shows the codec properties.
 */
public class SettingsCodecPropertiesView extends SettingsSubView {
    /**
     * The current log's tag.
     */
    private static final String LOG_TAG = "SettingsCodecPropertiesView";
    /**
     * View used to display the header-panel.
     */
    private ViewHeader viewHeader;

    /**
     * Initializes a new instance of the class.
     *
     * @param context the context of the application
     */
    public SettingsCodecPropertiesView(final Context context) {
        // This constructor reads no XML attributes; the header is still resolved in
        // onFinishInflate.
        super(context);
    }

    /**
     * Initializes a new instance of the class.
     *
     * @param context the context of the application
     * @param attrs   the attributes of the XML View that is being inflated.
     */
    public SettingsCodecPropertiesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The header is only looked up once inflation has finished. initialize dereferences it, so
        // it must run after onFinishInflate.
        viewHeader = (ViewHeader) UserInterface.findSubViewWithAssertion(this, R.id.SettingsMediaViewHeader);
    }

    @Override
    public void initialize(final Context context, final ViewHeader.SettingsHeaderButtonHandlerInterface backButtonHandler, final ProfileUniqueIdentifier activeProfileUniqueIdentifier, final Bundle additionalInitializationData) {
        super.initialize(context, backButtonHandler, activeProfileUniqueIdentifier, additionalInitializationData);
        // update header
        viewHeader.updateHeader(StringFormatter.getString(R.string.codec_properties), backButtonHandler, true, true, activeProfileUniqueIdentifier);
    }
}
