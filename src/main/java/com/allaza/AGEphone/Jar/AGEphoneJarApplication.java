/*
 * Sets up the application base for use as a library jar. It passes the name "AGEphoneJar" to the
 * base class and supplies a profile of fixed feature flags. It sends each of the five listed error
 * types only to log output, and names the activity, service, starter and event-handler classes the
 * base should use. The service class it returns, AGEphoneJarService, throws in onCreate unless the
 * application object is this class, so the two must be deployed together.
 */
package com.allaza.AGEphone.Jar;

import com.allaza.AGEphone.Activity.AGEphone;
import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.ActivityBroadcastReceiver;
import com.allaza.AGEphone.Activity.Starter;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Service.ServiceLibraryEventHandler;
import com.allaza.AGEphone.Service.SipService;
import com.allaza.AGEphone.Service.SipServiceBroadcastReceiver;

import java.util.HashMap;
import java.util.Map;

public class AGEphoneJarApplication extends ApplicationBase {

    public AGEphoneJarApplication() {
        super("AGEphoneJar");
    }

    @Override
    protected AGEphoneProfile getApplicationProfile() {
        // Anonymous profile whose getProfileData builds a new map on every call, so callers never
        // share or mutate a common map.
        return new AGEphoneProfile() {
            @Override protected Map<ProfileType, Object> getProfileData() {
                Map<ProfileType, Object> profileData = new HashMap<ProfileType, Object>();
                profileData.put(ProfileType.IS_DEBUG, false);
                profileData.put(ProfileType.SHOW_ADS, false);

                // Caps active conversations at one; the service binder's callDial likewise refuses
                // to dial unless the overall call state is idle.
                profileData.put(ProfileType.MAXIMUM_ACTIVE_CONVERSATIONS, 1);
                // Release builds still log at VERBOSE, even though IS_DEBUG is false.
                profileData.put(ProfileType.LOG_LEVEL_RELEASE, ManagedLog.LogLevel.VERBOSE);

                profileData.put(ProfileType.USE_CONVERSATION_LIST_OVERLAY_ON_DIALVIEW, false);
                profileData.put(ProfileType.USE_PREDICTION_VIEW, false);
                profileData.put(ProfileType.ENABLE_CONVERSATION_VIEW_SWAP_ACTIVE_CONVERSATION, false);
                profileData.put(ProfileType.ENABLE_CONVERSATION_VIEW_HOLD, false);
                profileData.put(ProfileType.ENABLE_CALL_HISTORY_DELETION, false);

                // Device-dependent codec defaults are enabled alongside explicit flags that turn
                // SILK off and Speex and iLBC on.
                profileData.put(ProfileType.ENABLE_DEVICE_DEPENDEND_CODEC_DEFAULTS, true);
                profileData.put(ProfileType.ENABLE_CODEC_SILK, false);
                profileData.put(ProfileType.ENABLE_CODEC_SPEEX, true);
                profileData.put(ProfileType.ENABLE_CODEC_ILBC, true);

                // All notifications, the event log, call history and the third-party interface are
                // switched off, leaving the bound binder as the interface for controlling calls.
                profileData.put(ProfileType.USE_CALL_STATE_NOTIFICATION, false);
                profileData.put(ProfileType.USE_SERVICE_STATE_NOTIFICATION, false);
                profileData.put(ProfileType.USE_MISSED_CALL_NOTIFICATION, false);
                profileData.put(ProfileType.USE_EVENT_LOG, false);
                profileData.put(ProfileType.USE_CALL_HISTORY, false);
                profileData.put(ProfileType.USE_THIRD_PARTY_INTERFACE, false);

                // Marks the profile as a jar-library build.
                profileData.put(ProfileType.USED_AS_JAR_LIBRARY, true);

                return profileData;
            }
        };
    }

    @Override
    protected void setupErrorPolicy(ErrorManager.ErrorPolicyBuilder errorPolicyBuilder) {
        // Every error type registered here maps to LOG_OUTPUT and no other procedure, from BUG
        // down to WARNING.
        errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.BUG, ErrorManager.ErrorProcedure.LOG_OUTPUT);
        errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.BUG_TRIVIAL, ErrorManager.ErrorProcedure.LOG_OUTPUT);
        errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.CRITICAL_ERROR, ErrorManager.ErrorProcedure.LOG_OUTPUT);
        errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.ERROR, ErrorManager.ErrorProcedure.LOG_OUTPUT);
        errorPolicyBuilder.addErrorProcedure(ErrorManager.ErrorEventType.WARNING, ErrorManager.ErrorProcedure.LOG_OUTPUT);
    }

    @Override
    protected Class<? extends AGEphone> getActivityClass() {
        return AGEphone.class;
    }

    @Override
    protected Class<? extends SipService> getServiceClass() {
        return AGEphoneJarService.class;
    }

    @Override
    protected Class<? extends Starter> getActivityStarterClass() {
        return Starter.class;
    }

    @Override
    protected Class<? extends ActivityBroadcastReceiver> getActivityBroadcastReceiverClass() {
        // Returns null, supplying no activity broadcast receiver class; the service receiver
        // getter below does the same.
        return null;
    }

    @Override
    protected Class<? extends SipServiceBroadcastReceiver> getServiceBroadcastReceiverClass() {
        return null;
    }

    @Override
    protected Class<? extends ServiceLibraryEventHandler> getServiceLibraryEventHandlerClass() {
        return ServiceLibraryEventHandler.class;
    }
}
