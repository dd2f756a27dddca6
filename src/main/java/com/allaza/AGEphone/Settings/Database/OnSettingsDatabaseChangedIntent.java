/*
 * Builds an Intent with a fixed, package-qualified action that announces a settings database
 * change, and broadcasts itself through the Context given at construction; receivers match
 * incoming intents against the same action with the static check.
 */
package com.allaza.AGEphone.Settings.Database;

import android.content.Context;
import android.content.Intent;

import com.allaza.AGEphone.ApplicationBase;

/*
 * Intent broadcast when the settings database has changed.
 */
public class OnSettingsDatabaseChangedIntent extends Intent
{
  public static final String ACTION_ON_SETTINGS_DATABASE_CHANGED = ApplicationBase.getApplicationPackageName() + ".Settings.Database.action.ON_SETTINGS_DATABASE_CHANGED";

  private final Context context;

  public static boolean isOnSettingsDatabaseChangedIntent(Intent intent)
  {
    // Compares the action exactly, so an intent whose action is null fails here with
    // NullPointerException.
    return (intent.getAction().compareTo(ACTION_ON_SETTINGS_DATABASE_CHANGED) == 0);
  }

  public OnSettingsDatabaseChangedIntent(Context context)
  {
    if (context == null)
    {
      throw new NullPointerException();
    }

    this.context = context;

    setAction(ACTION_ON_SETTINGS_DATABASE_CHANGED);
  }

  public void broadcast()
  {
    context.sendBroadcast(this);
  }
}
