/*
 * Shows the EULA body text with accept and deny buttons. Accepting stores the acceptance through
 * ApplicationSettings and then reports true to the listener; denying only reports false. Settings
 * are created in the constructors, and the buttons and body text are looked up and wired once
 * inflation finishes. The owner registers through setEulaViewListener to receive the result.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import com.allaza.AGEphone.Activity.ApplicationSettings;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomButton;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * After being inflated as an XML-layout, the following procedure should be performed:
 * <br> - call setEulaViewListener() to deliver the view state to the parent implementation
 */
public class EulaView extends CustomLinearLayout {

    private final static String LOG_TAG = "EulaView";

    /**
     * Created and initialized in initialize(), before inflation completes, so handleAccept can use
     * it on any click.
     */
    private ApplicationSettings applicationSettings;

    private CustomButton inputAccept;
    private CustomButton inputDeny;

    /**
     * Null until setEulaViewListener is called. Clicks before that still record acceptance but
     * notify nobody.
     */
    private EulaViewListener eulaViewListener;


    public interface EulaViewListener {
        void onEulaViewResult(boolean accept);
    }

    /*
     * Constructors
     ****************************************************************************** */

    public EulaView(Context context) {
        super(context);
        initialize();
    }

    public EulaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }


    /*
     * Initialization
     ****************************************************************************** */

    protected void initialize() {
        // initialize() is protected and called from both constructors, so a subclass override runs
        // before that subclass's own field initializers.
        applicationSettings = new ApplicationSettings(getContext());
        applicationSettings.initialize();
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both buttons are required children, and the casts assume the layout declares them as
        // CustomButton.
        inputAccept = (CustomButton)UserInterface.findSubViewWithAssertion(this, R.id.EulaViewAccept);
        inputDeny = (CustomButton)UserInterface.findSubViewWithAssertion(this, R.id.EulaViewDeny);

        inputAccept.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAccept();
            }
        });

        inputDeny.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDeny();
            }
        });

        CustomTextView eulaViewBody = (CustomTextView)UserInterface.findSubViewWithAssertion(this, R.id.EulaViewBody);
        // Takes the body text the layout supplied and sets it again, parsed as HTML, so markup in
        // the string is rendered. Because toString() runs first, any styling already on the text
        // is dropped before parsing.
        eulaViewBody.setText(Html.fromHtml(eulaViewBody.getText().toString()));
    }

    /*
     * Public methods
     ****************************************************************************** */


    public void setEulaViewListener(EulaViewListener eulaViewListener) {
        this.eulaViewListener = eulaViewListener;
    }

    /*
     * Private methods
     ****************************************************************************** */

    private void handleAccept() {
        // Acceptance is stored before the listener is told, so a listener that reads the setting
        // already sees true.
        applicationSettings.updateUserHasAcceptedEula(true);
        if (eulaViewListener != null) {
            eulaViewListener.onEulaViewResult(true);
        }
    }

    private void handleDeny() {
        if (eulaViewListener != null) {
            eulaViewListener.onEulaViewResult(false);
        }
    }

}
