/*
 * Draws a tab button made of an icon and a label whose color follows the button's selected state.
 * The constructor reads the text and icon from XML attributes and inflates the child layout into
 * this frame. onFinishInflate finds the children and fills them. Each drawable state change, or a
 * new theme color, calls updateColor, which picks the theme color when selected and the default
 * tab color otherwise.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphoneLibraryBase.R;

public class TabHostButton extends FrameLayout
{
  private static final String LOG_TAG = "TabHostButton";
  
  private ImageView buttonIcon;
  private TextView buttonText;
  
  private String tabName;
  private Drawable tabIconRessource;
  private int themeColorId = R.color.profile_default_theme_color;
  
  public TabHostButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    
  // get the style information
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabHostButton);
      
    // get the text which should be shown
    this.tabName = StringFormatter.replaceFormatterKeysWithFormatterValues(a.getString(R.styleable.TabHostButton_tab_text));
    
    // get the image ressource
    this.tabIconRessource = a.getDrawable(R.styleable.TabHostButton_tab_icon);
    
    // recycle the attribute for reuse
    a.recycle();
    a = null;
    
    // Checked after recycling, so the TypedArray is released even when inflation fails here.
    if(this.tabName == null)
    {
      throw new InflateException("no text was specified for the tab button");
    }
    
    // set view for this custom button
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Passing this as root attaches the inflated children directly to this frame.
    inflater.inflate(R.layout.view_various_tabhost_button, this);
  }

  @Override
  public void onFinishInflate()
  {
    // The lookups need the children attached by the constructor.
    this.buttonIcon = (ImageView)UserInterface.findSubViewWithAssertion(this, R.id.TabHostButtonIcon);
    this.buttonText = (TextView)UserInterface.findSubViewWithAssertion(this, R.id.TabHostButtonText);
    
    this.buttonIcon.setImageDrawable(this.tabIconRessource);
    this.buttonText.setText(this.tabName);
  }
  
  @Override
  protected void drawableStateChanged()
  {
    super.drawableStateChanged();
    // Any state change, such as selection, recolors icon and text.
    this.updateColor();
  }
  
  /**
   * set the color resource used while the tab is selected
   * @param colorRessourceId
   */
  public void setThemeColorId(int colorRessourceId)
  {
    this.themeColorId = colorRessourceId;
    this.updateColor();
  }
  
  private boolean hasDrawableState(int state)
  {
    int[] drawableStates = getDrawableState();
    
    // Linear scan of the current state set, which usually holds only a few entries.
    for(int i=0; i<drawableStates.length; i++)
	  {
	    if(drawableStates[i] == state)
	    {
	      return true;
	    }
	  }
    
    return false;
  }
  
  public void updateColor()
  {
    int id_revoure;
	  
    // check if selected and if yes, use special color
    if(this.hasDrawableState(android.R.attr.state_selected) == true)
    {
      id_revoure = this.themeColorId;
    }
    // use default color
    else
    {
      id_revoure = R.color.tab_default_theme_color;
    }
    
    // A missing color resource logs a warning and leaves the previous colors in place.
    try
    {
      int chatThemeColor = getResources().getColor(id_revoure);
      this.buttonIcon.setColorFilter(chatThemeColor);
      this.buttonText.setTextColor(chatThemeColor);
    }
    catch (Resources.NotFoundException e)
    {
      ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "Could not get color from resource.");
    }
  }
}
