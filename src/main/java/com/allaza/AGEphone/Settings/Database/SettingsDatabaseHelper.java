package com.allaza.AGEphone.Settings.Database;

import android.content.Context;

/**
 * Settings database helper based on the SQLCipher implementation.
 */
public class SettingsDatabaseHelper extends SQLCipherSettingsDatabaseHelper
{
  /**
   * Constructor.
   *
   * @param context the application context
   *
   */
  public SettingsDatabaseHelper(Context context)
  {
    super(context);
    // The check can only follow super(context), so the superclass constructor has already received
    // the null context before it is rejected here.
    if (context == null)
    {
      throw new NullPointerException("Context is null!");
    }
  }

  /**
   * Print the current Settings database into the log.
   *
   * @param context The application's context
   */
  public static void printDatabaseToLog(Context context)
  {
    SQLCipherSettingsDatabaseHelper.printDatabaseToLog(context);
  }
}
