/*
 * Listens for the settings-changed broadcast, passes each one to the registered listeners with a
 * changeset counter, advances the counter, and then tells the Android BackupManager that data
 * changed. initialize() must run before any broadcast is received because it registers the
 * receiver, and dispose() unregisters it. A dispose() without a prior registration is caught and
 * logged. Adding, removing and notifying listeners share one lock, so the list is not changed
 * while listeners are being called.
 */
package com.allaza.AGEphone.Settings.Database;

import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.LinkedList;
import java.util.List;

/**
 * Receives settings database changed broadcasts and notifies the registered listeners.
 */
public class SettingsDatabaseObserver extends BroadcastReceiver
{
  private static final String LOG_TAG = SettingsDatabaseObserver.class.getName();

  private List<OnSettingsDatabaseChangedListener> listeners = null;
  private int changesetId = 0;
  private final Object synchronizeObject;

  private final Context context;
  private final BackupManager backupManager;

  /**
   * Interface used to trigger database changed events.
   */
  public static interface OnSettingsDatabaseChangedListener
  {
    void onSettingsDatabaseChanged(int changesetId);
  }

  public SettingsDatabaseObserver(Context context)
  {
    listeners = new LinkedList<OnSettingsDatabaseChangedListener>();
    synchronizeObject = new Object();

    this.context = context;

    backupManager = new BackupManager(context);

    // The counter's start depends on the process type: a service process starts at
    // Integer.MIN_VALUE and an activity process at 0, while other process types keep the field's
    // initial 0.
    switch (ApplicationBase.getProcessType())
    {
      case SERVICE:
        changesetId = Integer.MIN_VALUE;
      break;
      case ACTIVITY:
        changesetId = 0;
      break;
      default:
      {
        // not all process types listed
      }
      break;
    }
  }

  /**
   * Returns the id the next notification will pass to listeners, because the counter is
   * incremented only after every listener has been called.
   */
  public int getNextChangesetId()
  {
    return changesetId;
  }

  public void initialize()
  {
    IntentFilter intentFilter = new IntentFilter();

    intentFilter.addAction(OnSettingsDatabaseChangedIntent.ACTION_ON_SETTINGS_DATABASE_CHANGED);

    // register local intent receptor during initialization
    if (context != null)
    {
      context.registerReceiver(this, intentFilter);
    }
  }

  public void dispose()
  {
    // unregister local intent receptor
    if (context != null)
    {
      try
      {
        context.unregisterReceiver(this);
      }
      catch (IllegalArgumentException e)
      {
        // receiver was not registered
        ManagedLog.e(LOG_TAG, "dispose() Failed to unregisterReceiver. Receiver not registered.");
      }
    }
  }

  public void addOnDatabaseChangedListener(OnSettingsDatabaseChangedListener listener)
  {
    synchronized(synchronizeObject)
    {
      listeners.add(listener);
    }
  }

  public void removeOnDatabaseChangedListener(OnSettingsDatabaseChangedListener listener)
  {
    synchronized(synchronizeObject)
    {
      listeners.remove(listener);
    }
  }

  private void onSettingsDatabaseChanged()
  {
    synchronized(synchronizeObject)
    {
      ManagedLog.v(LOG_TAG, "[SETTINGS_UPDATED_RESTART] onDatabaseChanged() changesetId = " + changesetId);

      // Listeners run synchronously while the lock is held, and null entries are skipped; every
      // listener in one round gets the same id, e.g. in an activity process the first broadcast
      // delivers 0 and the second delivers 1.
      for(OnSettingsDatabaseChangedListener listener : listeners)
      {
        if(listener!= null)
        {
          listener.onSettingsDatabaseChanged(changesetId);
        }
      }

      changesetId++;
    }

    // Called after the lock is released, once per received broadcast.
    backupManager.dataChanged();
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    ManagedLog.v(LOG_TAG, "onReceive() received intent " + intent.getAction());

    if(OnSettingsDatabaseChangedIntent.isOnSettingsDatabaseChangedIntent(intent))
    {
      onSettingsDatabaseChanged();
    }
  }
}
