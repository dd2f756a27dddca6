/*
 * Shows the number being dialed in a field that is read-only by default. The field becomes
 * editable only when it is enabled, touched and allowed by the profile. Whether it is enabled
 * follows the call state of the active conversation's first call. That state is checked on attach
 * and through call-state callbacks, which are registered again after a library restart. Outside
 * text watchers are kept in their own set and fed by one forwarding watcher, which is attached
 * only while the view is in a window. After each layout the text size is recomputed in the
 * background so the number fits the width.
 */
package com.allaza.AGEphone.Activity.UserInterface.Dial;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.CallManager;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ConversationData;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomEditText;
import com.allaza.AGEphone.Helper.ConcurrentModificationCollections;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.Set;

/**
 * Class for dial view text
 */
public class DialTextView extends CustomEditText
        implements AGEphone.LibraryRestartListener, CallManager.CallStateListener
 {
    /** Constant to identify this class in logs */
    private static final String LOG_TAG = "DialTextView";

    /**
     * Java runs field initializers only after the superclass constructor returns. If the EditText
     * constructor calls addTextChangedListener or removeTextChangedListener, this set is still
     * null at that point, hence the null checks in those overrides.
     */
    private Set<TextWatcher> textWatchers = new ConcurrentModificationCollections.ConcurrentModificationHashSet<TextWatcher>();
    /**
     * This is the single watcher actually registered with the base EditText, and it relays each
     * callback to every watcher in textWatchers. Watchers added through addTextChangedListener
     * therefore receive events only while this forwarder is attached.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            for(TextWatcher textWatcher : textWatchers)
            {
                textWatcher.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            for(TextWatcher textWatcher : textWatchers)
            {
                textWatcher.beforeTextChanged(s, start, count, after);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            for(TextWatcher textWatcher : textWatchers)
            {
                textWatcher.afterTextChanged(s);
            }
        }
    };

    private InputMethodManager inputMethodManager;

    private AsyncTask<Void, Void, Float> changeTextSizeTask;

    /**
     * Constructor from super class
     *
     * @param context The context
     * @param attrs The attribute set
     */
    public DialTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The field starts disabled. onAttachedToWindow enables it when there is no active
        // conversation, or when the call is idle or on hold.
        setEnabled(false);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(AGEphoneProfile.enableEditDialTextView())
        {
            // The first touch on an enabled field that is not yet focusable switches to edit mode,
            // and the touch is then passed on to the base class.
            if(isEnabled() && !isFocusable())
            {

                setEnableEditMode(true);
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        ManagedLog.d(LOG_TAG, "onKeyUp() keyCode:" + keyCode + ", event:" + event);

        // The base result is ignored. The key counts as handled only for BACK while focused, which
        // leaves edit mode.
        super.onKeyUp(keyCode, event);

        if(isFocused())
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    setEnableEditMode(false);
                    return true;
            }
        }

        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The text size is refitted on every layout, since the available width may have changed.
        resizeText();
    }

    @Override
    public void addTextChangedListener(TextWatcher textWatcher) {
        if(textWatchers == null)
        {
            ErrorManager.handleKnownError(
                    ErrorManager.KnownIssueType.NPE_DIALTEXTVIEW_BASE_CONSTRUCTOR_ADJUSTS_TEXT_WATCHERS,
                    ErrorManager.ErrorEventType.BUG,
                    LOG_TAG,
                    "Trying to access uninitialized text watchers"
            );

            // Fall back to the base implementation while the class is not initialized

            super.addTextChangedListener(textWatcher);
        }
        else
        {
            // Watchers go into the view's own set, not the base EditText. Adding the same watcher
            // twice is only logged, so each watcher is called once per change.
            if(textWatchers.add(textWatcher))
            {
                ManagedLog.dTagged("View", "ActionButton", "addTextChangedListener(%s)", textWatcher);
            }
            else
            {
                ManagedLog.debugPrintTagged("View", "ActionButton", "addTextChangedListener() TextWatcher is already registered");
            }
        }
    }

    @Override
    public void removeTextChangedListener(TextWatcher textWatcher) {
        // Watchers are removed from the base class too, to cover any registered there by the
        // fallback path during construction.
        super.removeTextChangedListener(textWatcher);

        if(textWatchers == null)
        {
            ErrorManager.handleKnownError(
                    ErrorManager.KnownIssueType.NPE_DIALTEXTVIEW_BASE_CONSTRUCTOR_ADJUSTS_TEXT_WATCHERS,
                    ErrorManager.ErrorEventType.BUG,
                    LOG_TAG,
                    "Trying to access uninitialized text watchers"
            );
        }
        else
        {
            if(textWatchers.remove(textWatcher))
            {
                ManagedLog.dTagged("View", "ActionButton", "removeTextChangedListener(%s)", textWatcher);
            }
            else
            {
                ManagedLog.debugPrintTagged("View", "ActionButton", "removeTextChangedListener() TextWatcher was not registered");
            }
        }
    }

    public void checkForIncompleteCleanup()
    {
        // This only logs the watchers still registered and removes none of them.
        if(!textWatchers.isEmpty())
        {
            ManagedLog.debugPrintTagged("View", "ActionButton", "There are still textWatchers registered!");
            for(TextWatcher tmpTextWatcher : textWatchers)
            {
                ManagedLog.debugPrintTagged("View", "", tmpTextWatcher.toString());
            }
        }
    }

    /**
     * Sets the edit mode to a given state
     * @param enable True to enable edit mode, false otherwise
     */
    public void setEnableEditMode(boolean enable)
    {
        // Focusability follows the edit mode, and onTouchEvent uses isFocusable to tell whether
        // edit mode is already on.
        setFocusableInTouchMode(enable);
        setFocusable(enable);

        if(enable)
        {
            // Show cursor
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

            // Give the text view the focus, such that the onFocusChanged callback is called
            this.requestFocus();
        }
        else
        {
            setInputType(InputType.TYPE_NULL);
            // Leaving edit mode sets TYPE_NULL, so no keyboard input is taken, and moves the
            // cursor to the end of the text.
            setSelection(getText().length());
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        //
        // Leave edit mode and hide the keyboard when the focus is lost
        //

        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if(!focused)
        {
            setEnableEditMode(false);

            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        //
        // Check current call state
        //

        ConversationData activeConversationData =
                GlobalClassAccess.getConversationManager().getActiveConversation();

        if(activeConversationData == null)
        {
            ManagedLog.v(LOG_TAG, "onAttachedToWindow() activeConversationData is null");

            // Fallback: Enable edit field

            setEnabled(true);
        }
        else
        {
            // With an active conversation, its first call decides the state: enabled for IDLE or
            // HOLD, disabled otherwise.
            updateEnableState(activeConversationData.getCallData(0).getCallState());
        }

        //
        // Register listeners
        //

        GlobalClassAccess.getCallManager().removeCallStateListener(this);
        // Removing before adding avoids a second registration when an earlier one is still in
        // place; the same applies to the restart listener below.
        GlobalClassAccess.getCallManager().addCallStateListener  (this);

        // Register listener for library restart
        GlobalClassAccess.getMainActivity().removeLibraryRestartListener(this);
        GlobalClassAccess.getMainActivity().addLibraryRestartListener(this);

        // Register listener for text change listener

        super.addTextChangedListener(textWatcher);
    }

    @Override
    public void onDetachedFromWindow() {
        // The forwarder is added and removed through super so it goes straight to the base
        // EditText. The overridden methods would put it into textWatchers, the set it iterates
        // over.
        super.removeTextChangedListener(textWatcher);

        GlobalClassAccess.getCallManager().removeCallStateListener(this);

        // Unregister listener for library restart
        GlobalClassAccess.getMainActivity().removeLibraryRestartListener(this);

        // Leaving edit mode here means a reattached view starts read-only again.
        setEnableEditMode(false);

        super.onDetachedFromWindow();
    }

    public void resizeText()
    {
        // Only the newest measurement should apply, so the previous task is cancelled. A cancelled
        // AsyncTask does not run onPostExecute.
        if(changeTextSizeTask != null)
        {
            changeTextSizeTask.cancel(true);
        }

        // The text is copied on the calling thread before the work moves to the background.
        final String text = getText().toString();

        changeTextSizeTask = new AsyncTask<Void, Void, Float>()
        {
            @Override
            protected Float doInBackground(Void... params)
            {
                float textSize = getMaximumTextSizeInPixels();

                Paint paint = new Paint();
                paint.setTextSize(textSize);

                float textWidth = paint.measureText(text);

                // Shrink the text until it fits the view width or the minimum size is reached
                while(getWidth() < textWidth && getMinimumTextSizeInPixels() < textSize)
                {
                    // The size shrinks one pixel at a time from the maximum. For example, if the
                    // text measures 500 px at size 60 in a 450 px wide view, the size steps to 59,
                    // 58 and so on. It stops when the measured width is at most 450 or the size
                    // reaches the minimum.
                    textSize = textSize - 1f;
                    paint.setTextSize(textSize);
                    textWidth = paint.measureText(text);
                }

                return textSize;
            }

            @Override
            protected void onPostExecute(Float result) {
                // This runs on the main thread, and the result is in pixels, hence
                // COMPLEX_UNIT_PX.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, result);
            }
        };

        changeTextSizeTask.execute();

    }

    @Override
    protected boolean getDefaultEditable() {
        // Returning false means the base TextView does not treat the text as editable by default.
        return false;
    }

    /**
     * Cleanup old state, if library restart was initiated
     */
    @Override
    public void onLibraryRestartCleanupOldState()
    {
        // Remove listener for call state updated

        GlobalClassAccess.getCallManager().removeCallStateListener(this);
    }


    /**
     * Re-register as CallStateListener at the CallManager after a library restart
     *
     * @return Always false
     */
    @Override
    public boolean onLibraryRestarted()
    {
        // The view registers again with the call manager after a restart, since
        // onLibraryRestartCleanupOldState removed it.
        GlobalClassAccess.getCallManager().removeCallStateListener(this);
        GlobalClassAccess.getCallManager().addCallStateListener  (this);

        return false;
    }

    @Override
    public void handleCallStateUpdate(int callId, CallDataProvider callData, CallManager.CallStateChangeType changeType)
    {
        ManagedLog.i(LOG_TAG, "handleCallStateUpdate() callId:" + callId + ", changeType:" + changeType);

        ConversationData activeConversationData =
                GlobalClassAccess.getConversationManager().getActiveConversation();

        if(activeConversationData == null)
        {
            ManagedLog.v(LOG_TAG, "handleCallStateUpdate() activeConversationData is null");
        }
        else
        {
            CallDataProvider activeCallData = activeConversationData.getCallData(0);

            // Updates for any call other than the active conversation's first call are ignored.
            if(activeCallData.getCallId() != callId)
            {
                ManagedLog.v(LOG_TAG, "handleCallStateUpdate() was not matching handle call id with active call id");
            }
            else
            {
                updateEnableState(activeCallData.getCallState());
            }
        }
    }

    private void updateEnableState(CallDataProvider.CallState callState)
    {
        // Allow manually editing the number only in idle or hold status
        if(callState != CallDataProvider.CallState.IDLE && callState != CallDataProvider.CallState.HOLD)
        {
            setEnabled(false);
        }
        else
        {
            setEnabled(true);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // If the state changes to disabled, leave edit mode first
        if(isEnabled() != enabled && !enabled)
        {
            // Edit mode is left only on a change from enabled to disabled, before the base class
            // applies the new state. This also runs from the constructor, where the view starts
            // out enabled.
            setEnableEditMode(false);
        }

        super.setEnabled(enabled);
    }
}
