package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaza.AGEphone.Helper.DeviceInfo;

/**
 * Image view that takes part in the shared custom component handling. Measuring, layout params and
 * the disabled look all go through CustomComponent.
 */
public class CustomImageView extends ImageView implements CustomComponent.CustomComponentInterface {

    /**
     * The minimum size is also kept here because the framework getter for it needs Jelly Bean. See
     * getSuperMinimumWidth.
     */
    private int minimumWidth=0;
    private int minimumHeight=0;

    private boolean usesAlphaReductionInDisabledState =false;
    /**
     * Only used after setAlphaValueInDisabledState has switched the flag on. Nothing shown here
     * switches it off again.
     */
    private int alphaValueInDisabledState = 255;

    /**
     * Read on every measure, so every constructor must assign it. A null handler makes
     * getSuggestedMinimumWidth throw.
     */
    private CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler;

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.customComponentDefaultImplementationHandler=CustomComponent.loadAttributesForCustomComponent(context, this, attrs);
    }
    public CustomImageView(Context context) {
        // Passes null for every padding factor.
        this(context,null,null,null,null,null);
    }

    //creates the view with custom padding factors
    public CustomImageView(Context context, Float paddingFactor, Float paddingLeftFactor, Float paddingRightFactor, Float paddingTopFactor, Float paddingBottomFactor) {
        super(context);
        // The handler is built directly because there is no AttributeSet to load it from.
        this.customComponentDefaultImplementationHandler=new CustomComponent.CustomComponentDefaultImplementationHandler(this);

        CustomComponent.loadPaddingAttributesForCustomComponent(context, this, paddingFactor, paddingLeftFactor, paddingRightFactor, paddingTopFactor, paddingBottomFactor);
    }

    /** OVERRIDDEN METHODS **/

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
        // Any call turns the reduction on, whatever the value. Passing 255 still counts as using
        // it.
        this.usesAlphaReductionInDisabledState=true;
        this.alphaValueInDisabledState=alphaValueInDisabledState;
    }

    @Override
    public int alphaValueInDisabledState() {
        return this.alphaValueInDisabledState;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Must be read before super.setEnabled, which makes isEnabled equal the argument.
        boolean enableStateHasChanged=super.isEnabled()!=enabled;

        //set the enabled state before reducing alpha value
        super.setEnabled(enabled);

        // A repeated call with the same state returns here, so the alpha change is never applied
        // twice in a row.
        if(!enableStateHasChanged){
            //no change of enabled state
            return;
        }

        if(!this.usesAlphaReductionInDisabledState){
            //this view doesn't want to use an alpha reduction when disabled
            return;
        }

        CustomComponent.applyEnabledStateChangeToBackground(this, enabled);
        //also lower the alpha of current visible drawable
        Drawable drawable = getDrawable();
        CustomComponent.applyEnabledStateChangeToDrawable(this, drawable, enabled);
    }

    /**OVERRIDDEN METHODS (CustomComponentDefaultImplementationHandlerInterface)**/

    @Override
    public void setCustomComponentDefaultImplementationHandler(CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler){
        // Replacing the handler changes all later measuring. Passing null makes the next measure
        // throw.
        this.customComponentDefaultImplementationHandler=customComponentDefaultImplementationHandler;
    }

    /**
     * Returns the suggested minimum width as computed by the default implementation handler.
     */
    @Override
    public int getSuggestedMinimumWidth(){
        // The handler can reach the framework value through getSuperSuggestedMinimumWidth without
        // coming back into this method.
        return this.customComponentDefaultImplementationHandler.getSuggestedMinimumWidth();
    }
    @Override
    public int getSuperSuggestedMinimumWidth(){
        return super.getSuggestedMinimumWidth();
    }
    @SuppressLint("NewApi")
    @Override
    public int getSuperMinimumWidth() {
        // Below Jelly Bean only values set through setMinimumWidthOfComponent are seen. A plain
        // setMinimumWidth call is not recorded.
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
