package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allaza.AGEphone.Helper.DeviceInfo;

/**
 * Relative layout that takes part in the shared custom component handling. Measuring, layout
 * params and the disabled look go through CustomComponent.
 */
public class CustomRelativeLayout extends RelativeLayout implements CustomComponent.CustomComponentInterface {
    /**
     * Copy of the minimum size for API levels where the view cannot return it. Set only through
     * setMinimumWidthOfComponent.
     */
    int minimumWidth=0;
    int minimumHeight=0;

    private boolean usesAlphaReductionInDisabledState =false;
    /**
     * Ignored until setAlphaValueInDisabledState turns the reduction on.
     */
    private int alphaValueInDisabledState = 255;

    /**
     * Used by every measure, so each constructor has to set it.
     */
    private CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler;

    public CustomRelativeLayout(Context context) {
        super(context);
        this.customComponentDefaultImplementationHandler=new CustomComponent.CustomComponentDefaultImplementationHandler(this);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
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
        // The flag is switched on by any call, including one that passes 255.
        this.usesAlphaReductionInDisabledState=true;
        this.alphaValueInDisabledState=alphaValueInDisabledState;
    }

    @Override
    public int alphaValueInDisabledState() {
        return this.alphaValueInDisabledState;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Computed before super.setEnabled changes the state it compares against.
        boolean enableStateHasChanged=super.isEnabled()!=enabled;

        //set the enabled state before reducing alpha value
        super.setEnabled(enabled);

        // Nothing changed, so the background is not faded a second time.
        if(!enableStateHasChanged){
            //no change of enabled state
            return;
        }

        if(!this.usesAlphaReductionInDisabledState){
            //this view doesn't want to use an alpha reduction when disabled
            return;
        }

        // Only the background fades. Child views are not disabled by ViewGroup.setEnabled and keep
        // their own alpha.
        CustomComponent.applyEnabledStateChangeToBackground(this, enabled);
    }

    /**OVERRIDDEN METHODS (CustomComponentDefaultImplementationHandlerInterface)**/

    @Override
    public void setCustomComponentDefaultImplementationHandler(CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler){
        // Setting null here makes the next measure throw.
        this.customComponentDefaultImplementationHandler=customComponentDefaultImplementationHandler;
    }

    /**
     * Returns the suggested minimum width as computed by the default implementation handler.
     */
    @Override
    public int getSuggestedMinimumWidth(){
        // The handler reads the framework value through getSuperSuggestedMinimumWidth, so it never
        // loops back into this method.
        return this.customComponentDefaultImplementationHandler.getSuggestedMinimumWidth();
    }
    @Override
    public int getSuperSuggestedMinimumWidth(){
        return super.getSuggestedMinimumWidth();
    }
    @SuppressLint("NewApi")
    @Override
    public int getSuperMinimumWidth() {
        // Below Jelly Bean this is the remembered value. A direct setMinimumWidth call is not
        // reflected.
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
