/*
 * Lets followers register for scroll changes and read the view's position, size and children. The
 * plain getters match View's own methods, so a view meets them just by extending View.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.view.View;

/**
 * A scrolling view whose scroll position others can follow.
 */
public interface CustomScrollingViewInterface {
	public void addOnScrollChangedListener(CustomScrollView.OnScrollChangedListener onScrollChangedListener);
	public void removeOnScrollChangedListener(CustomScrollView.OnScrollChangedListener onScrollChangedListener);

	public int getLeft();
	public int getTop();
	public int getWidth();
	public int getHeight();
	public View getChildAt(int index);
}
