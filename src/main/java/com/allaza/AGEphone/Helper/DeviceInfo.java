/*
 * Chooses audio, codec and routing defaults for the running handset by matching its build
 * identifiers against a built-in table of per-device settings, then filling every value the
 * matched entry lacks from API level, CPU speed and platform checks. A static multimap maps
 * upper-cased device, model or product strings to one or more settings entries. The constructor
 * picks one entry, stores it in mySettings, and then runs one init step per suggested value; each
 * step takes the entry's value when present and otherwise applies its own fallback logic. The
 * steps share the instance fields and must run in the constructor's order, because later steps
 * read values that earlier ones set. After construction the object is only read, through getters,
 * toString and printToLog, while static helpers expose API-level checks, CPU frequencies and a
 * SharedPreferences mode.
 */
package com.allaza.AGEphone.Helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioEncoding;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioEngine;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioManagerMode;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioSource;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioSourceForOpenSl;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.AudioStream;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.EchoCancellationType;
import com.allaza.AGEphone.Activity.SipStatus.SipTypes.SampleRate;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.DeviceDependentSettings.DoesNotHaveThisSettingException;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.JNI.PrioritizedAudioRecord;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;
import java.util.Scanner;

/**
 * Device Info
 * 
 * This class handles all device dependent settings.
 */
public class DeviceInfo {

	private static final String LOG_TAG = "DeviceInfo";
	
	/**
	 * The settings entry chosen for this device. It is null only until initMySettings runs;
	 * afterwards it holds either a table entry or the shared emptySettings, so the later init
	 * steps can call it without a null check.
	 */
	private DeviceDependentSettings mySettings = null;
	/**
	 * maker, model and name keep "unknown" unless initMySettings finds candidates for this device,
	 * in which case they are copied from the chosen settings object.
	 */
	private String maker = "unknown";
	private String model = "unknown";
	private String name = "unknown";
	/**
	 * ABI strings filled by initCpu; the empty initial values keep isArchitectureSupported from
	 * calling equals on null if initCpu has not set them.
	 */
	private String cpu = "";
	private String cpu2 = "";
	private int minCpuFrequency = 0; // 0 if a frequency could not be read. Returned in MHz
	private int maxCpuFrequency = 0; // 0 if a frequency could not be read. Returned in MHz
	private int currentCpuFrequency = 0; // 0 if a frequency could not be read. Returned in MHz

	/**
	 * Volume levels stay at 1f unless the matched entry carries SPEAKER_VOLUME_LEVEL or
	 * MIC_VOLUME_LEVEL; no CPU- or API-based fallback changes them.
	 */
	private float suggestedSpeakerVolumeLevel = 1f;
	private float suggestedMicVolumeLevel = 1f;
	/**
	 * Every suggested field below starts with a default but is reassigned by its init step during
	 * construction, so these initial values only show through when a step leaves the field
	 * untouched (for example, when the encoding search finds no format).
	 */
	private AudioEngine suggestedAudioEngine = AudioEngine.DEFAULT_VALUE;
    private AudioManagerMode suggestedAudioManagerMode = AudioManagerMode.MODE_NORMAL;
    private AudioManagerMode suggestedAudioManagerModeDuringSpeakerphone = AudioManagerMode.MODE_NORMAL;
    private AudioSource suggestedAudioSource = AudioSource.DEFAULT;
	private AudioSourceForOpenSl suggestedAudioSourceForOpenSl = AudioSourceForOpenSl.DEFAULT_VALUE;
    private AudioStream suggestedAudioStream = AudioStream.VOICE_CALL;
    private SampleRate suggestedSampleRate = SampleRate.RATE_16_KHZ;
    private EchoCancellationType suggestedEchoCancellationType = EchoCancellationType.OFF;
	/**
	 * Overwritten by initSuggestedCodecSettings with 5 or 3 depending on the maximum CPU
	 * frequency.
	 */
	private int suggestedCodecQuality = 5;
	/**
	 * No init step assigns suggestedSpeexQuality, so getSuggestedSpeexQuality always returns this
	 * initial 3.
	 */
	private int suggestedSpeexQuality = 3;
	private int suggestedSpeexComplexity = 5;
	private boolean generateToneBeforeSwitchingAudioMode = false;
	private boolean resetAudioModeBeforeSwitchingAudioMode = false;
	private boolean suggestedDisableSoundFeviceForSpeakerRouting = false;
	private boolean shouldNotPlaySoundEffectsDuringCalls = false;

	/**
	 * True only when initMySettings chose a table entry whose minimum API level the running system
	 * meets; a device whose key matched but whose entries all need a newer API stays false.
	 */
	private boolean isKnownDevice = false;
	private boolean isTablet = false;
	/**
	 * The encoding begins at its enum default and is replaced by the first PCM format the recorder
	 * accepts in initSuggestedAudioEncoding.
	 */
	private AudioEncoding suggestedAudioEncoding = AudioEncoding.DEFAULT_VALUE;

	/*
	 * Static services and helper functions
	 */

	public static String osInfoToString() {
		// Joins the platform build constants into one newline-separated block with no trailing
		// newline; toString embeds it between the CPU values and the suggested settings.
		String result = "android.os.Build.BOARD = " + android.os.Build.BOARD;
		result += "\nandroid.os.Build.BRAND = " + android.os.Build.BRAND;
		result += "\nandroid.os.Build.DEVICE = " + android.os.Build.DEVICE;
		result += "\nandroid.os.Build.ID = " + android.os.Build.ID;
		result += "\nandroid.os.Build.MODEL = " + android.os.Build.MODEL;
		result += "\nandroid.os.Build.PRODUCT = " + android.os.Build.PRODUCT;
		result += "\nandroid.os.Build.TAGS = " + android.os.Build.TAGS;
		result += "\nandroid.os.Build.CODENAME = " + android.os.Build.VERSION.CODENAME;
		result += "\nandroid.os.Build.INCREMENTAL = " + android.os.Build.VERSION.INCREMENTAL;
		result += "\nandroid.os.Build.RELEASE = " + android.os.Build.VERSION.RELEASE;
		result += "\nandroid.os.Build.SDK_INT = " + android.os.Build.VERSION.SDK_INT;
		return result;
	}

	/**
	 * Shared fallback entry used by every instance when no table entry applies; it is built with
	 * only three identifying strings and no setting-type/value pairs.
	 */
	private static DeviceDependentSettings emptySettings = new DeviceDependentSettings(
			"unknown",
			"unknown",
			"unknown");

    /**
     * Threshold compared against maxCpuFrequency in MHz: a device at 900 MHz or above gets the
     * high-performance codec values, anything below (including 0 when the frequency file could not
     * be read) gets the low-performance ones.
     */
    private static final int HIGH_PERFORMANCE_CODEC_MIN_CPU_FREQUENCY = 900; // MHz
    private static final int SUGGESTED_CODEC_QUALITY_HIGH_PERFORMANCE = 5;
    private static final int SUGGESTED_CODEC_QUALITY_LOW_PERFORMANCE = 3;
    private static final int SUGGESTED_SPEEX_COMPLEXITY_HIGH_PERFORMANCE = 5;
    private static final int SUGGESTED_SPEEX_COMPLEXITY_LOW_PERFORMANCE = 3;

	/**
	 * Keys are upper-case identifiers because initMySettings upper-cases the build strings with
	 * Locale.US before lookup. A key may map to several entries; in that case the entries are told
	 * apart by their MIN_API_LEVEL pair, and the highest supported one wins.
	 */
	private static Multimap<String, DeviceDependentSettings> knownDevices;
	static {
		// Each DeviceDependentSettings takes three identifying strings followed by alternating
		// SettingType and value arguments; the first string repeats the map key. Adding a device
		// means adding one put with an upper-case key, and adding a second put under the same key
		// with a MIN_API_LEVEL pair to override it on newer systems.
		try {
			knownDevices = new ImmutableMultimap.Builder<String, DeviceDependentSettings>()
					.put("GT-I9000", new DeviceDependentSettings(
							"GT-I9000",
							"Galaxy S",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.DEFAULT,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.WEBRTC,
							DeviceDependentSettings.SettingType.RESET_AUDIO_MODE_BEFORE_SWITCHING_AUDIO_MODE,
							true))
					.put("GT-I9100", new DeviceDependentSettings(
							"GT-I9100",
							"Galaxy S2 (API < 11)",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.MIC))
					.put("GT-I9100", new DeviceDependentSettings(
							"GT-I9100",
							"Galaxy S2 (API >= 11)",
							"Samsung",
							DeviceDependentSettings.SettingType.MIN_API_LEVEL,
							11,
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("SC-02B", new DeviceDependentSettings(
							"SC-02B",
							"Galaxy S2 (API < 11)",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.MIC))
					.put("SC-02B", new DeviceDependentSettings(
							"SC-02B",
							"Galaxy S2 (API >= 11)",
							"Samsung",
							DeviceDependentSettings.SettingType.MIN_API_LEVEL,
							11,
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("SC-02C", new DeviceDependentSettings(
							"SC-02C",
							"Galaxy S2 (API < 11)",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.MIC))
					.put("SC-02C", new DeviceDependentSettings(
							"SC-02C",
							"Galaxy S2 (API >= 11)",
							"Samsung",
							DeviceDependentSettings.SettingType.MIN_API_LEVEL,
							11,
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("GT-I9300", new DeviceDependentSettings(
							"GT-I9300",
							"Galaxy S3",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("GT-I9300T", new DeviceDependentSettings(
							"GT-I9300T",
							"Galaxy S3",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("SC-06D", new DeviceDependentSettings(
							"SC-06D",
							"Galaxy S3",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("SC-03E", new DeviceDependentSettings(
							"SC-03E",
							"Galaxy S3 Alpha",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("SC-04E", new DeviceDependentSettings(
							"SC-04E",
							"Galaxy S4",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("GT-I9500", new DeviceDependentSettings(
							"GT-I9500",
							"Galaxy S4",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("GT-P1010", new DeviceDependentSettings(
							"GT-P1010",
							"Galaxy Tab",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.DEFAULT,
							DeviceDependentSettings.SettingType.SAMPLE_RATE,
							SampleRate.RATE_32_KHZ,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.WEBRTC))
					.put("GT-P1000", new DeviceDependentSettings(
							"GT-P1000",
							"Galaxy Tab",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.DEFAULT,
							DeviceDependentSettings.SettingType.SAMPLE_RATE,
							SampleRate.RATE_32_KHZ,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.WEBRTC))
					.put("SC-01C", new DeviceDependentSettings(
							"SC-01C",
							"Galaxy Tab",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.DEFAULT,
							DeviceDependentSettings.SettingType.SAMPLE_RATE,
							SampleRate.RATE_32_KHZ,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.WEBRTC))
					.put("GT-P5110", new DeviceDependentSettings(
							"GT-P5110",
							"Galaxy Tab 2 P5110,",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.DEFAULT))
					.put("GT-I5800", new DeviceDependentSettings(
							"GT-I5800",
							"Galaxy Apollo",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.DEFAULT,
							DeviceDependentSettings.SettingType.DISABLE_SOUND_DEVICE_FOR_SPEAKER_ROUTING,
							true,
							DeviceDependentSettings.SettingType.GENERATE_TONE_BEFORE_SWITCHING_AUDIO,
							true))
					.put("GT-I5801", new DeviceDependentSettings(
							"GT-I5801",
							"Galaxy 3",
							"Samsung",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.DEFAULT,
							DeviceDependentSettings.SettingType.DISABLE_SOUND_DEVICE_FOR_SPEAKER_ROUTING,
							true,
							DeviceDependentSettings.SettingType.GENERATE_TONE_BEFORE_SWITCHING_AUDIO,
							true))
					.put("OLYMPUS", new DeviceDependentSettings(
							"OLYMPUS",
							"Olympus",
							"Motorola",
							DeviceDependentSettings.SettingType.SAMPLE_RATE,
							SampleRate.RATE_32_KHZ))
					.put("BLADE", new DeviceDependentSettings(
							"BLADE",
							"ZTE Blade",
							"Motorola",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_CALL))
					.put("201M", new DeviceDependentSettings(
							"201M",
							"Softbank 201M",
							"Motorola",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("NEXUS ONE", new DeviceDependentSettings(
							"NEXUS ONE",
							"Google Nexus One",
							"Google",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.DEFAULT,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.WEBRTC))
					.put("NEXUS S", new DeviceDependentSettings(
							"NEXUS S",
							"Google Nexus S",
							"Google",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.DEFAULT))
					.put("NEXUS 5", new DeviceDependentSettings(
							"NEXUS 5",
							"Nexus 5",
							"LG",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.WEBRTC))
					.put("NEXUS 7", new DeviceDependentSettings(
							"NEXUS 7",
							"Nexus 7",
							"Asus",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.WEBRTC))
					.put("HTC WILDFIRE", new DeviceDependentSettings(
							"HTC WILDFIRE",
							"HTC Wildfire",
							"HTC",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.DEFAULT,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("HTL22", new DeviceDependentSettings(
							"HTL22",
							"KDDI HTC One J HTL22",
							"HTC",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION))
					.put("HTL21", new DeviceDependentSettings(
							"HTL21",
							"HTC J Butterfly",
							"HTC",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION))
					.put("C6903", new DeviceDependentSettings(
							"C6903",
							"Sony Xperia Z1(API < 19)",
							"Sony",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("C6903", new DeviceDependentSettings(
							"C6903",
							"Sony Xperia Z1(API >= 19)",
							"Sony",
							DeviceDependentSettings.SettingType.MIN_API_LEVEL,
							19,
							DeviceDependentSettings.SettingType.AUDIO_ENGINE,
							AudioEngine.OPEN_SL,
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("SO-01F", new DeviceDependentSettings(
							"SO-01F",
							"Sony Xperia Z1(API < 19)",
							"Sony",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("SO-01F", new DeviceDependentSettings(
							"SO-01F",
							"Sony Xperia Z1(API >= 19)",
							"Sony",
							DeviceDependentSettings.SettingType.MIN_API_LEVEL,
							19,
							DeviceDependentSettings.SettingType.AUDIO_ENGINE,
							AudioEngine.OPEN_SL,
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.OFF))
					.put("SO-04D_1263-3618", new DeviceDependentSettings(
							"SO-04D_1263-3618",
							"Xperia GX SO-04D",
							"Sony",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_CALL,
							DeviceDependentSettings.SettingType.MIC_VOLUME_LEVEL,
							11.6f))
					.put("SO-01E_1265_0580", new DeviceDependentSettings(
							"SO-01E_1265_0580",
							"Xperia SO-01E",
							"Sony",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION))
					.put("SO-03D_1256-7200", new DeviceDependentSettings(
							"SO-03D_1256-7200",
							"Xperia SO-03D",
							"Sony",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.SPEAKER_VOLUME_LEVEL,
							3.6f,
							DeviceDependentSettings.SettingType.MIC_VOLUME_LEVEL,
							11.6f))
					.put("SO-02F_1279-7650", new DeviceDependentSettings(
							"SO-02F_1279-7650",
							"Xperia Xperia Z1F",
							"Sony",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION))
					.put("F10D", new DeviceDependentSettings(
							"F10D",
							"Fujitsu Arrows X F10D",
							"Fujitsu",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.MIC,
							DeviceDependentSettings.SettingType.MIC_VOLUME_LEVEL,
							0.9f))
					.put("F06E", new DeviceDependentSettings(
							"F06E",
							"ARROWS NX F-06E",
							"Fujitsu",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION,
							DeviceDependentSettings.SettingType.SPEAKER_VOLUME_LEVEL,
							3.6f))
					.put("F01F", new DeviceDependentSettings(
							"F01F",
							"Fujitsu Arrows F01F",
							"Fujitsu",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION,
							DeviceDependentSettings.SettingType.MIC_VOLUME_LEVEL,
							11.6f))
					.put("SH-01F", new DeviceDependentSettings(
							"SH-01F",
							"AQUOS SH-01F",
							"SHARP",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.MIC_VOLUME_LEVEL,
							11.6f))
					.put("SH-07E", new DeviceDependentSettings(
							"SH-07E",
							"AQUOS SH-07E",
							"SHARP",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL))
					.put("SH-06E", new DeviceDependentSettings(
							"SH-06E",
							"AQUOS SH-06E",
							"SHARP",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_NORMAL,
							DeviceDependentSettings.SettingType.SPEAKER_VOLUME_LEVEL,
							3.6f,
							DeviceDependentSettings.SettingType.MIC_VOLUME_LEVEL,
							11.6f))
					.put("SH-04F", new DeviceDependentSettings(
							"SH-04F",
							"AQUOS SH-04F",
							"SHARP",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION))
					.put("KFARWI", new DeviceDependentSettings(
							"KFARWI",
							"Kindle Fire HD 6",
							"Amazon",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION,
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.VOICE_COMMUNICATION,
							DeviceDependentSettings.SettingType.AUDIO_STREAM,
							AudioStream.VOICE_CALL))
					.put("KYY21_JP_KDI", new DeviceDependentSettings(
							"KYY21_JP_KDI",
							"URBANO L01",
							"KYOCERA",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_CALL,
							DeviceDependentSettings.SettingType.MIC_VOLUME_LEVEL,
							11.6f))
					.put("N-06E", new DeviceDependentSettings(
							"N-06E",
							"MEDIAS X N-06E",
							"NEC",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_CALL,
							DeviceDependentSettings.SettingType.MIC_VOLUME_LEVEL,
							11.6f))
					.put("TA2C_A41R3", new DeviceDependentSettings(
							"TA2C_A41R3",
							"ONKYO TA2C-A41R3",
							"ONKYO",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION,
							DeviceDependentSettings.SettingType.AUDIO_STREAM,
							AudioStream.MUSIC,
							DeviceDependentSettings.SettingType.ECHO_CANCELLATION_TYPE,
							EchoCancellationType.WEBRTC))
					.put("G2_JP_KDI", new DeviceDependentSettings(
							"G2_JP_KDI",
							"LG LGL22",
							"LG",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION))
					// HUAWEI Global & Open Dev Phones
					.put("G6-L22", new DeviceDependentSettings(
							"G6-L22",
							"Ascend G6",
							"HUAWEI",
							DeviceDependentSettings.SettingType.AUDIO_MANAGER_MODE,
							AudioManagerMode.MODE_IN_COMMUNICATION))
					.put("CP-F03A-KS", new DeviceDependentSettings(
							"CP-F03A-KS",
							"COVIA CP-F03a",
							"COVIA",
							DeviceDependentSettings.SettingType.AUDIO_SOURCE,
							AudioSource.DEFAULT,
							DeviceDependentSettings.SettingType.SAMPLE_RATE,
							SampleRate.RATE_32_KHZ))
					.put("TF201", new DeviceDependentSettings(
							"TF201",
							"Asus Eee Pad TF201",
							"ASUS",
							DeviceDependentSettings.SettingType.AUDIO_STREAM,
							AudioStream.MUSIC))
					.put("ASUS_T00P", new DeviceDependentSettings(
							"ASUS_T00P",
							"Zenphone 5 A500KL",
							"ASUS",
							DeviceDependentSettings.SettingType.AUDIO_ENGINE,
							AudioEngine.OPEN_SL))
					.build();
		}
		catch(Exception e) {
			// If building the table or any entry throws, the class still loads with an empty
			// multimap, so every device then falls through to emptySettings and default logic.
			ManagedLog.w(LOG_TAG, "Could not build ImmutableMultimap, will use empty map.");
			knownDevices = ImmutableMultimap.of();
		}
	}

	/*
	 * Constructor
	 */

	public DeviceInfo() {
		// Order matters: initMySettings must come first because every later step reads mySettings.
		// initCpu must precede initSuggestedCodecSettings, which reads maxCpuFrequency.
		// initSuggestedAudioMode must precede initSuggestedAudioModeDuringSpeakerphone, whose
		// fallback copies it. initSuggestedSampleRate must precede initSuggestedAudioEncoding,
		// which probes buffer sizes at the suggested rate. initIsTablet needs
		// ApplicationBase.getContext() to return a context, so the object cannot be built before
		// one is available.
		initMySettings();
		initCpu();
		initSuggestedVolumeLevel();
		initSuggestedCodecSettings();
		initSuggestedAudioEngine();
		initSuggestedAudioMode();
		initSuggestedAudioModeDuringSpeakerphone();
		initSuggestedAudioSource();
		initSuggestedAudioSourceForOpenSl();
		initSuggestedAudioStream();
		initSuggestedSampleRate();
		initSuggestedAudioEncoding();
		initSuggestedEchoCancellationType();
		initSuggestedDisableSoundDeviceForSpeakerRouting();
		initShouldNotPlaySoundEffectsDuringCalls();
		initGenerateToneBeforeSwitchingAudioMode();
		initResetAudioModeBeforeSwitchingAudioMode();
		initIsTablet();
	}



	/*
	 * Initialize Method
	 */

	private void initMySettings() {
		// The local model shadows the field of the same name, which is why the field is written
		// later as this.model. Upper-casing with Locale.US keeps lookups independent of the user's
		// locale; for example, a MODEL of "Nexus 5" becomes "NEXUS 5" and matches its key.
		String device = android.os.Build.DEVICE.toUpperCase(Locale.US);
		String model = android.os.Build.MODEL.toUpperCase(Locale.US);
		String product = android.os.Build.PRODUCT.toUpperCase(Locale.US);
		// Reset here so the flag is true only if this call selects a matching entry.
		isKnownDevice = false;

		// Try to find settings for DEVICE or MODEL or PRODUCT value
		ManagedLog.i(LOG_TAG, "initMySettings() Checking known devices for " + device + "...");
		// Lookup tries DEVICE, then MODEL, then PRODUCT, and stops at the first key that has any
		// entries. A hit on DEVICE therefore wins even if MODEL would match a different key. A
		// Guava multimap returns an empty collection for a missing key, so the isEmpty test
		// decides each step.
		Collection<DeviceDependentSettings> candidates = knownDevices.get(device);
		if(candidates!= null && !candidates.isEmpty()){
			ManagedLog.i(LOG_TAG, "initMySettings() " + device + " was found in known devices.");
		}
		else{
			ManagedLog.i(LOG_TAG, "initMySettings() " + device + " was not found in known devices.");
			ManagedLog.i(LOG_TAG, "initMySettings() Checking known devices for " + model + "...");
			candidates = knownDevices.get(model);
			if(candidates!= null && !candidates.isEmpty()){
				ManagedLog.i(LOG_TAG, "initMySettings() " + model + " was found in known devices.");
			}
			else{
				ManagedLog.i(LOG_TAG, "initMySettings() " + model + " was not found in known devices.");
				ManagedLog.i(LOG_TAG, "initMySettings() Checking known devices for " + product + "...");
				candidates = knownDevices.get(product);
				if(candidates!= null && !candidates.isEmpty()){
					ManagedLog.i(LOG_TAG, "initMySettings() " + product + " was found in known devices.");
				}
				else{
					ManagedLog.i(LOG_TAG, "initMySettings() " + product + " was not found in known devices.");
				}
			}
		}

		/*
		 * Parse candidates, check if minApiLevel is supported and check if the device is a known one
		 */

		if(candidates!= null && !candidates.isEmpty()) {
			// found settings, check for minApiLevel
			ManagedLog.i(LOG_TAG, "initMySettings() Checking candidate settings for device " + device + "...");
			// Selects among the candidates for one key. An entry qualifies only when
			// supportsApiLevel accepts its minimum API level, and among qualifying entries the one
			// with the strictly higher level replaces the current pick. Ties keep the earlier
			// entry, since the immutable multimap iterates in insertion order. Example on SDK_INT
			// 16 for a key with entries at levels L and 11 (L below 11): both qualify, and the
			// level-11 entry is chosen. On SDK_INT 10 the level-11 entry is rejected.
			DeviceDependentSettings settingsWithMatchingApiLevel = null;
			for (DeviceDependentSettings candidate : candidates) {
				if(DeviceInfo.supportsApiLevel(candidate.getMinApiLevel())) {
					ManagedLog.i(LOG_TAG, "initMySettings() Found a candidate who's min API level is supported.");
					if(settingsWithMatchingApiLevel != null) {
						if(candidate.getMinApiLevel() > settingsWithMatchingApiLevel.getMinApiLevel()) {
							ManagedLog.i(LOG_TAG, "initMySettings() New candidate's min API level " +
									candidate.getMinApiLevel() + " is higher than current candidates min API level " +
									settingsWithMatchingApiLevel + ", will use new candidate as settingsWithMatchingApiLevel.");
							settingsWithMatchingApiLevel = candidate; // larger min api level must override!
						}
						else {
							ManagedLog.i(LOG_TAG, "initMySettings() New candidate's min API level " +
									candidate.getMinApiLevel() + " is NOT higher than current candidates min API level " +
									settingsWithMatchingApiLevel + ", will keep current candidate as settingsWithMatchingApiLevel.");
						}
					}
					else {
						ManagedLog.i(LOG_TAG, "initMySettings() Using first candidate as settingsWithMatchingApiLevel.");
						settingsWithMatchingApiLevel = candidate; // first settings
					}
				}
				else {
					ManagedLog.i(LOG_TAG, "initMySettings() Found a candidate who's min API level (" +
							candidate.getMinApiLevel() + ") is NOT supported.");
				}
			}
			ManagedLog.i(LOG_TAG, "initMySettings() Finished checking candidates.");
			// Candidates existed but none met the API level, so defaults are used and
			// isKnownDevice stays false.
			if(settingsWithMatchingApiLevel == null) {
				// did not find any settings with a matching minApiLevel
				ManagedLog.i(LOG_TAG, "initMySettings() Did not find any settings with matching min API level. Will generate defaults.");
				mySettings = emptySettings;
			}
			else {
				ManagedLog.i(LOG_TAG, "initMySettings() Found settings with matching min API level " + settingsWithMatchingApiLevel.getMinApiLevel());
				mySettings = settingsWithMatchingApiLevel;
				isKnownDevice = true;
			}
			// Runs for both outcomes of the candidate search, so when every candidate was
			// rejected, model, maker and name come from emptySettings rather than staying at the
			// field initializers.
			this.model = mySettings.getModelId();
			maker = mySettings.getMaker();
			name = mySettings.getName();
		}
		else { // no settings
			// No key matched at all; model, maker and name keep their "unknown" initial values.
			ManagedLog.i(LOG_TAG, "initMySettings() No custom settings found for device " + device + ". Will generate defaults.");
			mySettings = emptySettings;
		}
	}

	/**
	 * Each frequency is read in its own try block so a failure on one file leaves only that field
	 * at 0 and does not skip the others or the ABI detection below.
	 */
	private void initCpu() {
		try {
			currentCpuFrequency = getCurrentCpuFrequency();
		}
		catch(Exception e) {
			ManagedLog.e(LOG_TAG, "initCpu() could not read current CPU Frequency: " + e.getMessage());
		}
		try {
			minCpuFrequency = getMinCpuFrequency();
		}
		catch(Exception e) {
			ManagedLog.e(LOG_TAG, "initCpu() could not read min CPU Frequency: " + e.getMessage());
		}
		try {
			maxCpuFrequency = getMaxCpuFrequency();
		}
		catch(Exception e) {
			ManagedLog.e(LOG_TAG, "initCpu() could not read max CPU Frequency: " + e.getMessage());
		}

		// CPU_ABI is read directly from API 4 and CPU_ABI2 from API 8. On older systems the same
		// values are fetched through the system-property helper, which yields "unknown" when the
		// lookup fails.
		if(supportsApiLevel(4 /*1.6*/)) {
			cpu = android.os.Build.CPU_ABI;
			ManagedLog.i(LOG_TAG, "initCpu() Detected cpu is " + cpu);
			if(DeviceInfo.supportsApiLevel(8 /*2.2*/)) {
				cpu2 = android.os.Build.CPU_ABI2;
				ManagedLog.i(LOG_TAG, "initCpu() Detected cpu2 is " + cpu2);
			} else {
				cpu2 = DeviceInfo.getSystemProperty("ro.product.cpu.abi2");
				ManagedLog.i(LOG_TAG, "initCpu() cpu2 is " + cpu2 + " by default.");
			}
		} else {
			cpu = DeviceInfo.getSystemProperty("ro.product.cpu.abi");
			cpu2 = DeviceInfo.getSystemProperty("ro.product.cpu.abi2");
			ManagedLog.i(LOG_TAG, "initCpu() cpu is " + cpu + " by default.");
			ManagedLog.i(LOG_TAG, "initCpu() cpu2 is " + cpu2 + " by default.");
		}
	}

	/**
	 * True when either ABI string equals "armeabi" exactly. For example, a primary "armeabi-v7a"
	 * with a secondary "armeabi" returns true, while "x86" with "unknown" returns false.
	 */
	public boolean isArchitectureSupported() {
		boolean ret = (cpu.equals("armeabi") || cpu2.equals("armeabi"));
		return ret;
	}

	public boolean isKnownDevice() {
		return isKnownDevice;
	}

	/**
	 * The cpufreq files hold kHz, so dividing by 1000 gives MHz. For example, 1200000 becomes
	 * 1200. Any read or parse failure propagates as an Exception for the caller to handle.
	 */
	public static int getCurrentCpuFrequency() throws Exception{
		int result = readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
		return result / 1000;
	}

	/**
	 * Same kHz-to-MHz conversion as getCurrentCpuFrequency, reading cpu0's hardware minimum
	 * instead of its current scaling value.
	 */
	public static int getMinCpuFrequency() throws Exception{
		int result = readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
		return result / 1000;
	}

	/**
	 * Feeds maxCpuFrequency, which alone decides the codec quality and complexity tier.
	 */
	public static int getMaxCpuFrequency() throws Exception{
		int result = readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		return result / 1000;
	}

	///////////////////////////////////////////////////////////
	// Internal Helpers
	/////////////////////////////////////////////////////////

	private static String getSystemProperty(String propName) {

		// Reads a property through the hidden platform class android.os.SystemProperties by
		// reflection, calling its get(String, String) method. The second argument is the default
		// returned when the property is unset. Both that default and the initial value of line are
		// "unknown", so callers get "unknown" whether the property is absent or reflection fails.
		String line = "unknown";
		try {
			Class systemProperties = Class.forName("android.os.SystemProperties");

			// Parameters Types
			@SuppressWarnings("rawtypes")
			Class[] paramTyp = new Class[2];
			paramTyp[0] = String.class;
			paramTyp[1] = String.class;

			// Parameters
			Object[] param = new Object[2];
			param[0] = propName;
			param[1] = "unknown";

			// Look up the hidden static getter and invoke it
			Method getter = systemProperties.getMethod("get", paramTyp);

			// For a static method, Method.invoke ignores its receiver argument, so passing the
			// Class object here has no effect on the call.
			line = (String) getter.invoke(systemProperties, param);
		}
		catch (Exception ex) {
			// Failures are logged and printed but not rethrown, which lets initCpu continue with
			// "unknown".
			ManagedLog.w(LOG_TAG, "getSystemProperty(%s) failed get property", propName);
			ex.printStackTrace();
		}

		return line;
	}

	/**
	 * Runs cat on the given path as a child process and parses its whole standard output as a
	 * decimal int. Any failure, whether starting the process, reading the output or a
	 * NumberFormatException from a non-numeric or empty output, is rethrown wrapped in a plain
	 * Exception.
	 */
	private static int readSystemFileAsInt(final String pSystemFile) throws Exception {
		try {
			final Process process = new ProcessBuilder(new String[] { "/system/bin/cat", pSystemFile }).start();

			final InputStream inputStream = process.getInputStream();

			final String content = DeviceInfo.readFully(inputStream);
			final int frequency = Integer.parseInt(content);
			return frequency;
		} catch (final Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Appends every line without separators, so a single-line file such as "1200000" yields
	 * exactly that text for parsing. Scanner strips the line terminators, but any other whitespace
	 * stays in the result. Closing the Scanner also closes the underlying stream.
	 */
	private static final String readFully(final InputStream pInputStream) throws IOException {
		final StringBuilder sb = new StringBuilder();
		final Scanner sc = new Scanner(pInputStream);
		while (sc.hasNextLine()) {
			sb.append(sc.nextLine());
		}
		String ret = sb.toString();
		sc.close();
		return ret;
	}

	/**
	 * Speaker and mic levels use separate try blocks so an entry that sets only one of them still
	 * applies it; the other keeps its 1f default.
	 */
	private void initSuggestedVolumeLevel() {
		try {
			float customSetting = mySettings.getSpeakerVolumeLevel();
			suggestedSpeakerVolumeLevel = customSetting;
		} catch (DeviceDependentSettings.DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initSuggestedSpeakerVolumeLevel() This device does not have a custom speaker volume level setting. Will generate with default logic.");
		}
		try {
			float customSetting = mySettings.getMicVolumeLevel();
			suggestedMicVolumeLevel = customSetting;
		} catch (DeviceDependentSettings.DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initSuggestedMicVolumeLevel() This device does not have a custom mic volume level setting. Will generate with default logic.");
		}
	}

	/**
	 * Chooses both values from one comparison. For example, a maximum of 1500 MHz yields quality 5
	 * and complexity 5, while 800 MHz, or 0 when the frequency could not be read, yields 3 and 3.
	 */
	private void initSuggestedCodecSettings() {
		if(maxCpuFrequency < HIGH_PERFORMANCE_CODEC_MIN_CPU_FREQUENCY){
			suggestedCodecQuality = SUGGESTED_CODEC_QUALITY_LOW_PERFORMANCE;
			suggestedSpeexComplexity = SUGGESTED_SPEEX_COMPLEXITY_LOW_PERFORMANCE;
		}
		else {
			suggestedCodecQuality = SUGGESTED_CODEC_QUALITY_HIGH_PERFORMANCE;
			suggestedSpeexComplexity = SUGGESTED_SPEEX_COMPLEXITY_HIGH_PERFORMANCE;
		}
		ManagedLog.i(LOG_TAG, "initSuggestedCodecSettings() suggestedCodecQuality = %s, suggestedSpeexComlpexity = %s", suggestedCodecQuality, suggestedSpeexComplexity);
	}

	/**
	 * An entry's AUDIO_ENGINE setting takes precedence; otherwise the engine comes from
	 * AGEphoneProfile.getDefaultAudioEngine().
	 */
	private void initSuggestedAudioEngine(){

		// Try to read custom value defined for this device
		try {
			AudioEngine customSetting = mySettings.getAudioEngine();
			suggestedAudioEngine = customSetting;
			ManagedLog.i(LOG_TAG, "initSuggestedAudioEngine() suggestedAudioEngine is " + suggestedAudioEngine +
					" because device " + mySettings.getModelId() +" specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initSuggestedAudioEngine() This device does not have a custom AudioEngine setting. Will generate with default logic.");

			// default logic as fallback
			suggestedAudioEngine = AGEphoneProfile.getDefaultAudioEngine();
		}
	}

	/**
	 * Without a per-device mode, systems below API 5 get MODE_IN_CALL and all newer ones get
	 * MODE_NORMAL.
	 */
	private void initSuggestedAudioMode(){
		// suggestedAudioMode
		// Try to read custom value defined for this device
		try {
			AudioManagerMode customSetting = mySettings.getAudioManagerMode();
			suggestedAudioManagerMode = customSetting;
			ManagedLog.i(LOG_TAG, "initSuggestedAudioMode() suggestedAudioManagerMode is " + suggestedAudioManagerMode +
					" because device " + mySettings.getModelId() +" specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initSuggestedAudioMode() This device does not have a custom AudioManagerMode setting. Will generate with default logic.");

			// default logic as fallback
			if(!supportsApiLevel(5 /*2.0*/)){
				suggestedAudioManagerMode = AudioManagerMode.MODE_IN_CALL;
				ManagedLog.i(LOG_TAG, "suggestedAudioMode is " + suggestedAudioManagerMode + " because device does not support API level 5");
			}
			else{
				suggestedAudioManagerMode = AudioManagerMode.MODE_NORMAL;
				ManagedLog.i(LOG_TAG, "suggestedAudioMode is " + suggestedAudioManagerMode + " because device's API level is >= 5");
			}
		}
	}

	/**
	 * Reads the same per-device AUDIO_MANAGER_MODE setting as initSuggestedAudioMode, and its
	 * fallback copies suggestedAudioManagerMode, so after construction both fields always hold the
	 * same value. That copy is why this step must run after initSuggestedAudioMode.
	 */
	private void initSuggestedAudioModeDuringSpeakerphone(){
		// suggestedAudioModeDuringSpeakerphone
		try {
			AudioManagerMode customSetting = mySettings.getAudioManagerMode();
			suggestedAudioManagerModeDuringSpeakerphone = customSetting;
			ManagedLog.i(LOG_TAG, "initSuggestedAudioModeDuringSpeakerphone() suggestedAudioManagerModeDuringSpeakerphone is " + suggestedAudioManagerModeDuringSpeakerphone +
					" because device " + mySettings.getModelId() +" specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initSuggestedAudioModeDuringSpeakerphone() This device does not have a custom AudioManagerModeDuringSpeakerphone setting. Will generate with default logic.");

			// default logic as fallback
			suggestedAudioManagerModeDuringSpeakerphone = suggestedAudioManagerMode;
			ManagedLog.i(LOG_TAG, "suggestedAudioModeDuringSpeakerphone is " + suggestedAudioManagerModeDuringSpeakerphone	+ " by default.");

		}

	}

	/**
	 * Without a per-device source, API 11 and above get VOICE_COMMUNICATION and older systems get
	 * DEFAULT.
	 */
	private void initSuggestedAudioSource(){

		// Try to read custom value defined for this device
		try {
			AudioSource customSetting = mySettings.getAudioSource();
			suggestedAudioSource = customSetting;
			ManagedLog.i(LOG_TAG, "initSuggestedAudioSource() suggestedAudioSource is " + suggestedAudioSource +
					" because device " + mySettings.getModelId() +" specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initSuggestedAudioSource() This device does not have a custom AudioSource setting. Will generate with default logic.");

			// default logic as fallback
			if(DeviceInfo.supportsApiLevel(11)) {
				suggestedAudioSource = AudioSource.VOICE_COMMUNICATION;
				ManagedLog.i(LOG_TAG, "suggestedAudioSource is " + suggestedAudioSource	+ " because device supports API level 11.");
			}
			else{
				suggestedAudioSource = AudioSource.DEFAULT;
				ManagedLog.i(LOG_TAG, "suggestedAudioSource is " + suggestedAudioSource	+ " because device does not support API level 11.");
			}
		}
	}

	/**
	 * Uses its own threshold: the OpenSL source falls back to VOICE_COMMUNICATION from API 14, and
	 * to DEFAULT below that.
	 */
	private void initSuggestedAudioSourceForOpenSl(){
		// Try to read custom value defined for this device
		try {
			AudioSourceForOpenSl customSetting = mySettings.getAudioSourceForOpenSl();
			suggestedAudioSourceForOpenSl = customSetting;
			ManagedLog.i(LOG_TAG, "initSuggestedAudioSourceForOpenSl() suggestedAudioSourceForOpenSl is " + suggestedAudioSourceForOpenSl +
					" because device " + mySettings.getModelId() +" specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initSuggestedAudioSourceForOpenSl() This device does not have a custom AudioSourceForOpenSl setting. Will generate with default logic.");

			// default logic as fallback
			if(DeviceInfo.supportsApiLevel(14)) {
				suggestedAudioSourceForOpenSl = AudioSourceForOpenSl.VOICE_COMMUNICATION;
				ManagedLog.i(LOG_TAG, "suggestedAudioSourceForOpenSl is " + suggestedAudioSourceForOpenSl	+ " because device supports API level 14.");
			}
			else{
				suggestedAudioSourceForOpenSl = AudioSourceForOpenSl.DEFAULT;
				ManagedLog.i(LOG_TAG, "suggestedAudioSourceForOpenSl is " + suggestedAudioSourceForOpenSl	+ " because device does not support API level 14.");
			}
		}
	}

	/**
	 * The fallback is a fixed VOICE_CALL regardless of API level; only an entry with an
	 * AUDIO_STREAM pair changes it.
	 */
	private void initSuggestedAudioStream(){

		// Try to read custom value defined for this device
		try {
			AudioStream customSetting = mySettings.getAudioStream();
			suggestedAudioStream = customSetting;
			ManagedLog.i(LOG_TAG, "initSuggestedAudioStream() suggestedAudioStream is " + suggestedAudioStream +
					" because device " + mySettings.getModelId() +" specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initSuggestedAudioStream() This device does not have a custom AudioStream setting. Will generate with default logic.");

			// default logic as fallback
			suggestedAudioStream = AudioStream.VOICE_CALL;
			ManagedLog.i(LOG_TAG, "suggestedAudioStream is " + suggestedAudioStream	+ " by default.");
		}
	}

	/**
	 * Without a per-device rate, API 4 and above use 16 kHz and older systems 8 kHz. Entries with
	 * SAMPLE_RATE pairs set 32 kHz instead.
	 */
	private void initSuggestedSampleRate(){

		// Try to read custom value defined for this device
		try {
			SampleRate customSetting = mySettings.getSampleRate();
			suggestedSampleRate = customSetting;
			ManagedLog.i(LOG_TAG, "initSuggestedSampleRate() suggestedSampleRate is " + suggestedSampleRate +
					" because device " + mySettings.getModelId() +" specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initSuggestedSampleRate() This device does not have a custom SampleRate setting. Will generate with default logic.");

			// default logic as fallback
			if(DeviceInfo.supportsApiLevel(/*1.6*/4)){
				suggestedSampleRate = SampleRate.RATE_16_KHZ;
				ManagedLog.i(LOG_TAG, "suggestedSampleRate is " + suggestedSampleRate + " because device does support API level 4");
			}
			else{
				suggestedSampleRate = SampleRate.RATE_8_KHZ;
				ManagedLog.i(LOG_TAG, "suggestedSampleRate is " + suggestedSampleRate + " because device does not support API level 4");
			}
		}
	}

	/**
	 * The per-device encoding is read first, but the probing loop below runs in every case and
	 * returns with the first format that gives a positive minimum buffer size. A per-device value
	 * therefore survives only when both formats are rejected. This probe depends on
	 * suggestedSampleRate already being set.
	 */
	private void initSuggestedAudioEncoding() {
		// Try to read custom value defined for this device
		try {
			suggestedAudioEncoding = mySettings.getAudioEncoding();
			ManagedLog.i(LOG_TAG, "initSuggestedAudioEncoding() suggestedAudioEncoding is " + suggestedAudioEncoding +
					" because device " + mySettings.getModelId() + " specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initSuggestedAudioEncoding() This device does not have a custom AudioEncoding setting. Will generate with default logic.");
		}
		// Use the first encoding the recorder accepts at the suggested sample rate
		for (AudioEncoding formatToTry : new AudioEncoding[]{AudioEncoding.PCM_16_BIT, AudioEncoding.PCM_8_BIT}) {
			// Probes mono input at the suggested rate, trying 16-bit before 8-bit. A result of
			// zero or below counts as unsupported. For example, at 16 kHz a positive size for
			// 16-bit ends the loop with PCM_16_BIT.
			int minAudioBufferSize = PrioritizedAudioRecord.getMinBufferSize(getSuggestedSampleRate().toInt(),
					AudioFormat.CHANNEL_IN_MONO, formatToTry.toInt());
			if (minAudioBufferSize > 0) {
				suggestedAudioEncoding = formatToTry;
				return;
			}
		}
		// Reached only when neither format is accepted; the error is reported through ErrorManager
		// and suggestedAudioEncoding keeps whatever value it held before the loop.
		ErrorManager.handleError(ErrorEventType.ERROR, LOG_TAG, "format not found");
	}

	/**
	 * The lint suppression covers the use of AcousticEchoCanceler, which is only reached behind
	 * the API 16 runtime check below.
	 */
	@SuppressLint("NewApi")
	private void initSuggestedEchoCancellationType() {

		// Try to read custom value defined for this device
		try {
			EchoCancellationType customSetting = mySettings.getEchoCancellationType();
			suggestedEchoCancellationType = customSetting;
			ManagedLog.i(LOG_TAG, "initSuggestedEchoCancellationType() suggestedEchoCancellationType is " + suggestedEchoCancellationType +
					" because device " + mySettings.getModelId() + " specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initSuggestedEchoCancelltationType() This device does not have a custom EchoCancellationType setting. Will generate with default logic.");

			// default logic as fallback
			if (DeviceInfo.supportsApiLevel(16/*4.1*/)) {
				try{
					if(AcousticEchoCanceler.isAvailable()){
						suggestedEchoCancellationType = EchoCancellationType.OFF;
					}
					else{
						suggestedEchoCancellationType = EchoCancellationType.WEBRTC;
					}
				}
				catch(Exception|OutOfMemoryError ex){
					suggestedEchoCancellationType = EchoCancellationType.WEBRTC;
				}
			}
			else{
				suggestedEchoCancellationType = EchoCancellationType.WEBRTC;
			}
			ManagedLog.i(LOG_TAG, "initSuggestedEchoCancellationType is " + suggestedEchoCancellationType	+ " by default.");
		}
	}

	/**
	 * Only entries with a DISABLE_SOUND_DEVICE_FOR_SPEAKER_ROUTING pair set this to true; every
	 * other device gets false.
	 */
	private void initSuggestedDisableSoundDeviceForSpeakerRouting(){
		// Try to read custom value defined for this device
		try {
			boolean customSetting = mySettings.getDisableSoundDeviceForSpeakerRouting();
			suggestedDisableSoundFeviceForSpeakerRouting = customSetting;
			ManagedLog.i(LOG_TAG, "initSuggestedDisableSoundDeviceForSpeakerRouting() suggestedDisableSoundFeviceForSpeakerRouting is " + suggestedDisableSoundFeviceForSpeakerRouting +
					" because device " + mySettings.getModelId() +" specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initSuggestedDisableSoundDeviceForSpeakerRouting() This device does not have a custom DisableSoundFeviceForSpeakerRouting setting. Will generate with default logic.");

			// default logic as fallback
			suggestedDisableSoundFeviceForSpeakerRouting = false;
			ManagedLog.i(LOG_TAG, "suggestedDisableSoundFeviceForSpeakerRouting is " + suggestedDisableSoundFeviceForSpeakerRouting	+ " by default.");
		}
	}

	/**
	 * No table entry carries a setting for this flag, so with the present table it resolves to
	 * false unless DeviceDependentSettings supplies the value some other way.
	 */
	private void initShouldNotPlaySoundEffectsDuringCalls(){
		// Try to read custom value defined for this device
		try {
			boolean customSetting = mySettings.getShouldNotPlaySoundEffectsDuringCalls();
			shouldNotPlaySoundEffectsDuringCalls = customSetting;
			ManagedLog.i(LOG_TAG, "initShouldNotPlaySoundEffectsDuringCalls() shouldNotPlaySoundEffectsDuringCalls is " + shouldNotPlaySoundEffectsDuringCalls +
					" because device " + mySettings.getModelId() +" specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initShouldNotPlaySoundEffectsDuringCalls() This device does not have a custom ShouldNotPlaySoundEffectsDuringCalls setting. Will generate with default logic.");

			// default logic as fallback
			shouldNotPlaySoundEffectsDuringCalls = false;
			ManagedLog.i(LOG_TAG, "initShouldNotPlaySoundEffectsDuringCalls is " + shouldNotPlaySoundEffectsDuringCalls	+ " by default.");
		}
	}

	/**
	 * True only for entries that carry a GENERATE_TONE_BEFORE_SWITCHING_AUDIO pair; all other
	 * devices fall back to false.
	 */
	private void initGenerateToneBeforeSwitchingAudioMode(){
		// Try to read custom value defined for this device
		try {
			boolean customSetting = mySettings.getGenerateToneBeforeSwitchingAudio();
			generateToneBeforeSwitchingAudioMode = customSetting;
			ManagedLog.i(LOG_TAG, "initGenerateToneBeforeSwitchingAudioMode() generateToneBeforeSwitchingAudioMode is " + generateToneBeforeSwitchingAudioMode +
					" because device " + mySettings.getModelId() +" specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initGenerateToneBeforeSwitchingAudioMode() This device does not have a custom GenerateToneBeforeSwitchingAudioMode setting. Will generate with default logic.");

			// default logic as fallback
			generateToneBeforeSwitchingAudioMode = false;
			ManagedLog.i(LOG_TAG, "generateToneBeforeSwitchingAudioMode is " + generateToneBeforeSwitchingAudioMode + " by default.");
		}
	}

	/**
	 * Set to true only by entries with a RESET_AUDIO_MODE_BEFORE_SWITCHING_AUDIO_MODE pair; the
	 * fallback is false.
	 */
	private void initResetAudioModeBeforeSwitchingAudioMode(){
		// Try to read custom value defined for this device
		try {
			boolean customSetting = mySettings.getResetAudioModeBeforeSwitchingAudioMode();
			resetAudioModeBeforeSwitchingAudioMode = customSetting;
			ManagedLog.i(LOG_TAG, "initResetAudioModeBeforeSwitchingAudioMode() resetAudioModeBeforeSwitchingAudioMode is " + resetAudioModeBeforeSwitchingAudioMode +
					" because device " + mySettings.getModelId() +" specified a custom setting.");
		} catch (DoesNotHaveThisSettingException e) {
			ManagedLog.i(LOG_TAG, "initResetAudioModeBeforeSwitchingAudioMode() This device does not have a custom ResetAudioModeBeforeSwitchingAudioMode setting. Will generate with default logic.");

			// default logic as fallback
			resetAudioModeBeforeSwitchingAudioMode = false;
			ManagedLog.i(LOG_TAG, "resetAudioModeBeforeSwitchingAudioMode is " + resetAudioModeBeforeSwitchingAudioMode + " by default.");
		}
	}

	/**
	 * Masks the screen-size bits out of the layout flags and compares them to SIZE_LARGE, so large
	 * and xlarge screens (3 and 4) count as tablets, while small and normal screens (1 and 2) do
	 * not.
	 */
	private void initIsTablet() {
		// get context
		Context context=ApplicationBase.getContext();
		// Check screen layout flag
		isTablet = (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/*
	 * Services / Helper Methods
	 */

	public static boolean supportsApiLevel(int apiLevel){
		// Inclusive comparison against the running SDK_INT. For example, on SDK_INT 19,
		// supportsApiLevel(19) is true and supportsApiLevel(21) is false.
		return (android.os.Build.VERSION.SDK_INT >= apiLevel);
	}

	/*
	 * Getters
	 */

	public String getModel(){
		// Returns the model id of the chosen entry, the model id of emptySettings when candidates
		// were all rejected, or "unknown" when no key matched.
		return model;
	}

	public String getMaker(){
		return maker;
	}

	public float getSuggestedSpeakerVolumeLevel() {
		return suggestedSpeakerVolumeLevel;
	}

	public float getSuggestedMicVolumeLevel() {
		return suggestedMicVolumeLevel;
	}

	public AudioEngine getSuggestedAudioEngine() {
		return suggestedAudioEngine;
	}

	public AudioManagerMode getSuggestedAudioManagerMode() {
		return suggestedAudioManagerMode;
	}

	/**
	 * Always equals getSuggestedAudioManagerMode after construction, because both init steps
	 * resolve from the same source.
	 */
	public AudioManagerMode getSuggestedAudioManagerModeDuringSpeakerphone() {
		return suggestedAudioManagerModeDuringSpeakerphone;
	}

	public AudioSource getSuggestedAudioSource() {
		return suggestedAudioSource;
	}

	public AudioSourceForOpenSl getSuggestedAudioSourceForOpenSl() {
		return suggestedAudioSourceForOpenSl;
	}

	public AudioStream getSuggestedAudioStream() {
		return suggestedAudioStream;
	}

	public SampleRate getSuggestedSampleRate() {
		return suggestedSampleRate;
	}

	public EchoCancellationType getSuggestedEchoCancellationType() {
		return suggestedEchoCancellationType;
	}

	public boolean getSuggestedDisableSoundFeviceForSpeakerRouting() {
		return suggestedDisableSoundFeviceForSpeakerRouting;
	}

	public boolean getShouldNotPlaySoundEffectsDuringCalls() {
		return shouldNotPlaySoundEffectsDuringCalls;
	}

	public int getSuggestedCodecQuality() {
		return suggestedCodecQuality;
	}

	/**
	 * Always 3, since no init step assigns this field.
	 */
	public int getSuggestedSpeexQuality() {
		return suggestedSpeexQuality;
	}

	public int getSuggestedSpeexComplexity() {
		return suggestedSpeexComplexity;
	}

	public boolean getGenerateToneBeforeSwitchingAudioMode() {
		return generateToneBeforeSwitchingAudioMode;
	}

	public boolean getResetAudioModeBeforeSwitchingAudioMode() {
		return resetAudioModeBeforeSwitchingAudioMode;
	}

	public AudioEncoding getSuggestedAudioEncoding() {
		return suggestedAudioEncoding;
	}

	public boolean isTablet() {
		return isTablet;
	}

	/*
	 * Print Methods
	 */

	@Override
	public String toString() {
		// Builds a multi-line dump of the identity, CPU values, build constants from
		// osInfoToString, and the resolved suggestions, for logging through printToLog.
		String result = "DeviceInfo(";
		result += "\nModel = " + this.model;
		result += "\nName = " + this.name;
		result += "\nMaker = " + this.maker;
		result += "\nisKnownDevice = " + this.isKnownDevice;
		result += "\nisTablet = " + this.isTablet;
		result += "\nCpu = " + this.cpu;
		result += "\ncurrentCpuFrequency = " + this.currentCpuFrequency;
		result += "\nminCpuFrequency = " + this.minCpuFrequency;
		result += "\nmaxCpuFrequency = " + this.maxCpuFrequency;
		result += "\n" + DeviceInfo.osInfoToString();
		result += "\nsuggestedAudioEngine = " + this.suggestedAudioEngine;
		result += "\nsuggestedAudioManagerMode = " + this.suggestedAudioManagerMode;
		result += "\nsuggestedAudioManagerModeDuringSpeakerphone = " + this.suggestedAudioManagerModeDuringSpeakerphone;
		result += "\nsuggestedAudioSource = " + this.suggestedAudioSource;
		result += "\nsuggestedAudioSourceForOpenSl = " + this.suggestedAudioSourceForOpenSl;
		result += "\nsuggestedAudioStream = " + this.suggestedAudioStream;
		result += "\nsuggestedSampleRate = " + this.suggestedSampleRate;
		result += "\nsuggestedEchoCancellationType = " + this.suggestedEchoCancellationType;
		result += "\nsuggestedDisableSoundFeviceForSpeakerRouting = " + this.suggestedDisableSoundFeviceForSpeakerRouting;
		result += "\nshouldNotPlaySoundEffectDuringCalls = " + this.shouldNotPlaySoundEffectsDuringCalls;
		result += "\nsuggestedCodecQuality = " + this.suggestedCodecQuality;
		result += "\nsuggestedSpeexQuality = " + this.suggestedSpeexQuality;
		result += "\nsuggestedSpeexComplexity = " + this.suggestedSpeexComplexity;
		result += "\ngenerateToneBeforeSwitchingAudioMode = " + this.generateToneBeforeSwitchingAudioMode;
		result += "\nresetAudioModeBeforeSwitchingAudioMode = " + this.resetAudioModeBeforeSwitchingAudioMode;
		result += "\nsuggestedAudioEncoding = " + this.suggestedAudioEncoding;
		result += "\n)";
		return result;
	}

	public void printToLog() {
		// Writes the whole toString dump as one info-level entry under the DeviceInfo tag.
		ManagedLog.i(LOG_TAG, toString());
	}

	@SuppressLint("InlinedApi")
	public static int getModeForSharedPreferences() {
		// MODE_PRIVATE is 0, and from API 11 (HONEYCOMB) the MODE_MULTI_PROCESS bit (4) is ORed
		// in, so the result is 4 on API 11 and above and 0 below. The lint suppression covers the
		// reference to that newer constant.
		int mode = Context.MODE_PRIVATE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode |= Context.MODE_MULTI_PROCESS;
		}
		return mode;
	}

}
