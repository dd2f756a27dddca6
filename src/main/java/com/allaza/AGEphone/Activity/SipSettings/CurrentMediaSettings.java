/*
 * Loads media settings for calls from settings storage into one object with read-only accessors.
 * The first constructor builds one query listing every global media setting path and one for the
 * current profile's media settings, reads both through SettingsAccessor, and passes the results to
 * storeQueryResults. The second constructor skips the reads and takes result collections that were
 * already fetched. storeQueryResults fills the global and profile fields separately: a null
 * collection selects the reset defaults, and anything else is read field by field, with enum
 * strings converted through safeValueOf. Each SettingBaseException is passed to ErrorManager
 * instead of being thrown, so a storage failure changes only which values the object holds.
 */
package com.allaza.AGEphone.Activity.SipSettings;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioEncoding;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioEngine;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioManagerMode;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioSource;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioSourceForOpenSl;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioStream;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.BusyToneStyle;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.DtmfType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.EchoCancellationType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.RecorderType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.SampleRate;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.SecureVoipType;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Settings.Exceptions.SettingBaseException;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsQueryForValueCollection;
import com.allaza.AGEphone.Settings.GlobalSettings.GlobalSettingsResultCollection;
import com.allaza.AGEphone.Settings.Path.SettingPaths.GlobalSettingPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths.ProfileSettingPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings.CurrentProfileSettingsQueryForValueCollection;
import com.allaza.AGEphone.Settings.ProfileSettings.CurrentProfileSettingsResultCollection;
import com.allaza.AGEphone.Settings.SettingsAccessor;

public class CurrentMediaSettings {
    /**
     * Tag passed to ErrorManager by every catch block in this class.
     */
    private static final String LOG_TAG = "CurrentMediaSettings";
    
    // Default frame length
    public static final int DEFAULT_FRAME_LENGTH_IN_MS = 20;
    
    // Default echo cancellation tail length
    public static final int DEFAULT_ECHO_CANCELLATION_TAIL_LENGTH = 180;

    // Profile settings:
    private DtmfType dtmfType = DtmfType.INBAND;
    private boolean addRtpmapForStaticPayloadType = true;
    private boolean useVoiceActivityDetection = false;
    /**
     * These initial values survive only when a profile read throws partway through
     * storeQueryResults. A null profile collection takes the reset values instead, where pTime is
     * -1 rather than 20.
     */
    private int pTime = 20;
    private int jitterBufferSize = 80;
    private int jitterBufferSizeThreeG = 500;
    private SecureVoipType secureVoipType = SecureVoipType.NONE;
    private boolean allowSendonlyForHold = false;
    
    // Global settings:
    private EchoCancellationType echoCancellationType = EchoCancellationType.OFF;
    /**
     * Starts at 180, but the reset path sets 180 / 3 = 60. So the tail length depends on which
     * failure path was taken.
     */
    private int echoCancellationTailLength = DEFAULT_ECHO_CANCELLATION_TAIL_LENGTH;
    private AudioEngine audioEngine = AudioEngine.DEFAULT_VALUE;
    private AudioManagerMode audioManagerMode = AudioManagerMode.MODE_NORMAL;
    private AudioSource audioSource = AudioSource.DEFAULT;
    private AudioSourceForOpenSl audioSourceForOpenSl = AudioSourceForOpenSl.DEFAULT_VALUE;
    private AudioStream audioStream = AudioStream.VOICE_CALL;
    /**
     * Starts at 8 kHz, while resetGlobalSettingsToBasicDefaultValues uses 16 kHz. The initial
     * value is kept only when the global reads stop before the sample rate line.
     */
    private SampleRate sampleRate = SampleRate.RATE_8_KHZ;
    private AudioEncoding audioEncoding = AudioEncoding.PCM_16_BIT;
    /**
     * Starts at 20 ms, while the reset path uses 20 * 2 = 40 ms.
     */
    private int frameLengthInMs = DEFAULT_FRAME_LENGTH_IN_MS;
    private boolean disableSoundDeviceForSpeakerRouting = false;
    private boolean playKnockingSound = true;
    private BusyToneStyle busyToneStyle = BusyToneStyle.PLAY_ON_ERROR;
    private RecorderType recorderType = RecorderType.DEFAULT_VALUE;


    /**
     * Constructor reading all media-related settings from database
     *
     * @param settingsAccessor
     */
    public CurrentMediaSettings(SettingsAccessor settingsAccessor) {

        // A collection still null when storeQueryResults runs makes that group of fields fall back
        // to the reset defaults.
        GlobalSettingsResultCollection globalSettingResults = null;
        CurrentProfileSettingsResultCollection profileSettingResults = null;
        
        // Create query for media global settings and retrieve values from database
        try {
            // The query is built and read in one expression. If queryForMediaGlobalSettings logged
            // an error partway through, this read still runs with only the paths added before the
            // failure.
            globalSettingResults = settingsAccessor.readGlobalSettingRegularValues(
                    queryForMediaGlobalSettings(settingsAccessor, new GlobalSettingsQueryForValueCollection()));
        } catch (SettingBaseException e) {
            // globalSettingResults stays null here, so every global field takes the reset
            // defaults.
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
        
        // Create query for media profile settings and retrieve values from database
        try
        {
            // Profile values are requested only when there is a valid current profile. Otherwise
            // profileSettingResults stays null and the profile fields take the reset defaults.
            if (settingsAccessor.readCurrentProfileUniqueId() != ProfileUniqueIdentifier.INVALID_PROFILE_UNIQUE_ID) {
                // Unlike the global path, no read method is called on the accessor here. The
                // result collection is built from the query and the accessor together.
                profileSettingResults = new CurrentProfileSettingsResultCollection(
                        queryForMediaProfileSettings(settingsAccessor, new CurrentProfileSettingsQueryForValueCollection(settingsAccessor)), settingsAccessor);
            }
        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }

        // Runs after both try blocks, so the object is filled even when both reads failed.
        storeQueryResults(settingsAccessor, globalSettingResults, profileSettingResults);
    }
    
    /**
     * Constructor using previously fetched query results
     *
     * @param settingsAccessor
     * @param globalSettingResults previously fetched query results, may be null if unable to query database
     * @param profileSettingResults previously fetched query results, may be null if unable to query database
     */
    public CurrentMediaSettings(SettingsAccessor settingsAccessor, GlobalSettingsResultCollection globalSettingResults, CurrentProfileSettingsResultCollection profileSettingResults) {
        // Null arguments behave exactly as they do in the first constructor: each null collection
        // selects its group's reset defaults.
        storeQueryResults(settingsAccessor, globalSettingResults, profileSettingResults);
    }
    
    /**
     * Handles the global and profile groups independently, so one group can hold stored values
     * while the other holds defaults.
     */
    private void storeQueryResults(SettingsAccessor settingsAccessor, GlobalSettingsResultCollection globalSettingResults, CurrentProfileSettingsResultCollection profileSettingResults) {
        
        if (globalSettingResults == null) {
            // Database error: simply use reasonable default values (independent of phone model)
            this.resetGlobalSettingsToBasicDefaultValues();
        } else {
            // Read query results into member variables
            try {
                // Reads run in this order. A SettingBaseException stops all later reads in the
                // block, and fields already assigned keep their stored values. The remaining
                // fields keep their initializer values, not the reset values. Example: if the tail
                // length read on the sixth line throws, audioEngine through echoCancellationType
                // come from storage, echoCancellationTailLength stays 180, and sampleRate stays
                // RATE_8_KHZ.
                this.audioEngine = AudioEngine.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_ENGINE)));
                this.audioManagerMode = AudioManagerMode.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_MANAGER_MODE)));
                this.audioSource = AudioSource.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_SOURCE)));
                this.audioSourceForOpenSl = AudioSourceForOpenSl.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_SOURCE_FOR_OPENSL)));
                this.echoCancellationType = EchoCancellationType.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_ECHO_CANCELLATION_TYPE)));
                // Integer values are stored exactly as read, with no range check, so a stored 0 or
                // negative tail length passes through unchanged.
                this.echoCancellationTailLength = globalSettingResults.getIntValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_ECHO_CANCELLATION_TAIL_LENGTH));
                this.audioStream = AudioStream.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_STREAM)));
                this.sampleRate = SampleRate.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_SAMPLE_RATE)));
                this.audioEncoding = AudioEncoding.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_ENCODING)));
                this.frameLengthInMs = globalSettingResults.getIntValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_FRAME_LENGTH_IN_MS));
                this.disableSoundDeviceForSpeakerRouting = globalSettingResults.getBooleanValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_DISABLE_SOUND_DEVICE_FOR_SPEAKER_ROUTING));
                this.playKnockingSound = globalSettingResults.getBooleanValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_PLAY_KNOCKING_SOUND));
                this.busyToneStyle = BusyToneStyle.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_BUSY_TONE_STYLE)));
                this.recorderType = RecorderType.safeValueOf(globalSettingResults.getStringValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_RECORDER_TYPE)));
            } catch (SettingBaseException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            }
        }
        
        // Null when no valid current profile exists, when building the profile results threw, or
        // when a caller passed null.
        if (profileSettingResults == null) {
            // Database error: simply use basic default values (independent of phone model)
            this.resetProfileSettingsToBasicDefaultValues();
        } else {
            // Read query results into member variables
            try {
                // The same partial-failure rule applies here. Example: if the pTime read throws,
                // dtmfType and useVoiceActivityDetection come from storage, while pTime stays 20,
                // jitterBufferSize stays 80 and jitterBufferSizeThreeG stays 500.
                this.dtmfType = DtmfType.safeValueOf(profileSettingResults.getStringValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_DTMF_TYPE)));
                this.useVoiceActivityDetection = profileSettingResults.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_USE_VOICE_ACTIVITY_DETECTION));
                this.pTime = profileSettingResults.getIntValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_PTIME));
                this.addRtpmapForStaticPayloadType = profileSettingResults.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_ADD_RTPMAP_FOR_STATIC_PAYLOAD_TYPE));
                this.jitterBufferSize = profileSettingResults.getIntValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_JITTER_BUFFER_SIZE));
                this.jitterBufferSizeThreeG = profileSettingResults.getIntValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_JITTER_BUFFER_SIZE_THREE_G));
                this.secureVoipType = SecureVoipType.safeValueOf(profileSettingResults.getStringValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_SECURE_VOIP_TYPE)));
                this.allowSendonlyForHold = profileSettingResults.getBooleanValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_ALLOW_SENDONLY_FOR_HOLD));
            } catch (SettingBaseException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
            }
        }
    }
    
    /**
     * Add query of all media-related global settings
     *
     * @param settingsAccessor
     * @param queryCollection
     */
    private static GlobalSettingsQueryForValueCollection queryForMediaGlobalSettings(SettingsAccessor settingsAccessor, GlobalSettingsQueryForValueCollection queryCollection) {
        // All paths are added inside one try block. If one getIndexedPath call throws, the paths
        // after it are never added, but the collection is still returned after the error is
        // logged.
        try {
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_ENGINE));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_MANAGER_MODE));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_SOURCE));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_SOURCE_FOR_OPENSL));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_ECHO_CANCELLATION_TYPE));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_ECHO_CANCELLATION_TAIL_LENGTH));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_STREAM));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_SAMPLE_RATE));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_AUDIO_ENCODING));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_FRAME_LENGTH_IN_MS));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_DISABLE_SOUND_DEVICE_FOR_SPEAKER_ROUTING));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_PLAY_KNOCKING_SOUND));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_BUSY_TONE_STYLE));
            queryCollection.addGlobalSettingQueryForValue(settingsAccessor.getIndexedPath(GlobalSettingPath.MEDIA_RECORDER_TYPE));
        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
        // Returns the same collection it was given, which lets the constructor build and read the
        // query in one expression.
        return queryCollection;
    }
    
    /**
     * Add query of all media-related profile settings of current profile
     *
     * @param settingsAccessor
     * @param queryCollection
     */
    private static CurrentProfileSettingsQueryForValueCollection queryForMediaProfileSettings(SettingsAccessor settingsAccessor, CurrentProfileSettingsQueryForValueCollection queryCollection) {
        // Follows the same pattern as the global query, but the collection is bound to the
        // accessor when the constructor creates it. Paths are added in the same order that
        // storeQueryResults reads them.
        try {
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_DTMF_TYPE));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_USE_VOICE_ACTIVITY_DETECTION));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_PTIME));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_ADD_RTPMAP_FOR_STATIC_PAYLOAD_TYPE));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_JITTER_BUFFER_SIZE));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_JITTER_BUFFER_SIZE_THREE_G));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_SECURE_VOIP_TYPE));
            queryCollection.addCurrentProfileSettingQueryForValue(settingsAccessor.getIndexedPath(ProfileSettingPath.MEDIA_ALLOW_SENDONLY_FOR_HOLD));
        } catch (SettingBaseException e) {
            ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
        }
        return queryCollection;
    }
    
    /**
     * Reset global (database) settings to basic default values (independent of phone model)
     *
     * Required if cannot read/write values from/to database
     */
    private void resetGlobalSettingsToBasicDefaultValues() {
        // Every global field is assigned here. Several values differ from the field initializers:
        // for example, the sample rate is 16 kHz instead of 8 kHz, and busyToneStyle is PLAY_NEVER
        // instead of PLAY_ON_ERROR.
        this.audioEngine = AudioEngine.DEFAULT_VALUE;
        this.audioManagerMode = AudioManagerMode.MODE_NORMAL;
        this.audioSource = AudioSource.DEFAULT;
        this.audioSourceForOpenSl = AudioSourceForOpenSl.DEFAULT_VALUE;
        this.echoCancellationType = EchoCancellationType.OFF;
        // Integer division: 180 / 3 = 60, with no remainder.
        this.echoCancellationTailLength = DEFAULT_ECHO_CANCELLATION_TAIL_LENGTH / 3;
        this.audioStream = AudioStream.VOICE_CALL;
        this.sampleRate = SampleRate.RATE_16_KHZ;
        this.audioEncoding = AudioEncoding.PCM_16_BIT;
        this.frameLengthInMs = DEFAULT_FRAME_LENGTH_IN_MS * 2;
        // The opposite of the initial false, as is playKnockingSound below, which becomes false
        // instead of true.
        this.disableSoundDeviceForSpeakerRouting = true;
        this.playKnockingSound = false;
        this.busyToneStyle = BusyToneStyle.PLAY_NEVER;
        this.recorderType = RecorderType.DEFAULT_VALUE;
    }
    
    /**
     * Reset profile (database) settings to basic default values (independent of phone model)
     *
     * Required if cannot read/write values from/to database
     */
    private void resetProfileSettingsToBasicDefaultValues() {
        // RFC2833 here, while the field starts as INBAND. A null profile collection and a failed
        // mid-read therefore lead to different DTMF types.
        this.dtmfType = DtmfType.RFC2833;
        this.useVoiceActivityDetection = false;
        // -1 replaces the initial 20.
        this.pTime = -1;
        // false here, while the field starts as true.
        this.addRtpmapForStaticPayloadType = false;
        // 3 * 20 = 60 for both jitter buffer sizes, compared with initial values of 80 and 500.
        this.jitterBufferSize = 3 * DEFAULT_FRAME_LENGTH_IN_MS;
        this.jitterBufferSizeThreeG = 3 * DEFAULT_FRAME_LENGTH_IN_MS;
        this.secureVoipType = SecureVoipType.NONE;
        this.allowSendonlyForHold = false;
    }
    
    // Accessors:
    public DtmfType getDtmfType() {
        // No method changes any field after construction, so the accessors return values fixed at
        // that point. Picking up changed settings requires a new instance.
        return dtmfType;
    }
    public boolean getAddRtpmapForStaticPayloadType() {
        return addRtpmapForStaticPayloadType;
    }
    public boolean getUseVoiceActivityDetection() {
        return useVoiceActivityDetection;
    }
    public int getPTime() {
        return pTime;
    }
    public int getJitterBufferSize() {
        return jitterBufferSize;
    }
    public int getJitterBufferSizeThreeG() {
        return jitterBufferSizeThreeG;
    }
    public EchoCancellationType getEchoCancellationType() {
        return echoCancellationType;
    }
    /**
     * Returns 180, 60 or the stored value, depending on which path storeQueryResults took.
     */
    public int getEchoCancellationTailLength() {
        return echoCancellationTailLength;
    }
    public AudioEngine getAudioEngine() {
        return audioEngine;
    }
    public AudioManagerMode getAudioManagerMode() {
        return audioManagerMode;
    }
    public AudioSource getAudioSource() {
        return audioSource;
    }
    public AudioSourceForOpenSl getAudioSourceForOpenSl() {
        return audioSourceForOpenSl;
    }
    public AudioStream getAudioStream() {
        return audioStream;
    }
    public SampleRate getSampleRate() {
        return sampleRate;
    }
    public AudioEncoding getAudioEncoding() {
        return audioEncoding;
    }
    public int getFrameLengthInMs() {
        // Returns 20, 40 or the stored value, following the same paths as the tail length.
        return frameLengthInMs;
    }
    public boolean getDisableSoundDeviceForSpeakerRouting() {
        return disableSoundDeviceForSpeakerRouting;
    }
    public boolean getPlayKnockingSound() {
        return playKnockingSound;
    }
    public BusyToneStyle getBusyToneStyle() {
        return busyToneStyle;
    }
    public SecureVoipType getSecureVoipType() {
        return secureVoipType;
    }
    public RecorderType getRecorderType() {
        return recorderType;
    }
    public boolean getAllowSendonlyForHold() {
        return allowSendonlyForHold;
    }
}
