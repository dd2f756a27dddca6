/*
 * Subclass of the recorder view that adds a waveform display while an announcement plays. It hooks
 * the playback state changes so that a VisualizeView is linked to the audio session of the playing
 * SoundEffect and drawn with a line renderer, and released when playback ends. The isStarted flag,
 * read and written under the view's own monitor, makes repeated start or stop calls only log a
 * warning.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.allaza.AGEphone.Helper.FileUtils;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.SoundEffect;
import com.allaza.AGEphoneLibraryBase.R;

public class AnsweringMachineRecorderViewV9 extends
		AnsweringMachineRecorderView {

	private final static String LOG_TAG = "AnsweringMachineRecorderViewV9";

	private VisualizeView visualizeView = null;

	/**
	 * True between a successful link in startVisualizeView and the release in stopVisualizeView.
	 */
	boolean isStarted = false;

	public AnsweringMachineRecorderViewV9(Context context) {
		super(context);
		super.initialize(context);
	}

	public AnsweringMachineRecorderViewV9(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.initialize(context);
	}

	/**
	 * The visualizer is started or stopped before the base class updates flags, buttons and clock.
	 */
	@Override
	public void setIsPlaying(boolean isPlaying) {
		if (isPlaying) {
			ManagedLog.v(LOG_TAG,"[VISUALIZER] setIsPlaying() Starting VisualizeView...");
			startVisualizeView();
		} else {
			ManagedLog.v(LOG_TAG,"[VISUALIZER] setIsPlaying() Stopping VisualizeView...");
			stopVisualizeView();
		}

		super.setIsPlaying(isPlaying);
	}

	/**
	 * Runs after the base handler; whenever that handler leaves playback flagged as active, the
	 * visualizer is released here.
	 */
	@Override
	protected void onPlayButtonClicked() {
		super.onPlayButtonClicked();

		if (this.getIsRecording() == false && this.getIsPlaying() == true) {
			ManagedLog.v(LOG_TAG,"[VISUALIZER] onPlayButtonClicked() Stopping VisualizeView...");
			stopVisualizeView();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		ManagedLog.v(LOG_TAG,"[VISUALIZER] onFinishInflate() loading VisualizeView...");
		this.visualizeView = (VisualizeView) UserInterface
				.findSubViewWithAssertion(this,
						R.id.AnsweringMachineRecorderVisualizeView);
	}

	/**
	 * Picks the sound with the same file-existence test the base class uses for playback, links
	 * the view to that player's audio session id and adds the line renderer.
	 */
	private void startVisualizeView() {
		synchronized (this) {

			if (isStarted) {
				ManagedLog.w(LOG_TAG,"[VISUALIZER] startVisualizeView() Already started.");
			} else {
				SoundEffect soundFile = null;

				ManagedLog.v(LOG_TAG,"[VISUALIZER] startVisualizeView() Retrieving current sound file...");
				if (FileUtils.doesFileExist(getCustomAnsweringMachineAnnounceFileFullPath())) {
					soundFile = this.getRecordedAnnounce();
				} else {
					soundFile = this.getDefaultAnnounce();
				}

				ManagedLog.v(LOG_TAG,"[VISUALIZER] startVisualizeView() Linking VisualizeView...");
				this.visualizeView.link(soundFile.getSoundPlayer()
						.getAudioSessionId());
				addLineRenderer();

				isStarted = true;
			}
		}
	}

	/**
	 * Release and clearRenderers each have their own try, so a failure in one still lets the other
	 * run and the flag reset.
	 */
	private void stopVisualizeView() {
		synchronized (this) {

			if (isStarted == false) {
				ManagedLog.w(LOG_TAG,"[VISUALIZER] stopVisualizeView() Not started.");
			} else {
				ManagedLog.v(LOG_TAG,"[VISUALIZER] stopVisualizeView() Releasing VisualizeView...");
				try {
					this.visualizeView.release();
				} catch (Exception ex) {
					ManagedLog.w(LOG_TAG,"[VISUALIZER] stopVisualizeView() Could not release VisualizeView: "
									+ ex.getMessage());
				}

				ManagedLog.v(LOG_TAG,"[VISUALIZER] stopVisualizeView() Clearing Renderers...");
				try {
					this.visualizeView.clearRenderers();
				} catch (Exception ex) {
					ManagedLog.w(LOG_TAG,"[VISUALIZER] stopVisualizeView() Could not clear renderers: "
							+ ex.getMessage());
				}

				isStarted = false;
			}
		}
	}

	// Methods for adding renderers to visualizer
	private void addLineRenderer() {
		ManagedLog.v(LOG_TAG,"[VISUALIZER] addLineRenderer() Adding line renderer...");

		// Thin, semi-transparent blue paint for the line and thicker, mostly opaque white paint
		// for the flash variant.
		Paint linePaint = new Paint();
		linePaint.setStrokeWidth(1.0f);
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.argb(88, 0, 128, 255));

		Paint lineFlashPaint = new Paint();
		lineFlashPaint.setStrokeWidth(5f);
		lineFlashPaint.setAntiAlias(true);
		lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));

		LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint,
				true);

		this.visualizeView.addRenderer(lineRenderer);
	}

}
