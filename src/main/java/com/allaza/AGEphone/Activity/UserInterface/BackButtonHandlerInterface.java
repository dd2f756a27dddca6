package com.allaza.AGEphone.Activity.UserInterface;

/**
 * A view that handles the back key itself.
 */
public interface BackButtonHandlerInterface {
	/**
	 * @return true if the back key was consumed
	 */
	public boolean handleBackButtonPressed();
}
