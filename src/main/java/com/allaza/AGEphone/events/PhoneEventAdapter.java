package com.allaza.AGEphone.events;

/**
 * This is a adapter class for the onCall and onCallEnd callback.
 * It is used so that these two callbacks do not have to be overridden.
 */
public abstract class PhoneEventAdapter implements PhoneListener {

    /**
     * Empty on purpose. The settings and app start/stop callbacks stay abstract.
     */
    @Override
    public void onCall(IncommingCallInfo info) {}

    @Override
    public void onCallEnd(CallEndInfo info) {}

}
