/*
 * Android view that records, plays back and resets an answering machine announcement. Recording
 * starts and stops through commands sent by the service connector, and the result comes back
 * through setIsRecording or onRecordingError. Playback uses a SoundEffect for either the recorded
 * file in the writable settings path or a locale-chosen default, and it ends through
 * onPlaybackStopped. A HandlerBasedTimer ticking every 20 ms shares startTime and endTime with the
 * state setters to show elapsed time and a progress bar. setParentActivity must have been called
 * before any button state change, because each of those also updates the parent's reset menu item.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.allaza.AGEphone.Activity.AnsweringMachineRecorder;
import com.allaza.AGEphone.Activity.SipSettings.CurrentGeneralSettings;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomImageButton;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.HandlerBasedTimer;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.OnHandlerBasedTimerUpdatedListener;
import com.allaza.AGEphone.Helper.SoundEffect;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class AnsweringMachineRecorderView extends CustomLinearLayout
		implements
			OnHandlerBasedTimerUpdatedListener,
			SoundEffect.OnSoundEffectPlaybackStoppedListener {

	private final static String LOG_TAG = "AnsweringMachineRecorderView";

	/**
	 * The start-recording command is given this name, and the same name is appended to the
	 * writable file path to test for and play the recording.
	 */
	public final static String ANSWERING_MACHINE_FILE = "answering_machine_announce.wav";

	/**
	 * Recording progress reaches 100 percent at this many seconds, for example 15 s elapsed shows
	 * 50.
	 */
	private final static int RECORDING_LIMIT_IN_SEC = 30;

	/**
	 * Timer period, which also sets how often the duration text and progress bar refresh.
	 */
	private final static int UPDATE_DURATION_INTERVAL_IN_MS = 20;

	/**
	 * The elapsed time shown is endTime minus startTime; both are reset when recording or playback
	 * starts, and each timer tick moves endTime forward.
	 */
	private HandlerBasedTimer clockTimer = null;
	private java.util.Date startTime = new java.util.Date();
	private java.util.Date endTime = new java.util.Date();

	private CustomTextView statusText = null;
	private CustomTextView duration = null;
	private CustomTextView currentFile = null;
	private CustomImageButton recordButton = null;
	private CustomImageButton playButton = null;
	private ProgressBar durationProceed = null;

	private SoundEffect defaultAnnounce = null;
	/**
	 * Stays null until the first playback of a recording, and each later playback replaces it with
	 * a new instance.
	 */
	private SoundEffect recordedAnnounce = null;

	private boolean isRecording = false;
	private boolean isPlaying = false;
	/**
	 * Set when the user presses record, cleared on stop, play or dispose; setIsRecording(true,
	 * ...) is ignored while it is false.
	 */
	private boolean userDidRequestRecording = false;

	private AnsweringMachineRecorder activity = null;

	public AnsweringMachineRecorderView(Context context) {
		super(context);
		initialize(context);
	}

	public AnsweringMachineRecorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * Only creates the non-view parts: the default announce, with this view as its stop listener,
	 * and the timer. The child views are looked up later in onFinishInflate.
	 */
	protected void initialize(Context context) {
		isRecording = false;
		isPlaying = false;
		userDidRequestRecording = false;

		defaultAnnounce = new SoundEffect(context, "defaultAnnounce",
				AnsweringMachineRecorderView
						.getLocalizedDefaultAnsweringMachineAnnounceFileName(),
				SoundEffect.StreamType.VOICE, SoundEffect.SoundEffectType.EVENT_SOUND);
		defaultAnnounce.setOnSoundEffectPlaybackStoppedListener(this);

		clockTimer = new HandlerBasedTimer(UPDATE_DURATION_INTERVAL_IN_MS);
		clockTimer.setOnHandlerBasedTimerListener(this);
	}

	public void setParentActivity(AnsweringMachineRecorder activity) {
		this.activity = activity;
	}

	protected boolean getIsRecording() {
		return isRecording;
	}

	protected boolean getIsPlaying() {
		return isPlaying;
	}

	protected SoundEffect getRecordedAnnounce() {
		return recordedAnnounce;
	}

	protected SoundEffect getDefaultAnnounce() {
		return defaultAnnounce;
	}

	/**
	 * Detaches the parent and the timer first, then sends stop commands for any recording or
	 * playback in progress and releases the default announce, leaving defaultAnnounce null.
	 */
	public void dispose() {
		activity = null;

		clockTimer.stop();
		clockTimer.setOnHandlerBasedTimerListener(null);

		if (isRecording) {
			ManagedLog.i(LOG_TAG, "dispose() Will stop recording...");
			// Cleared so that a later setIsRecording(true, ...) from the service is ignored.
			userDidRequestRecording = false;
			GlobalClassAccess
					.getServiceConnector()
					.sendSipManagerCommandSoundStopRecordingWaveFile();
		}

		if (isPlaying) {
			ManagedLog.i(LOG_TAG, "dispose() Will stop playback...");
			GlobalClassAccess.getServiceConnector()
					.sendSipManagerCommandSoundStopPlayingWaveFile();
			if (recordedAnnounce != null) {
				// The listener is removed before stopping, so a stop callback cannot reach
				// onPlaybackStopped, whose enableAllButtons would use the parent that was just set
				// to null.
				recordedAnnounce.setOnSoundEffectPlaybackStoppedListener(null);
				stopRecordAnsweringMachineAnnounce();
			}
		}

		if (defaultAnnounce != null) {
			defaultAnnounce.setOnSoundEffectPlaybackStoppedListener(null);
			defaultAnnounce.dispose();
			defaultAnnounce = null;
		}
	}

	/**
	 * setIsRecording(false, -1) writes the "stopped" status, so the error text must be set after
	 * it to stay visible.
	 */
	public void onRecordingError() {
		ManagedLog.i(LOG_TAG, "onRecordingError()");

		setIsRecording(false, -1);

		String status = StringFormatter
				.getString(R.string.answering_machine_message_recording_error);
		statusText.setText(status);
	}

	/**
	 * audioSessionId is only logged. Starting leaves only the record button enabled, now shown as
	 * stop, and restarts the clock from zero. Stopping halts the clock but keeps the last elapsed
	 * time on screen, enables all buttons, and refreshes the file label because the recording may
	 * have just created the file.
	 */
	public void setIsRecording(boolean isRecording, int audioSessionId) {
		ManagedLog.i(LOG_TAG, "setIsRecording() isRecording = " + isRecording
				+ ", audioSessionId = " + audioSessionId);

		// A recording start that the user did not ask for is ignored.
		if (isRecording && userDidRequestRecording == false)
			ManagedLog.i(LOG_TAG, "setIsRecording() skipped because user did not request recording");
		else {
			this.isRecording = isRecording;

			String status = "";
			if (isRecording) {
				status = StringFormatter
						.getString(R.string.answering_machine_message_recording);

				enableOnlyRecordButton();

				recordButton.setImageResource(R.drawable.stop_button);

				// start clock here
				clockTimer.start();
				// Both are set to now so that the duration shown starts at zero.
				startTime = new Date();
				endTime = new Date();
			} else {
				status = StringFormatter
						.getString(R.string.answering_machine_message_stopped);

				// stop clock here
				clockTimer.stop();

				recordButton.setImageResource(R.drawable.icon_recording);

				enableAllButtons();
			}
			statusText.setText(status);

			updateDuration();

			updateCurrentFile();
		}
	}

	/**
	 * Playback counterpart of setIsRecording, with no guard on a user request; the play helpers
	 * call it after play() succeeds, and onPlaybackStopped calls it with false.
	 */
	public void setIsPlaying(boolean isPlaying) {
		ManagedLog.i(LOG_TAG, "setIsPlaying() isPlaying = " + isPlaying);

		this.isPlaying = isPlaying;

		String status = "";

		if (isPlaying) {
			status += StringFormatter
					.getString(R.string.answering_machine_message_playing);

			enableOnlyPlayButton();

			playButton.setImageResource(R.drawable.stop_button);

			// start clock here
			startTime = new Date();
			endTime = new Date();
			clockTimer.start();
		} else {
			status += StringFormatter
					.getString(R.string.answering_machine_message_stopped);

			// stop clock here
			clockTimer.stop();
			playButton.setImageResource(R.drawable.icon_action_button_unhold);

			enableAllButtons();
		}

		statusText.setText(status);

		updateCurrentFile();
		updateDuration();
	}

	private void updateDuration() {
		long duration = (endTime.getTime() - startTime.getTime());
		String durationText = StringFormatter.formatDuration(duration);
		this.duration.setText(durationText);
	}

	/**
	 * Shows the recording label whenever the file exists at the writable path, otherwise the
	 * default announce label.
	 */
	private void updateCurrentFile() {
		if (FileUtils.doesFileExist(getCustomAnsweringMachineAnnounceFileFullPath()))
			this.currentFile
					.setText(getContext()
							.getResources()
							.getString(
									R.string.answering_machine_message_recording_data));
		else
			this.currentFile
					.setText(getContext()
							.getResources()
							.getString(
									R.string.answering_machine_message_default_announce));
	}

	/**
	 * These four helpers enable the parent's reset menu item only in enableAllButtons, so reset is
	 * offered only when nothing is recording or playing.
	 */
	public void disableAllButtons() {
		ManagedLog.i(LOG_TAG, "disableAllButtons()");

		recordButton.setEnabled(false);
		playButton.setEnabled(false);
		activity.setEnabledResetMenuItem(false);
	}

	public void enableAllButtons() {
		ManagedLog.i(LOG_TAG, "enableAllButtons()");

		recordButton.setEnabled(true);
		playButton.setEnabled(true);
		activity.setEnabledResetMenuItem(true);
	}

	public void enableOnlyRecordButton() {
		ManagedLog.i(LOG_TAG, "enableOnlyRecordButton()");

		recordButton.setEnabled(true);
		playButton.setEnabled(false);
		activity.setEnabledResetMenuItem(false);
	}

	public void enableOnlyPlayButton() {
		ManagedLog.i(LOG_TAG, "enableOnlyPlayButton()");

		recordButton.setEnabled(false);
		playButton.setEnabled(true);
		activity.setEnabledResetMenuItem(false);
	}

	/**
	 * Both buttons start disabled and stay so until enableAllButtons runs.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		statusText = (CustomTextView) UserInterface
				.findSubViewWithAssertion(this,
						R.id.AnsweringMachineRecorderStatusText);
		duration = (CustomTextView) UserInterface
				.findSubViewWithAssertion(this,
						R.id.AnsweringMachineRecorderDuration);
		currentFile = (CustomTextView) UserInterface
				.findSubViewWithAssertion(this,
						R.id.AnsweringMachineRecorderCurrentFile);

		// Safe to call before the buttons are found because it only touches currentFile.
		updateCurrentFile();

		durationProceed = (ProgressBar) UserInterface
				.findSubViewWithAssertion(this,
						R.id.AnsweringMachineRecorderDurationProceed);

		recordButton = (CustomImageButton) UserInterface
				.findSubViewWithAssertion(this,
						R.id.AnsweringMachineRecorderRecordButton);
		recordButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRecordButtonClicked();
			}
		});

		playButton = (CustomImageButton) UserInterface
				.findSubViewWithAssertion(this,
						R.id.AnsweringMachineRecorderPlayButton);
		playButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayButtonClicked();
			}

		});

		recordButton.setEnabled(false);
		playButton.setEnabled(false);

		String status = StringFormatter
				.getString(R.string.answering_machine_message_stopped);
		statusText.setText(status);

		updateDuration();
	}

	/**
	 * Toggle handler that is ignored while playing. Starting disables every button until the
	 * service answers through setIsRecording or onRecordingError. The stop branch is also taken
	 * when a start was requested but not yet confirmed, because the start test needs both flags
	 * false.
	 */
	protected void onRecordButtonClicked() {
		if (this.isPlaying == false) {
			ManagedLog
					.d(LOG_TAG,
							"onRecordButtonClicked() [RECORD_BUTTON] We're NOT playing.");
			if (this.isRecording == false && userDidRequestRecording == false) {
				ManagedLog
						.d(LOG_TAG,
								"onRecordButtonClicked() [RECORD_BUTTON] We're NOT recording. Will start recording...");
				
				userDidRequestRecording = true;

				disableAllButtons();

				GlobalClassAccess
						.getServiceConnector()
						.sendSipManagerCommandSoundStartRecordingWaveFile(
								ANSWERING_MACHINE_FILE);
			} else {
				ManagedLog
						.d(LOG_TAG,
								"onRecordButtonClicked() [RECORD_BUTTON] We're recording. Will stop recording...");

				userDidRequestRecording = false;
				
				GlobalClassAccess
						.getServiceConnector()
						.sendSipManagerCommandSoundStopRecordingWaveFile();
			}

		} else {
			ManagedLog
					.d(LOG_TAG,
							"onRecordButtonClicked() [RECORD_BUTTON] We're playing. Nothing to do.");
		}
	}

	/**
	 * Ignored while recording. While playing, it stops whichever announce is active, chosen by
	 * whether the recording file exists now, and the state change then comes through
	 * onPlaybackStopped. Otherwise it plays the recording if present, else the default announce.
	 */
	protected void onPlayButtonClicked() {
		this.durationProceed.setProgress(0);

		if (isRecording == false) {
			if (isPlaying == true) {
				this.userDidRequestRecording = false;

				boolean usingDefaultAnnounce = false;
				if (FileUtils.doesFileExist(getCustomAnsweringMachineAnnounceFileFullPath()))
					usingDefaultAnnounce = false;
				else
					usingDefaultAnnounce = true;

				if (usingDefaultAnnounce == false) {
					ManagedLog
							.i(LOG_TAG,
									"onPlayButtonClicked() Will stop custom announce.");
					stopRecordAnsweringMachineAnnounce();
				} else {
					ManagedLog
							.i(LOG_TAG,
									"onPlayButtonClicked() Will stop default announce.");
					stopDefaultAnsweringMachineAnnounce();
				}

			} else {
				this.userDidRequestRecording = false;

				disableAllButtons();

				// Now try to play the sound preferably from the recording
				boolean usingCustomAnnounce = false;
				if (FileUtils.doesFileExist(getCustomAnsweringMachineAnnounceFileFullPath()))
					usingCustomAnnounce = true;
				else
					usingCustomAnnounce = false;

				boolean couldPlaySound = false;

				if (usingCustomAnnounce == true) {
					ManagedLog
							.i(LOG_TAG,
									"onPlayButtonClicked() Will play custom announce.");
					couldPlaySound = playRecordAnsweringMachineAnnounce();
				} else {
					ManagedLog
							.i(LOG_TAG,
									"onPlayButtonClicked() Will play default announce.");
					couldPlaySound = playDefaultAnsweringMachineAnnounce();
				}

				// A failed play never reached setIsPlaying(true), so the buttons disabled above
				// are re-enabled here.
				if (couldPlaySound == false) {
					ManagedLog.e(LOG_TAG,
							"onPlayButtonClicked() Could not play sound");
					enableAllButtons();
				}
			}
		}
	}

	/**
	 * Offered only when idle. The try covers only building and showing the dialog; the delete in
	 * onConfirm runs later, outside it.
	 */
	public void onResetButtonClicked() {
		if (isPlaying == false && isRecording == false) {

			try {

				String confirmationTitle = StringFormatter
						.getString(R.string.answering_machine_recorder_reset_confirmation_title);

				String confirmationMessage = StringFormatter
						.getString(R.string.answering_machine_recorder_reset_confirmation_message);

				ConfirmatonDialog confirmationBox = new ConfirmatonDialog(
						confirmationTitle,
						confirmationMessage,
						new ConfirmatonDialog.ConfirmatonDialogListener() {
							@Override
							public void onConfirm() {
								FileUtils
										.deleteFile(getCustomAnsweringMachineAnnounceFileFullPath());

								// Makes the elapsed time zero for the next updateDuration, for
								// example at the next tick.
								endTime = startTime;

								updateCurrentFile();
							}
						});
				
				confirmationBox.show(activity);
			} catch (Exception exception) {
				ManagedLog
						.e(LOG_TAG,
								"onResetButtonClicked() Could not delete answering machine announce: "
										+ exception.getMessage());
			}
		}
	}

	/**
	 * The path is rebuilt from the settings on every call; if that throws, the error is logged and
	 * an empty string is returned.
	 */
	protected String getCustomAnsweringMachineAnnounceFileFullPath() {
		String result = "";

		try {
			CurrentGeneralSettings currentGeneralSettings = new CurrentGeneralSettings(
					ApplicationBase.getSettingsAccessor());
			result = FileUtils.appendToPath(
					currentGeneralSettings.getWriteableFilePath(),
					ANSWERING_MACHINE_FILE);
		} catch (Exception exception) {
			ManagedLog.e(LOG_TAG,
					"getCustomAnsweringMachineAnnounceFileFullPath() Error: "
							+ exception.getMessage());
		}

		return result;
	}

	/**
	 * Returns false only if play or setIsPlaying throws.
	 */
	private boolean playDefaultAnsweringMachineAnnounce() {
		boolean result = true;

		try {
			defaultAnnounce.play(false);
			this.setIsPlaying(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Builds a new SoundEffect from the recorded file using the main activity's display context.
	 * It returns false when the main activity is not valid or when any step throws.
	 */
	private boolean playRecordAnsweringMachineAnnounce() {
		boolean result = false;

		if (GlobalClassAccess.getMainActivity().isValid() == false) {
			// Nothing to do.
		} else {
			try {
				Context context = GlobalClassAccess.getMainActivity()
						.getDisplayContext();

				recordedAnnounce = new SoundEffect(
						context,
						"recordAnnounce",
						new File(getCustomAnsweringMachineAnnounceFileFullPath()),
						SoundEffect.StreamType.VOICE, SoundEffect.SoundEffectType.EVENT_SOUND);

				recordedAnnounce.setOnSoundEffectPlaybackStoppedListener(this);

				recordedAnnounce.play(false);

				this.setIsPlaying(true);

				result = true;
			} catch (Exception exception) {
				ManagedLog
						.w(LOG_TAG,
								"playRecordAnsweringMachineAnnounce() Could not play recorded announce: "
										+ exception.getMessage());
			}
		}

		return result;
	}

	public void stopDefaultAnsweringMachineAnnounce() {
		try {
			this.defaultAnnounce.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void stopRecordAnsweringMachineAnnounce() {
		if (this.recordedAnnounce != null) {

			try {
				this.recordedAnnounce.stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Uses exact locale equality, so "de" and "de_DE" get German, but "de_AT" falls back to
	 * English.
	 */
	public static String getLocalizedDefaultAnsweringMachineAnnounceFileName() {
		String localizedAnnounce = "answering_machine_announce_english.wav.mp3";
		if (Locale.getDefault().equals(Locale.JAPAN)
				|| Locale.getDefault().equals(Locale.JAPANESE)) {
			localizedAnnounce = "answering_machine_announce_japanese.wav.mp3";
		} else if (Locale.getDefault().equals(Locale.GERMAN)
				|| Locale.getDefault().equals(Locale.GERMANY)) {
			localizedAnnounce = "answering_machine_announce_german.wav.mp3";
		}

		return localizedAnnounce;
	}

	/**
	 * Each 20 ms tick moves endTime forward and refreshes the text. During playback, progress is
	 * elapsed time over sound length, for example 2000 ms of 8000 gives 25, and it is set to 100
	 * once elapsed time reaches the length. During recording, progress is elapsed time over 30000
	 * ms, for example 15000 gives 50.
	 */
	@Override
	public void onHandlerBasedTimerUpdated(HandlerBasedTimer timer) {
		endTime = new Date();

		updateDuration();

		if (this.isRecording == false && this.isPlaying == true) {
			// get the sound file with record or default
			if (FileUtils.doesFileExist(getCustomAnsweringMachineAnnounceFileFullPath())) {
				long duration = endTime.getTime() - startTime.getTime();
				float rate = ((float) duration / (float) recordedAnnounce
						.getSoundDuration()) * 100;

				if (recordedAnnounce.getSoundDuration() > duration) {
					durationProceed.setProgress((int) rate);
				} else {
					durationProceed.setProgress(100);
				}
			} else {
				long duration = endTime.getTime() - startTime.getTime();
				float rate = ((float) duration /
					(float) defaultAnnounce.getSoundDuration()) * 100;

				if (defaultAnnounce.getSoundDuration() > duration) {
					durationProceed.setProgress((int) rate);
				} else {
					durationProceed.setProgress(100);
				}
			}
		} else if (this.isRecording == true && this.isPlaying == false) {
			// Current duration
			long duration = (endTime.getTime() - startTime.getTime());
			// Limit in ms
			float limit = RECORDING_LIMIT_IN_SEC * 1000;
			// Progress percentage

			float percentage = duration / limit;
			float progress = (percentage * 100);

			durationProceed.setProgress((int) progress);
		}
	}

	/**
	 * Registered on both the default and the recorded announce, so it ends either playback; the
	 * bar is filled before the state is reset.
	 */
	@Override
	public void onPlaybackStopped() {
		ManagedLog
				.i(LOG_TAG,
						"onPlaybackStopped() Playback of default announce stopped.");

		this.durationProceed.setProgress(100);

		this.setIsPlaying(false);
	}
}
