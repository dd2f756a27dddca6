/*
 * A spinner that keeps selections made in code apart from selections made by the user, and runs
 * selection changes one at a time. Every selection request goes through the private setSelection.
 * While an earlier change is still waiting for its onItemSelected callback (isBusy), the request
 * is parked in a queue. The callback clears isBusy and runs the next queued request. A silent
 * request sets isSilent so that the next onItemSelected is swallowed before it reaches either
 * listener. Sizing and the disabled-state alpha are delegated to the CustomComponent helpers and a
 * default implementation handler.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class CustomSpinner extends Spinner implements CustomComponent.CustomComponentInterface, AdapterView.OnItemSelectedListener {

    private static final String LOG_TAG = "CustomSpinner";

    private CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler;

    /**
     * Set by a silent selection and cleared by the next onItemSelected, so it suppresses exactly
     * one callback.
     */
    private boolean isSilent = false;
    /**
     * The caller's listener, kept here because the superclass listener slot is permanently
     * occupied by this instance.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener = null;
    private CustomComponent.CustomComponentUserInteractionListener customComponentUserInteractionListener = null;

    /**
     * True from the moment a changing selection is handed to the superclass until onItemSelected
     * or onNothingSelected reports it.
     */
    private volatile boolean isBusy = false;
    /**
     * Selection requests made while busy, run in first-in-first-out order, one after each
     * completed callback.
     */
    private Queue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    /**
     * Stored minimum sizes, returned by the getters and used as the fallback in
     * getSuperMinimumWidth/Height on devices older than Jelly Bean.
     */
    int minimumWidth = 0;
    int minimumHeight = 0;

    /**
     * Alpha reduction stays off until setAlphaValueInDisabledState is called; 0xff is fully
     * opaque.
     */
    private boolean usesAlphaReductionInDisabledState = false;
    private int alphaValueInDisabledState = 0xff;

    public CustomSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public CustomSpinner(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    public CustomSpinner(final Context context, final String prompt) {
        super(context);

        setPrompt(prompt);

        initialize();
    }

    private void initialize() {

        customComponentDefaultImplementationHandler = new CustomComponent.CustomComponentDefaultImplementationHandler(this);

        isSilent = false;
        onItemSelectedListener = null;
        // Installs this instance as the superclass listener so every selection event passes
        // through onItemSelected; the public setter below only stores the caller's listener.
        super.setOnItemSelectedListener(this);

        // Formatter keys in the prompt are replaced with their values; a null prompt becomes an
        // empty string.
        setPrompt((getPrompt() != null) ? StringFormatter.replaceFormatterKeysWithFormatterValues(getPrompt().toString()) : "");
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // adjust the layout params before applying them
        CustomComponent.adjustLayoutParams(this, layoutParams);

        super.setLayoutParams(layoutParams);
    }

    @Override
    public void setMinimumWidthOfComponent(int minimumWidthInPixels) {
        super.setMinimumWidth(minimumWidthInPixels);
        minimumWidth = minimumWidthInPixels;
    }

    @Override
    public void setMinimumHeightOfComponent(int minimumHeightInPixels) {
        super.setMinimumHeight(minimumHeightInPixels);
        minimumHeight = minimumHeightInPixels;
    }

    @Override
    public int getMinimumWidthOfComponent() {
        return minimumWidth;
    }

    @Override
    public int getMinimumHeightOfComponent() {
        return minimumHeight;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        // Does not call super, so the wrapper installed in initialize stays attached and can
        // filter silent events.
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public void setSelection(int position) {
        setSelection(false, true, position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        setSelection(false, animate, position);
    }

    public void setSelectionSilent(int position, boolean animate) {
        setSelection(true, animate, position);
    }

    public void setSelectionSilent(int position) {
        setSelection(true, true, position);
    }

    /**
     * All four public selection methods end here, differing only in the silent and animate flags.
     */
    private void setSelection(final boolean silent, final boolean animate, final int position) {
        ManagedLog.i(LOG_TAG, "setSelection() silent:" + silent + ", animate:" + animate + ", position:" + position);

        ManagedLog.i(LOG_TAG, "setSelection() this.isBusy:" + this.isBusy);
        // While busy, the request is only queued; the caller is not told when it will actually
        // run.
        if(this.isBusy) {
            queueCommand(silent, animate, position);
        }
        else {
            int currentPosition = getSelectedItemPosition();
            long currentItemId = getItemIdAtPosition(currentPosition);
            long targetItemId = getItemIdAtPosition(position);

            ManagedLog.i(LOG_TAG, "setSelection() currentItemId:" + currentItemId + ", targetItemId:" + targetItemId);
            ManagedLog.i(LOG_TAG, "setSelection() current:" + currentPosition + ", target:" + position);

            // Selecting what is already selected (e.g. current 2, target 2, same id) produces no
            // callback, so isBusy is not set and the next queued request is run directly to keep
            // the queue draining.
            if(currentPosition == position
                    && currentItemId == targetItemId) {
                dequeueAndRunCommand();
            }
            else {
                // Set before super.setSelection so that any request arriving before the callback
                // is queued instead of interleaving.
                this.isBusy = true;

                ManagedLog.i(LOG_TAG, "setSelection() silent:" + silent);
                if (silent) {
                    this.isSilent = true;

                    ManagedLog.i(LOG_TAG, "setSelection() was called. itemId will change. setting spinner to silent.");
                } else {
                    ManagedLog.i(LOG_TAG, "setSelection() was called. itemId will not change.");
                }

                super.setSelection(position, animate);
                // Lays the view out again at its unchanged bounds straight after the selection
                // change, rather than waiting for a later layout pass.
                layout(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long itemId) {
        ManagedLog.i(LOG_TAG, "onItemSelected() position:" + position + ", id:" + itemId + ", this.isSilent:" + this.isSilent);

        // Consumes the silent flag: only this one callback is suppressed, and neither listener is
        // told about it.
        if(this.isSilent) {
            this.isSilent = false;
            ManagedLog.d(LOG_TAG, "onItemSelected() event was intercepted because it was caused by a call to setSelectionSilent(), not by a user action.");
        }
        else {
            if (this.customComponentUserInteractionListener != null) {
                this.customComponentUserInteractionListener.handleCustomComponentUserInteraction(this);
            }

            if (this.onItemSelectedListener != null) {
                ManagedLog.d(LOG_TAG, "onItemSelected() will be relayed to the user's listener");
                this.onItemSelectedListener.onItemSelected(adapterView, view, position, itemId);
            }
            else {
                ManagedLog.d(LOG_TAG, "onItemSelected() no listener is registered");
            }
        }

        // Runs after every callback, silent or not, ending the busy period and starting the next
        // queued request, which may set isBusy again.
        this.isBusy = false;
        dequeueAndRunCommand();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Relayed even while isSilent is set; isSilent is left unchanged here.
        if(this.onItemSelectedListener != null) {
            ManagedLog.d(LOG_TAG, "onNothingSelected() will be relayed to the user's listener");
            this.onItemSelectedListener.onNothingSelected(adapterView);
        }
        else {
            ManagedLog.d(LOG_TAG, "onNothingSelected() no listener is registered");
        }

        this.isBusy = false;
        dequeueAndRunCommand();
    }

    public void setCustomComponentUserInteractionListener(CustomComponent.CustomComponentUserInteractionListener listener) {
        this.customComponentUserInteractionListener = listener;
    }

    @Override
    public void onViewOpen() {
        // this is not necessary for this component
    }

    @Override
    public void onViewClose() {
        // detach and re-attach the component
        super.onDetachedFromWindow();
        super.onAttachedToWindow();
    }

    @Override
    public boolean useAlphaReductionInDisabledState() {
        return usesAlphaReductionInDisabledState;
    }

    @Override
    public int alphaValueInDisabledState() {
        return alphaValueInDisabledState;
    }

    @Override
    public void setAlphaValueInDisabledState(int alpha) {
        // Setting any alpha also switches the reduction on; nothing in this class switches it off
        // again.
        usesAlphaReductionInDisabledState = true;
        alphaValueInDisabledState = alpha;
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean changed = (super.isEnabled() != enabled);              // check if we really need to change the background state
        super.setEnabled(enabled);

        // The background is changed only on a real transition, so calling setEnabled(false) twice
        // applies the alpha once.
        if(changed
                && usesAlphaReductionInDisabledState) {
            CustomComponent.applyEnabledStateChangeToBackground(this, enabled);
        }
    }

    private boolean queueCommand(boolean silent, boolean animate, int position) {
        // The Runnable re-enters setSelection, so if the spinner is busy again when it runs, it is
        // queued again at the tail.
        boolean queueResult = queue.offer(new Runnable() {
            @Override
            public void run() {
                setSelection(silent, animate, position);
            }
        });

        ManagedLog.d(LOG_TAG, "setSelection() QUEUE result:" + queueResult);

        return queueResult;
    }

    private void dequeueAndRunCommand() {
        // poll returns null on an empty queue, which simply ends the chain.
        Runnable nextCommand = queue.poll();
        boolean dequeueResult = (nextCommand != null);

        ManagedLog.d(LOG_TAG, "setSelection() DEQUEUE result:" + dequeueResult);

        if (dequeueResult)
            nextCommand.run();
    }

    @Override
    public void setCustomComponentDefaultImplementationHandler(CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler) {
        this.customComponentDefaultImplementationHandler = customComponentDefaultImplementationHandler;
    }

    @Override
    public int getSuggestedMinimumWidth() {
        // The minimum size comes from the handler created in initialize or set through the setter
        // above; the getSuper methods give it access to the superclass values.
        return customComponentDefaultImplementationHandler.getSuggestedMinimumWidth();
    }

    @Override
    public int getSuperSuggestedMinimumWidth() {
        return super.getSuggestedMinimumWidth();
    }

    @Override
    @SuppressLint("NewApi")
    public int getSuperMinimumWidth() {
        // View.getMinimumWidth only exists from Jelly Bean on, so older devices get the value
        // stored by setMinimumWidthOfComponent.
        return (DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN))
                ? super.getMinimumWidth()
                : getMinimumWidthOfComponent();
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return customComponentDefaultImplementationHandler.getSuggestedMinimumHeight();
    }

    @Override
    public int getSuperSuggestedMinimumHeight() {
        return super.getSuggestedMinimumHeight();
    }

    @Override
    @SuppressLint("NewApi")
    public int getSuperMinimumHeight() {
        return (DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN))
                ? super.getMinimumHeight()
                : getMinimumHeightOfComponent();
    }
}
