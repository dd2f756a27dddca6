package com.allaza.AGEphone.Activity.UserInterface;

import android.view.MenuItem;

import com.allaza.AGEphone.Helper.InteractionMonitoring;

final class TabHostBaseView$11 implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        InteractionMonitoring.interactionEntry("TabHostBaseView", InteractionMonitoring.InteractionSource.USER, "Triggering crash...");
        // The exception leaves the listener, so interactionExit is never reached.
        throw new RuntimeException("This is a test");
    }
}
