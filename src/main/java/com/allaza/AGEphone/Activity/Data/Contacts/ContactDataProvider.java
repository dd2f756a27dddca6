/*
 * Declares read access to one contact's data: validity and favorite flags, URI and id, name,
 * ringtone, vibrate mode, phone numbers and picture.
 */
package com.allaza.AGEphone.Activity.Data.Contacts;

import android.graphics.Bitmap;
import android.net.Uri;

import com.allaza.AGEphone.Helper.VibrationTimer;

import java.util.List;

public interface ContactDataProvider {
  boolean isValid();
  boolean isFavorite();

  Uri getContactUri();
  long getContactId();

  String getDisplayName();
  String getRingtoneUri();
  VibrationTimer.VibrateMode getVibrate();

  List<String> getPhoneNumbers();

  Bitmap getContactPicture();
}
