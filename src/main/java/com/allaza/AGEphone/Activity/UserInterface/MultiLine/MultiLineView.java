/*
 * Layout that hosts the multi-line list and ties its adapter's lifetime to the window. initialize
 * finds the list view and attaches a new MultiLineListAdapter. Attaching to a window starts the
 * adapter, registering listeners and loading rows, and detaching disposes it, so the adapter only
 * receives events while on screen. The options menu gets only the common items, openSubView
 * accepts position 0 alone, and the remaining focus, menu and hierarchy callbacks do nothing.
 */
package com.allaza.AGEphone.Activity.UserInterface.MultiLine;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.allaza.AGEphone.Activity.Fragments.BaseFragment;
import com.allaza.AGEphone.Activity.Fragments.FragmentMultiLine;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomListView;
import com.allaza.AGEphone.Activity.UserInterface.TabHostBaseView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.SocketViewInterface;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.List;

public class MultiLineView extends CustomLinearLayout implements
        FragmentMultiLine.MultiLineViewInterface, SocketViewInterface,
        BaseFragment.FragmentContentViewInterface {
    private static final String LOG_TAG = "MultiLineView";

    private MultiLineListAdapter conversationListAdapter;

    public MultiLineView(Context context) {
        super(context);
    }

    public MultiLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before the view is attached, since onAttachedToWindow uses the adapter created
     * here; the context parameter is not used, and the adapter gets the main activity's display
     * context instead.
     */
    @Override
    public void initialize(Context context) {
        CustomListView conversationList = (CustomListView) UserInterface
                .findSubViewWithAssertion(this, R.id.MultiLineList);

        this.conversationListAdapter = new MultiLineListAdapter(GlobalClassAccess
                .getMainActivity().getDisplayContext());
        conversationList.setAdapter(this.conversationListAdapter);
    }

    @Override
    public void onAttachedToWindow() {
        ManagedLog.d(LOG_TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        // Each attach calls initialize on the same adapter, so a detach followed by a re-attach
        // registers the listeners again and reloads the rows.
        this.conversationListAdapter.initialize();
    }

    @Override
    public void onDetachedFromWindow() {
        ManagedLog.d(LOG_TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        // Disposing on detach removes the adapter's listeners, so the managers stop calling into a
        // view that is off screen.
        this.conversationListAdapter.dispose();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void onGetFocus() {

    }

    @Override
    public void onLoseFocus() {

    }

    /**
     * Fragment-style variant that delegates to the single-argument version; the inflater is not
     * used.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        TabHostBaseView.addCommonItemsToOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void registerViewHierarchy() {

    }

    @Override
    public boolean handleSettingsHeaderDoneButtonPressed() {
        return false;
    }

    /**
     * Position 0 is the only valid sub view and opens nothing; any other position throws
     * IndexOutOfBoundsException.
     */
    @Override
    public void openSubView(int position) throws IndexOutOfBoundsException {
        switch (position) {
            case 0:
                break;
            default:
                throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public void handleMockFunctionData(List<Pair<String, Object[]>> mockFunctionData) {

    }
}
