package com.allaza.AGEphone.Helper;

import android.text.TextUtils;

import com.allaza.AGEphone.Activity.Data.CallHistory.LocalUserInfo;
import com.allaza.AGEphone.Activity.Data.CallHistory.RemoteUserInfo;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactAccessor;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactDataProvider;
import com.allaza.AGEphone.Activity.Data.Contacts.ContactInfo;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Activity.SipStatus.ParsedSipUri;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks the URIs, numbers and names shown for a call. Each generator walks a fixed priority list
 * and returns the first non-empty candidate, so reordering branches changes what users see.
 */
public class CallInfoUtils {
    private static final String LOG_TAG = "CallInfoUtils";

    private static String CONTACT_NAME_UNKNOWN = "unknown";
    private static String CONTACT_NAME_ANONYMOUS = "anonymous";
    private static String CONTACT_NAME_COIN = "coin";
    private static String CONTACT_NAME_INTERACTION = "interaction";
    private static String CONTACT_NAME_UNAVAILABLE = "unavailable";


    /** holds all user ids which have to be replaced by a static representation */
    private static final Map<String,Integer> replacementContactNameList;
    static {
        // Keys are matched exactly and case-sensitively against the remote user id.
        replacementContactNameList = new HashMap<String, Integer>();
        replacementContactNameList.put(CONTACT_NAME_ANONYMOUS, R.string.remote_contact_name_anonymous);
        replacementContactNameList.put(CONTACT_NAME_COIN, R.string.remote_contact_name_coin);
        replacementContactNameList.put(CONTACT_NAME_INTERACTION, R.string.remote_contact_name_interaction);
        replacementContactNameList.put(CONTACT_NAME_UNAVAILABLE, R.string.remote_contact_name_unavailable);
        replacementContactNameList.put(CONTACT_NAME_UNKNOWN, R.string.remote_contact_name_unknown);
    }

    /** replaces a list of known contact strings via static representation */
    public static String replaceRemoteContactName(String contactName) {
        // Stays "" for ids not in the list, including null, which callers read as "no
        // replacement".
        String result = "";

        Integer replacedUserStringId = replacementContactNameList.get(contactName);
        if (replacedUserStringId != null)
        {
            result = StringFormatter.getString(replacedUserStringId);
        }

        return result;
    }

    /** performs a contact lookup for the current RemoteUserInfo */
    public static ContactDataProvider getContactInfoFromAddressbook(RemoteUserInfo remoteUserInfo)
    {
        // Try with different strings successively until a contact is found (or all strings are processed)
        ContactDataProvider result = new ContactInfo();

        // First try: Dialed number (if available)
        if (!TextUtils.isEmpty(remoteUserInfo.getDialedNumber())) {
            result = ContactAccessor.loadContactInfoByPhoneNumber(remoteUserInfo.getDialedNumber());
        }

        // Each failed attempt replaces the previous result, so when nothing matches the last
        // lookup's result is returned.
        if (!result.isValid())
        {
            // Second try: The number from the SIP URI
            String filterdRemoteUserId = remoteUserInfo.getFilteredRemoteUserIdForLookup();
            result = ContactAccessor.loadContactInfoByPhoneNumber(filterdRemoteUserId);
        }

        if (!result.isValid())
        {
            // Last try: The display name from the SIP URI
            String remoteDiaplayName = selectRemoteUriToUse(remoteUserInfo).getDisplayName();
            result = ContactAccessor.loadContactInfoByPhoneNumber(remoteDiaplayName);
        }

        return result;
    }

    /** removes all unknown characters from the number */
    public static String applyCharacterFilter(String input) {
        // Example: "+81 (3) 1234-5678" becomes "81312345678". A null input throws
        // NullPointerException.
        return input.replaceAll("[^0-9a-zA-Z*#]",""); // Allowed: numbers, letters and *#
    }

    /** Generates the filtered (contact) name, which is usually the same as the contact name or user id */
    public static String getFilteredRemoteContactName(RemoteUserInfo remoteUserInfo) {
        String result;

        ParsedSipUri uri = selectRemoteUriToUse(remoteUserInfo);

        // try to replace static contact identification with real contact names
        String replacedRemoteUserId = replaceRemoteContactName(uri.getUserId());
        // A reserved id such as "anonymous" yields its localized label and skips the address-book
        // lookup.
        if (!TextUtils.isEmpty(replacedRemoteUserId))
        {
            result = replacedRemoteUserId;
        }
        else
        {
            // try to access the contact list
            ContactDataProvider contactinfo = getContactInfoFromAddressbook(remoteUserInfo);
            result = contactinfo.getDisplayName();
        }

        return result;
    }

    /** selects the remote URI to use (RemoteInfo URI if set, otherwise P-Asserted-Identity) */
    public static ParsedSipUri selectRemoteUriToUse(RemoteUserInfo remoteUserInfo) {
        // Starts from an empty URI so callers never get null when neither header is set.
        ParsedSipUri result = new ParsedSipUri(""); // will be returned empty if no uri is found

        if (!remoteUserInfo.getPAssertedIdentity().isEmpty()) {
            ManagedLog.d(LOG_TAG, "selectRemoteUriToUse() Use P-Asserted-Identity URI");
            result = remoteUserInfo.getPAssertedIdentity();
        }

        // Checked after P-Asserted-Identity so a non-empty remote info URI overrides it; swapping
        // the blocks swaps the priority.
        if (!remoteUserInfo.getInfo().isEmpty()) {
            ManagedLog.d(LOG_TAG, "selectRemoteUriToUse() Use RemoteInfo URI");
            result = remoteUserInfo.getInfo();
        }

        ManagedLog.d(LOG_TAG, "selectRemoteUriToUse() result: %s", result);
        return result;
    }

    /** selects the local URI to use (priority: P-Called-Party-ID/P-Preferred-Identity, then LocalUri) */
    public static ParsedSipUri selectLocalUriToUse(LocalUserInfo localUserInfo, CallDataProvider.CallDirection callDirection) {
        // Always overwritten below; only the header choice depends on the direction.
        ParsedSipUri result = new ParsedSipUri("");

        if (callDirection == CallDataProvider.CallDirection.INCOMING) {
            // P-Called-Party-ID
            ManagedLog.d(LOG_TAG, "selectLocalUriToUse() Use P-Called-Party-ID URI");
            result = localUserInfo.getPCalledPartyId();
        } else {
            // P-Preferred-Identity
            ManagedLog.d(LOG_TAG, "selectLocalUriToUse() Use P-Preferred-Identity URI");
            result = localUserInfo.getPPreferredIdentity();
        }

        // Falls back to the local info URI in both directions; the result stays empty if that is
        // empty too.
        if (result.isEmpty()) {
            ManagedLog.d(LOG_TAG, "selectLocalUriToUse() Use LocalInfo URI");
            result = localUserInfo.getInfo();
        }

        ManagedLog.d(LOG_TAG, "selectLocalUriToUse() result: %s", result);
        return result;
    }

    /** selects the number to dial (what is shown in call history) */
    public static String selectNumberToDial(RemoteUserInfo remoteUserInfo) {
        String result = "";

        // A dialed number wins even when the URI carries a different user id.
        if (!TextUtils.isEmpty(remoteUserInfo.getDialedNumber()))
        {
            result = remoteUserInfo.getDialedNumber();
        }
        else
        {
            result = selectRemoteUriToUse(remoteUserInfo).getUserId();
        }

        return result;
    }

    /** Generates the filtered remote screen name */
    public static String generateRemoteScreenName(RemoteUserInfo remoteUserInfo, boolean denyDisplayUserId, boolean denyDisplayDomain) {
        String result = "";

        ParsedSipUri remoteUri = selectRemoteUriToUse(remoteUserInfo);
        // The deny flags only gate the user id and domain choices; a contact name, display name or
        // dialed number is still shown when they are set.
        String remoteFilteredContactName = getFilteredRemoteContactName(remoteUserInfo);
        String remoteDisplayName = remoteUri.getDisplayName();
        String remoteDomain = remoteUri.getDomain();
        String remoteDialedNumber = remoteUserInfo.getDialedNumber();
        String remoteFilteredRemoteUserId = remoteUserInfo.getFilteredRemoteUserIdForScreen();

        // First choice: we have a contact name (=> a matching contact was found)
        if (!TextUtils.isEmpty(remoteFilteredContactName))
        {
            result = remoteFilteredContactName;
        }
        // Second choice: try to use something from the URI (=> display name)
        else if (!TextUtils.isEmpty(remoteDisplayName))
        {
            result = remoteDisplayName;
        }
        // Third choice: try to use something from the URI (=> remote user id)
        else if (!denyDisplayUserId && !TextUtils.isEmpty(remoteFilteredRemoteUserId))
        {
            result = remoteFilteredRemoteUserId;
        }
        // Fourth choice: try to use something from the URI (=> remote domain)
        else if (!denyDisplayDomain && !TextUtils.isEmpty(remoteDomain))
        {
            result = remoteDomain;
        }
        // Fifth choice: the dialed number (not filtered)
        else if (!TextUtils.isEmpty(remoteDialedNumber))
        {
            result = remoteDialedNumber;
        }
        // If we do not have such a string => use "unknown"
        else
        {
            // Reached only when every candidate is empty or denied.
            result = StringFormatter.getString(R.string.remote_contact_name_unknown);
        }

        return result;
    }

    /** Generate the filtered remote screen id */
    public static String generateRemoteScreenId(RemoteUserInfo remoteUserInfo, boolean denyDisplayUserId, boolean denyDisplayDomain) {
        String result = "";

        // For the screen id we are using nearly the same methods as for the screen name.
        // BUT: We do NOT do the first step of the screen name lookup.
        // This way it is ensured that the id stays the same even when we find a matching contact.
        String remoteDialedNumber = remoteUserInfo.getDialedNumber();
        // The dialed number, when present, is the id regardless of the deny flags.
        if (TextUtils.isEmpty(remoteDialedNumber)) {
            ParsedSipUri remoteUri = selectRemoteUriToUse(remoteUserInfo);
            String remoteFilteredRemoteUserId = remoteUserInfo.getFilteredRemoteUserIdForScreen();
            String remoteDomain = remoteUri.getDomain();

            if (denyDisplayUserId) {
                result = generateRemoteScreenName(remoteUserInfo, denyDisplayUserId, denyDisplayDomain);
            } else if (!denyDisplayUserId && !TextUtils.isEmpty(remoteFilteredRemoteUserId)) {
                result = remoteFilteredRemoteUserId;
            } else if (!denyDisplayDomain && !TextUtils.isEmpty(remoteDomain)) {
                result = remoteDomain;
            } else {
                result = StringFormatter.getString(R.string.remote_contact_name_unknown);
            }
        }
        else
        {
            result = remoteDialedNumber;
        }

        return result;
    }

    /** Generates the filtered local screen id */
    public static String generateLocalScreenId(LocalUserInfo localUserInfo, CallDataProvider.CallDirection callDirection, boolean denyDisplayUserId, boolean denyDisplayDomain) {
        String result = "";

        ParsedSipUri localUri = selectLocalUriToUse(localUserInfo, callDirection);
        String localUserId = localUri.getUserId();
        String localDomain = localUri.getDomain();

        // DEBUG OUTPUT
        ManagedLog.i(LOG_TAG, "denyDisplayUserId:%s, denyDisplayDomain:%s", denyDisplayUserId, denyDisplayDomain);

        // User id first, then domain, each skipped when denied or empty.
        if (!denyDisplayUserId && !TextUtils.isEmpty(localUserId)) {
            /** Always use the user id of the selected local Uri */
            result = localUserId;
        } else if (!denyDisplayDomain && !TextUtils.isEmpty(localDomain)) {
            result = localDomain;
        } else {
            // Last resort when both URI parts are empty or denied.
            try {
                // ToDo: Maybe always use profile name?
                SettingsProfile settingsProfile = SettingsProfileRepository.getCurrentProfile();
                result = settingsProfile.getProfileNameByUser();
            } catch (ObjectNotAccessibleException e) {
                // The error is reported, not rethrown, so the method then returns "".
                ErrorManager.handleKnownException(
                    ErrorManager.KnownIssueType.NO_CURRENT_PROFILE_IN_CALL_INFO_UTILS_ON_INCOMING_CALL,
                    ErrorManager.ErrorEventType.ERROR,
                    LOG_TAG,
                    e
                );
            }

        }

        return result;
    }

    /** Generates the filtered history screen id (same as the remote screen id) */
    public static String generateHistoryScreenId(RemoteUserInfo remoteUserInfo, boolean denyDisplayUserId, boolean denyDisplayDomain) {
        // Delegates so a history entry's id always equals the remote screen id of the same call.
        return generateRemoteScreenId(remoteUserInfo, denyDisplayUserId, denyDisplayDomain);
    }
}
