/*
 * Shows a short toast near the top of the screen with an icon for the chosen speaker route. The
 * constructor inflates the layout, keeps its image view and fixes position and duration.
 * showSpeakerStatus swaps the icon, dims it and shows the toast.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.allaza.AGEphone.Activity.SipStatus.SipTypes;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphoneLibraryBase.R;

public class SpeakerToast
{
  private Toast toast;
  private ImageView image;

  public SpeakerToast(Context context, boolean isSpeaker)
  {
    if (context == null) throw new NullPointerException();

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.speaker_toast, null);
    this.image = (ImageView)layout.findViewById(R.id.SpeakerToastImage);
    
    this.toast = new Toast(context);
    // By default the toast sits at the top, 100 pixels down; setGravity can replace this before
    // showing.
    this.toast.setGravity(Gravity.TOP, 0, 100);
    this.toast.setDuration(Toast.LENGTH_SHORT);
    
    this.toast.setView(layout);
  }
  
  public void setGravity(int gravity, int xOffset, int yOffset)
  {
    this.toast.setGravity(gravity, xOffset, yOffset);
  }
  
  @SuppressLint("NewApi")
  public void showSpeakerStatus(SipTypes.SpeakerRoute desiredSpeakerRoute)
  {
    switch (desiredSpeakerRoute)
    { 
      case EXTERNAL: 
        this.image.setImageResource(R.drawable.spksw_handsfree);
        break;
      
      case INTERNAL:
        this.image.setImageResource(R.drawable.spksw_ear);
        break;
      
      // Any route other than EXTERNAL or INTERNAL returns without changing the icon or showing the
      // toast.
      default:
        return;
    }
    
    // Both paths set the image alpha to 120 of 255, about 47% opaque; setImageAlpha needs API 16.
    if(DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN))
    {
     this.image.setImageAlpha(120);
    }
    else
    {
      this.image.setAlpha(120);
    }
    this.toast.show();
  }
}
