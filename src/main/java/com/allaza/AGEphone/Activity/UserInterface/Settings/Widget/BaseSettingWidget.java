/*
 * Builds the common base for the settings widgets: a vertical LinearLayout that may show an
 * ExplanationBar on top and registers itself with SettingsSubView once inflated. The XML
 * constructor reads the heading, the text and the debug-only flag, decides whether the widget is
 * in use, formats the texts with StringFormatter and passes them to prepare. The two code
 * constructors mark the widget in use and pass the texts to prepare unchanged. onFinishInflate
 * later uses widgetIsInUse to pick which SettingsSubView registration to make.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.InflateException;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.UserInterface.ExplanationBar;
import com.allaza.AGEphone.Activity.UserInterface.Settings.SettingsSubView;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

public abstract class BaseSettingWidget extends LinearLayout implements SettingWidgetInterface
{
    private static final String LOG_TAG = "BaseSettingWidget";

    /**
     * Set only from XML, where it defaults to false; it decides widgetIsInUse and adds the debug
     * suffix to the heading.
     */
    protected boolean onlyUseOnDebugBuild;
    /**
     * False only for a debug-only widget in a non-debug build; it decides whether prepare runs and
     * which registration onFinishInflate makes.
     */
    protected boolean widgetIsInUse;

    /**
     * Stays null when neither the heading nor the text is non-empty, and also when the widget is
     * not in use.
     */
    protected ExplanationBar explanationbar;

    public BaseSettingWidget(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // get layout params from XML layout file
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseSettingWidget);
        final String explanationHeading = typedArray.getString(R.styleable.BaseSettingWidget_explanation_heading);
        final String explanationText = typedArray.getString(R.styleable.BaseSettingWidget_explanation_text);
        this.onlyUseOnDebugBuild = typedArray.getBoolean(R.styleable.BaseSettingWidget_onlyUseOnDebugBuild, false);
        typedArray.recycle();

        // Reduces to !onlyUseOnDebugBuild || isDebug(): with the flag false the widget is always
        // in use, and with it true only in a debug build.
        this.widgetIsInUse = !this.onlyUseOnDebugBuild || (AGEphoneProfile.isDebug() && this.onlyUseOnDebugBuild);

        // A widget that is not in use skips prepare, so it gets no explanation bar and keeps
        // LinearLayout's default orientation.
        if(this.widgetIsInUse)
        {
            // Starts as "" rather than null, so on this path prepare never gets a null heading and
            // its exception cannot fire; a text with no heading gives a bar with an empty heading.
            String explanationHeadingFormatted = "";
            String explanationTextFormatted = null;

            if(explanationHeading != null)
            {
                explanationHeadingFormatted = StringFormatter.replaceFormatterKeysWithFormatterValues(explanationHeading);
            }
            if(explanationText != null)
            {
                explanationTextFormatted = StringFormatter.replaceFormatterKeysWithFormatterValues(explanationText);
            }
            if(this.onlyUseOnDebugBuild)
            {
                // For a debug-only widget with no heading this gives " (debug build only)", which
                // is non-empty, so a bar is still created.
                explanationHeadingFormatted += " (debug build only)";
            }

            this.prepare(context, explanationHeadingFormatted, explanationTextFormatted);
        }
    }

    public BaseSettingWidget(final Context context, final AttributeSet attrs, final String explanationHeading, final String explanationText)
    {
        super(context, attrs);

        this.widgetIsInUse = true;

        this.prepare(context, explanationHeading, explanationText);
    }

    public BaseSettingWidget(final Context context, final String explanationHeading, final String explanationText)
    {
        super(context);

        this.widgetIsInUse = true;

        this.prepare(context, explanationHeading, explanationText);
    }

    private void prepare(final Context context, final String explanationHeading, final String explanationText)
    {
        setOrientation(LinearLayout.VERTICAL);

        // A bar is added when at least one text is non-empty; a heading with no text is allowed,
        // but a text with a null heading is rejected below.
        if(
                (explanationHeading != null && explanationHeading.length() > 0) ||
                        (explanationText != null && explanationText.length() > 0)
                )
        {
            if(explanationHeading == null)
            {
                throw new InflateException("no text for explanation heading was specified");
            }

            this.explanationbar = new ExplanationBar(context, explanationHeading, explanationText);
            // The framework calls onFinishInflate only on views it inflates, and this bar is built
            // in code, so the call is made by hand before the bar is added.
            explanationbar.onFinishInflate();

            // by default try to set width of the explanation bar as long as possible
            final LinearLayout.LayoutParams lpCategoryChooser = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

            addView(explanationbar, lpCategoryChooser);
        }
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        // Widgets hidden by the debug-only flag still register, but through the debug registration
        // instead of the normal one.
        if(this.widgetIsInUse)
        {
            SettingsSubView.registerSettingWidget(this);
        }
        else
        {
            SettingsSubView.registerDebugSettingWidget(this);
        }
    }
}
