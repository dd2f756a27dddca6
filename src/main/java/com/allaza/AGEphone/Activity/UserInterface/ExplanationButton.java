package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.widget.ImageButton;

import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * When clicked, shows the explanation text in a message box.
 * Explanation texts can be defined either via XML or via calls to this class.
 * 
 * following tags, determining the explanation behaviour, have to be associated with the button:
 * <br> - "explanation_heading": the text shown in the Titlebar of the dialog
 * <br> - "explanation_text": the text shown as the main explanation.
 */
public class ExplanationButton extends ImageButton {

    private final static String LOG_TAG = "ExplanationButton";

    private String explanationHeading;
    private String explanationText;


    /*
     * Initialization
     ****************************************************************************** */

    public ExplanationButton(Context context, AttributeSet attrs) {
        // Both constructors need attributes. Without explanation_heading and explanation_text,
        // construction fails with InflateException.
        super(context, attrs);
        initialize(context, attrs);
    }

    public ExplanationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {

        TypedArray arrayFromStyleAttributes = context.obtainStyledAttributes(attrs, R.styleable.ExplanationButton);

        explanationHeading = arrayFromStyleAttributes.getString(R.styleable.ExplanationButton_explanation_heading);
        explanationHeading = StringFormatter.replaceFormatterKeysWithFormatterValues(explanationHeading);

        explanationText = arrayFromStyleAttributes.getString(R.styleable.ExplanationButton_explanation_text);
        explanationText = StringFormatter.replaceFormatterKeysWithFormatterValues(explanationText);

        // "recycle" is used to offer the element to the available pool again
        // (this is important because TypedArray is a shared resource)
        arrayFromStyleAttributes.recycle();

        // These checks run after recycle because the values were already copied into strings. A
        // missing attribute fails inflation of the whole layout.
        if (explanationHeading == null) {
            throw new InflateException("no text for explanation heading was specified");
        }

        if (explanationText == null) {
            throw new InflateException("no text for explanation was specified");
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Explanation button was activated");

                DialogManager.MessageBoxData messageBoxData = new DialogManager.MessageBoxData();
                // Heading and text are read at click time, so values set through the setters apply
                // to the next click.
                messageBoxData.title = explanationHeading;
                messageBoxData.message = explanationText;
                // A single neutral button only closes the dialog.
                messageBoxData.neutralButtonTextResourceId = R.string.return_string;
                DialogManager.showMessageBox(messageBoxData);

                InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
            }
        });
    }

    /*
     * Setters
     ****************************************************************************** */


    public void setExplanationHeading (String value) {
        // Unlike initialize(), the setters do not check for null, so a null value reaches the
        // dialog as it is.
        this.explanationHeading = value;
    }

    public void setExplanationText (String value) {
        this.explanationText = value;
    }


}
