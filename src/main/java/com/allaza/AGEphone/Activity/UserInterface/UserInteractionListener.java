/*
 * No arguments are passed, so listeners cannot tell what was touched.
 */
package com.allaza.AGEphone.Activity.UserInterface;

/**
 * Told of every touch of the main activity.
 */
public interface UserInteractionListener {
	public void onUserInteraction();
}
