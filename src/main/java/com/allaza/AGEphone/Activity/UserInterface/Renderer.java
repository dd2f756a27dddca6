/*
 * Sends each public render call to a protected hook that does nothing by default, so a subclass
 * overrides only the hook for the data kind it draws.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws the data captured by a VisualizeView. A renderer draws waveform data, FFT data or both;
 * the kind it does not draw is left alone.
 */
public abstract class Renderer {

	public void render(Canvas canvas, VisualizeView.AudioData data, Rect rect) {
		onRender(canvas, data, rect);
	}

	public void render(Canvas canvas, VisualizeView.FFTData data, Rect rect) {
		onRender(canvas, data, rect);
	}

	protected void onRender(Canvas canvas, VisualizeView.AudioData data, Rect rect) {
	}

	protected void onRender(Canvas canvas, VisualizeView.FFTData data, Rect rect) {
	}
}
