/*
 * registerSubViews gets the holder through which an implementer adds its own children; onViewOpen
 * and onViewClose take no arguments.
 */
package com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy;

/**
 * A view in the view hierarchy below a base view. ViewHierarchyController hands it the holder of
 * its base view to register its own sub views; its host opens and closes it.
 */
public interface SubViewInterface {
	public void registerSubViews(SocketViewInterface viewHolder);

	public void onViewOpen();
	public void onViewClose();
}
