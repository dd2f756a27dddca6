package com.allaza.AGEphone.Activity.UserInterface;

import android.view.MenuItem;

import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;

/**
 * Reports a test exception as a critical error through ErrorManager without throwing it. Both
 * entry and exit are logged.
 */
final class TabHostBaseView$10 implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        InteractionMonitoring.interactionEntry("TabHostBaseView", InteractionMonitoring.InteractionSource.USER, "Triggering crash...");
        ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, "TabHostBaseView", new RuntimeException("This is an exception test"), "Additional text");
        InteractionMonitoring.interactionExit("TabHostBaseView", InteractionMonitoring.InteractionSource.USER);
        return true;
    }
}
