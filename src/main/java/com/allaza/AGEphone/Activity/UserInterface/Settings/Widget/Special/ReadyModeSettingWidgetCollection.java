/*
 * Links the two sub widgets of this group so that the ringing time can only be changed while an
 * answer mode other than NONE is selected. Once inflation has finished, it looks up the spinner
 * and the seekbar by id and gives the seekbar a special label for 0. It then listens to the
 * spinner and enables or disables the seekbar on each selection change. The lookups must happen
 * before the listener is registered, because the listener uses the seekbar field.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.Special;

import android.content.Context;
import android.util.AttributeSet;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SeekbarSettingSubWidget;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SettingSubWidgetCollection;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.SpinnerSettingSubWidget;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.MappedCustomSpinner;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

public class ReadyModeSettingWidgetCollection extends SettingSubWidgetCollection {

    private SpinnerSettingSubWidget readyModeSubWidget;
    private SeekbarSettingSubWidget ringingTimeSubWidget;

    public ReadyModeSettingWidgetCollection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {

        // Base class inflation handling runs first, then the children are looked up.
        super.onFinishInflate();

//
// get references to all sub widgets
//

        readyModeSubWidget = (SpinnerSettingSubWidget) UserInterface.findSubViewWithAssertion(this, R.id.ReadyModeSubWidget);
        ringingTimeSubWidget = (SeekbarSettingSubWidget) UserInterface.findSubViewWithAssertion(this, R.id.RingingTimeSubWidget);

        // A ringing time of 0 is shown as the "instantly" text instead of the plain number.
        ringingTimeSubWidget.setSpecificValueDisplayOverride(0, StringFormatter.getString(R.string.ringing_timeout_delay_instantly));

//
// register the events for dependency management
//

        readyModeSubWidget.setOnItemSelectedListener(new MappedCustomSpinner.OnMappedItemSelectionChangedListener<String, String>() {
            @Override
            public void onItemSelectionChanged(String selectedVisibleItem, String selectedMappedItem) {

                // The mapped item is compared, not the visible label, against the text form of the
                // NONE mode.
                if (selectedMappedItem.equals(SipTypes.AutoAnswerMode.NONE.toString())) {
                    // disable setting the ringing time
                    ringingTimeSubWidget.setEnabled(false);
                } else {
                    // enable setting the ringing time
                    ringingTimeSubWidget.setEnabled(true);
                }

            }
        });
    }

}
