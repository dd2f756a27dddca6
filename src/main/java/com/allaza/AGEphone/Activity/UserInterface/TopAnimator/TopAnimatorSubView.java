package com.allaza.AGEphone.Activity.UserInterface.TopAnimator;

import android.content.Context;
import android.util.AttributeSet;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;

/**
 * This abstract class represents the super class for all <code>TopAnimatorSubView</code>, which will
 * be controlled by the {@link TopAnimatorView}.</br>
 * This class contains a default priority and a specific {@link com.allaza.AGEphone.Activity.UserInterface.TopAnimator.TopAnimatorView.SubViewType}
 * which are set at construction and can be read with get methods.</br>
 * An <code>TopAnimatorSubView</code> handles the local updates for its specific layout.
 *
 */
public abstract class TopAnimatorSubView extends CustomLinearLayout {

    /**
     * Default priority of the specific <code>TopAnimatorSubView</code>.
     */
    private int defaultPriority;

    /**
     * Type of the subview which is set at construction.
     */
    private TopAnimatorView.SubViewType subViewType;

    /**
     * Constructor for an {@link TopAnimatorSubView} which takes the <code>context</code> as a parameter.</br>
     * This constructor calls the super constructor
     * {@link CustomLinearLayout#CustomLinearLayout(android.content.Context)}.
     *
     * @param context current context
     */
    public TopAnimatorSubView(Context context) {
        // This constructor leaves subViewType null and defaultPriority 0. Callers reading either
        // getter must allow for that.
        super(context);
    }


    /**
     * Constructor for an {@link TopAnimatorSubView} which takes the <code>context</code> and the <code>attribute set</code> as a parameter.</br>
     * This constructor calls the super constructor
     * {@link CustomLinearLayout#CustomLinearLayout(android.content.Context, android.util.AttributeSet)} and sets the {@link TopAnimatorSubView#subViewType}
     * to the given <code>subViewType</code> and the {@link TopAnimatorSubView#defaultPriority} to the given <code>defaultPriority</code>
     *
     * @param context      current context
     * @param attrs        attributes which are used by the super constructor
     * @param subViewType  the specific subViewType of this subview
     * @param defaultPriority the default priority of this view
     */
    public TopAnimatorSubView(Context context, AttributeSet attrs, TopAnimatorView.SubViewType subViewType, int defaultPriority) {
        super(context, attrs);

        // Both values are fixed here. The class offers no setters, so they hold for the life of
        // the view.
        this.defaultPriority = defaultPriority;
        this.subViewType = subViewType;
    }

    /**
     * Getter method to return the default priority of this view.
     *
     * @return the default priority of this view
     */
    public int getDefaultPriority() {
        // Returns the value passed at construction, unaffected by any later priority change
        // reported through onPriorityChanged.
        return defaultPriority;
    }

    /**
     * Getter method to return the type of the specific subview.
     *
     * @return the type of the specific subview
     */
    public TopAnimatorView.SubViewType getSubViewType() {
        // Returns null for instances built with the context-only constructor.
        return subViewType;
    }

    /**
     * Method which is called to inform the specific subview that it was activated.</br>
     * Default implementation is to do nothing.
     */
    public void onGotActivated() {
        // Do nothing here
    }

    /**
     * Method which is called to inform the specific subview that it was deactivated.</br>
     * Default implementation is to do nothing.
     */
    public void onGotDeactivated() {
        // Do nothing here
    }

    /**
     * Method which is called before the view will be visible on the screen.
     * Default implementation is to do nothing.
     */
    public void onGettingVisible() {
        // Do nothing here
    }

    /**
     * Method which is called before the view will be hidden.
     * Default implementation is to do nothing.
     */
    public void onGettingInvisible() {
        // Do nothing here
    }

    /**
     * Callback method which indicates that the priority of this subview has been changed.</br>
     * Default implementation is to do nothing.
     */
    public void onPriorityChanged() {
        // Do nothing here
    }
}
