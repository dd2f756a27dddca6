/*
 * Callback interface that a HandlerBasedTimer calls each time it fires, passing itself.
 */
package com.allaza.AGEphone.Helper;

/**
 * Informed each time a HandlerBasedTimer fires.
 */
public interface OnHandlerBasedTimerUpdatedListener {

    /**
     * Receives the firing timer, so one listener can serve several timers.
     */
    void onHandlerBasedTimerUpdated(HandlerBasedTimer timer);
}
