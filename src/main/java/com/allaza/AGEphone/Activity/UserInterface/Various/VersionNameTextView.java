/*
 * A text view whose text is replaced by the version string from VersionInformation once inflation
 * finishes, overriding any text set in the layout.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.util.AttributeSet;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.Helper.VersionInformation;

public class VersionNameTextView extends CustomTextView
{
    public VersionNameTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate()
    {
        String versionInformation = VersionInformation.getVersionInformation();
        super.setText(versionInformation);
    }
}
