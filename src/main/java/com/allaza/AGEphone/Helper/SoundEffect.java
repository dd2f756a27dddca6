package com.allaza.AGEphone.Helper;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.allaza.AGEphone.Service.ServiceAudioManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Wraps one MediaPlayer loaded from a raw resource, a file or an asset. Every constructor loads
 * the player and tries to prepare it; dispose() releases it.
 */
public class SoundEffect implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener {

	private static final String LOG_TAG = SoundEffect.class.getName();

	/**
	 * Extra attempts after the first failed start: play() calls start() at most 1 + 3 = 4 times,
	 * rebuilding the player before each retry.
	 */
	private static final int RETRY_COUNT = 3;

	public static final int PLAY_ENDLESS = 0;

	public static final String NAME_KNOCKING = "Knocking";
	public static final String NAME_DEFAULT_RINGTONE_0 = "DefaultRingTone0";
	public static final String NAME_DEFAULT_RINGTONE_1 = "DefaultRingTone1";
	public static final String NAME_DEFAULT_RINGTONE_2 = "DefaultRingTone2";
	public static final String NAME_DEFAULT_RINGTONE_3 = "DefaultRingTone3";
	public static final String NAME_DEFAULT_RINGTONE_4 = "DefaultRingTone4";
	public static final String NAME_DEFAULT_RINGTONE_5 = "DefaultRingTone5";

	public static final String NAME_RINGBACK_TONE = "RingbackTone";
	public static final String NAME_PROGRESS_TONE = "ProgressTone";
	public static final String NAME_BUSY_TONE = "BusyTone";
	public static final String NAME_HANGUP_TONE = "HangupTone";
	public static final String NAME_LOCAL_HOLD_MUSIC = "LocalHoldMusic";
	public static final String NAME_REMOTE_HOLD_MUSIC = "RemoteHoldMusic";

	private MediaPlayer mediaPlayer = null;
	private OnSoundEffectPlaybackStoppedListener listener = null;
	private final Context context;
	private final String name;
	private final SoundEffectType soundEffectType;
	private final StreamType streamType;
	private final int resourceId;
	/**
	 * Marks "no raw resource", so initialize() looks at the file and then the asset instead.
	 */
	private static final int INVALID_RESOURCE_ID = -1;
	private final String asset;
	private final File file;

	public static enum SoundEffectType {STATE_SOUND, EVENT_SOUND}

	public static enum StreamType {MUSIC, RINGTONE, VOICE, DTMF, NOTIFICATION, ALARM, SYSTEM}

	/**
	 * an interface to listen for finish of playback
	 * 
	 */
	public interface OnSoundEffectPlaybackStoppedListener {
		void onPlaybackStopped();
	}

	/**
	 * converts an stream type to an int
	 * 
	 * @param streamType
	 *            a stream type
	 * @return an int representing this stream type
	 */
	public static int streamTypeToInt(StreamType streamType) {
		// The numbering must match streamTypeFromInt() so that values round-trip, e.g. ALARM -> 5
		// -> ALARM. A null argument throws NullPointerException from the switch.
		int streamTypeAsInt = 0;
		switch (streamType) {
		case MUSIC:
			streamTypeAsInt = 0;
			break;
		case RINGTONE:
			streamTypeAsInt = 1;
			break;
		case VOICE:
			streamTypeAsInt = 2;
			break;
		case DTMF:
			streamTypeAsInt = 3;
			break;
		case NOTIFICATION:
			streamTypeAsInt = 4;
			break;
		case ALARM:
			streamTypeAsInt = 5;
			break;
		case SYSTEM:
			streamTypeAsInt = 6;
			break;
		default:
			break;
		}

		return streamTypeAsInt;
	}

	/**
	 * converts an int to a stream type
	 * 
	 * @param streamTypeAsInt
	 *            an int representing a stream type
	 * @return the corresponding stream type
	 */
	public static StreamType streamTypeFromInt(int streamTypeAsInt) {
		// Values outside 0..6 fall back to MUSIC with a warning, e.g. 7 -> MUSIC.
		StreamType streamType = StreamType.MUSIC;
		switch (streamTypeAsInt) {
		case 0:
			streamType = StreamType.MUSIC;
			break;
		case 1:
			streamType = StreamType.RINGTONE;
			break;
		case 2:
			streamType = StreamType.VOICE;
			break;
		case 3:
			streamType = StreamType.DTMF;
			break;
		case 4:
			streamType = StreamType.NOTIFICATION;
			break;
		case 5:
			streamType = StreamType.ALARM;
			break;
		case 6:
			streamType = StreamType.SYSTEM;
			break;
		default:
			ManagedLog
					.w(LOG_TAG, "streamTypeFromInt() Invalid value, using default route");
		}

		return streamType;
	}

	/**
	 * converts an stream type to an androidStreamType
	 * 
	 * @param streamType
	 *            a stream type
	 * @return a corresponding AudioManager.STREAM_* type
	 */
	public static int streamTypeToAndroidType(StreamType streamType) {
		// A null argument throws NullPointerException from the switch.
		int androidStreamType = 0;
		switch (streamType) {
		case MUSIC:
			androidStreamType = AudioManager.STREAM_MUSIC;
			break;
		case RINGTONE:
			androidStreamType = AudioManager.STREAM_RING;
			break;
		case VOICE:
			androidStreamType = AudioManager.STREAM_VOICE_CALL;
			break;
		case DTMF:
			androidStreamType = AudioManager.STREAM_DTMF;
			break;
		case NOTIFICATION:
			androidStreamType = AudioManager.STREAM_NOTIFICATION;
			break;
		case ALARM:
			androidStreamType = AudioManager.STREAM_ALARM;
			break;
		case SYSTEM:
			androidStreamType = AudioManager.STREAM_SYSTEM;
			break;
		default:
			break;
		}

		return androidStreamType;
	}

	/**
	 * Constructor of SoundEffect based on a resource file.
	 * 
	 * @param context
	 *            the context this SoundEffect belongs to, must not be
	 *            <code>null</code>
	 * @param name
	 *            the name of this SoundEffect
	 * @param resourceId
	 *            the resource id of the file containing this SoundEffect,
	 *            typically R.raw.filename
	 * @param streamType
	 *            the stream type of this SoundEffect
	 * @param soundEffectType
	 *            the type of this SoundEffect
	 * @throws NullPointerException
	 *             if context is <code>null</code>
	 * @throws SoundEffectException
	 *             if the SoundEffect could otherwise not be created
	 */
	public SoundEffect(Context context, String name, int resourceId,
			StreamType streamType, SoundEffectType soundEffectType)
			throws NullPointerException {
		// Only context is checked here; name may be null.
		if (context == null) {
			throw new NullPointerException();
		}

		this.context = context;
		this.name = name;
		// Neither asset nor file is consulted for this instance, because initialize() tries
		// resourceId first.
		this.asset = "";
		this.resourceId = resourceId;
		this.streamType = streamType;
		this.soundEffectType = soundEffectType;
		this.file = null;
		listener = null;

		initialize();
	}

	/**
	 * Constructor of an SoundEffect based on a file on an external storage,
	 * e.g., SD-Card
	 * 
	 * @param context
	 *            the context this SoundEffect belongs to
	 * @param name
	 *            the name of this SoundEffect
	 * @param file
	 *            the {@link java.io.File File} with the SoundEffect
	 * @param streamType
	 *            the stream type of this SoundEffect
	 * @param soundEffectType
	 *            the type of this SoundEffect
	 * @throws SoundEffectException
	 *             if the SoundEffect could not be created
	 */
	public SoundEffect(Context context, String name, File file,
			StreamType streamType, SoundEffectType soundEffectType) {
		this.context = context;
		this.name = name;
		this.asset = "";
		this.resourceId = INVALID_RESOURCE_ID;
		this.file = file;
		this.streamType = streamType;
		this.soundEffectType = soundEffectType;
		listener = null;

		initialize();
	}

	/**
	 * Constructor of a SoundEffect based on an asset file.
	 * 
	 * @param context
	 *            the context this SoundEffect belongs to, must not be <code>
	 *            		null</code>
	 * @param name
	 *            the name of this SoundEffect
	 * @param asset
	 *            the location of the assets file containing this SoundEffect,
	 *            e.g., assets/filename
	 * @param streamType
	 *            the stream type of this SoundEffect
	 * @param soundEffectType
	 *            the type of this SoundEffect
	 * @throws NullPointerException
	 *             if any of the parameters context, name, asset are
	 *             <code>null</code>
	 * @throws SoundEffectException
	 *             if the SoundEffect could otherwise not be created
	 */
	public SoundEffect(Context context, String name, String asset,
			StreamType streamType, SoundEffectType soundEffectType)
			throws NullPointerException {
		if (context == null || name == null || asset == null) {
			throw new NullPointerException();
		}

		this.context = context;
		this.name = name;
		this.asset = asset;
		this.resourceId = INVALID_RESOURCE_ID;
		this.streamType = streamType;
		this.soundEffectType = soundEffectType;
		this.file = null;
		listener = null;

		initialize();
	}

	/**
	 * helper function to only have one place where the MediaPlayer is actually
	 * created and set up
	 */
	private void initialize() {
		// Releases any previous player first, so recover() can run this again without leaking the
		// old native player.
		dispose();

		// Sources are tried in a fixed order: resource id, then file, then asset. Only the first
		// one that is set is loaded.
		ManagedLog.v(LOG_TAG, "initialize() Initializing SoundEffect " + name);

		// A null streamType throws NullPointerException here, before any player exists. None of
		// the constructors checks it.
		int androidStreamType = streamTypeToAndroidType(streamType);		

		/** initialize the sound effect from resources, a file or assets */
		if (resourceId != INVALID_RESOURCE_ID) {
			ManagedLog.v(LOG_TAG, "initialize() Loading SoundEffect " + name
					+ " from resources.");
			loadFromResources();
		} else if (file != null){
			try{
				// Any failure while opening the file or setting the data source ends construction
				// with SoundEffectException.
				loadFromFile();
			} catch (Exception e){
				ManagedLog.d(LOG_TAG, "initialize() Cound not load SoundEffect " + name
						+ " from file.");
				e.printStackTrace();
				// This is thrown from methods without a throws clause, so SoundEffectException is
				// unchecked, and every constructor can end with it.
				throw new SoundEffectException();
			}
		} else if (asset != null) {
			ManagedLog.v(LOG_TAG, "initialize() Loading SoundEffect " + name
					+ " from assets.");
			try {
				loadFromAssets();
			} catch (IOException e) {
				ManagedLog.e(LOG_TAG, "initialize() Could not load SoundEffect "
						+ name + " from assets.");
				e.printStackTrace();
				throw new SoundEffectException();
			}
		} else {
			ManagedLog
					.e(LOG_TAG, "initialize() SoundEffect " + name + " is neither "
							+ "a valid resource nor an asset.");
			throw new SoundEffectException();
		}

		/** set max volume for the sound effect */
		float maxVolume = ServiceAudioManager.getMaxVolume(androidStreamType);

		/** set the listeners for this MediaPlayer */
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);

		// The stream type has to be set before prepare() for it to take effect.
		mediaPlayer.setAudioStreamType(androidStreamType);
		mediaPlayer.setVolume(maxVolume, maxVolume);

		// Synchronous prepare. A failure is only logged, so construction still succeeds with a
		// player that may be unprepared; play() may then fail and rebuild it through recover().
		try {
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			ManagedLog.w(LOG_TAG, "initialize() Could not prepare SoundEffect "
					+ name);
		} catch (IOException e) {
			ManagedLog.w(LOG_TAG, "initialize() Could not prepare SoundEffect "
					+ name);

			e.printStackTrace();
		}
	}

	/**
	 * Sets the listener for playback stopped events while playing this
	 * SoundEffect.
	 * 
	 * @param listener
	 *            the listener, may be <code>null</code> for no listener
	 */
	public void setOnSoundEffectPlaybackStoppedListener(
			OnSoundEffectPlaybackStoppedListener listener) {
		this.listener = listener;
	}

	/**
	 * Load the SoundEffect from an android ressource file.
	 */
	private void loadFromResources() {
		AssetFileDescriptor audioAssetFileDescriptor = context.getResources()
				.openRawResourceFd(resourceId);
		loadFromAssetFileDescriptor(audioAssetFileDescriptor);
	}

	/**
	 * Load the SoundEffect from an asset file.
	 * 
	 * @throws IOException
	 *             if the asset could not be opened
	 */
	private void loadFromAssets() throws IOException {
		AssetFileDescriptor audioAssetFileDescriptor = context.getAssets()
				.openFd(asset);
		loadFromAssetFileDescriptor(audioAssetFileDescriptor);
	}

	/**
	 * Load the SoundEffect from an external file.
	 * @throws IOException
	 *             if the file could not be opened or used as data source
	 */
	private void loadFromFile() throws IOException {
		ManagedLog.d(LOG_TAG, "loadFromfile() file path: %s", file.getPath());
		// The stream is closed as soon as setDataSource() returns; the player keeps its own
		// descriptor.
		FileInputStream fileInputStream = new FileInputStream(file);
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			mediaPlayer.setDataSource(fileInputStream.getFD());
		} finally {
			fileInputStream.close();
		}
	}

	/**
	 * Load the SoundEffect from an AssetFileDescriptor.
	 * 
	 * @param assetFileDescriptor
	 *            an AssetFileDescriptor, must not be <code>null</code>
	 * @throws NullPointerException
	 *             if assetFileDescriptor is <code>null</code>
	 */
	private void loadFromAssetFileDescriptor(
			AssetFileDescriptor assetFileDescriptor) throws NullPointerException,
			SoundEffectException {
		if (assetFileDescriptor == null) {
			throw new NullPointerException();
		}

		mediaPlayer = new MediaPlayer();
		mediaPlayer.reset();
		try {
			// The offset and length are required because the descriptor covers the whole package
			// file and the sound is only a slice of it.
			mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
					assetFileDescriptor.getStartOffset(),
					assetFileDescriptor.getLength());
		} catch (IllegalArgumentException e) {
			ManagedLog.w(LOG_TAG,
					"loadFromAssetFileDescriptor() Could not setDataSource() for "
							+ name);
			throw new SoundEffectException();
		} catch (IllegalStateException e) {
			ManagedLog.w(LOG_TAG,
					"loadFromAssetFileDescriptor() Could not setDataSource() for "
							+ name);
			throw new SoundEffectException();
		} catch (IOException e) {
			ManagedLog.w(LOG_TAG,
					"loadFromAssetFileDescriptor() Could not setDataSource() for "
							+ name);
			throw new SoundEffectException();
		} finally {
			try {
				// The descriptor is closed on every path, since the player no longer needs it
				// after setDataSource(). A failed close is only logged.
				assetFileDescriptor.close();
			} catch (IOException e) {
				ManagedLog.w(LOG_TAG,
						"loadFromAssetFileDescriptor() Could not cloase file descriptor for "
								+ name);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Releases the MediaPlayer resources of this SoundEffect.
	 */
	public void dispose() {
		// Idempotent: a second call finds null and does nothing. After this the instance cannot
		// play again, because play() and stop() return early on null and never rebuild the player.
		if (mediaPlayer != null) {
			ManagedLog.v(LOG_TAG, "dispose() Disposing SoundEffect " + name);
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Start/resume the playback of this SoundEffect.
	 * 
	 * @param isLooped
	 *            toggles looping of the SoundEffect
	 * @throws SoundEffectException
	 *             if the SoundEffect could not be reinitialized while retrying
	 */
	public void play(boolean isLooped) throws SoundEffectException {
		playAndRetry(isLooped, SoundEffect.RETRY_COUNT);
	}

	/**
	 * Start/resume the playback of this SoundEffect. If playing the effect is
	 * not possible this method recovers this instance and tries to play it
	 * again.
	 * 
	 * @param isLooped
	 *            toggles looping of the SoundEffect
	 * @param retry
	 *            the count of retries before giving up
	 */
	private void playAndRetry(boolean isLooped, int retry) {
		if (mediaPlayer == null) {
			ManagedLog.e(LOG_TAG, "playAndRetry() no MediaPlayer for " + name);
			return;
		}

		try {
			mediaPlayer.setLooping(isLooped);
			mediaPlayer.start();

			ManagedLog.v(LOG_TAG, "playAndRetry() Playing SoundEffect " + name
					+ ", isPlaying = " + mediaPlayer.isPlaying());
		} catch (Exception e) {
			// retry counts down once per rebuild, e.g. 3 -> 2 -> 1 -> 0. At 0 the failure is only
			// logged, and play() returns without throwing.
			if (retry <= 0) {
				ManagedLog.v(LOG_TAG, "playAndRetry() retry limit reached for "
						+ name);
			} else {
				--retry;

				ManagedLog
						.v(LOG_TAG, "playAndRetry() Could not play SoundEffect "
								+ name + ", trying to recover... (" + retry
								+ " retries left)");

				// Recursion depth is bounded by RETRY_COUNT. A SoundEffectException raised while
				// rebuilding escapes play().
				recoverAndPlay(isLooped, retry);
			}
		}
	}

	/**
	 * Recovers this instance by calling recover and then again tries to start
	 * the playback.
	 * 
	 * @param isLooped
	 *            toggles looping of the SoundEffect
	 * @param retry
	 *            the count of retries left
	 */
	private void recoverAndPlay(boolean isLooped, int retry) {
		// The player is replaced here, so any MediaPlayer obtained earlier from getSoundPlayer()
		// has already been released.
		recover();
		playAndRetry(isLooped, retry);
	}

	/**
	 * tries to recover from a bad state of the SoundEffect is not able to be
	 * played again. This method will dispose and again initialize this instance
	 */
	private void recover() {
		dispose();
		initialize();
	}

	/**
	 * Stops the playback of this SoundEffect.
	 */
	public void stop() {
		if (mediaPlayer == null) {
			ManagedLog.e(LOG_TAG, "stop() no MediaPlayer for " + name);
			return;
		}

		// A player that is not playing, including a paused one, is left as it is, and the listener
		// is not called.
		if (!mediaPlayer.isPlaying()) {
			ManagedLog
					.v(LOG_TAG, "stop() SoundEffect " + name + " is not playing.");
			return;
		}

		ManagedLog.v(LOG_TAG, "stop() Stopping SoundEffect " + name);

		try {
			// After stop() the player must be prepared again before it can start. The seek rewinds
			// it so the next play() begins from the start.
			mediaPlayer.stop();
		} catch (IllegalStateException e) {
			ManagedLog.w(LOG_TAG, "stop() Could not stop SoundEffect " + name
					+ ", trying to recover...");
			e.printStackTrace();

			// Each recover() replaces the player, and the following steps run on the new one. A
			// SoundEffectException from the rebuild escapes stop().
			recover();
		}

		try {
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			ManagedLog.w(LOG_TAG, "stop() Could not prepare SoundEffect " + name
					+ ", trying to recover...");
			e.printStackTrace();

			recover();
		} catch (IOException e) {
			ManagedLog.w(LOG_TAG, "stop() Could not prepare SoundEffect " + name
					+ ", trying to recover...");
			e.printStackTrace();

			recover();
		}

		try {
			mediaPlayer.seekTo(0);
		} catch (IllegalStateException e) {
			ManagedLog.w(LOG_TAG, "stop() Could not seek SoundEffect " + name
					+ ", trying to recover...");
			e.printStackTrace();

			recover();
		}

		/** call the stopped event for exactly one time */
		if (listener != null) {
			listener.onPlaybackStopped();
		}
	}

	/**
	 * @return the name of this SoundEffect
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the soundEffectType of this SoundEffect
	 */
	public SoundEffectType getSoundEffectType() {
		return soundEffectType;
	}

	public int getSoundDuration() {
		// Requires a live player; after dispose() this throws NullPointerException.
		return mediaPlayer.getDuration();
	}
	
	public MediaPlayer getSoundPlayer() {
		// The returned player is released by dispose() and replaced whenever recover() runs, so it
		// should not be kept.
		return mediaPlayer;
	}
	
	/** --- listener impementation --- */

	/**
	 * Implements the
	 * {@link MediaPlayer.OnErrorListener#onError(MediaPlayer, int, int) MediaPlayer
	 * .OnErrorListener#onError} callback.
	 * 
	 * @param mediaPlayer
	 *            the associated MediaPlayer
	 * @param type
	 *            the type of error
	 * @param extra
	 *            extra information about this error, if available, otherwise -1
	 * @return <code>false</code>
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int type, int extra) {
		ManagedLog.v(LOG_TAG, "onError() " + name + ", type = " + type
				+ ", extra = " + extra);
		// Returning false leaves the error unhandled, so the MediaPlayer goes on to call
		// onCompletion(), which notifies the listener.
		return false;
	}

	/**
	 * Implements the
	 * {@link MediaPlayer.OnInfoListener#onInfo(MediaPlayer, int, int) MediaPlayer
	 * .OnInfoListener#onInfo} callback.
	 * 
	 * @param mediaPlayer
	 *            the associated MediaPlayer
	 * @param type
	 *            the type of info
	 * @param extra
	 *            extra information about this info, if available, otherwise -1
	 * @return <code>false</code>
	 */
	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int type, int extra) {
		ManagedLog.v(LOG_TAG, "onInfo() " + name + ", type = "
				+ mediaInfoToString(type) + ", extra = " + extra);
		// Returning false: the info is only logged, not handled.
		return false;
	}

	/**
	 * Returns a human readable description of a MediaInfo value.
	 * 
	 * @param mediaInfo
	 *            A MediaInfo value
	 * @return A human readable string
	 */
	static String mediaInfoToString(int mediaInfo) {
		String result;
		switch (mediaInfo) {
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			result = MEDIA_INFO_BAD_INTERLEAVING_STRING;
			break;
		case MEDIA_INFO_BUFFERING_END:
			result = MEDIA_INFO_BUFFERING_END_STRING;
			break;
		case MEDIA_INFO_BUFFERING_START:
			result = MEDIA_INFO_BUFFERING_START_STRING;
			break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			result = MEDIA_INFO_METADATA_UPDATE_STRING;
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			result = MEDIA_INFO_NOT_SEEKABLE_STRING;
			break;
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			result = MEDIA_INFO_UNKNOWN_STRING;
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			result = MEDIA_INFO_VIDEO_TRACK_LAGGING_STRING;
			break;
		default:
			// For example, 999 yields "Unknown MediaInfo (999)".
			result = "Unknown MediaInfo (" + mediaInfo + ")";
		}

		return result;
	}

	private static final String MEDIA_INFO_BAD_INTERLEAVING_STRING = "MEDIA_INFO_BAD_INTERLEAVING";
	private static final String MEDIA_INFO_BUFFERING_END_STRING = "MEDIA_INFO_BUFFERING_END";
	private static final String MEDIA_INFO_BUFFERING_START_STRING = "MEDIA_INFO_BUFFERING_START";
	private static final String MEDIA_INFO_METADATA_UPDATE_STRING = "MEDIA_INFO_METADATA_UPDATE";
	private static final String MEDIA_INFO_NOT_SEEKABLE_STRING = "MEDIA_INFO_NOT_SEEKABLE";
	private static final String MEDIA_INFO_UNKNOWN_STRING = "MEDIA_INFO_UNKNOWN";
	private static final String MEDIA_INFO_VIDEO_TRACK_LAGGING_STRING = "MEDIA_INFO_VIDEO_TRACK_LAGGING";

	/**
	 * Local copies of the framework's buffering info codes, used as case labels in
	 * mediaInfoToString().
	 */
	private static final int MEDIA_INFO_BUFFERING_END = 702;
	private static final int MEDIA_INFO_BUFFERING_START = 701;

	/**
	 * Implements the
	 * {@link MediaPlayer.OnSeekCompleteListener#onSeekComplete(android.media
	 * .MediaPlayer) MediaPlayer .OnSeekCompleteListener#onSeekComplete} callback.
	 * 
	 * @param mediaPlayer
	 *            the associated MediaPlayer
	 */
	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		ManagedLog.v(LOG_TAG, "onSeekComplete() " + name);
	}

	/**
	 * Implements the
	 * {@link MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 * MediaPlayer .OnPreparedListener#onPrepared} callback.
	 * 
	 * @param mediaPlayer
	 *            the associated MediaPlayer
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		ManagedLog.v(LOG_TAG, "onPrepared() " + name);
	}

	/**
	 * Implements the
	 * {@link MediaPlayer.OnCompletionListener#onCompletion(android.media
	 * .MediaPlayer) MediaPlayer .OnCompletionListener#onCompletion} callback.
	 * 
	 * @param mediaPlayer
	 *            the associated MediaPlayer
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// This is not called for a looping player, so a looped sound notifies the listener only
		// through stop().
		ManagedLog.v(LOG_TAG, "onCompletion() " + name);

		if (listener != null) {
			listener.onPlaybackStopped();
		}
	}

	/**
	 * Implements the
	 * {@link MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate(android
	 * .media.MediaPlayer, int) MediaPlayer
	 * .OnBufferingUpdateListener#onBufferingUpdate} callback.
	 * 
	 * @param mediaPlayer
	 *            the associated MediaPlayer
	 * @param percent
	 *            the percentage of the file that has been buffered
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		ManagedLog.v(LOG_TAG, "onBufferingUpdate() " + name + ", percent = "
				+ percent);
	}
}
