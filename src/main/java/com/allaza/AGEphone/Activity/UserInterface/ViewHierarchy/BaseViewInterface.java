package com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy;

/**
 * Root (level 1) of a view hierarchy, held by a SocketViewInterface.
 */
public interface BaseViewInterface extends SubViewInterface {
}
