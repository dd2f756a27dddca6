/*
 * Extends ListView with the behaviour shared by this project's custom components. Layout params
 * pass through CustomComponent.adjustLayoutParams, minimum sizes are remembered for older API
 * levels, and a disabled state can dim the background. Suggested minimum sizes come from a
 * CustomComponentDefaultImplementationHandler, which calls back into the getSuper methods to reach
 * the ListView values without looping. Scroll changes are forwarded to the registered listeners
 * after the framework has handled them.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

import com.allaza.AGEphone.Helper.ConcurrentModificationCollections;
import com.allaza.AGEphone.Helper.DeviceInfo;

/**
 * List view with the shared custom component handling that also lets several listeners follow
 * its scroll position.
 */
public class CustomListView extends ListView implements CustomComponent.CustomComponentInterface, CustomScrollingViewInterface {

    /**
     * Kept so the minimum size can be read below Jelly Bean. Updated only by
     * setMinimumWidthOfComponent.
     */
    int minimumWidth=0;
    /**
     * The height counterpart of minimumWidth, updated only by setMinimumHeightOfComponent.
     */
    int minimumHeight=0;

    /**
     * Stays false until setAlphaValueInDisabledState is called; setEnabled checks it before it
     * touches the background.
     */
    private boolean usesAlphaReductionInDisabledState =false;
    /**
     * Not applied until setAlphaValueInDisabledState switches the reduction on.
     */
    private int alphaValueInDisabledState = 255;

    /**
     * Created with the view, so it is never null. Listeners stay registered until removed.
     */
    private ConcurrentModificationCollections.ConcurrentModificationListForCallbacks<CustomScrollView.OnScrollChangedListener> onScrollChangedListeners=new ConcurrentModificationCollections.ConcurrentModificationListForCallbacks<CustomScrollView.OnScrollChangedListener>();


    /**
     * Dereferenced on every measure, so all three constructors must assign it.
     */
    private CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler;

    /**
     * No attributes are given, so there is nothing to load and the handler is built directly for
     * this view.
     */
    public CustomListView(Context context) {
        super(context);
        this.customComponentDefaultImplementationHandler=new CustomComponent.CustomComponentDefaultImplementationHandler(this);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads this component's custom attributes and keeps the handler that the call returns.
        this.customComponentDefaultImplementationHandler=CustomComponent.loadAttributesForCustomComponent(context,this,
                attrs);
    }

    /**
     * Same as the two-argument constructor but with a default style. The handler is still loaded
     * from the attributes.
     */
    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.customComponentDefaultImplementationHandler=CustomComponent.loadAttributesForCustomComponent(context,this,
                attrs);
    }

    /**OVERRIDDEN METHODS **/
    //adjust the layout parameter if necessary
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        //adjust the layout params if necessary
        CustomComponent.adjustLayoutParams(this, layoutParams);
        //apply the adjusted layout params
        super.setLayoutParams(layoutParams);
    }
    /**
     * Sets the minimum width of this component and remembers it
     *
     * @param minimumWidth the minimum width in pixels
     */
    @Override
    public void setMinimumWidthOfComponent(int minimumWidth){
        // Sets both the framework value and the field, so the field can answer
        // getSuperMinimumWidth below Jelly Bean.
        super.setMinimumWidth(minimumWidth);
        this.minimumWidth=minimumWidth;
    }

    /**
     * Sets the minimum height of this component and remembers it
     *
     * @param minimumHeight the minimum height in pixels
     */
    @Override
    public void setMinimumHeightOfComponent(int minimumHeight){
        // Sets both the framework value and the field, so the field can answer
        // getSuperMinimumHeight below Jelly Bean.
        super.setMinimumHeight(minimumHeight);
        this.minimumHeight=minimumHeight;
    }

    @Override
    public int getMinimumWidthOfComponent(){
        // Returns the remembered value, which stays 0 until setMinimumWidthOfComponent runs; a
        // direct setMinimumWidth call does not change it.
        return this.minimumWidth;
    }
    @Override
    public int getMinimumHeightOfComponent(){
        return this.minimumHeight;
    }

    /**OVERRIDDEN METHODS (CustomComponentInterface)**/
    @Override
    public void onViewOpen() {
        //nothing to do on opening of the view
    }

    @Override
    public void onViewClose() {
        //nothing to do on closing of the view
    }

    @Override
    public boolean useAlphaReductionInDisabledState() {
        return this.usesAlphaReductionInDisabledState;
    }

    @Override
    public void setAlphaValueInDisabledState(int alphaValueInDisabledState) {
        // Any call enables the reduction, even one passing 255.
        this.usesAlphaReductionInDisabledState=true;
        // The value is only stored here and no background is changed, so a view that is already
        // disabled keeps its look until its enabled state changes again.
        this.alphaValueInDisabledState=alphaValueInDisabledState;
    }

    @Override
    public int alphaValueInDisabledState() {
        return this.alphaValueInDisabledState;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Must be read before super.setEnabled, after which isEnabled always equals the argument.
        boolean enableStateHasChanged=super.isEnabled()!=enabled;

        //set the enabled state before reducing alpha value
        super.setEnabled(enabled);

        // No state change, so the background alpha is left as is.
        if(!enableStateHasChanged){
            //no change of enabled state
            return;
        }

        // Checked after super.setEnabled, so a view without the reduction still changes its
        // enabled state normally.
        if(!this.usesAlphaReductionInDisabledState){
            //this view doesn't want to use an alpha reduction when disabled
            return;
        }

        // Example: with the reduction on, setEnabled(false) on an enabled view reaches this line
        // with false; a second setEnabled(false) is stopped by the state check above.
        CustomComponent.applyEnabledStateChangeToBackground(this, enabled);
    }

    /**OVERRIDDEN METHODS(CustomListView)**/

    @Override
    public void onScrollChanged(int left, int top, int oldLeft, int oldTop){
        // The framework handling runs first, so listeners are called after the scroll view has
        // processed the new position.
        super.onScrollChanged(left,top,oldLeft,oldTop);

        // Called for every scroll change, both from user scrolling and from scrollTo calls.
        for (CustomScrollView.OnScrollChangedListener onScrollChangedListener : onScrollChangedListeners){
            // The view passes itself as the scrolling view, with the new offsets first and the
            // previous ones after.
            onScrollChangedListener.onScrollChanged(this, left, top, oldLeft, oldTop);
        }
    }

    /**OVERRIDDEN METHODS(CustomScrollingViewInterface) **/

    @Override
    public void addOnScrollChangedListener(CustomScrollView.OnScrollChangedListener onScrollChangedListener){
        // Nothing shown here checks the listener for null or for being registered twice.
        this.onScrollChangedListeners.add(onScrollChangedListener);
    }

    @Override
    public void removeOnScrollChangedListener(CustomScrollView.OnScrollChangedListener onScrollChangedListener){
        this.onScrollChangedListeners.remove(onScrollChangedListener);
    }
    /**OVERRIDDEN METHODS (CustomComponentDefaultImplementationHandlerInterface)**/

    @Override
    public void setCustomComponentDefaultImplementationHandler(CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler){
        // Passing null makes the next measure throw.
        this.customComponentDefaultImplementationHandler=customComponentDefaultImplementationHandler;
    }

    /**
     * Returns the suggested minimum width as computed by the default implementation handler.
     */
    @Override
    public int getSuggestedMinimumWidth(){
        // Goes through the handler, which can reach the framework value by
        // getSuperSuggestedMinimumWidth without recursing here.
        return this.customComponentDefaultImplementationHandler.getSuggestedMinimumWidth();
    }
    /**
     * Gives the handler the ListView value, bypassing the overridden getSuggestedMinimumWidth
     * above.
     */
    @Override
    public int getSuperSuggestedMinimumWidth(){
        return super.getSuggestedMinimumWidth();
    }
    @SuppressLint("NewApi")
    @Override
    public int getSuperMinimumWidth() {
        // On API levels below Jelly Bean this returns the remembered value, which misses direct
        // setMinimumWidth calls.
        return DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN) ? super.getMinimumWidth() : getMinimumWidthOfComponent();
    }
    /**
     * Returns the suggested minimum height as computed by the default implementation handler.
     */
    @Override
    public int getSuggestedMinimumHeight(){
        // Delegates the same way as the width; the handler reaches the framework value through
        // getSuperSuggestedMinimumHeight.
        return this.customComponentDefaultImplementationHandler.getSuggestedMinimumHeight();
    }
    @Override
    public int getSuperSuggestedMinimumHeight(){
        return super.getSuggestedMinimumHeight();
    }
    @SuppressLint("NewApi")
    @Override
    public int getSuperMinimumHeight(){
        // The same API split as getSuperMinimumWidth: the framework getter exists only from Jelly
        // Bean, so before that the remembered height is returned.
        return DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN) ? super.getMinimumHeight() : getMinimumHeightOfComponent();
    }

}
