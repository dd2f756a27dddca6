/*
 * Acts as a row of mutually exclusive choices where each choice is a child view identified by a
 * string state held in its tag. Children declared in XML are registered in onFinishInflate, and
 * buttons can be added later with addState. A private mapping keeps states and views in matching
 * order. Clicks and changeState both reach onStateChange, which records the current state, updates
 * the selected and clickable flags of every view and notifies one listener. onViewOpen resets the
 * switcher to its default state each time it opens.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomComponent;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomLinearLayout;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.LinkedList;

public class StateSwitcher
  extends CustomLinearLayout
{
  private static final String LOG_TAG = StateSwitcher.class.getSimpleName();

  private OnStateChangedListener onStateChangedListener;
  private MappingStateToButton mappingStateToButton;

  /**
   * Both stay null until onFinishInflate finds children or finalize runs.
   */
  private String currentState;
  private String defaultState;

  public interface OnStateChangedListener
  {
    void onStateChanged();
  }

  /**
   * Two parallel lists where index i of stateList names the view at index i of viewList; every put
   * adds to both so they stay the same length.
   */
  private class MappingStateToButton
  {
    private LinkedList<String> stateList;
    private LinkedList<View> viewList;
    
    public MappingStateToButton() 
    {
      this.stateList = new LinkedList<String>(); 
      this.viewList = new LinkedList<View>(); 
    }
    
    public void put(String state, View view )
    {
      this.stateList.add(state);
      this.viewList.add(view);
    }
    
    /**
     * position must lie between 0 and the current size, or LinkedList.add throws
     * IndexOutOfBoundsException.
     */
    public void put(int position,String state, View view )
    {
      this.stateList.add(position, state);
      this.viewList.add(position, view);
    }
    
    public void clear()
    {
      this.stateList.clear();
      this.viewList.clear();
    }
    
    public View getViewOfState(String state)
    {
      // With duplicate states, indexOf returns the first match, so later views with the same state
      // are never found here.
      int pos = this.stateList.indexOf(state);
      
      if(pos < 0) return null;
      
      return this.viewList.get(pos);
    }
  }

  public StateSwitcher(final Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.mappingStateToButton = new MappingStateToButton();

    this.currentState = null;
    this.defaultState = null;
    
    // get the style information
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_allaza_AGEphone_Activity_UserInterface_Various_StateSwitcher);
      
    // Only read when the XML sets it; otherwise onFinishInflate picks the first child's state.
    if(a.hasValue(R.styleable.com_allaza_AGEphone_Activity_UserInterface_Various_StateSwitcher_defaultState))
    {
      // set the default state
      this.defaultState = a.getString(R.styleable.com_allaza_AGEphone_Activity_UserInterface_Various_StateSwitcher_defaultState);
    }
    // recycle the attribute for reuse
    a.recycle();
    a = null;
  }
  
  public void onFinishInflate()
  {
    super.onFinishInflate();
    
    String viewTag;
    int childCount  = super.getChildCount();
    
    if(childCount > 0)
    {
      for(int i=0; i < childCount; i++)
      {
        View view = super.getChildAt(i);
        
        // try to get the tag id
        viewTag = (String)view.getTag();
        
        // A TextView without a tag uses its text as state, so a child showing "All" gets the tag
        // "All", which onStateChange later compares against.
        if(viewTag == null)
        {
          // automatically set the content of a text view as the tag id
          if(view instanceof TextView)
          {
            viewTag = ((TextView)view).getText().toString();
            // set the tag
            view.setTag(viewTag);
          }
        }
        
        // Any other child needs an explicit String tag; a child with no tag stops inflation here.
        if(viewTag == null)
        {
          throw new InflateException("You have to provide a tag for the StateSwitcher child");
        }
        
        // Copied into a final local so the click listener can capture it.
        final String state = viewTag;
        view.setOnClickListener(new OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "State switcher sub view was activated");
            StateSwitcher.this.onStateChange(state);
            InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
          }
        });
        
        // add view
        this.mappingStateToButton.put(viewTag, view);
      }
      
      // check for default state
      if(this.defaultState != null)
      {
        // The XML default is taken as-is without checking it matches a child, and only
        // currentState is set; selected and clickable flags stay as inflated until onStateChange
        // runs.
        this.currentState = this.defaultState;
      }
      else
      {
        // set to first entry
        this.currentState = this.mappingStateToButton.stateList.getFirst();
        this.defaultState = this.currentState;
      }
    }
  }
  
  public String getCurrentState()
  {
    return this.currentState;
  }
  
  private Button prepareSwitchButton(final String state)
  {
    // Buttons are inflated with the main activity's display context; text and tag both carry the
    // state, so the tag comparison in onStateChange matches it.
    Context context = GlobalClassAccess.getMainActivity().getDisplayContext();
    Button stateButton = (Button)View.inflate(context, R.layout.view_state_switcher_button, null);
    stateButton.setText(state);
    stateButton.setTag(state);
    
    stateButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "State switcher button was activated");
        StateSwitcher.this.onStateChange(state);
        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
      }
    });
    
    return stateButton;
  }

  /**
   * Clears the mapping and removes every child, while currentState, defaultState and the listener
   * keep their values.
   */
  public void dispose()
  {
    // clear all local references
    this.mappingStateToButton.clear();

    // remove all views from the group
    this.removeAllViews();
  }
  
  public void addState(String state, int position)
  {
    this.addSwitchButton(state, position);
  }
  
  public void addState(String state)
  {
    this.addSwitchButton(state);
  }
  
  private void addSwitchButton(String state)
  {
    // prepare view, hand over state that should be set when this one is clicked
    Button stateButton = this.prepareSwitchButton(state);
    // add the button to the internal mapping
    this.mappingStateToButton.put(state, stateButton);
    // add view to the switcher
    super.addView(stateButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
  }
  
  private void addSwitchButton(String state, int position)
  {
    // prepare view, hand over state that should be set when this one is clicked
    Button stateButton = this.prepareSwitchButton(state);
    // add the button to the internal mapping
    this.mappingStateToButton.put(position, state, stateButton);
    // add view to the switcher
    super.addView(stateButton, position, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
  }
  
  public void changeState(String targetState)
  {
    // only if there is a mapping
    if(this.mappingStateToButton.stateList.contains(targetState)  == false)
    {
      // no possible state mapping exists
      return;
    }
    this.onStateChange(targetState);
  }

  public void setDefaultState(String state)
  {
    // get the view
    View view = this.mappingStateToButton.getViewOfState(state);
    
    // An unknown state is reported as a critical error but is still stored as the default.
    if(view == null)
    {
      ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Unknown default state");
    }
    
    // set the default
    this.defaultState = state; 
  }

  public void finalize(String state)
  {
    //Set the first State
    this.currentState = this.mappingStateToButton.stateList.getFirst();
    
    // set the default
    this.setDefaultState(state);
  }

  private void onStateChange(String targetState)
  {
    // Runs even when the target equals the current state, and the listener fires in that case too.
    this.currentState = targetState;
    
    // iterate over all mapping entries
    for (View view : this.mappingStateToButton.viewList)
    {
      // and if correct one was found, deactivate the button
      if(view.getTag().equals(targetState))
      {
        view.setSelected(false);
        view.setClickable(false);
      }
      // and active all others
      else
      {
        view.setSelected(true);
        view.setClickable(true);
      }
    }
    
    if (this.onStateChangedListener != null)
    {
      this.onStateChangedListener.onStateChanged();
    }
  }
  
  public void setOnFilterChangedListener(OnStateChangedListener listener)
  {
    // Only one listener is held; a new one replaces the old and null removes it.
    this.onStateChangedListener = listener;
  }
  
  @Override
  public void setLayoutParams(ViewGroup.LayoutParams layoutParams)
  {
    // CustomComponent adjusts the params before the normal layout update uses them.
    CustomComponent.adjustLayoutParams(this, layoutParams);
    
    super.setLayoutParams(layoutParams);
  }

  /**
   * The minimum sizes are kept here as well, so the getters return the last values passed to the
   * setters.
   */
  private int minimumWidth = 0;
  private int minimumHeight = 0;

  @Override
  public void setMinimumWidthOfComponent(int minimumWidthInPixels)
  {
    super.setMinimumWidthOfComponent(minimumWidthInPixels);
    
    this.minimumWidth = minimumWidthInPixels;
  }

  @Override
  public void setMinimumHeightOfComponent(int minimumHeightInPixels)
  {
    super.setMinimumHeightOfComponent(minimumHeightInPixels);

    this.minimumHeight = minimumHeightInPixels;
  }

  @Override
  public int getMinimumWidthOfComponent()
  {
    return this.minimumWidth;
  }

  @Override
  public int getMinimumHeightOfComponent()
  {
    return this.minimumHeight;
  }

  public View getMappingStateButton(String state)
  {
    return this.mappingStateToButton.getViewOfState(state);
  }
  
  
  @Override
  public void onViewOpen()
  {
    // If the default is not a known state, changeState ignores it and the view keeps its previous
    // state.
    this.changeState(this.defaultState);    
  }

  @Override
  public void onViewClose()
  {
    // nothing to do
  }
}
