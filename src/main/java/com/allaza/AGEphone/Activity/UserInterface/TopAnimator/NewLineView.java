/*
 * Provides a top animator sub view that shows the active account's URI and a text naming where a
 * dial began: dialpad, contacts or history. instantiateTopAnimatorView inflates the layout, which
 * runs onFinishInflate to bind the two TextViews, then fills them in initialize. Last, it queues a
 * callback that registers the view with the top animator and raises its priority once the UI
 * layout has loaded. dispose queues the matching unregister through the same callback mechanism.
 */
package com.allaza.AGEphone.Activity.UserInterface.TopAnimator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipStatus.AccountData;
import com.allaza.AGEphone.Activity.UserInterface.LayoutManager;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

public class NewLineView extends TopAnimatorSubView {
    private static final String LOG_TAG = "NewLineView";

    public enum DialSource
    {
        DIALPAD,
        CONTACTS,
        HISTORY
    }

    private TextView uri;
    private TextView text;

    public NewLineView(Context context, AttributeSet attrs) {
        // Starts at PRIORITY_DISABLED; only the layout-loaded callback in
        // instantiateTopAnimatorView raises it.
        super(context, attrs, TopAnimatorView.SubViewType.NEW_LINE, TopAnimatorView.PRIORITY_DISABLED);
    }

    public static NewLineView instantiateTopAnimatorView(DialSource dialSource)
    {
        // inflate layout
        final NewLineView newLineView = (NewLineView) LayoutManager.inflateLayout(R.layout.view_topanimator_new_line, null);

        // initialize view
        newLineView.initialize(dialSource);

        // register sub view (as soon as layout is loaded)
        UserInterface.addLayoutLoadingCompletedCallback(new UserInterface.LayoutLoadingCompletedCallback() {
            @Override
            public void handleLayoutLoadingCompleted() {
                TopAnimatorView topAnimator = UserInterface.getTopAnimator();

                // If no top animator exists when the layout finishes loading, the view is left
                // unregistered and keeps its disabled priority.
                if (topAnimator != null) {
                    topAnimator.registerSubView(newLineView);
                    // Priority changes only after registration, moving the view from
                    // PRIORITY_DISABLED to PRIORITY_NEW_LINE_ACTIVE inside the top animator.
                    topAnimator.changeSubViewPriority(newLineView, TopAnimatorView.PRIORITY_NEW_LINE_ACTIVE);
                }
            }
        });

        return newLineView;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // initialize depends on these fields being set; instantiateTopAnimatorView satisfies this
        // by inflating before it calls initialize.
        uri = (TextView) findViewById(R.id.Uri);
        text = (TextView) findViewById(R.id.Text);
    }

    private void initialize(DialSource dialSource)
    {
        try {
            uri.setText(getActiveAccountUri());
        } catch (ObjectNotAccessibleException e) {
            // When the profile or account data cannot be reached, the URI line is left empty
            // instead of passing the exception on.
            uri.setText("");
        }

        // Initialize text view...
        int stringId = -1;

        // Each DialSource constant maps to exactly one string resource, so every current constant
        // replaces the -1 start value.
        switch (dialSource) {
            case DIALPAD:
                stringId = R.string.new_line_dial_source_dialpad;
                break;
            case CONTACTS:
                stringId = R.string.new_line_dial_source_contacts;
                break;
            case HISTORY:
                stringId = R.string.new_line_dial_source_history;
                break;
        }

        text.setText(StringFormatter.getText(stringId));
    }

    /**
     * Removes the sub view from the top animator view as soon as the parent layout is loaded...
     */
    public void dispose() {
        // Unregistering waits for the same layout-loaded callback that registration used, so
        // disposal also applies only once a top animator exists.
        UserInterface.addLayoutLoadingCompletedCallback(new UserInterface.LayoutLoadingCompletedCallback() {
            @Override
            public void handleLayoutLoadingCompleted() {
                TopAnimatorView topAnimator = UserInterface.getTopAnimator();

                if (topAnimator != null) {
                    topAnimator.unregisterSubView(NewLineView.this);
                }
            }
        });
    }

    /**
     * Returns the uri of the active account.
     */
    public String getActiveAccountUri() throws ObjectNotAccessibleException {
        SettingsProfile profile = SettingsProfileRepository.getCurrentProfile();

        String activeAccountUri;
        // A profile that overrides the display URI takes precedence over the account list.
        if (profile.overrideAccountStatusDisplayAccountUri()) {
            activeAccountUri = profile.getActiveAccountUri();
        }
        else {
            // Fall back to the first account
            AccountData accountData = GlobalClassAccess.getMainActivity().getActivitySipStatus().getAccountData(0);
            activeAccountUri = (accountData != null) ? accountData.getAccountUri() : "";
        }

        return activeAccountUri;
    }
}
