/*
 * A bare callback: implementers learn only that some change happened, never which entries changed.
 */
package com.allaza.AGEphone.Activity.Data.CallHistory;

/**
 * Implemented by views that show the call history and reload it when it changed.
 */
public interface CallHistoryChangeListener {
    void onCallHistoryChanged();
}
