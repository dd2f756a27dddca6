package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Custom view using the Visualizer data to refresh the display.
 */
public class VisualizeView extends View {
    /**
     * Wraps the raw FFT buffer in its own type so each renderer's render overload can tell FFT
     * data apart from waveform data.
     */
    private static final String LOG_TAG = "VisualizeView";

    public class FFTData {
        public byte[] bytes;

        public FFTData(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * Object used to hold AudioData for the Visualizer renderer.
     */
    public class AudioData {
        public byte[] bytes;

        public AudioData(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * Renderers used for visualizing.
     */
    private Set<Renderer> mRenderers;

    /**
     * Audio visualizer.
     */
    private Visualizer visualizer = null;
    private byte[] mBytes;
    private byte[] mFFTBytes;
    private AudioData mAudioData = null;
    private FFTData mFftData = null;

    private Rect rect = new Rect();
    private Paint mFlashPaint = new Paint();
    private Paint mFadePaint = new Paint();
    private boolean mFlash;
    private Bitmap mCanvasBitmap;
    private Canvas mCanvas;
    private Matrix matrix;

    private boolean visualizerIsReady = false;

    /**
     * Default constructor.
     *
     * @param context Application context.
     * @param attrs   Attributes.
     */
    public VisualizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        init();
    }

    /**
     * Initialize the view.
     */
    private void init() {
        mBytes = null;
        mFFTBytes = null;
        mFlash = false;
        // Alpha 122 of 255, so a flash lays an almost half-opaque white over the current trail.
        mFlashPaint.setColor(Color.argb(122, 255, 255, 255));
        mFadePaint.setColor(Color.argb(238, 255, 255, 255));
        // MULTIPLY with white at alpha 238 scales every pixel's colour and alpha by 238/255 ≈ 0.93
        // per frame. Older strokes drop to about half after ten frames.
        mFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        mRenderers = new HashSet<>();
    }

    /**
     * Begin listening.
     */
    public void link(int sessionId) {
        // Shares the lock with release() so creating and tearing down the Visualizer never
        // interleave. visualizerIsReady stops a second Visualizer being created for a repeated
        // call.
        synchronized (this) {
            if (visualizerIsReady) {
                ManagedLog.w(LOG_TAG, "[VISUALIZER] link() already linked.");
                return;
            }

            ManagedLog.v(LOG_TAG, "[VISUALIZER] link() Creating Visualizer...");

            visualizer = new Visualizer(sessionId);
            // Visualizer only accepts a new capture size while disabled, so it is disabled before
            // the size is set.
            visualizer.setEnabled(false);
            // Index 1 of the range is the largest capture size the device supports.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                  int samplingRate) {
                    updateVisualizer(bytes);
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                             int samplingRate) {
                    updateVisualizerFFT(bytes);
                }
            };
            // Half the maximum rate (in milliHertz), asking for both waveform and FFT callbacks.
            visualizer.setDataCaptureListener(captureListener, Visualizer.getMaxCaptureRate() / 2,
                    true, true);
            visualizer.setEnabled(true);

            visualizerIsReady = true;
        }
    }

    /**
     * Remove all renderers.
     */
    public void clearRenderers() {
        mRenderers.clear();
    }

    /**
     * Stop listening and release the current visualizer.
     */
    public void release() {
        synchronized (this) {
            if (!visualizerIsReady) {
                ManagedLog.w(LOG_TAG, "[VISUALIZER] release() already released.");
                return;
            }

            ManagedLog.v(LOG_TAG, "[VISUALIZER] release() Disabling Visualizer...");
            // Detaches the listener before disabling so no further buffers reach this view.
            visualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate() / 2, true, true);
            visualizer.setEnabled(false);

            try {
                // Wait briefly before releasing the disabled visualizer
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ManagedLog.v(LOG_TAG, "[VISUALIZER] release() Releasing Visualizer...");
            // A released Visualizer cannot be reused. Clearing the field and flag lets a later
            // link() create a fresh one.
            visualizer.release();
            visualizer = null;
            visualizerIsReady = false;
        }
    }

    /**
     * Pass data to the visualizer. Typically this will be obtained from the
     * Android Visualizer.OnDataCaptureListener call back. See
     * {@link Visualizer.OnDataCaptureListener#onWaveFormDataCapture }
     *
     * @param bytes The bytes.
     */
    public void updateVisualizer(byte[] bytes) {
        // Only the latest buffer is kept. invalidate() schedules onDraw, which renders it.
        mBytes = bytes;
        mAudioData = new AudioData(mBytes);
        invalidate();
    }

    /**
     * Pass FFT data to the visualizer. Typically this will be obtained from the
     * Android Visualizer.OnDataCaptureListener call back. See
     * {@link Visualizer.OnDataCaptureListener#onFftDataCapture }
     *
     * @param bytes The bytes.
     */
    public void updateVisualizerFFT(byte[] bytes) {
        mFFTBytes = bytes;
        mFftData = new FFTData(mFFTBytes);
        invalidate();
    }

    /**
     * Add a custom renderer.
     *
     * @param renderer The renderer.
     */
    public void addRenderer(Renderer renderer) {
        // Null renderers are ignored. The set drops duplicates and does not fix the render order.
        if (renderer != null) {
            mRenderers.add(renderer);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        rect.set(0, 0, getWidth(), getHeight());

        // The offscreen bitmap is created once, from the first canvas's size, and keeps its
        // contents across frames so the fade can leave trails. Later size changes keep this first
        // bitmap.
        if (mCanvasBitmap == null) {
            mCanvasBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        }

        if (mCanvas == null) {
            mCanvas = new Canvas(mCanvasBitmap);
        }

        // The last buffer of each kind is drawn again every frame until a new one arrives.
        // Waveform renders come before FFT renders, all into the same bitmap.
        if (mBytes != null && mAudioData != null) {
            // Render all the renderers.
            for (Renderer r : mRenderers) {
                r.render(mCanvas, mAudioData, rect);
            }
        }

        if (mFFTBytes != null && mFftData != null) {
            // Render all the renderers.
            for (Renderer r : mRenderers) {
                r.render(mCanvas, mFftData, rect);
            }
        }

        // Fade out old contents
        mCanvas.drawPaint(mFadePaint);

        if (mFlash) {
            // Draw a flash over the canvas
            mFlash = false;
            mCanvas.drawPaint(mFlashPaint);
        }

        // matrix is never changed here, so the bitmap is copied unscaled at the origin.
        canvas.drawBitmap(mCanvasBitmap, matrix, null);
    }
}
