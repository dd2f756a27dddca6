/*
 * Keeps one static LayoutInflater for the process and wraps inflation, so
 * TextSizeManager.calculateIfNecessary runs once after each outermost inflation. initialize must
 * be called with a Context before any inflateLayout call, since layoutInflater is null until then;
 * dispose clears it again.
 */
package com.allaza.AGEphone.Activity.UserInterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaza.AGEphone.Activity.UserInterface.Various.TextSizeManager;

public class LayoutManager {
    protected static LayoutInflater layoutInflater = null;

    protected static boolean isInitialized = false;

    /**
     * True while an outermost inflateLayout call is running. Nested calls made during that
     * inflation, for example from a child view's onFinishInflate, skip the text-size pass, so it
     * runs once after the whole tree exists.
     */
    protected static boolean isLayoutInflatingProcessActive = false;

    public static void initialize(Context context) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isInitialized = true;
    }

    public static void dispose() {
        layoutInflater = null;
        isInitialized = false;
    }

    /**
     * The cast to T is unchecked; a wrong type only fails as a ClassCastException where the caller
     * assigns the result. With a non-null root, LayoutInflater attaches the view and returns the
     * root.
     */
    public static <T extends View> T inflateLayout(int resource, ViewGroup root) {
        T resultingView;

        if (!isLayoutInflatingProcessActive) {
            isLayoutInflatingProcessActive = true;
            resultingView = (T) layoutInflater.inflate(resource, root);
            TextSizeManager.calculateIfNecessary();
            isLayoutInflatingProcessActive = false;
        } else {
            resultingView = (T) layoutInflater.inflate(resource, root);
        }

        return resultingView;
    }

    /**
     * Same as above, but attachToRoot is passed through, so a root can supply layout parameters
     * without the view being attached.
     */
    public static <T extends View> T inflateLayout(int resource, ViewGroup root, boolean attachToRoot) {
        T resultingView;

        if (!isLayoutInflatingProcessActive) {
            isLayoutInflatingProcessActive = true;
            resultingView = (T) layoutInflater.inflate(resource, root, attachToRoot);
            TextSizeManager.calculateIfNecessary();
            isLayoutInflatingProcessActive = false;
        } else {
            resultingView = (T) layoutInflater.inflate(resource, root, attachToRoot);
        }

        return resultingView;
    }
}
