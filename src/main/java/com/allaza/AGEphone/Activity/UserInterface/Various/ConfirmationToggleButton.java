package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomComponent;
import com.allaza.AGEphone.Helper.DeviceInfo;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

/**
 * This {@link ToggleButton} extension provides a confirmation dialog before the button becomes checked.
 * 
 * Note: If you'd like to change it's "isChecked" state through a {@link OnClickListener},
 * {@link Checkable#toggle()} is the function you will need. If you'd like to change it's "isChecked"
 * state through libcode, i.e. because of a configuration change, you should invoke the
 * {@link #setCheckedSilent(boolean)} function. Because it will suppress the confirmation dialog.
 * The function {@link #setChecked(boolean)} is forwarded to the confirmation handling and may
 * therefore show the confirmation dialog.
 * 
 */
public class ConfirmationToggleButton extends ToggleButton implements CustomComponent.CustomComponentInterface {
  private static final String LOG_TAG = "ConfirmationToggleButton";

  private String confirmationHeading = "";
  private String confirmationText = "";
  private String confirmationAcceptButtonText = "";
  private String confirmationCancelButtonText = "";
  
  /**
   * Off by default, so setChecked applies directly until this is enabled. It is also false during
   * the ToggleButton constructor, so any setChecked made there applies directly.
   */
  private boolean isConfirmationEnabled = false;
  
  /**
   * Stored so getSuperMinimumWidth/Height can answer on API levels where View has no getter.
   */
  int minimumWidth = 0;
  int minimumHeight = 0;

  private boolean usesAlphaReductionInDisabledState = false;
  /**
   * 255 is fully opaque. The value only matters once setAlphaValueInDisabledState has been called.
   */
  private int alphaValueInDisabledState = 255;

  private CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler = null;

  /**
   * Default constructor
   * 
   * @param context
   *          The context under which the <code>ConfirmationToggleButton</code> is instantiated
   * @param attributeSet
   *          The XML attributes for the new object
   */
  public ConfirmationToggleButton(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);

    // create default implementation
    customComponentDefaultImplementationHandler = new CustomComponent.CustomComponentDefaultImplementationHandler(this);

    // read confirmation texts from attributes and set default confirmation button texts
    final TypedArray typedArray =
        context.obtainStyledAttributes(attributeSet, R.styleable.ConfirmationToggleButton);
    // Heading and text must be given in XML; missing ones raise an InflateException below. Button
    // texts fall back to the ok and cancel string resources.
    confirmationHeading =
        StringFormatter.replaceFormatterKeysWithFormatterValues(typedArray
            .getString(R.styleable.ConfirmationToggleButton_confirmation_heading));
    confirmationText = StringFormatter.replaceFormatterKeysWithFormatterValues(typedArray
        .getString(R.styleable.ConfirmationToggleButton_confirmation_text));
    confirmationAcceptButtonText = StringFormatter.replaceFormatterKeysWithFormatterValues(typedArray
        .getString(R.styleable.ConfirmationToggleButton_confirmation_acceptButtonText));
    confirmationCancelButtonText = StringFormatter.replaceFormatterKeysWithFormatterValues(typedArray
        .getString(R.styleable.ConfirmationToggleButton_confirmation_cancelButtonText));
    // Recycled only after all four attributes have been read.
    typedArray.recycle();
    
    // throw an inflate exception, if no texts have been defined
    if (confirmationHeading == null) {
      throw new InflateException("no text for the confirmation heading was specified");
    }
    if (confirmationText == null) {
      throw new InflateException("no text for the confirmation was specified");
    }
    
    if (confirmationAcceptButtonText == null) {
      this.confirmationAcceptButtonText = StringFormatter.getString(R.string.ok);
    }
    if (confirmationCancelButtonText == null) {
      this.confirmationCancelButtonText = StringFormatter.getString(R.string.cancel);
    }
  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
    // Let the custom component adjust the layout params before applying them
    CustomComponent.adjustLayoutParams(this, layoutParams);

    super.setLayoutParams(layoutParams);
  }

  @Override
  public void setMinimumWidthOfComponent(int minimumWidthInPixels) {
    // Also kept in a field, because View.getMinimumWidth needs API 16.
    super.setMinimumWidth(minimumWidthInPixels);
    this.minimumWidth = minimumWidthInPixels;
  }

  @Override
  public void setMinimumHeightOfComponent(int minimumHeightInPixels) {
    super.setMinimumHeight(minimumHeightInPixels);
    this.minimumHeight = minimumHeightInPixels;
  }

  @Override
  public int getMinimumWidthOfComponent() {
    return this.minimumWidth;
  }

  @Override
  public int getMinimumHeightOfComponent() {
    return this.minimumHeight;
  }

  @Override
  public void setChecked(boolean checked) {
    // All setChecked calls, including toggle() from a click, go through the confirmation handling.
    setCheckedUser(checked);
  }

  /**
   * Used if the "isChecked" state should be changed through libcode, i.e. because of a configuration change.
   *   
   * @param checked
   *          The new "isChecked" state
   */
  public void setCheckedSilent(boolean checked) {
    // Skips the confirmation entirely, whatever isConfirmationEnabled is.
    super.setChecked(checked);
  }

  /**
   * Used if the "isChecked" state should be changed through a {@link OnClickListener}.
   *   
   * @param checked
   *          The new "isChecked" state
   */
  private void setCheckedUser(boolean checked) {
    if (!isConfirmationEnabled) {
      // if confirmation is disabled, we can just apply new checked state
      super.setChecked(checked);    
    }
    else {
      // we only need to ask for confirmation if it gets checked, otherwise we are ok too
      if (!checked) {
        // hand through, no confirmation needed
        super.setChecked(checked);
      } else {
        // we need a confirmation from the user
        DialogManager.showMessageBox(confirmationHeading, 
            confirmationText, 
            confirmationAcceptButtonText,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                InteractionMonitoring.interactionEntry(LOG_TAG,
                    InteractionMonitoring.InteractionSource.USER, "Confirmation was accepted");
                handleConfirmationResult(true);
                InteractionMonitoring.interactionExit(LOG_TAG,
                    InteractionMonitoring.InteractionSource.USER);
              }
            }, 
            confirmationCancelButtonText,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                InteractionMonitoring.interactionEntry(LOG_TAG,
                    InteractionMonitoring.InteractionSource.USER, "Confirmation was declined");
                handleConfirmationResult(false);
                InteractionMonitoring.interactionExit(LOG_TAG,
                    InteractionMonitoring.InteractionSource.USER);
              }
            });
      }
    }
  }

  /**
   * Handles the confirmation dialog result.
   * 
   * @param confirmationResultIsProceed
   *          {@code true} if the user accepted the confirmation
   */  
  private void handleConfirmationResult(boolean confirmationResultIsProceed) {
    // On decline nothing is applied, so the button keeps its previous unchecked state.
    if (confirmationResultIsProceed) {
      // the user accepted, apply the checked state
      super.setChecked(true);
    }
  }

  /**
   * Sets the state if overriding the standard isChecked function is enabled, e.g. if a confirmation for the new
   * isChecked state is mandatory.
   * 
   * @param isConfirmationEnabled
   *          {@code True} if a confirmation dialog should be shown when an {@link OnClickListener} changes the isChecked
   *          state
   */
  public void setConfirmationEnabled(boolean isConfirmationEnabled) {
    // Applies from the next setChecked call on. A dialog that is already shown is not affected.
    this.isConfirmationEnabled = isConfirmationEnabled;
  }

  @Override
  public void onViewOpen() {
    // nothing to do here
  }

  @Override
  public void onViewClose() {
    // nothing to do here
  }

  @Override
  public boolean useAlphaReductionInDisabledState() {
    return this.usesAlphaReductionInDisabledState;
  }

  @Override
  public int alphaValueInDisabledState() {
    return this.alphaValueInDisabledState;
  }

  @Override
  public void setAlphaValueInDisabledState(int alpha) {
    // Any call also turns alpha reduction on. This method cannot turn it off again.
    this.usesAlphaReductionInDisabledState = true;
    this.alphaValueInDisabledState = alpha;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Enable or disable the view
    boolean enabledStateChanged = super.isEnabled() != enabled;
    super.setEnabled(enabled);

    // As proposed in the CustomComponentInterface:
    if (enabledStateChanged && this.usesAlphaReductionInDisabledState) {
      CustomComponent.applyEnabledStateChangeToBackground(this, enabled);
    }
  }

  @Override
  public void setCustomComponentDefaultImplementationHandler(CustomComponent.CustomComponentDefaultImplementationHandler customComponentDefaultImplementationHandler) {
    this.customComponentDefaultImplementationHandler = customComponentDefaultImplementationHandler;
  }

  @Override
  public int getSuggestedMinimumWidth() {
    // Delegates to the handler, which can use getSuperSuggestedMinimumWidth to reach the base
    // value without recursing into this override.
    return this.customComponentDefaultImplementationHandler.getSuggestedMinimumWidth();
  }

  @Override
  public int getSuperSuggestedMinimumWidth() {
    return super.getSuggestedMinimumWidth();
  }

  @Override
  @SuppressLint("NewApi")
  public int getSuperMinimumWidth() {
    // View.getMinimumWidth exists from API 16 (JELLY_BEAN). Older levels return the value stored
    // by setMinimumWidthOfComponent.
    return DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN) ? super.getMinimumWidth() : this.getMinimumWidthOfComponent();
  }

  @Override
  public int getSuggestedMinimumHeight() {
    return this.customComponentDefaultImplementationHandler.getSuggestedMinimumHeight();
  }

  @Override
  public int getSuperSuggestedMinimumHeight() {
    return super.getSuggestedMinimumHeight();
  }

  @Override
  @SuppressLint("NewApi")
  public int getSuperMinimumHeight() {
    // Same API 16 split as for the width.
    return DeviceInfo.supportsApiLevel(Build.VERSION_CODES.JELLY_BEAN) ? super.getMinimumHeight() : this.getMinimumHeightOfComponent();
  }
}
