/*
 * A change notice with no payload, so listeners must reread the whole log themselves.
 */
package com.allaza.AGEphone.Activity.Data.Reachability;

/**
 * Implemented by views that show the reachability log and reload it when it changed.
 */
public interface OnReachabilityLogChangeListener {
	void onReachabilityLogChanged();
}
