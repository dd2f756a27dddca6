/*
 * Carries the state of one SIP call, handed in as a flat list of values to the constructor and
 * exposed through the CallDataProvider getters. The constructor groups the local URIs into a
 * LocalUserInfo, the remote URIs and dialed number into a RemoteUserInfo, and the ZRTP values into
 * a ZrtpInfo, and it turns several int codes into SipTypes enums. Call state and direction are
 * worked out on request: from the numeric state code, from the boolean flags, or from the role
 * code. The display strings are built by CallInfoUtils. They follow two privacy settings of the
 * current profile, which each instance reads on first use and then caches.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import com.allaza.AGEphone.Activity.Data.CallHistory.LocalUserInfo;
import com.allaza.AGEphone.Activity.Data.CallHistory.RemoteUserInfo;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.CallInfoUtils;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.io.Serializable;
import java.util.Date;

/**
 * The call id is passed to SipGroup rather than stored here. Serializing an instance writes all
 * its non-static fields, including the two cached privacy flags.
 */
public class CallData extends SipGroup implements Serializable, CallDataProvider
{
    /**
     * All values are positional and many share a type (ints, booleans, Strings, ParsedSipUris).
     * Swapping two of them still compiles and silently stores values in the wrong fields, so
     * callers must keep this exact order.
     */
    public CallData(int callId,
                    int conferenceId,
                    int role,
                    int accountId,
                    int state,
                    int lastState,
                    int lastStatus,
                    int mediaStatus,
                    int mediaDirection,
                    int conferenceSlot,
                    int privacyType,
                    int filterType,
                    int operationType,
                    int replaceType,
                    int disconnectType,
                    long callStartedTimestamp,
                    long connectDuration,
                    long totalDuration,
                    long recordingDuration,
                    long timestamp,
                    float callRateLegacy,
                    float callRateVoip,
                    boolean isOutgoing,
                    boolean isIncoming,
                    boolean isBusy,
                    boolean isRinging,
                    boolean isDialing,
                    boolean isTalking,
                    boolean isHold,
                    boolean isRemoteHold,
                    boolean isLocalHold,
                    boolean isRecording,
                    boolean wasRecorded,
                    boolean isStreaming,
                    boolean isMute,
                    boolean isSilent,
                    boolean wasConnectedToAnsweringMachine,
                    boolean wasAutoDeclined,
                    String sipCallId,
                    String stateText,
                    String lastStatusText,
                    String profileId,
                    String recordFileName,
                    String customData,
                    String dialedNumber,
                    ParsedSipUri localInfo,
                    ParsedSipUri localContact,
                    ParsedSipUri localPPreferredIdentity,
                    ParsedSipUri localPAssociatedUri,
                    ParsedSipUri localPCalledPartyId,
                    ParsedSipUri remoteInfo,
                    ParsedSipUri remoteContact,
                    ParsedSipUri remotePAssertedIdentity,
                    int zrtpSecurityLevel,
                    int zrtpSecureSince,
                    boolean zrtpPluginIsActive,
                    boolean zrtpShortAuthenticationStringIsConfirmed,
                    String zrtpPeerClientId,
                    String zrtpShortAuthenticationString,
                    String zrtpHashName,
                    String zrtpCipherName,
                    String zrtpAuthName,
                    String zrtpShortAuthenticationStringName,
                    String zrtpPublicKeyExchangeName)
    {
        // getCallId and toString read this id back through the base class getId.
        super(callId);
        this.conferenceId = conferenceId;
        this.role = role;
        this.accountId = accountId;
        this.state = state;
        this.lastState = lastState;
        this.lastStatus = lastStatus;
        this.mediaStatus = mediaStatus;
        this.mediaDirection = mediaDirection;
        this.conferenceSlot = conferenceSlot;
        this.privacyType = privacyType;
        // These four codes become SipTypes enums here, so their getters return enums, not ints.
        // What happens to an unknown code depends on each fromInt.
        this.filterType = SipTypes.FilterType.fromInt(filterType);
        this.operationType = SipTypes.OperationType.fromInt(operationType);
        this.replaceType = SipTypes.ReplaceType.fromInt(replaceType);
        this.disconnectType = SipTypes.DisconnectType.fromInt(disconnectType);
        this.callStartedTimestamp = callStartedTimestamp;
        this.connectDuration = connectDuration;
        this.totalDuration = totalDuration;
        this.recordingDuration = recordingDuration;
        this.timestamp = timestamp;
        // The two rates are stored under shorter field names; getRateSavings derives its result
        // from them.
        this.rateLegacy = callRateLegacy;
        this.rateVoip = callRateVoip;
        this.isOutgoing = isOutgoing;
        this.isIncoming = isIncoming;
        this.isBusy = isBusy;
        this.isRinging = isRinging;
        this.isDialing = isDialing;
        this.isTalking = isTalking;
        this.isHold = isHold;
        this.isRemoteHold = isRemoteHold;
        this.isLocalHold = isLocalHold;
        this.isRecording = isRecording;
        this.wasRecorded = wasRecorded;
        this.isStreaming = isStreaming;
        this.isMute = isMute;
        this.isSilent = isSilent;
        this.wasConnectedToAnsweringMachine = wasConnectedToAnsweringMachine;
        this.wasAutoDeclined = wasAutoDeclined;
        this.sipCallId = sipCallId;
        this.stateText = stateText;
        this.lastStatusText = lastStatusText;
        this.profileId = profileId;
        // The parameter recordFileName is kept as recordingFileName, which is the name
        // getRecordingFileName and toString use.
        this.recordingFileName = recordFileName;
        this.customData = customData;

        // The local getters (getLocalInfo, getLocalContact and the P-header ones) delegate to this
        // object instead of keeping their own fields.
        this.localUserInfo = new LocalUserInfo(
                localInfo,
                localContact,
                localPPreferredIdentity,
                localPAssociatedUri,
                localPCalledPartyId);

        // The dialed number is stored only inside RemoteUserInfo, so getDialedNumber and toString
        // read it from there.
        this.remoteUserInfo = new RemoteUserInfo(
                remoteInfo,
                remoteContact,
                remotePAssertedIdentity,
                dialedNumber,
                "",
                "");
        
        // Only the security level is converted, through ZrtpSecurityLevel.fromInt; the other ZRTP
        // values go in unchanged.
        this.zrtpInfo = new ZrtpInfo(ZrtpInfoProvider.ZrtpSecurityLevel.fromInt(zrtpSecurityLevel),
            zrtpSecureSince,
            zrtpPluginIsActive,
            zrtpShortAuthenticationStringIsConfirmed,
            zrtpPeerClientId,
            zrtpShortAuthenticationString,
            zrtpHashName,
            zrtpCipherName,
            zrtpAuthName,
            zrtpShortAuthenticationStringName,
            zrtpPublicKeyExchangeName);

        // The Date exists only for the log line. Date.setTime reads the value as milliseconds
        // since the epoch, so a value of 1000 would print as one second past the epoch.
        Date date = new Date();
        date.setTime(callStartedTimestamp);
        ManagedLog.d(LOG_TAG, "init() call_started_timestamp = " + callStartedTimestamp + ", date = " + date);
    }
    
    // interface CallDataProvider
    @Override
    public int getCallId()
    {
        // Returns the id passed to the SipGroup constructor; this class has no separate callId
        // field.
        return super.getId();
    }

    @Override
    public int getConferenceId()
    {
        return conferenceId;
    }

    public int getRole()
    {
        return role;
    }
    
    @Override
    public int getAccountId()
    {
        return accountId;
    }

    @Override
    public String getDialedNumber()
    {
        // Delegates because the constructor placed the dialed number in RemoteUserInfo.
        return this.remoteUserInfo.getDialedNumber();
    }
    
    @Override
    public ParsedSipUri getLocalInfo()
    {
        // Each local URI getter returns what the constructor passed into LocalUserInfo, in the
        // same slot.
        return  this.localUserInfo.getInfo();
    }

    @Override
    public ParsedSipUri getLocalContact()
    {
        return this.localUserInfo.getContact();
    }

    @Override
    public ParsedSipUri getLocalPPreferredIdentity()
    {
        return this.localUserInfo.getPPreferredIdentity();
    }

    @Override
    public ParsedSipUri getLocalPAssociatedUri()
    {
        return this.localUserInfo.getPAssociatedUri();
    }

    @Override
    public ParsedSipUri getLocalPCalledPartyId()
    {
        return this.localUserInfo.getPCalledPartyId();
    }
    
    @Override
    public ParsedSipUri getRemoteInfo()
    {
        // Each remote URI getter returns what the constructor passed into RemoteUserInfo.
        return this.remoteUserInfo.getInfo();
    }

    @Override
    public ParsedSipUri getRemoteContact()
    {
        return this.remoteUserInfo.getContact();
    }

    @Override
    public ParsedSipUri getRemotePAssertedIdentity()
    {
        return this.remoteUserInfo.getPAssertedIdentity();
    }

    @Override
    public String getSipCallId()
    {
        return sipCallId;
    }

    @Override
    public int getState()
    {
        return state;
    }

    public int getLastState()
    {
        return lastState;
    }
    
    @Override
    public String getStateText()
    {
        return stateText;
    }
    
    @Override
    public int getLastStatus()
    {
        return lastStatus;
    }

    @Override
    public String getLastStatusText()
    {
        return lastStatusText;
    }
    
    public int getMediaStatus()
    {
        return mediaStatus;
    }
    
    public int getMediaDirection()
    {
        return mediaDirection;
    }
    
    public int getConferenceSlot()
    {
        return conferenceSlot;
    }

    @Override
    public float getRateLegacy()
    {
        return rateLegacy;
    }

    @Override
    public float getRateSavings()
    {
        // Computed on each call rather than stored. For example, a legacy rate of 0.10 and a VoIP
        // rate of 0.02 give 0.08. The result is negative when the VoIP rate is higher, and it
        // carries normal float rounding.
        return rateLegacy - rateVoip;
    }

    @Override
    public float getRateVoip()
    {
        return rateVoip;
    }

    public boolean isOutgoing()
    {
        // This flag and isIncoming are stored separately and not derived from role. getCallState
        // state 3 reads isOutgoing, while the source and destination info methods read isIncoming.
        return isOutgoing;
    }

    public boolean isIncoming()
    {
        return isIncoming;
    }
    
    @Override
    public boolean isBusy()
    {
        // getCurrentCallState checks this flag first; when it is false, every other flag is
        // ignored there.
        return isBusy;
    }
    
    @Override
    public boolean isRinging()
    {
        return isRinging;
    }
    
    @Override
    public boolean isDialing()
    {
        return isDialing;
    }
    
    @Override
    public boolean isTalking()
    {
        return isTalking;
    }

    @Override
    public boolean isHold()
    {
        return isHold;
    }
    
    @Override
    public boolean isRemoteHold()
    {
        return isRemoteHold;
    }
    
    @Override
    public boolean isLocalHold()
    {
        return isLocalHold;
    }
    
    @Override
    public boolean isRecording()
    {
        return isRecording;
    }
    
    public boolean wasRecorded()
    {
        return wasRecorded;
    }
    
    @Override
    public boolean isStreaming()
    {
        return isStreaming;
    }
    
    @Override
    public boolean isMute()
    {
        return isMute;
    }
    
    @Override
    public boolean isSilent()
    {
        return isSilent;
    }

    @Override
    public boolean isFiltered()
    {
        // Takes its value from wasConnectedToAnsweringMachine, not from filterType, so it always
        // matches wasConnectedToAnsweringMachine().
        return wasConnectedToAnsweringMachine;
    }

    @Override
    public boolean isUnfiltered()
    {
        // Always the opposite of isFiltered, since both read the same field.
        return !wasConnectedToAnsweringMachine;
    }

    @Override
    public boolean isDenyDisplayUserId()
    {
        // A null field means the setting has not been read yet. Once a value is stored, later
        // calls return it without querying settings again.
        if (this.isDenyDisplayUserId == null)
        {
            try
            {
                SettingsAccessor access = ApplicationBase.getSettingsAccessor();
                // The query is built around a single path: resolve the indexed path, add it to a
                // current-profile query collection, run the collection, then read the boolean for
                // that same path.
                IndexedPath denyDisplayUserIdPath = access.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_DENY_DISPLAY_USER_ID);
                ProfileSettings.CurrentProfileSettingsQueryForValueCollection currentProfileSettings = new ProfileSettings.CurrentProfileSettingsQueryForValueCollection(access);
                currentProfileSettings.addCurrentProfileSettingQueryForValue(denyDisplayUserIdPath);
                ProfileSettings.CurrentProfileSettingsResultCollection queryResult = new ProfileSettings.CurrentProfileSettingsResultCollection(currentProfileSettings, access);
                this.isDenyDisplayUserId = queryResult.getBooleanValue(denyDisplayUserIdPath);
            }
            catch (Exception ex)
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Failed read settings of DenyDisplayUserId");
                // On any failure the method hides the user id by returning true, and it caches
                // nothing, so the next call retries the settings read.
                return true;
            }
        }
        // Auto-unboxes the cached Boolean.
        return this.isDenyDisplayUserId;
    }

    @Override
    public boolean isDenyDisplayDomain()
    {
        // Same lazy pattern as isDenyDisplayUserId, with its own cache field, so a failure reading
        // one setting does not affect the other.
        if (this.isDenyDisplayDomain == null)
        {
            try
            {
                SettingsAccessor access = ApplicationBase.getSettingsAccessor();
                IndexedPath denyDisplayDomainPath = access.getIndexedPath(SettingPaths.ProfileSettingPath.GENERAL_DENY_DISPLAY_DOMAIN);
                ProfileSettings.CurrentProfileSettingsQueryForValueCollection currentProfileSettings = new ProfileSettings.CurrentProfileSettingsQueryForValueCollection(access);
                currentProfileSettings.addCurrentProfileSettingQueryForValue(denyDisplayDomainPath);
                ProfileSettings.CurrentProfileSettingsResultCollection queryResult = new ProfileSettings.CurrentProfileSettingsResultCollection(currentProfileSettings, access);
                this.isDenyDisplayDomain = queryResult.getBooleanValue(denyDisplayDomainPath);
            }
            catch (Exception ex)
            {
                ErrorManager.handleError(ErrorManager.ErrorEventType.ERROR, LOG_TAG, "Failed read settings of DenyDisplayDomain");
                // Failure again falls back to hiding the domain and leaves the cache null, so the
                // read is retried.
                return true;
            }
        }
        return this.isDenyDisplayDomain;
    }

    @Override
    public boolean wasConnectedToAnsweringMachine()
    {
        // Returns the same field as isFiltered.
        return wasConnectedToAnsweringMachine;
    }
    
    @Override
    public boolean wasAutoDeclined()
    {
        return wasAutoDeclined;
    }
    
    public int getPrivacyType()
    {
        return privacyType;
    }
    
    @Override
    public SipTypes.FilterType getFilterType()
    {
        // Set from the int code at construction; isFiltered and isUnfiltered do not consult it.
        return filterType;
    }

    @Override
    public SipTypes.OperationType getOperationType()
    {
        return operationType;
    }

    @Override
    public SipTypes.ReplaceType getReplaceType()
    {
        return replaceType;
    }

    @Override
    public SipTypes.DisconnectType getDisconnectType()
    {
        return disconnectType;
    }

    @Override
    public long getTimestamp()
    {
        return timestamp;
    }
    
    @Override
    public long getCallStartedTimestamp()
    {
        // Only this timestamp is logged as a date in the constructor; getTimestamp returns the
        // separate timestamp value unchanged.
        return callStartedTimestamp;
    }

    @Override
    public long getConnectDuration()
    {
        return connectDuration;
    }
    
    @Override
    public long getTotalDuration()
    {
        return totalDuration;
    }
    
    @Override
    public long getRecordingDuration()
    {
        return recordingDuration;
    }

    @Override
    public String getProfileId()
    {
        return profileId;
    }

    @Override
    public String getRecordingFileName()
    {
        return recordingFileName;
    }

    @Override
    public String getCustomData()
    {
        return this.customData;
    }
    
    @Override
    public LocalUserInfo getLocalUserInfo()
    {
        return this.localUserInfo;
    }

    @Override
    public RemoteUserInfo getRemoteUserInfo()
    {
        return this.remoteUserInfo;
    }

    @Override
    public ZrtpInfo getZrtpInfo()
    {
        return this.zrtpInfo;
    }

    @Override
    public String toString(String prefix)
    {
        // Every field line starts with prefix and ends with a newline. The cached privacy flags
        // and rateSavings are not included.
        String returnString = prefix + "CallData(\n";
        returnString += prefix + "callId = "  + super.getId() + "\n";
        returnString += prefix + "conferenceId : " + conferenceId + "\n";
        returnString += prefix + "role : " + role + "\n";
        returnString += prefix + "accountId : " + accountId + "\n";
        returnString += prefix + "state : " + state + "\n";
        returnString += prefix + "lastState : " + lastState + "\n";
        returnString += prefix + "lastStatus : " + lastStatus + "\n";
        returnString += prefix + "mediaStatus : " + mediaStatus + "\n";
        returnString += prefix + "mediaDirection : " + mediaDirection + "\n";
        returnString += prefix + "conferenceSlot : " + conferenceSlot + "\n";
        returnString += prefix + "connectDuration : " + connectDuration + "\n";
        returnString += prefix + "totalDuration : " + totalDuration + "\n";
        returnString += prefix + "recordingDuration : " + recordingDuration + "\n";
        returnString += prefix + "privacyType : " + privacyType + "\n";
        returnString += prefix + "filterType : " + filterType + "\n";
        returnString += prefix + "operationType : " + operationType + "\n";
        returnString += prefix + "replaceType : " + replaceType + "\n";
        returnString += prefix + "disconnectType : " + disconnectType + "\n";
        returnString += prefix + "callStartedTimestamp : " + callStartedTimestamp + "\n";
        returnString += prefix + "timestamp : " + timestamp + "\n";
        returnString += prefix + "rateLegacy : " + rateLegacy + "\n";
        returnString += prefix + "rateVoip : " + rateVoip + "\n";
        returnString += prefix + "isOutgoing : " + isOutgoing + "\n";
        returnString += prefix + "isIncoming : " + isIncoming + "\n";
        returnString += prefix + "isBusy : " + isBusy + "\n";
        returnString += prefix + "isRinging : " + isRinging + "\n";
        returnString += prefix + "isDialing : " + isDialing + "\n";
        returnString += prefix + "isTalking : " + isTalking + "\n";
        returnString += prefix + "isHold : " + isHold + "\n";
        returnString += prefix + "isRemoteHold : " + isRemoteHold + "\n";
        returnString += prefix + "isLocalHold : " + isLocalHold + "\n";
        returnString += prefix + "isRecording : " + isRecording + "\n";
        returnString += prefix + "wasRecorded : " + wasRecorded + "\n";
        returnString += prefix + "isStreaming : " + isStreaming + "\n";
        returnString += prefix + "isMute : " + isMute + "\n";
        returnString += prefix + "isSilent : " + isSilent + "\n";
        returnString += prefix + "wasConnectedToAnsweringMachine : " + wasConnectedToAnsweringMachine + "\n";
        returnString += prefix + "wasAutoDeclined : " + wasAutoDeclined + "\n";
        returnString += prefix + "sipCallId : " + sipCallId + "\n";
        returnString += prefix + "stateText : " + stateText + "\n";
        returnString += prefix + "lastStatusText : " + lastStatusText + "\n";
        returnString += prefix + "profileId : " + profileId + "\n";
        returnString += prefix + "recordingFileName : " + recordingFileName + "\n";
        returnString += prefix + "customData : " + customData + "\n";
        // The dialed number and the URIs are read through the holder objects, so the printed
        // values are the ones the getters return.
        returnString += prefix + "dialedNumber : " + this.remoteUserInfo.getDialedNumber() + "\n";
        returnString += prefix + "localInfo : " + this.localUserInfo.getInfo() + "\n";
        returnString += prefix + "localContact : " + this.localUserInfo.getContact() + "\n";
        returnString += prefix + "localPPreferredIdentity : " + this.localUserInfo.getPPreferredIdentity() + "\n";
        returnString += prefix + "localPAssociatedUri : " + this.localUserInfo.getPAssociatedUri() + "\n";
        returnString += prefix + "localPCalledPartyId : " + this.localUserInfo.getPCalledPartyId() + "\n";
        returnString += prefix + "remoteInfo : " + this.remoteUserInfo.getInfo() + "\n";
        returnString += prefix + "remoteContact : " + this.remoteUserInfo.getContact() + "\n";
        returnString += prefix + "remotePAssertedIdentity : " + this.remoteUserInfo.getPAssertedIdentity() + "\n";
        // The ZRTP block is rendered by ZrtpInfo with the same prefix.
        returnString += prefix + "zrtpInfo : " + this.zrtpInfo.toString(prefix) + "\n";
        // The closing parenthesis gets no prefix and no trailing newline.
        returnString += ")";
        
        return returnString;
    }

    // maps the native call state number to a CallState
    @Override
    public CallState getCallState()
    {
        // The result comes from the numeric state code, not from the boolean flags that
        // getCurrentCallState uses, so the two methods can disagree for the same call.
        CallState result;
        switch(this.state)
        {
            case 0:
                result = CallState.IDLE;
                break;

            case 1:
                result = CallState.DIALING;
                break;
                
            case 2:
            // Codes 2 and 4 map to RINGING regardless of direction.
            case 4:
                result = CallState.RINGING;
                break;

            case 3:
                // Code 3 depends on direction. With isOutgoing true the result is DIALING;
                // otherwise, including when neither direction flag is set, it is RINGING.
                if (isOutgoing == true)
                {
                    result = CallState.DIALING;
                }
                else
                {
                    result = CallState.RINGING;
                }
                break;
                
            case 5:
                // Code 5 is reported as HOLD when isHold is set and as TALKING otherwise.
                if (isHold == true)
                {
                    result = CallState.HOLD;
                }
                else
                {
                    result = CallState.TALKING;
                }
                break;

            // Code 6 maps to IDLE, the same as code 0.
            case 6:
                result = CallState.IDLE;
                break;
                
            default:
                // Any code outside 0 to 6 throws an unchecked exception with no message, so
                // callers get no fallback state.
                throw new RuntimeException();
        }
        return result;
    }
    
    // role 0 is the calling side, 1 the called side
    @Override
    public CallDirection getCallDirection()
    {
        CallDirection result;
        // Only role codes 0 and 1 are accepted; any other value throws an unchecked exception
        // instead of returning a direction.
        switch (this.role)
        {
            case 0:
                result = CallDirection.OUTGOING;
                break;

            case 1:
                result = CallDirection.INCOMING;
                break;

            default:
                throw new RuntimeException();
        }
        
        return result;
    }

    @Override
    public boolean isValid()
    {
        // Unconditionally true, however the fields were filled.
        return true;
    }
    
    @Override
    public CallState getCurrentCallState()
    {
        CallState result;
        // Checks run in a fixed order: not busy, ringing, dialing, hold, talking. The first match
        // wins. For example, a busy call with both isHold and isTalking set reports HOLD, and one
        // with both isRinging and isDialing set reports RINGING.
        if (isBusy() == false)
        {
            result = CallState.IDLE;
        }
        else if (isRinging() == true)
        {
            result = CallState.RINGING;
        }
        else if (isDialing() == true)
        {
            result = CallState.DIALING;
        }
        else if (isHold() == true)
        {
            result = CallState.HOLD;
        }
        else if (isTalking() == true)
        {
            result = CallState.TALKING;
        }
        else
        {
            // A call that is busy but has none of the four activity flags set is reported as IDLE.
            result = CallState.IDLE;
        }
        return result;
    }

    @Override
    public String getMainRemoteInfo()
    {
        // Both privacy flags are evaluated first, so the first call may trigger the settings reads
        // above.
        return CallInfoUtils.generateRemoteScreenName(remoteUserInfo, this.isDenyDisplayUserId(), this.isDenyDisplayDomain());
    }

    @Override
    public String getSourceCallInfo()
    {
        String info;
        // For an incoming call the remote party is the source. Otherwise the local side is used
        // with CallDirection.OUTGOING, including when isIncoming and isOutgoing are both false.
        if (isIncoming)
        {
            info = CallInfoUtils.generateRemoteScreenId(remoteUserInfo, this.isDenyDisplayUserId(), this.isDenyDisplayDomain());
        }
        else
        {
            info = CallInfoUtils.generateLocalScreenId(localUserInfo, CallDirection.OUTGOING, this.isDenyDisplayUserId(), this.isDenyDisplayDomain());
        }
        return info;
    }

    @Override
    public String getDestinationCallInfo()
    {
        String info;
        if (isIncoming)
        {
            // The mirror of getSourceCallInfo: for an incoming call the local side is the
            // destination and gets CallDirection.INCOMING; otherwise the remote party is.
            info = CallInfoUtils.generateLocalScreenId(localUserInfo, CallDirection.INCOMING, this.isDenyDisplayUserId(), this.isDenyDisplayDomain());
        }
        else
        {
            info = CallInfoUtils.generateRemoteScreenId(remoteUserInfo, this.isDenyDisplayUserId(), this.isDenyDisplayDomain());
        }
        return info;
    }
    
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -3900148108883014671L;
    private static final String LOG_TAG = "CallData";

    protected int conferenceId;
    protected int role;
    protected int accountId;
    /**
     * Native call state code; getCallState accepts only 0 to 6.
     */
    protected int state;
    /**
     * Stored and printed, but no method here interprets it.
     */
    protected int lastState;
    protected int lastStatus;
    protected int mediaStatus;
    protected int mediaDirection;
    protected int conferenceSlot;
    protected int privacyType;

    protected SipTypes.FilterType filterType;

    protected SipTypes.OperationType operationType;

    protected SipTypes.ReplaceType replaceType;

    protected SipTypes.DisconnectType disconnectType;
    
    protected long callStartedTimestamp;
    protected long connectDuration;
    protected long totalDuration;
    protected long recordingDuration;
    protected long timestamp;
    
    /**
     * Kept as floats; getRateSavings subtracts rateVoip from rateLegacy on each call.
     */
    protected float rateLegacy;
    protected float rateVoip;
    
    /**
     * These flags come straight from the constructor and are not checked against each other or
     * against state; the derived state methods give precedence as described above.
     */
    protected boolean isOutgoing;
    protected boolean isIncoming;
    protected boolean isBusy;
    protected boolean isRinging;
    protected boolean isDialing;
    protected boolean isTalking;
    protected boolean isHold;
    protected boolean isRemoteHold;
    protected boolean isLocalHold;
    protected boolean isRecording;
    protected boolean wasRecorded;
    protected boolean isStreaming;
    protected boolean isMute;
    protected boolean isSilent;
    protected boolean wasConnectedToAnsweringMachine;
    protected boolean wasAutoDeclined;

    protected String sipCallId;
    protected String stateText;
    protected String lastStatusText;
    protected String profileId;
    protected String recordingFileName;
    protected String customData;
    
    /**
     * Built once in the constructor and never reassigned here, so the delegating getters and
     * toString can dereference them without null checks.
     */
    protected LocalUserInfo localUserInfo;
    protected RemoteUserInfo remoteUserInfo;
    protected ZrtpInfo zrtpInfo;
    
    /**
     * Null until the first successful settings read. Since the fields are not transient, a cached
     * value travels with a serialized instance.
     */
    protected Boolean isDenyDisplayUserId = null;
    protected Boolean isDenyDisplayDomain = null;
}
