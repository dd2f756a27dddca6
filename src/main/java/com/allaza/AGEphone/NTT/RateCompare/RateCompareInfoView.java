/*
 * Displays one month of the rate comparison as a row of four text views. After XML inflation the
 * children are looked up once in onFinishInflate, and updateData then fills them with the month's
 * savings (legacy cost minus VoIP cost), the connect time in whole seconds and both cost totals,
 * each formatted to one decimal place.
 */
package com.allaza.AGEphone.NTT.RateCompare;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneBase.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Custom view for RateCompareActivity.
 */
public class RateCompareInfoView extends LinearLayout {

    // Child views
    private TextView widgetSavingsToMonth;
    private TextView widgetTotalConnectDuration;
    private TextView widgetTotalCallRateLegacy;
    private TextView widgetTotalCallRateVoip;

    /**
     * Constructor for creating the view from code.
     */
    public RateCompareInfoView(Context context) {
        // A view built this way is not inflated from XML, so onFinishInflate does not look up the
        // child views.
        super(context);
    }

    /**
     * Constructor for building the view from XML by LayoutInflater.
     */
    public RateCompareInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Child lookups happen here because the children exist only after inflation has finished.
        super.onFinishInflate();

        // Retrieve child views
        widgetSavingsToMonth = (TextView)
                UserInterface.findSubViewWithAssertion(this, R.id.RateCompareViewSavings);
        widgetTotalConnectDuration = (TextView)
                UserInterface.findSubViewWithAssertion(this, R.id.RateCompareViewTotalConnectDuration);
        widgetTotalCallRateLegacy = (TextView)
                UserInterface.findSubViewWithAssertion(this, R.id.RateCompareViewTotalCallRateLegacy);
        widgetTotalCallRateVoip = (TextView)
                UserInterface.findSubViewWithAssertion(this, R.id.RateCompareViewTotalCallRateVoip);

        // Initialize views
        initialize();
    }

    /**
     * Initialize the display.
     */
    private void initialize() {
    }

    /**
     * month is expected as 1..12. Example: legacy 120.0 and VoIP 85.5 give savings 34.5; if VoIP
     * costs more, the savings value is negative.
     */
    public void updateData(int month, long totalConnectDuration, float totalCallRateLegacy, float totalCallRateVoip) {
        // Calculate values
        float savings = totalCallRateLegacy - totalCallRateVoip;

        // Update view
        NumberFormat numberFormat = new DecimalFormat("0.0");
        // Savings and both totals share the "0.0" pattern, so each is shown with exactly one
        // decimal place.
        widgetSavingsToMonth.setText(
                StringFormatter.getString(R.string.ntt_rate_compare_info_savings, month, numberFormat.format(savings))
        );
        // Connect duration is rounded up to whole seconds
        widgetTotalConnectDuration.setText(StringFormatter.getString(R.string.ntt_rate_compare_seconds,
                (999 + totalConnectDuration) / 1000));
        // Adding 999 before the integer division rounds the value up, e.g. 1001 gives 2, 1000
        // gives 1 and 0 gives 0.
        widgetTotalCallRateLegacy.setText(StringFormatter.getString(R.string.ntt_rate_compare_yen,
                numberFormat.format(totalCallRateLegacy)));
        widgetTotalCallRateVoip.setText(StringFormatter.getString(R.string.ntt_rate_compare_yen,
                numberFormat.format(totalCallRateVoip)));
    }
}
