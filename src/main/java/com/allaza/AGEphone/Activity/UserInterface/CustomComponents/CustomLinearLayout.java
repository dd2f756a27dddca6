package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allaza.AGEphone.Helper.DeviceInfo;

/**
 * Linear layout that takes part in the shared custom component handling. Measuring, layout params
 * and the disabled look go through CustomComponent.
 */
public class CustomLinearLayout extends LinearLayout implements CustomComponent.CustomComponentInterface {

    /**
     * Mirrors the value given to the view, for API levels without getMinimumWidth. Updated only by
     * setMinimumWidthOfComponent.
     */
    int minimumWidth=0;
    int minimumHeight=0;

    private boolean usesAlphaReductionInDisabledState =false;
    /**
     * Has no effect until setAlphaValueInDisabledState switches the flag on.
     */
    private int alphaValueInDisabledState = 255;

    /**
     * Dereferenced on every measure, so both constructors assign it before the view can be
     * measured.
     */
    private CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler;

    public CustomLinearLayout(Context context) {
        super(context);
        this.customComponentDefaultImplementationHandler=new CustomComponent.CustomComponentDefaultImplementationHandler(this);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        super.setMinimumHeight(minimumHeight);
        this.minimumHeight=minimumHeight;
    }

    @Override
    public int getMinimumWidthOfComponent(){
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
        // Calling this at all enables the reduction, even with a value of 255.
        this.usesAlphaReductionInDisabledState=true;
        this.alphaValueInDisabledState=alphaValueInDisabledState;
    }

    @Override
    public int alphaValueInDisabledState() {
        return this.alphaValueInDisabledState;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Taken before super.setEnabled, since afterwards isEnabled always equals the argument.
        boolean enableStateHasChanged=super.isEnabled()!=enabled;

        //set the enabled state before reducing alpha value
        super.setEnabled(enabled);

        // Same state as before, so nothing is faded again.
        if(!enableStateHasChanged){
            //no change of enabled state
            return;
        }

        if(!this.usesAlphaReductionInDisabledState){
            //this view doesn't want to use an alpha reduction when disabled
            return;
        }

        // Only the background is changed. ViewGroup.setEnabled does not pass the state on to
        // children, so they keep their own enabled state and alpha.
        CustomComponent.applyEnabledStateChangeToBackground(this, enabled);
    }

    /**OVERRIDDEN METHODS (CustomComponentDefaultImplementationHandlerInterface)**/

    @Override
    public void setCustomComponentDefaultImplementationHandler(CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler){
        // A null handler here makes the next measure throw.
        this.customComponentDefaultImplementationHandler=customComponentDefaultImplementationHandler;
    }

    /**
     * Returns the suggested minimum width as computed by the default implementation handler.
     */
    @Override
    public int getSuggestedMinimumWidth(){
        // The handler gets the framework value through getSuperSuggestedMinimumWidth, which avoids
        // recursing into this override.
        return this.customComponentDefaultImplementationHandler.getSuggestedMinimumWidth();
    }
    @Override
    public int getSuperSuggestedMinimumWidth(){
        return super.getSuggestedMinimumWidth();
    }
    @SuppressLint("NewApi")
    @Override
    public int getSuperMinimumWidth() {
        // On older API levels this returns the remembered value, which misses direct
        // setMinimumWidth calls.
        return DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN) ? super.getMinimumWidth() : getMinimumWidthOfComponent();
    }
    /**
     * Returns the suggested minimum height as computed by the default implementation handler.
     */
    @Override
    public int getSuggestedMinimumHeight(){
        return this.customComponentDefaultImplementationHandler.getSuggestedMinimumHeight();
    }
    @Override
    public int getSuperSuggestedMinimumHeight(){
        return super.getSuggestedMinimumHeight();
    }
    @SuppressLint("NewApi")
    @Override
    public int getSuperMinimumHeight(){
        return DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN) ? super.getMinimumHeight() : getMinimumHeightOfComponent();
    }
}
