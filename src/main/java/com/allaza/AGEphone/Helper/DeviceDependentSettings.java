/*
 * Holds a fixed set of per-device settings for one phone model, identified by model id, name and
 * maker, and returns each setting through a typed getter. The constructor takes the settings as a
 * flat varargs list, checks it, and copies it into a map keyed by SettingType that is then made
 * read-only. Each getter looks up one key and checks the stored value against one expected type.
 * getMinApiLevel falls back to 1 when the value is absent or of another type, while every other
 * getter throws DoesNotHaveThisSettingException. Nothing changes after construction.
 */
package com.allaza.AGEphone.Helper;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DeviceDependentSettings {
	
	/**
	 * The identity strings are stored as passed, with no null or empty checks.
	 */
	private final String modelId;
	private final String name;
	private final String maker;
	
	/**
	 * This is a read-only view built in the constructor. The backing HashMap is a constructor
	 * local that nothing else keeps, so the contents cannot change after construction.
	 */
	private final Map<SettingType, Object> customSettings;
	
	public DeviceDependentSettings(String modelId, String name, String maker, Object... customSettingsArray) {
        // The map is filled first and wrapped only at the end, so a constructor that throws part
        // way produces no object.
        HashMap<SettingType, Object> customSettings = new HashMap<DeviceDependentSettings.SettingType, Object>();
		
        // customSettingsArray holds alternating SettingType keys and their values
        if(customSettingsArray.length%2 != 0) {
			// This check runs before the loop so that customSettingsArray[i+1] never runs past the
			// end. For example, three arguments (key, value, key) fail here. An empty array passes
			// and yields an empty map.
			throw new RuntimeException("Invalid custom settings setup");
		}
        
        // The loop steps by two so i always lands on a key. A key repeated later in the list
        // overwrites the earlier value, because put replaces it.
        for(int i = 0; i < customSettingsArray.length; i+=2) {
        	Object settingTypeObject = customSettingsArray[i];
        	Object settingValue = customSettingsArray[i+1];
        	
        	// A null key also fails this test, since null is never an instance of any type. Values
        	// are not checked here, so a wrong value type only shows up when its getter is called.
        	if(settingTypeObject instanceof SettingType) {
        		SettingType settingType = (SettingType)settingTypeObject;
        		
        		customSettings.put(settingType, settingValue);
        	} else {
    			throw new RuntimeException("Invalid custom settings setup, invalid SettingType");
			}
        }
		
		this.modelId = modelId;
		this.name = name;
		this.maker = maker;
		this.customSettings = Collections.unmodifiableMap(customSettings);
	}

	public String getModelId() {
		return modelId;
	}

	public String getName() {
		return name;
	}

	public String getMaker() {
		return maker;
	}
	
	/**
	 * Returns 1 instead of throwing when the key is missing, stored as null, or holds a
	 * non-Integer such as a Long.
	 */
	public int getMinApiLevel() {
		SettingType type = SettingType.MIN_API_LEVEL;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			return 1;
		}
		
		if(!(object instanceof Integer)) {
			return 1;
		}
		
		return (Integer)object;
	}
	
	/**
	 * A missing key and a value stored as null both take the null branch. The value must be boxed
	 * as Float. Passing 0.8f stores a Float and returns 0.8, while passing 0.8 (a Double) or 1 (an
	 * Integer) fails the instanceof test and throws with the message SPEAKER_VOLUME_LEVEL.
	 */
	public float getSpeakerVolumeLevel() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.SPEAKER_VOLUME_LEVEL;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof Float)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (Float)object;
	}
	
	public float getMicVolumeLevel() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.MIC_VOLUME_LEVEL;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof Float)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (Float)object;
	}
	
	/**
	 * The enum getters from here on follow one pattern: an absent key, a null value or a value of
	 * any other class throws, with the SettingType name as the message. A value stored under the
	 * wrong key, such as an AudioSource under AUDIO_ENGINE, is therefore reported as missing
	 * rather than cast.
	 */
	public SipTypes.AudioEngine getAudioEngine() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.AUDIO_ENGINE;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof SipTypes.AudioEngine)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (SipTypes.AudioEngine) object;
	}
	
	public SipTypes.AudioManagerMode getAudioManagerMode() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.AUDIO_MANAGER_MODE;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof SipTypes.AudioManagerMode)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (SipTypes.AudioManagerMode) object;
	}
	
	/**
	 * This setting has its own key, separate from AUDIO_MANAGER_MODE, so a device may set one,
	 * both or neither, and each getter throws independently.
	 */
	public SipTypes.AudioManagerMode getAudioManagerModeDuringSpeakerphone() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.AUDIO_MANAGER_MODE_DURING_SPEAKERPHONE;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof SipTypes.AudioManagerMode)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (SipTypes.AudioManagerMode) object;
	}
	
	public SipTypes.AudioSource getAudioSource() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.AUDIO_SOURCE;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof SipTypes.AudioSource)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (SipTypes.AudioSource) object;
	}
	
	public SipTypes.AudioSourceForOpenSl getAudioSourceForOpenSl() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.AUDIO_SOURCE_FOR_OPENSL;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof SipTypes.AudioSourceForOpenSl)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (SipTypes.AudioSourceForOpenSl) object;
	}
	
	public SipTypes.AudioStream getAudioStream() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.AUDIO_STREAM;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof SipTypes.AudioStream)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (SipTypes.AudioStream) object;
	}
	
	public SipTypes.SampleRate getSampleRate() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.SAMPLE_RATE;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof SipTypes.SampleRate)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (SipTypes.SampleRate) object;
	}
	
	public SipTypes.AudioEncoding getAudioEncoding() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.AUDIO_ENCODING;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof SipTypes.AudioEncoding)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (SipTypes.AudioEncoding) object;
	}
	
	public SipTypes.EchoCancellationType getEchoCancellationType() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.ECHO_CANCELLATION_TYPE;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof SipTypes.EchoCancellationType)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (SipTypes.EchoCancellationType) object;
	}
	
	/**
	 * Returns a boxed Boolean that is never null, because a null value throws before the cast. A
	 * stored string such as "true" also throws.
	 */
	public Boolean getGenerateToneBeforeSwitchingAudio() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.GENERATE_TONE_BEFORE_SWITCHING_AUDIO;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof Boolean)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (Boolean) object;
	}
	
	public Boolean getResetAudioModeBeforeSwitchingAudioMode() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.RESET_AUDIO_MODE_BEFORE_SWITCHING_AUDIO_MODE;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof Boolean)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (Boolean) object;
	}
	
	public Boolean getDisableSoundDeviceForSpeakerRouting() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.DISABLE_SOUND_DEVICE_FOR_SPEAKER_ROUTING;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof Boolean)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (Boolean) object;
	}
	
	public Boolean getShouldNotPlaySoundEffectsDuringCalls() throws DoesNotHaveThisSettingException {
		SettingType type = SettingType.SHOULD_NOT_PLAY_SOUND_EFFECTS_DURING_CALLS;
		
		Object object = customSettings.get(type);
		
		if(object == null) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		if(!(object instanceof Boolean)) {
			throw new DeviceDependentSettings.DoesNotHaveThisSettingException(type.toString());
		}
		
		return (Boolean) object;
	}
	
	/**
	 * These are the keys accepted by the constructor. Each has exactly one getter above, which
	 * fixes the value type that key expects.
	 */
	public enum SettingType {
		MIN_API_LEVEL,
		SPEAKER_VOLUME_LEVEL,
		MIC_VOLUME_LEVEL,
		AUDIO_ENGINE,
		AUDIO_MANAGER_MODE,
		AUDIO_MANAGER_MODE_DURING_SPEAKERPHONE,
		AUDIO_SOURCE,
		AUDIO_SOURCE_FOR_OPENSL,
		AUDIO_STREAM,
		AUDIO_ENCODING,
		SAMPLE_RATE,
		ECHO_CANCELLATION_TYPE,
		GENERATE_TONE_BEFORE_SWITCHING_AUDIO,
		RESET_AUDIO_MODE_BEFORE_SWITCHING_AUDIO_MODE,
		DISABLE_SOUND_DEVICE_FOR_SPEAKER_ROUTING,
		SHOULD_NOT_PLAY_SOUND_EFFECTS_DURING_CALLS,
	}
	
	/**
	 * Checked exception thrown by every getter except getMinApiLevel. It is a non-static inner
	 * class, so each instance is bound to an enclosing DeviceDependentSettings.
	 */
	public class DoesNotHaveThisSettingException extends Exception {

		private static final long serialVersionUID = 6724978221540593139L;

		/**
		 * The message carries the SettingType name, for example "AUDIO_SOURCE", which names the
		 * missing setting.
		 */
		public DoesNotHaveThisSettingException(String message) {
			super(message);
		}
	}
}
