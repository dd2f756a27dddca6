/*
 * Draws one buffer of waveform bytes per call as connected line segments, scaled into the given
 * rectangle. The hue is kept across calls when colour cycling is on. FFT data falls through to the
 * base class and draws nothing.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the waveform as a line across the view. A loud buffer is drawn with the flash paint;
 * with cycleColor the line paint slowly changes its hue.
 */
public class LineRenderer extends Renderer {

	/** Peak amplitude (of 128) above which a buffer is drawn with the flash paint. */
	private static final int FLASH_AMPLITUDE = 100;

	private final Paint paint;
	private final Paint flashPaint;
	private final boolean cycleColor;
	private float hue = 0f;

	public LineRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
		this.paint = paint;
		this.flashPaint = flashPaint;
		this.cycleColor = cycleColor;
	}

	@Override
	protected void onRender(Canvas canvas, VisualizeView.AudioData data, Rect rect) {
		byte[] bytes = data.bytes;
		// One segment needs at least two samples; with fewer, nothing is drawn and the hue does
		// not advance.
		if (bytes == null || bytes.length < 2) {
			return;
		}

		if (cycleColor) {
			// Moves one degree per drawn buffer and wraps at 360, keeping the paint's own alpha.
			hue = (hue + 1f) % 360f;
			paint.setColor(Color.HSVToColor(Color.alpha(paint.getColor()), new float[] { hue, 1f, 1f }));
		}

		// The waveform bytes are unsigned 8 bit samples around 128.
		int peak = 0;
		// Four coordinates per segment, one segment for each pair of neighbouring samples; a
		// 1024-byte buffer gives 1023 segments and 4092 floats.
		float[] points = new float[(bytes.length - 1) * 4];
		for (int i = 0; i < bytes.length - 1; i++) {
			int sample = (bytes[i] & 0xFF) - 128;
			int nextSample = (bytes[i + 1] & 0xFF) - 128;
			peak = Math.max(peak, Math.abs(sample));
			points[i * 4] = rect.left + rect.width() * i / (float) (bytes.length - 1);
			// Maps a sample around the vertical middle: -128 gives rect.bottom, 0 gives the
			// middle, and 127 lands just below rect.top.
			points[i * 4 + 1] = rect.top + rect.height() / 2f - sample * (rect.height() / 2f) / 128f;
			points[i * 4 + 2] = rect.left + rect.width() * (i + 1) / (float) (bytes.length - 1);
			points[i * 4 + 3] = rect.top + rect.height() / 2f - nextSample * (rect.height() / 2f) / 128f;
		}

		// A peak over 100 switches the whole buffer to the flash paint; for example a byte of 230
		// (sample 102) or 26 (sample -102) does this.
		canvas.drawLines(points, peak > FLASH_AMPLITUDE ? flashPaint : paint);
	}
}
