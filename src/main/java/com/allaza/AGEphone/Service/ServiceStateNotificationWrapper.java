/*
 * Keeps one ongoing status-bar notification that reflects the SIP service's ready state and
 * overall call state. The constructor fills fixed lookup maps from message and icon resources;
 * updateNotification() asks a data provider for both states, picks text and icon from those maps,
 * builds the notification and posts it under the id given at construction. Reposting with the same
 * id replaces the shown notification instead of adding one, and dispose() cancels it.
 */
package com.allaza.AGEphone.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipStatus.CallStatus;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.Map;

public class ServiceStateNotificationWrapper
{
    private static final String LOG_TAG = "ServiceStateNotification";

    /**
     * Supplies the two states each time updateNotification() runs; the wrapper keeps no copy of
     * them between updates.
     */
    public interface ServiceStateNotificationDataProvider
    {
        public SipServiceState.ReadyState getReadyState();

        public CallStatus.OverallCallState getOverallCallState();
    }

    /**
     * Used when the chosen map has no entry for the state, so the notification always gets a
     * non-zero small icon.
     */
    static private final int DEFAULT_ICON = R.drawable.sip_service_state_icon_ready_state_not_ready;

    /**
     * Texts are read once here, so later resource or locale changes are not picked up until a new
     * wrapper is built.
     */
    private Map<SipServiceState.ReadyState, CharSequence> readyStateToMessage = new HashMap<SipServiceState.ReadyState, CharSequence>();
    private Map<CallStatus.OverallCallState, CharSequence> overallCallStateToMessage = new HashMap<CallStatus.OverallCallState, CharSequence>();

    private Map<SipServiceState.ReadyState, Integer> readyStateToIcon = new HashMap<SipServiceState.ReadyState, Integer>();
    private Map<CallStatus.OverallCallState, Integer> overallCallStateToIcon = new HashMap<CallStatus.OverallCallState, Integer>();

    private String notificationTitle;

    private int notificationId;

    private NotificationManager androidNotificationManager;

    private Notification wrappedNotification;

    public ServiceStateNotificationWrapper(Context context, int id)
    {
        readyStateToMessage.put(SipServiceState.ReadyState.NOT_READY, StringFormatter.getString(R.string.sip_service_state_text_ready_state_not_ready));
        readyStateToMessage.put(SipServiceState.ReadyState.TRYING, StringFormatter.getString(R.string.sip_service_state_text_ready_state_trying));
        readyStateToMessage.put(SipServiceState.ReadyState.READY, StringFormatter.getString(R.string.sip_service_state_text_ready_state_ready));
        readyStateToMessage.put(SipServiceState.ReadyState.DISABLED, StringFormatter.getString(R.string.sip_service_state_text_ready_state_disabled));

        readyStateToIcon.put(SipServiceState.ReadyState.NOT_READY, R.drawable.sip_service_state_icon_ready_state_not_ready_small);
        readyStateToIcon.put(SipServiceState.ReadyState.TRYING, R.drawable.sip_service_state_icon_ready_state_trying_small);
        readyStateToIcon.put(SipServiceState.ReadyState.READY, R.drawable.sip_service_state_icon_ready_state_ready_small);
        readyStateToIcon.put(SipServiceState.ReadyState.DISABLED, R.drawable.sip_service_state_icon_ready_state_disabled_small);

        overallCallStateToMessage.put(CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE, StringFormatter.getString(R.string.sip_service_state_text_ready_state_ready));
        overallCallStateToMessage.put(CallStatus.OverallCallState.OVERALL_CALL_STATE_TALKING, StringFormatter.getString(R.string.sip_service_state_text_overall_call_state_talking));
        overallCallStateToMessage.put(CallStatus.OverallCallState.OVERALL_CALL_STATE_DIALING, StringFormatter.getString(R.string.sip_service_state_text_overall_call_state_dialing));
        overallCallStateToMessage.put(CallStatus.OverallCallState.OVERALL_CALL_STATE_RINGING, StringFormatter.getString(R.string.sip_service_state_text_overall_call_state_ringing));

        overallCallStateToIcon.put(CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE, R.drawable.sip_service_state_icon_ready_state_ready_small);
        overallCallStateToIcon.put(CallStatus.OverallCallState.OVERALL_CALL_STATE_TALKING, R.drawable.sip_service_state_icon_overall_call_state_talking_small);
        overallCallStateToIcon.put(CallStatus.OverallCallState.OVERALL_CALL_STATE_DIALING, R.drawable.sip_service_state_icon_overall_call_state_ringing_small);
        overallCallStateToIcon.put(CallStatus.OverallCallState.OVERALL_CALL_STATE_RINGING, R.drawable.sip_service_state_icon_overall_call_state_ringing_small);

        // Distinct ids let several wrappers coexist; reusing one makes them replace each other's
        // notification.
        this.notificationId = id;
        this.notificationTitle = StringFormatter.getString(R.string.app_name);
        this.androidNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void dispose()
    {
        hide();
    }

    private void show()
    {
        androidNotificationManager.notify(this.notificationId, this.wrappedNotification);
    }

    private void hide()
    {
        androidNotificationManager.cancel(this.notificationId);
    }

    /**
     * Must be called at least once before getNotification() returns anything but null, since the
     * notification is only built here.
     */
    public void updateNotification(ServiceStateNotificationDataProvider dataProvider)
    {
        Context context = ApplicationBase.getContext();
        final int notificationIcon = getIcon(dataProvider);
        final CharSequence notificationTicker = getMessage(dataProvider);

        Intent mainIntent;
        if (AGEphoneProfile.canSipServiceStateNotificationOpenAGEphone())
        {
            mainIntent = ApplicationBase.retrieveIntentToStartMainActivity();
        }
        else
        {
            mainIntent = new Intent();
        }

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the tap
        // action follows the profile setting read on this update.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(notificationIcon);
        notificationBuilder.setTicker(notificationTicker);
        notificationBuilder.setContentTitle(notificationTitle);
        notificationBuilder.setContentText(notificationTicker);
        notificationBuilder.setContentIntent(pendingIntent);

        // Together with FLAG_NO_CLEAR the notification survives the user's clear-all, so it is
        // removed only through dispose().
        notificationBuilder.setOngoing(true);
        this.wrappedNotification = notificationBuilder.getNotification();
        this.wrappedNotification.flags |= Notification.FLAG_NO_CLEAR;

        show();
    }

    /**
     * Call state wins only while a call is active and the service is not disabled. Example: TRYING
     * with RINGING shows the ringing text; DISABLED with TALKING shows the disabled text; any IDLE
     * call shows the ready-state text.
     */
    private CharSequence getMessage(ServiceStateNotificationDataProvider dataProvider)
    {
        CharSequence message;
        if (dataProvider.getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE &&
            dataProvider.getReadyState() != SipServiceState.ReadyState.DISABLED)
        {
            message = overallCallStateToMessage.get(dataProvider.getOverallCallState());
        }
        else
        {
            message = readyStateToMessage.get(dataProvider.getReadyState());
        }
        // A state missing from both maps yields an empty text instead of a null ticker.
        if (message == null)
        {
            message = "";
        }
        return message;
    }

    /**
     * Uses the same selection rule as getMessage(), so icon and text always describe the same
     * state.
     */
    private int getIcon(ServiceStateNotificationDataProvider dataProvider)
    {
        Integer icon = 0;
        if (dataProvider.getOverallCallState() != CallStatus.OverallCallState.OVERALL_CALL_STATE_IDLE &&
            dataProvider.getReadyState() != SipServiceState.ReadyState.DISABLED)
        {
            icon = overallCallStateToIcon.get(dataProvider.getOverallCallState());
        }
        else
        {
            icon = readyStateToIcon.get(dataProvider.getReadyState());
        }
        if (icon == null)
        {
            icon = DEFAULT_ICON;
        }
        return icon;
    }

    public Notification getNotification()
    {
        return wrappedNotification;
    }
}
