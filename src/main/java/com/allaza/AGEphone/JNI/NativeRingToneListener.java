/*
 * Answers native requests for a caller's ring tone by loading the contact whose phone number
 * matches the remote user id. It returns that contact's ring tone URI, or an empty string when
 * none is set. The initialize and dispose methods have empty bodies.
 */
package com.allaza.AGEphone.JNI;

import android.content.Context;
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;

public class NativeRingToneListener
{
    /** Log tag for this class. */
    private static final String LOG_TAG = "NativeRingToneListener";

    public static void initialize(Context context)
    {
        // nothing to be done
    }

    public static void dispose()
    {
        // nothing to be done
    }

    /**
     * The remote user id is used directly as the phone number for the contact lookup.
     */
    public static String onGetRingToneForRemoteInfoUserId(String remoteInfoUserId)
    {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE, "onGetRingToneForRemoteInfoUserId() remoteInfoUserId = \""
                + remoteInfoUserId + "\"");

        // find ringtone for user id
        ContactInfo contactInfo = ContactAccessor.loadContactInfoByPhoneNumber(remoteInfoUserId);
        String ringToneUri = contactInfo.getRingtoneUri();

        // build result
        String result = "";
        // TextUtils.isEmpty treats null and "" alike, so the caller always gets a non-null string.
        // For example, a contact with no custom tone yields "".
        if (!TextUtils.isEmpty(ringToneUri))
        {
            result = ringToneUri;
        }

        ManagedLog.v(LOG_TAG, "onGetRingToneForRemoteInfoUserId() result = \"" + result + "\"");
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.NATIVE);

        // return the result
        return result;
    }
}
