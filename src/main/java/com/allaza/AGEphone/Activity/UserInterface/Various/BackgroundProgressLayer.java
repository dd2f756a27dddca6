package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphoneLibraryBase.R;

import java.lang.ref.WeakReference;

/**
 * This class represents a layer that can be shown on top of the normal user interface layer to display important
 * application status information during processing. The layer can be disabled again by the "hide" method or by a
 * timeout given to the "show" method. It blocks all touches on controls in the normal user interface layer.
 * 
 */
public class BackgroundProgressLayer extends RelativeLayout implements View.OnTouchListener, View.OnClickListener,
    View.OnLongClickListener {

  /**
   * Use this listener if you'd like to listen for {@link BackgroundProgressLayer#hide()} calls.
   * 
   */
  public interface OnBackgroundProgressLayerHideListener {
    /**
     * Called if a BackgroundProgressLayer got hidden by calling {@link BackgroundProgressLayer#hide()} while it was
     * not already gone.
     */
    public void onBackgroundProgressLayerHide();
  }

  // Null value for timeout in "show" method
  public static final int NO_TIMEOUT = -1;

  /**
   * Both fades last 500 ms. They are only built in high performance mode, so in other modes these
   * durations are never used.
   */
  private static final int FADEIN_DURATION = 500;
  private static final int FADEOUT_DURATION = 500;

  private static final String LOG_TAG = "BackgroundProgressLayer";

  private View progressIndicator = null;

  private AlphaAnimation fadeInAnimation;
  private AlphaAnimation fadeOutAnimation;

  /**
   * Last requested visibility. While a fade-out runs, the view itself is still VISIBLE and only
   * this field already holds GONE, so it can differ from getVisibility().
   */
  private int targetVisibility;

  /**
   * Held weakly so the layer does not keep the listener alive. Once the listener has been
   * collected, hide() skips the notification.
   */
  private WeakReference<OnBackgroundProgressLayerHideListener> listener = null;

  // Runnable that gets executed if the BackgroundProgressLayer is displayed for specific amount of
  // time
  private final Handler timeoutHandler = new Handler();

  private Runnable timeoutRunnable = new Runnable() {
    @Override
    public void run() {
      // Goes through hide(), so a timeout notifies the hide listener just like a manual hide.
      hide();
    }
  };

  /**
   * Constructor of <code>BackgroundProgressLayer</code>, delegates actual work to base {@link RelativeLayout}
   * 
   * @param context
   *          Context The context with which the {@link BackgroundProgressLayer} should be constructed
   */
  public BackgroundProgressLayer(Context context) {
    super(context);
  }

  /**
   * Constructor of <code>BackgroundProgressLayer</code>, delegates actual work to base {@link RelativeLayout}
   * 
   * @param context
   *          Context The context with which the {@link BackgroundProgressLayer} should be constructed
   * @param attrs
   *          The attributes which should be used in order to construct the {@link BackgroundProgressLayer}
   */
  public BackgroundProgressLayer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onFinishInflate() {
    // intercept all touches
    setOnTouchListener(this);
    // Taking touches and clicks on the layer itself keeps them from reaching the controls
    // underneath.
    setOnClickListener(this);

    // Get ProgressIndicator view
    progressIndicator =
        UserInterface.findSubViewWithAssertion(this, R.id.ProgressLayerProgressIndicator);

    // Set up animations for layer
    if (SipTypes.PerformanceMode.readCurrentPerformanceMode() == SipTypes.PerformanceMode.HIGH_PERFORMANCE) {
      // Animations exist only in high performance mode. Elsewhere both stay null and every
      // visibility change takes effect at once, which is why every use below checks for null.
      fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
      fadeInAnimation.setDuration(BackgroundProgressLayer.FADEIN_DURATION);
      fadeInAnimation.setRepeatCount(0);

      fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
      fadeOutAnimation.setDuration(BackgroundProgressLayer.FADEOUT_DURATION);
      fadeOutAnimation.setRepeatCount(0);

      // register for events, use the "SuperClass" function or else the changing layer wont be notified about
      // himself although thats a simple framework intention
      fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          // nothing to do
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
          // nothing to do
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // The layer stays VISIBLE for the whole fade-out and becomes GONE only here. The call
          // bypasses the override, which would return early because targetVisibility is already
          // GONE.
          setSuperClassVisibility(View.GONE);
        }
      });
    } else { // no high performance mode -> do not use alpha animation
      fadeInAnimation = null;
      fadeOutAnimation = null;
    }

    // Set initial visibility of layer
    targetVisibility = getVisibility();
  }

  /**
   * Register for background view layer's hide event. The {@link OnBackgroundProgressLayerHideListener}
   * {@link OnBackgroundProgressLayerHideListener#onBackgroundProgressLayerHide()} method of the registered listener
   * will be called if the layer gets hidden by calling {@link BackgroundProgressLayer#hide()}.
   * 
   * @param listener
   *          Listener reference
   */
  public void setOnBackgroundProgressLayerHideListener(OnBackgroundProgressLayerHideListener listener) {
    // Replaces any earlier listener. Passing null wraps null, and hide() then notifies nobody.
    this.listener = new WeakReference<OnBackgroundProgressLayerHideListener>(listener);
  }

  /**
   * Interface between this classes "internal" super class function and the Android super class function. If you'd
   * like to set the visibility you should leave this class through this function. Because else the changing layer
   * wont be notified about himself although thats a simple framework intention.
   * 
   * @param visibility
   *          An <code>int</code>
   */
  private void setSuperClassVisibility(int visibility) {
    // The indicator always gets the same visibility as the layer.
    progressIndicator.setVisibility(visibility);
    super.setVisibility(visibility);
  }

  @Override
  public void setVisibility(int visibility) {
    // Not forced, so the call is ignored when it matches targetVisibility, and it fades when
    // animations exist.
    this.setVisibility(visibility, false);
  }

  /**
   * Changes visibility with fading animations
   * 
   * @param visibility
   *          New visibility status of layer
   */
  public void setVisibilityWithFading(int visibility) {
    this.setVisibility(visibility, false);
  }

  /**
   * Set visibility of this layer. Can be forced.
   * 
   * @param visibility
   *          New visibility status of layer
   * @param force
   *          {@code True} if new visibility status should be written even if it seems to be redundant
   */
  public void setVisibility(int visibility, boolean force) {
    // The forced path applies the state at once without animation, detaches any running fade and
    // keeps targetVisibility in step.
    if (force) {
      // If the invoker really wants to change the visibility status, do so and interrupt all
      // running animations
      if (fadeInAnimation != null) {
        fadeInAnimation.reset();
      }
      if (fadeOutAnimation != null) {
        fadeOutAnimation.reset();
      }
      setAnimation(null);
      setSuperClassVisibility(visibility);
      targetVisibility = visibility;
      return;
    }

    // Do not change target visibility if it redundantly is the same state
    if (targetVisibility == visibility) {
      return;
    }
    targetVisibility = visibility;

    switch (visibility) {
    case View.VISIBLE:
      // make visible and start fade in (if configured)
      if (fadeInAnimation != null) {
        fadeInAnimation.reset();
      }
      if (fadeOutAnimation != null) {
        fadeOutAnimation.reset();
      }
      // The layer is made VISIBLE before the fade-in starts, so the fade runs from alpha 0 to 1 on
      // a shown view.
      setSuperClassVisibility(View.VISIBLE);
      if (fadeInAnimation != null) {
        startAnimation(fadeInAnimation);
      }
      break;
    case View.INVISIBLE:
    // INVISIBLE is treated like GONE: the layer ends up GONE on both the animated and the
    // immediate path.
    case View.GONE:
      // Ongoing fadeInAnimation already is aborted, start fade out process
      // DONT touch the currently set touch/click listener!
      if (fadeInAnimation != null) {
        fadeInAnimation.reset();
      }
      if (fadeOutAnimation != null) {
        fadeOutAnimation.reset();
        // The view remains VISIBLE and keeps blocking touches until onAnimationEnd sets it GONE.
        startAnimation(fadeOutAnimation);
      } else {
        setSuperClassVisibility(View.GONE);
      }
      break;
    }
  }

  /**
   * Display the layer
   * 
   * @param timeoutInSeconds
   *          Timeout after which the layer gets removed; use {@link #NO_TIMEOUT} if there is no timeout
   */
  public void show(int timeoutInSeconds) {
    // Make layer visible again
    setVisibility(View.VISIBLE, true);

    // NO_TIMEOUT (-1) and any other negative value skip the timer. With 5, hide() runs after 5 *
    // 1000 = 5000 ms. The Handler binds to the Looper of the thread that constructed the layer.
    // A timeout still pending from an earlier show() is dropped first.
    timeoutHandler.removeCallbacks(timeoutRunnable);
    if (timeoutInSeconds >= 0) {
      // Set up timer
      timeoutHandler.postDelayed(timeoutRunnable, timeoutInSeconds * 1000);
    }
  }

  /**
   * Hide layer.
   */
  public void hide() {
    // only inform registered instance if he really still got something to hide
    if (getVisibility() != View.GONE) {
      // Not forced, so with animations the layer fades out. The listener is called right away,
      // before the fade-out ends.
      setVisibility(View.GONE);
      if (listener != null && listener.get() != null) {
        listener.get().onBackgroundProgressLayerHide();
      }
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // only intercept touches without doing anything
    InteractionMonitoring.interactionEntry(BackgroundProgressLayer.LOG_TAG, InteractionMonitoring.InteractionSource.USER,
        "Touch on active progress layer got intercepted");
    InteractionMonitoring.interactionExit(BackgroundProgressLayer.LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    // Returning true consumes every touch on the layer.
    return true;
  }

  @Override
  public void onClick(View v) {
    // only intercept clicks without doing anything
    InteractionMonitoring.interactionEntry(BackgroundProgressLayer.LOG_TAG, InteractionMonitoring.InteractionSource.USER,
        "Click on active progress layer got intercepted");
    InteractionMonitoring.interactionExit(BackgroundProgressLayer.LOG_TAG, InteractionMonitoring.InteractionSource.USER);
  }

  @Override
  public boolean onLongClick(View v) {
    // only intercept long clicks without doing anything, return true to consume the event
    InteractionMonitoring.interactionEntry(BackgroundProgressLayer.LOG_TAG, InteractionMonitoring.InteractionSource.USER,
        "Long click on active progress layer got intercepted");
    InteractionMonitoring.interactionExit(BackgroundProgressLayer.LOG_TAG, InteractionMonitoring.InteractionSource.USER);
    // Returning true consumes the long click.
    return true;
  }
}
