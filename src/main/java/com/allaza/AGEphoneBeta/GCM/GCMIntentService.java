package com.allaza.AGEphoneBeta.GCM;

/**
 * Adds nothing of its own: PushServiceReceiver finds the GCM intent service by this package's class
 * name.
 */
public class GCMIntentService extends com.allaza.AGEphone.GCM.GCMIntentService
{
}
