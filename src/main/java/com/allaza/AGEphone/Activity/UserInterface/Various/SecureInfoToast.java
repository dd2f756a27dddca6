/*
 * Builds and shows a centered toast that tells the user whether the call's ZRTP link is secure or
 * insecure. The constructor inflates the layout once, caches its sub-views and sizes the message
 * panel from the screen size. create(isSecure) then fills those cached views with the drawables,
 * strings and colors for one of the two states. showSecureStatus() attaches the layout to the
 * toast and shows it, so create is expected to run first; otherwise the toast shows the layout as
 * inflated.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomImageView;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextView;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphoneLibraryBase.R;

public class SecureInfoToast
{
  private static final String LOG_TAG = "SecureInfoToast";
  private Context context;
  private Toast toast;
  private CustomLinearLayout layout;
  private CustomLinearLayout layoutScreen;
  private CustomLinearLayout statusMessageScreen;
  private CustomTextView statusText;
  private CustomTextView statusMessage;
  private CustomImageView statusIcon;

  public SecureInfoToast(Context context)
  {
    // A null context is rejected at once because initialize needs it for the inflater, the window
    // manager and the toast.
    if (context == null) throw new NullPointerException();
    this.context = context;
    this.initialize();
  }

  @SuppressLint("NewApi")
  private void initialize()
  {
    LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent; this root view is only handed to the toast later, in
    // showSecureStatus.
    this.layout = (CustomLinearLayout)inflater.inflate(R.layout.toast_zrtp_infomation, null);
    this.layoutScreen = (CustomLinearLayout) this.layout.findViewById(R.id.SecureToastScreen);
    this.statusIcon = (CustomImageView) this.layout.findViewById(R.id.ZrtpStatusIcon);
    this.statusText = (CustomTextView) this.layout.findViewById(R.id.ZrtpSecureStatus);
    this.statusMessageScreen = (CustomLinearLayout)layout.findViewById(R.id.SecureStatusMessageScreen);
    
    WindowManager winManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    Display disp = winManager.getDefaultDisplay();
    int displayWidth;
    int displayHeight;
    
    // From API 13, Display.getSize fills a Point; older devices use the deprecated
    // getWidth/getHeight, and both give the display size in pixels.
    if (DeviceInfo.supportsApiLevel(13))
    {
      Point point = new Point();
      disp.getSize(point);
      displayWidth = point.x;
      displayHeight = point.y;
    }
    else
    {
      displayWidth = disp.getWidth();
      displayHeight = disp.getHeight();
    }
    
    // The message panel is sized from the screen, for example 1080x1920 gives 972 wide (1080 *
    // 0.9) and 384 high (1920 / 5.0), and the returned params object is changed in place.
    ViewGroup.LayoutParams params = this.statusMessageScreen.getLayoutParams();
    params.width = (int)(displayWidth * 0.9);
    params.height = (int)(displayHeight / 5.0);
    
    this.statusMessage = (CustomTextView) this.layout.findViewById(R.id.ZrtpSecureStatusMessage);

    // The toast gets only position and duration here; its view is set on each show.
    this.toast = new Toast(context);
    this.toast.setGravity(Gravity.CENTER, 0, 0);
    this.toast.setDuration(Toast.LENGTH_LONG);
  }
  
  @SuppressLint("NewApi")
  public void create(boolean isSecure)
  {
    ManagedLog.d(LOG_TAG, "create(isSecure) isSecure : " + isSecure);
    
    // White text is the default and the secure branch keeps it; both branches overwrite the black
    // panel background.
    int textColor = Color.rgb(255, 255, 255);
    int statusMessageBackground = Color.rgb(0, 0, 0);
    String statusTextMessage;
    String statusMessageText;
    Drawable statusBackground;
    Drawable shield;
    
    if (isSecure == true)
    {
      statusBackground = this.context.getResources().getDrawable(R.drawable.secure_screen);
      shield = this.context.getResources().getDrawable(R.drawable.zrtp_enable_shield);
      statusTextMessage = this.context.getResources().getString(R.string.zrtp_toast_secure_status);
      statusMessageText = this.context.getResources().getString(R.string.zrtp_toast_secure_message);
      statusMessageBackground = Color.rgb(17, 57, 4);
    }
    else
    {
      statusBackground = this.context.getResources().getDrawable(R.drawable.insecure_screen);
      shield = this.context.getResources().getDrawable(R.drawable.zrtp_disable_shield);
      statusTextMessage = this.context.getResources().getString(R.string.zrtp_toast_insecure_status);
      textColor = Color.rgb(205, 168, 168);
      statusMessageText = this.context.getResources().getString(R.string.zrtp_toast_insecure_message);
      statusMessageBackground = Color.rgb(41, 0, 0);
    }
    
    ManagedLog.d(LOG_TAG, "status : %s  message : %s", statusTextMessage, statusMessageText);
    
    this.statusText.setText(statusTextMessage);
    this.statusText.setTextColor(textColor);
    
    // setBackground exists only from API 16 (JELLY_BEAN), so older devices fall back to
    // setBackgroundDrawable.
    if (DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN))
    {
      this.layoutScreen.setBackground(statusBackground);
    }
    else
    {
      this.layoutScreen.setBackgroundDrawable(statusBackground);
    }
    
    this.statusIcon.setImageDrawable(shield);
    this.statusMessageScreen.setBackgroundColor(statusMessageBackground);
    this.statusMessage.setText(statusMessageText);
  }

  /**
   * Shows whatever the last create call put into the layout.
   */
  public void showSecureStatus()
  {
    this.toast.setView(this.layout);
    this.toast.show();
  }
}
