package com.allaza.AGEphone.Activity.UserInterface;

import android.view.MenuItem;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;

/**
 * Reports a test bug event through ErrorManager without throwing. Both entry and exit are logged.
 */
final class TabHostBaseView$9 implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        InteractionMonitoring.interactionEntry("TabHostBaseView", InteractionMonitoring.InteractionSource.USER, "Triggering crashlytics non-fatal report...");
        ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, "TabHostBaseView", "This is a NEW test");
        InteractionMonitoring.interactionExit("TabHostBaseView", InteractionMonitoring.InteractionSource.USER);
        return true;
    }
}
