/*
 * A bar that shows a heading, optionally with an ExplanationButton that opens the full
 * explanation. The XML constructor reads the heading and text from the ExplanationButton styleable
 * and replaces formatter keys in them. Every constructor then goes through prepare, which stores
 * the strings, decides whether the button is shown and inflates view_explanation_bar into the bar.
 * onFinishInflate binds the heading label and either hands the strings to the button or hides it.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * Shows the explanation bar and provides the central place to read out the strings stored in it.
 * The explanation dialog is managed by an inherent ExplanationButton.
 */
public class ExplanationBar extends LinearLayout {

    private TextView widgetExplanationHeading;
    private ExplanationButton explanationButton;

    private String explanationHeading;
    private String explanationText;

    private boolean showsExplanationButton;


    /*
     * Initialization
     ****************************************************************************** */

    public ExplanationBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The bar reuses the ExplanationButton attribute set, so in XML it takes the same
        // explanation_heading and explanation_text attributes as the button.
        TypedArray arrayFromStyleAttributes = context.obtainStyledAttributes(attrs, R.styleable.ExplanationButton);

        String explanationHeading = arrayFromStyleAttributes.getString(R.styleable.ExplanationButton_explanation_heading);
        explanationHeading = StringFormatter.replaceFormatterKeysWithFormatterValues(explanationHeading);

        String explanationText = arrayFromStyleAttributes.getString(R.styleable.ExplanationButton_explanation_text);
        explanationText = StringFormatter.replaceFormatterKeysWithFormatterValues(explanationText);

        // "recycle" is used to offer the element to the available pool again
        // (this is important because TypedArray is a shared resource)
        arrayFromStyleAttributes.recycle();

        // If the heading is null after formatting, prepare throws; if the text is null, the bar is
        // built without a button.
        prepare(context, explanationHeading, explanationText);
    }

    /**
     * In this code path the strings are used as given, with no formatter key replacement.
     */
    public ExplanationBar(Context context, String explanationHeading, String explanationText) {
        super(context);
        prepare(context, explanationHeading, explanationText);
    }

    private void prepare(Context context, String explanationHeading, String explanationText) {

        // A heading is required on every constructor path.
        if (explanationHeading == null) {
            throw new NullPointerException("no text for explanation heading was specified");
        }

        // without an explanation text, the bar is shown without explanation button
        if (explanationText == null) {
            prepare(context, explanationHeading);
            return;
        }

        this.explanationHeading = explanationHeading;
        this.explanationText = explanationText;
        // onFinishInflate reads this flag to choose between configuring the button and hiding it.
        showsExplanationButton = true;

        // load UI elements and add them automatically
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this makes the layout's views children of the bar, which is how
        // onFinishInflate can find them by id.
        inflater.inflate(R.layout.view_explanation_bar, this);
    }


    public ExplanationBar(Context context, String explanationHeading) {
        super(context);
        prepare(context, explanationHeading);
    }

    private void prepare(Context context, String explanationHeading) {

        if (explanationHeading == null) {
            throw new NullPointerException("no text for explanation heading was specified");
        }

        this.explanationHeading = explanationHeading;
        // Empty rather than null, so getEplanationText never returns null for a bar without a
        // button.
        this.explanationText = "";
        showsExplanationButton = false;

        // load UI elements and add them automatically
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_explanation_bar, this);
    }

    /*
     * Interface implementation
     ****************************************************************************** */


    @Override
    public void onFinishInflate() {

        // Both children must exist; the button is looked up even when it is then hidden.
        widgetExplanationHeading = (TextView) UserInterface.findSubViewWithAssertion(this, R.id.ExplanationBarTextView);
        explanationButton = (ExplanationButton) UserInterface.findSubViewWithAssertion(this, R.id.ExplanationBarButton);

        widgetExplanationHeading.setText(explanationHeading);

        if (showsExplanationButton) {
            explanationButton.setExplanationHeading(explanationHeading);
            explanationButton.setExplanationText(explanationText);
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes up no space in the bar.
            explanationButton.setVisibility(GONE);
        }

    }

    /*
     * Getters
     ****************************************************************************** */

    public String getExplanationHeading () {
        return explanationHeading;
    }

    /**
     * Returns the empty string for a bar built without explanation text.
     */
    public String getEplanationText () {
        return explanationText;
    }

    /*
     * Setters
     ****************************************************************************** */

    public void setExplanationHeading (String value) {
        // Works only after onFinishInflate has bound the widgets. The new heading goes to both the
        // label and the button, even when the button is hidden, while the explanation text stays
        // unchanged.
        explanationHeading = value;

        widgetExplanationHeading.setText(explanationHeading);
        explanationButton.setExplanationHeading(explanationHeading);
    }


}
