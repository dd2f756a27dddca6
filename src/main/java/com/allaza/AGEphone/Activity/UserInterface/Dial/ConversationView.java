/*
 * Hosts the conversation list and a close button. After inflation it binds a
 * ConversationListAdapter to the list and hands the adapter's setup and teardown to the window
 * attach and detach callbacks. Pressing the close button hides the view.
 */
package com.allaza.AGEphone.Activity.UserInterface.Dial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomListView;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

public class ConversationView extends LinearLayout {
    private static final String LOG_TAG = "ConversationView";

    private ConversationListAdapter conversationListAdapter;

    private Button buttonCloseConversationView;

    public ConversationView(Context context) {
        super(context);
    }

    public ConversationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        // Uses the main activity's display context for the adapter rather than the context the
        // view was inflated with. This runs once the child views exist, so the lookups in
        // initialize can find them.
        initialize(GlobalClassAccess.getMainActivity().getDisplayContext());
    }

    public void initialize(Context context) {
        CustomListView conversationList = (CustomListView) UserInterface.findSubViewWithAssertion(this, R.id.ConversationList);

        // The adapter is created here, so onAttachedToWindow and onDetachedFromWindow depend on
        // initialize having run first.
        conversationListAdapter = new ConversationListAdapter(conversationList, context);
        conversationList.setAdapter(conversationListAdapter);

        buttonCloseConversationView = (Button) UserInterface.findSubViewWithAssertion(this, R.id.ConversationViewCloseButton);
        buttonCloseConversationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionMonitoring.interactionEntry(
                        LOG_TAG,
                        InteractionMonitoring.InteractionSource.USER,
                        "Close conversation view button activated"
                );

                // INVISIBLE only hides the view. It stays attached and keeps its layout space, so
                // closing does not dispose the adapter.
                setVisibility(INVISIBLE);

                InteractionMonitoring.interactionExit(
                        LOG_TAG,
                        InteractionMonitoring.InteractionSource.USER
                );
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        ManagedLog.d(LOG_TAG, "onAttachedToWindow");
        super.onAttachedToWindow();

        // Pairs with dispose in onDetachedFromWindow, so the adapter is set up again each time the
        // view is attached.
        conversationListAdapter.initialize();
    }

    @Override
    public void onDetachedFromWindow() {
        ManagedLog.d(LOG_TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();

        conversationListAdapter.dispose();
    }
}
