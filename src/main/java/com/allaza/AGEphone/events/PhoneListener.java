package com.allaza.AGEphone.events;

/**
 * This interface defines potential listeners for phone events for a watch.
 */
public interface PhoneListener {

    /**
     * Called by PhoneEventManager once per matching event for each registered listener.
     */
    void onCall(IncommingCallInfo info);

    void onCallEnd(CallEndInfo info);

    void onUpdateSetting(SettingInfo info);

    void onStartApp(SettingInfo info);

    void onStopApp();

}
