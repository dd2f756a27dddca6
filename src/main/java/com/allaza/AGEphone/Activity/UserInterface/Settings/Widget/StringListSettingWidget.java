/*
 * Edits a list of strings kept in the settings under a list node, resolving the node, count and
 * entry paths from a styled attribute and reading an optional maximum count from the count's
 * validity checks. The settings framework calls fillSettingDataForDatabaseQuery to request the
 * count and entries, updateUsedSettings to load the answers into the adapter, and
 * fillSettingDataWithStoredSettings to write the adapter's count and entries back. The adapter is
 * the shared state: StringListView rebuilds its rows on each adapter change, row buttons move or
 * remove entries by position tag, and NewEntryWidget appends typed text through addNewEntry.
 * Optional text or layout content is shown only while the list is empty.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.MixedPath;
import com.allaza.AGEphone.Settings.Path.SettingPaths;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.Validity.MaximumIntegerValueCheck;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Child order follows the addView calls in the constructor: empty-list text, empty-list layout,
 * the list rows, then the new-entry row.
 */
public class StringListSettingWidget extends BaseSettingWidget 
{
   private static final String LOG_TAG = "StringListSettingWidget";
   
   
   // ------------------------------------------------------------------
   // Options
   
   private static Comparator<String> ALPHABETICAL_ORDER = new Comparator<String>()
   {
      // Compares ignoring case first, and breaks ties with the case-sensitive order so distinct
      // strings never compare equal; for "abc" and "ABC" the first step gives 0, then 'a' (97)
      // minus 'A' (65) is positive, so "ABC" sorts before "abc".
      public int compare(String lhs, String rhs)
      {
         int result = String.CASE_INSENSITIVE_ORDER.compare(lhs, rhs);
         if (result == 0)
         {
            result = lhs.compareTo(rhs);
         }
         return result;
      }
   };
   
   /**
    * Set by the constructor when either the empty-list text or the empty-list layout is
    * configured; only then is the visibility observer registered.
    */
   private boolean showSpecialContentIfListIsEmpty = false;
   private boolean showSpecialContentTextIfListIsEmpty = false;
   /**
    * Stays null unless the textIfListIsEmpty attribute is non-empty; the matching show flag guards
    * every use.
    */
   private TextView emptyListContentTextOrNull = null;
   private boolean showSpecialContentLayoutIfListIsEmpty = false;
   private View emptyListContentLayoutOrNull = null;
   
   /**
    * Applies only in addNewEntry, so lists loaded from the settings keep their stored order until
    * the next insertion.
    */
   private boolean sortListWhenInsertingNewEntries = false;
   /**
    * When false, getView hides the move buttons of each newly created row and gives their width to
    * the text.
    */
   private boolean allowChangingOrderOfListEntries = true;
   
   
   // ------------------------------------------------------------------
   // Setting paths
   
   private boolean isGlobalSetting;
   
   private MixedPath listNodeSettingPath = null;
   private MixedPath listCountSettingPath = null;
   private MixedPath listEntrySettingPath = null;
   /**
    * Indices of the enclosing lists taken from the node path; the count and entry paths share
    * them, and entry paths append one more index for the entry position.
    */
   private int[] listNodePathIndices = null;
   
   /**
    * Null means no limit; otherwise the add button is disabled once the adapter holds this many
    * entries.
    */
   private Integer maximumListCountOrNull = null;
   
   
   // ------------------------------------------------------------------
   // UI elements

   private StringListView listContent;
   /**
    * Holds the entries currently shown, which is also the data written back when settings are
    * stored.
    */
   private StringListAdapter listAdapter;
   
   private NewEntryWidget newListEntryWidget;
   
   
   // ------------------------------------------------------------------
   // Constructions-related functions

   public StringListSettingWidget(Context context, AttributeSet attributeSet)
   {
      super(context, attributeSet);
      
      String listNodeSettingIdentifierString; 
      String specialContentStringIfListIsEmptyOrNull;
      int specialContentLayoutResourceIdIfListIsEmptyOrZero;
      {
         // Every attribute is read before the recycle below, since a recycled TypedArray must not
         // be used again.
         TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.StringListSettingWidget);
         
         // Formatter keys are replaced before the identifier is resolved, so the attribute may
         // contain keys that expand into the enum name.
         listNodeSettingIdentifierString = StringFormatter.replaceFormatterKeysWithFormatterValues(typedArray.getString(R.styleable.StringListSettingWidget_listNodeSettingIdentifier));
         sortListWhenInsertingNewEntries = typedArray.getBoolean(R.styleable.StringListSettingWidget_sortListWhenInsertingNewEntries, sortListWhenInsertingNewEntries);
         allowChangingOrderOfListEntries = typedArray.getBoolean(R.styleable.StringListSettingWidget_allowChangingOrderOfListEntries, allowChangingOrderOfListEntries);
         specialContentStringIfListIsEmptyOrNull = typedArray.getString(R.styleable.StringListSettingWidget_textIfListIsEmpty);
         specialContentLayoutResourceIdIfListIsEmptyOrZero = typedArray.getResourceId(R.styleable.StringListSettingWidget_layoutIfListIsEmpty, 0);

         typedArray.recycle();
      }
      
      // Chooses between the global and the profile enum here and between global and profile
      // collections in every load and store method.
      isGlobalSetting = SettingPaths.isGlobalSetting(listNodeSettingIdentifierString);
      
      try
      {
         IndexedPath listNodeIndexedPath;
         if (isGlobalSetting)
         {
            SettingPaths.GlobalSettingPath listNodeGlobalSettingPath = SettingPaths.GlobalSettingPath.valueOf(listNodeSettingIdentifierString);
            listNodeIndexedPath = ApplicationBase.getSettingsAccessor().getIndexedPath(listNodeGlobalSettingPath);
         }
         else
         {
            SettingPaths.ProfileSettingPath profileSettingPath = SettingPaths.ProfileSettingPath.valueOf(listNodeSettingIdentifierString);
            listNodeIndexedPath = ApplicationBase.getSettingsAccessor().getIndexedPath(profileSettingPath);
         }
         // A missing path is turned into an exception so the generic catch below reports it as an
         // invalid identifier.
         if (listNodeIndexedPath == null)
         {
            throw new NullPointerException();
         }
         
         listNodeSettingPath = new MixedPath(listNodeIndexedPath);
         
         BasicPath listNodeBasicPath   = listNodeSettingPath.getBasicPath();
         // Only list nodes have count and entry child paths, which the following lines derive.
         if (!listNodeBasicPath.isListNode()) throw new RuntimeException("The given setting identifier does not correspond to a list node");
         
         BasicPath listCountBasicPath   = listNodeBasicPath.getListCountPathOrNull();
         listNodePathIndices  = listNodeIndexedPath.retrieveListIndices();
         listCountSettingPath = new MixedPath(listCountBasicPath, listNodePathIndices);
         
         BasicPath listEntryBasicPath   = listNodeBasicPath.getListEntryPathOrNull();
         listEntrySettingPath = new MixedPath(listEntryBasicPath, listNodePathIndices);
         
         
         // Scans all checks of the count element; if several maximum checks exist, the last one
         // found sets the limit.
         for (ValidityCheck validityCheck : listCountSettingPath.getBasicPath().getElementDefinition().getValidityChecks())
         {
            if (validityCheck instanceof MaximumIntegerValueCheck)
            {
               maximumListCountOrNull = ((MaximumIntegerValueCheck)validityCheck).getMaximumIntegerValue();
            }
         }
      }
      catch (Exceptions.SettingBaseException e)
      {
         // Errors are reported but construction continues, so any path not yet assigned keeps its
         // null default.
         ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // Also catches an unknown enum name from valueOf; String.valueOf prints "null" when the
         // attribute was absent.
         ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Invalid settingIdentifier in use (%s)!", String.valueOf(listNodeSettingIdentifierString));
      }

      
      // One layout-params object is shared by every child added below: full width, height fitted
      // to content.
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // TextUtils.isEmpty also covers a null string when the attribute is not set.
      if (!TextUtils.isEmpty(specialContentStringIfListIsEmptyOrNull))
      {
         specialContentStringIfListIsEmptyOrNull = StringFormatter.replaceFormatterKeysWithFormatterValues(specialContentStringIfListIsEmptyOrNull);
         
         showSpecialContentIfListIsEmpty = true;
         showSpecialContentTextIfListIsEmpty = true;
         emptyListContentTextOrNull = new TextView(context);
         emptyListContentTextOrNull.setText(specialContentStringIfListIsEmptyOrNull);
         emptyListContentTextOrNull.setVisibility(View.GONE);
         addView(emptyListContentTextOrNull, layoutParams);
         
      }
      if (specialContentLayoutResourceIdIfListIsEmptyOrZero != 0)
      {
         LayoutInflater layoutInflater = LayoutInflater.from(context);
         
         showSpecialContentIfListIsEmpty = true;
         showSpecialContentLayoutIfListIsEmpty = true;
         // Inflated without a parent so the shared layout params from addView take effect; starts
         // hidden until the observer sees an empty list.
         emptyListContentLayoutOrNull = layoutInflater.inflate(specialContentLayoutResourceIdIfListIsEmptyOrZero, null);
         emptyListContentLayoutOrNull.setVisibility(View.GONE);
         addView(emptyListContentLayoutOrNull, layoutParams);
      }
      
      listContent = new StringListView(context);
      listAdapter = new StringListAdapter(context);
      listContent.setAdapter(listAdapter);
      addView(listContent, layoutParams);
      
      newListEntryWidget = new NewEntryWidget(context);
      addView(newListEntryWidget.newEntryContent, layoutParams);
      
      // Registered after listContent's own observer, so on each change the rows are rebuilt first
      // and then the empty-list content is shown or hidden.
      if (showSpecialContentIfListIsEmpty)
      {
         listAdapter.registerDataSetObserver(new DataSetObserver()
         {
            @Override
            public void onChanged()
            {
               int visibility = View.GONE;
               if (listAdapter.isEmpty())
               {
                  visibility = View.VISIBLE;
               }
               if (showSpecialContentTextIfListIsEmpty)
               {
                  emptyListContentTextOrNull.setVisibility(visibility);
               }
               if (showSpecialContentLayoutIfListIsEmpty)
               {
                  emptyListContentLayoutOrNull.setVisibility(visibility);
               }
            }
         });
      }
   }
   
   
   // ------------------------------------------------------------------
   //  SettingsWidget functions
   
   @Override
   public void onSettingWidgetViewOpened()
   {
   }

   @Override
   public void onSettingWidgetViewClosed()
   {
   }

   /**
    * Locking affects only the new-entry row; the text, add and more controls there are disabled.
    */
   @Override
   public void lockSettingWidget() 
   {
      newListEntryWidget.lockSettingWidget();
   }

   @Override
   public void unlockSettingWidget() 
   {
      newListEntryWidget.unlockSettingWidget();
   }

   @Override
   public void highlightSettingWidget(IndexedPath settingIdentifier)
   {
   }

   @Override
   public void unhighlightSettingWidget(IndexedPath settingIdentifier) 
   {
   }

   @Override
   public void unhighlightSettingWidget(MixedPath settingIdentifier) 
   {
   }

   /**
    * Matches the three cases of getSettingIdentifier: list node, list count and list entry.
    */
   @Override
   public int getSettingIdentifierCount()
   {
      return 3;
   }
   @Override
   public MixedPath getSettingIdentifier(int index) throws IndexOutOfBoundsException
   {
      MixedPath result;
      switch (index)
      {
      // Index 0 is the node, 1 the count, 2 the entry template path; any other index yields null
      // rather than an exception.
      case 0 : result = listNodeSettingPath; break;
      case 1 : result = listCountSettingPath;  break;
      case 2 : result = listEntrySettingPath;  break;
      default : result = null;  break;
      }
      return result;
   }


   /**
    * Falls back from the explanation heading to the path's element string and finally to an empty
    * string, so the result is never null.
    */
   @Override
   public String getSettingName(IndexedPath indexedPath)
   {
      String result = "";
      if (explanationbar != null)
      {
         result = explanationbar.getExplanationHeading();
      }
      if ( (result == null) || (result.length() == 0) )
      {
         result = indexedPath.getElementAsString();
      }
      if (result == null)
      {
         result = "";
      }
      
      return result;
   }
   
   
   /**
    * The stored count is read directly from the accessor to learn how many entry queries to add;
    * entries are queried first, then the count itself.
    */
   @Override
   public void fillSettingDataForDatabaseQuery(GlobalSettings.GlobalSettingsQueryForValueCollection globalSettingQueries, ProfileUniqueIdentifier usedProfileUniqueIdentifier, ProfileSettings.ProfileSettingsQueryForValueCollection profileSettingQueries, boolean reloadInitialValues)
   {
      SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
      try
      {
         int listCount;
         if (isGlobalSetting)
         {
            listCount = settingsAccessor.readGlobalIntValue(listCountSettingPath.getIndexedPath());
         }
         else
         {
            listCount = settingsAccessor.readProfileIntValue(usedProfileUniqueIdentifier, listCountSettingPath.getIndexedPath());
         }

         
         // For a stored count of 3 this adds queries for entry paths with final index 0, 1 and 2.
         for (int i=0; i < listCount; i++)
         {
            IndexedPath listEntryIndexedPath = createListEntryIndexedPath(i);
            if (isGlobalSetting)
            {
               globalSettingQueries.addGlobalSettingQueryForValue(listEntryIndexedPath);
            }
            else
            {
               profileSettingQueries.addProfileSettingQueryForValue(usedProfileUniqueIdentifier, listEntryIndexedPath);
            }
         }
         
         
         if (isGlobalSetting)
         {
            globalSettingQueries.addGlobalSettingQueryForValue(listCountSettingPath.getIndexedPath());
         }
         else
         {
            profileSettingQueries.addProfileSettingQueryForValue(usedProfileUniqueIdentifier, listCountSettingPath.getIndexedPath());
         }
      }
      catch (Exceptions.SettingBaseException e)
      {
         ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
      }
   }

   @Override
   public void updateUsedSettings(GlobalSettings.GlobalSettingsValueCollection globalSettingValues, ProfileUniqueIdentifier usedProfileUniqueIdentifier, ProfileSettings.ProfileSettingsValueCollection profileSettingValues)
   {
      // clear notifies observers at once, so the rows and empty-list content reflect an empty list
      // even if loading fails below.
      listAdapter.clear();
      
      try
      {
         int listCount;
         if (isGlobalSetting)
         {
            listCount = globalSettingValues.getIntValue(listCountSettingPath.getIndexedPath());
         }
         else
         {
            listCount = profileSettingValues.getIntValue(usedProfileUniqueIdentifier, listCountSettingPath.getIndexedPath());
         }
         
         // Notifications are paused during the bulk add so the rows are rebuilt once;
         // notifyDataSetChanged below rebuilds them and resets the flag to true.
         listAdapter.setNotifyOnChange(false);
         
         for (int i=0; i < listCount; i++)
         {
            IndexedPath listEntryIndexedPath = createListEntryIndexedPath(i);
            String value;
            if (isGlobalSetting)
            {
               value = globalSettingValues.getValue(listEntryIndexedPath);
            }
            else
            {
               value = profileSettingValues.getValue(usedProfileUniqueIdentifier, listEntryIndexedPath);
            }
            // Values are added in index order, so row position i corresponds to stored entry i.
            listAdapter.add(value);
         }
         
         listAdapter.notifyDataSetChanged();
      }
      catch (Exceptions.SettingBaseException e)
      {
         ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
      }
   }
   


   /**
    * Writes the adapter's current count and then each entry at its current row position, so
    * reordering and removals in the UI become the stored order.
    */
   @Override
   public void fillSettingDataWithStoredSettings(GlobalSettings.GlobalSettingsUpdateCollection globalSettingValues, ProfileUniqueIdentifier usedProfileUniqueIdentifier, ProfileSettings.ProfileSettingsUpdateCollection profileSettingValues) 
   {
      try
      {
         int listCount = listAdapter.getCount();
         
         if (isGlobalSetting)
         {
            globalSettingValues.addGlobalSettingUpdate(listCountSettingPath.getIndexedPath(), listCount);
         }
         else
         {
            profileSettingValues.addProfileSettingUpdate(usedProfileUniqueIdentifier, listCountSettingPath.getIndexedPath(), listCount);
         }
         
         for (int i=0; i < listCount; i++)
         {
            IndexedPath listEntryIndexedPath = createListEntryIndexedPath(i);
            String value = listAdapter.getItem(i);
            if (isGlobalSetting)
            {
               globalSettingValues.addGlobalSettingUpdate(listEntryIndexedPath, value);
            }
            else
            {
               profileSettingValues.addProfileSettingUpdate(usedProfileUniqueIdentifier, listEntryIndexedPath, value);
            }
         }
      }
      catch (Exceptions.SettingBaseException e)
      {
         ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
      }
   }
   
   
   
   /**
    * Returns a separate list in adapter order; changing it does not change the adapter.
    */
   public List<String> gatherCurrentStringList()
   {
      List<String> result = new LinkedList<String>();
      
      for (int i = 0; i < listAdapter.getCount(); i++)
      {
         String currentValue = listAdapter.getItem(i);
         
         result.add(currentValue);
      }
      
      return result;
   }
   
   
   /**
    * Copies the node's list indices and appends the entry position; with node indices {2} and
    * entry 5 the entry path gets indices {2, 5}.
    */
   private IndexedPath createListEntryIndexedPath(int entryIndex) throws Exceptions.SettingBaseException
   {
      int[] listEntryPathIndices = Arrays.copyOf(listNodePathIndices, listNodePathIndices.length + 1);
      listEntryPathIndices[listNodePathIndices.length] = entryIndex;
      return new MixedPath(listEntrySettingPath.getBasicPath(), listEntryPathIndices).getIndexedPath();
   }
   
   /**
    * Setting the text fires afterTextChanged, which re-evaluates the add button for the new text.
    */
   public void setNewEntryText(String newEntryText)
   {
      newListEntryWidget.newEntryText.setText(newEntryText);
   }
   
   /**
    * The add and the optional sort share a single notification, so the rows are rebuilt once;
    * sorting reorders the whole list, including entries moved by hand.
    */
   public void addNewEntry(String newEntryText)
   {
      listAdapter.setNotifyOnChange(false);
      listAdapter.add(newEntryText);
      
      if (sortListWhenInsertingNewEntries)
      {
         listAdapter.sort(ALPHABETICAL_ORDER);
      }
      
      listAdapter.notifyDataSetChanged();
   }
   
   /**
    * A null listener hides the more button; a non-null one shows it.
    */
   public void setMoreButtonOnClickListener(View.OnClickListener moreButtonOnClickListener)
   {
      newListEntryWidget.setMoreButtonOnClickListener(moreButtonOnClickListener);
   }
   
   
   
   
   /**
    * Rows come from the list entry layout, with ArrayAdapter putting each string into the view
    * with id text; click listeners read the row position from the view tag set in getView.
    */
   private class StringListAdapter extends ArrayAdapter<String>
   {
      private View.OnClickListener upOnClickListener = new View.OnClickListener() 
      {
         @Override
         public void onClick(View v)
         {
            // Example: tapping up on position 2 of [a, b, c] removes c to give [a, b], then
            // inserts it at 1 to give [a, c, b].
            int position = (Integer)v.getTag();
            if (position > 0)
            {
               String value = getItem(position);
               final int newPosition = position - 1;
               
               // Pausing notifications keeps the intermediate removed state from being drawn; the
               // notify call then rebuilds once and restores automatic notification.
               setNotifyOnChange(false);
               remove(value);
               insert(value, newPosition);
               notifyDataSetChanged();
            }
         }
      };
      private View.OnClickListener downOnClickListener = new View.OnClickListener() 
      {
         @Override
         public void onClick(View v)
         {
            // Example: tapping down on position 0 of [a, b, c] removes a to give [b, c], then
            // inserts it at 1 to give [b, a, c]; the last position is left unchanged.
            int position = (Integer)v.getTag();
            if (position < (getCount()-1) )
            {
               String value = getItem(position);
               final int newPosition = position + 1;
               
               setNotifyOnChange(false);
               remove(value);
               insert(value, newPosition);
               notifyDataSetChanged();
            }
         }
      };
      private View.OnClickListener removeOnClickListener = new View.OnClickListener() 
      {
         @Override
         public void onClick(View v)
         {
            int position = (Integer)v.getTag();
            String value = getItem(position);
            
            // Notification is still automatic here, so removal rebuilds the rows immediately and
            // re-evaluates the add button.
            remove(value);
         }
      };
      
      
      public StringListAdapter(Context context)
      {
         // Passes the row layout and the id of its text view, which ArrayAdapter fills with each
         // item's string.
         super(context, R.layout.view_setting_widget_string_list_list_entry, R.id.text);
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         // ArrayAdapter reuses convertView when given one, otherwise inflates a new row, and sets
         // the text in both cases.
         View entryViewGroup = super.getView(position, convertView, parent);
         
         View moveUpButton = UserInterface.findSubViewWithAssertion(entryViewGroup, R.id.moveUp);
         View moveDownButton = UserInterface.findSubViewWithAssertion(entryViewGroup, R.id.moveDown);
         View removeButton = UserInterface.findSubViewWithAssertion(entryViewGroup, R.id.remove);
         
         // Tags are refreshed on every call because a reused row may now stand for a different
         // position.
         moveUpButton.setTag(position);
         moveDownButton.setTag(position);
         removeButton.setTag(position);
         
         // Listeners and layout changes are applied only to newly inflated rows; reused rows
         // already carry them from their first call.
         if (convertView == null)
         {
            removeButton.setOnClickListener(removeOnClickListener);
            
            if (allowChangingOrderOfListEntries)
            {
               moveUpButton.setOnClickListener(upOnClickListener);
               moveDownButton.setOnClickListener(downOnClickListener);
            }
            else
            {
               moveUpButton.setVisibility(View.GONE);
               moveDownButton.setVisibility(View.GONE);
               
               View textView = UserInterface.findSubViewWithAssertion(entryViewGroup, R.id.text);
               
               float upWeight = ((LinearLayout.LayoutParams)moveUpButton.getLayoutParams()).weight;
               float downWeight = ((LinearLayout.LayoutParams)moveDownButton.getLayoutParams()).weight;
               
               LinearLayout.LayoutParams textViewLayoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
               // The hidden buttons' weights move to the text; with text weight 6 and button
               // weights 1 and 1, the text gets 8 so the row keeps its width.
               textViewLayoutParams.weight += (upWeight+downWeight);
            }
         }
         
         // The first row cannot move up and the last row cannot move down; a single row has both
         // disabled.
         moveUpButton.setEnabled(position != 0);
         moveDownButton.setEnabled(position != (super.getCount()-1));
         
         return entryViewGroup;
      }
   }
   
   
   /**
    * Uses a plain vertical LinearLayout that holds one child per entry, rebuilt from the adapter
    * on every change, so all rows are always laid out.
    */
   private class StringListView extends LinearLayout
   {
      private StringListAdapter adapter;
      
      private DataSetObserver dataSetObserver = new DataSetObserver()
      {
         @Override
         public void onChanged()
         {
            refillList();
         }
         @Override
         public void onInvalidated()
         {
            refillList();
         }
      };

      
      public StringListView(Context context)
      {
         super(context);
         super.setOrientation(LinearLayout.VERTICAL);
      }

      
      public void setAdapter(StringListAdapter adapter)
      {
         this.adapter = adapter;
         this.adapter.registerDataSetObserver(dataSetObserver);
      }

      
      /**
       * Old rows are collected and offered back to getView in order as convertView; pollFirst
       * gives null once they run out, so extra rows are inflated, and surplus old rows are dropped
       * when the list shrinks.
       */
      private void refillList()
      {
         LinkedList<View> existingViews = new LinkedList<View>();
         for (int i=0; i < StringListView.this.getChildCount(); i++)
         {
            View childView = StringListView.this.getChildAt(i);
            existingViews.add(childView);
         }
         
         removeAllViews();
         
         for ( int i=0; i < adapter.getCount(); i++ )
         {
            View convertView = existingViews.pollFirst();
            
            View entryView = adapter.getView(i, convertView, this);
            addView(entryView);
         }
         
         // The entry count affects both the maximum check and the duplicate check of the add
         // button.
         newListEntryWidget.updateAddButtonEnabledState();
      }
   }
   
   
   private class NewEntryWidget implements View.OnClickListener, TextWatcher
   {
      private ViewGroup newEntryContent;
      private EditText newEntryText;
      private View addButton;
      private View moreButton;
      
      public NewEntryWidget(Context context)
      {
         LayoutInflater layoutInflater = LayoutInflater.from(context);
         // Inflated without a parent; the outer constructor adds newEntryContent to the widget.
         newEntryContent = (ViewGroup)layoutInflater.inflate(R.layout.view_setting_widget_string_list_new_entry, null);
         newEntryText = (EditText)UserInterface.findSubViewWithAssertion(newEntryContent, R.id.text);
         addButton = UserInterface.findSubViewWithAssertion(newEntryContent, R.id.add);
         moreButton = UserInterface.findSubViewWithAssertion(newEntryContent, R.id.more);

         newEntryText.addTextChangedListener(this);
         addButton.setOnClickListener(this);
         
         // Runs after listAdapter exists, since the outer constructor creates the adapter first;
         // with empty text the button starts disabled.
         updateAddButtonEnabledState();
      }
      
      
      public void lockSettingWidget()
      {
         newEntryText.setEnabled(false);
         addButton.setEnabled(false);
         moreButton.setEnabled(false);
      }
      
      /**
       * The add button is re-evaluated rather than simply enabled, so the empty, maximum and
       * duplicate rules still hold after unlocking.
       */
      public void unlockSettingWidget()
      {
         newEntryText.setEnabled(true);
         moreButton.setEnabled(true);
         updateAddButtonEnabledState();
      }
      
      
      public void setMoreButtonOnClickListener(View.OnClickListener moreButtonOnClickListener)
      {
         moreButton.setOnClickListener(moreButtonOnClickListener);
         
         
         boolean shouldBeVisible = (moreButtonOnClickListener != null);
         boolean isVisible = (moreButton.getVisibility() != View.GONE);
         
         // Weights change only when visibility actually changes, so repeated calls with the same
         // kind of listener do not shift them again.
         boolean visibilityChanged = (isVisible != shouldBeVisible);
         if (visibilityChanged)
         {
            LinearLayout.LayoutParams moreButtonLayoutParams = (LinearLayout.LayoutParams)moreButton.getLayoutParams();
            LinearLayout.LayoutParams textWeightLayoutParams = (LinearLayout.LayoutParams)newEntryText.getLayoutParams();
            if (shouldBeVisible)
            {
               // Example: text weight 5 and more weight 1 give text weight 4 when shown, and back
               // to 5 when hidden.
               textWeightLayoutParams.weight -= moreButtonLayoutParams.weight;
               moreButton.setVisibility(View.VISIBLE);
            }
            else
            {
               textWeightLayoutParams.weight += moreButtonLayoutParams.weight;
               moreButton.setVisibility(View.GONE);
            }
         }
      }
      
      
      @Override
      public void onClick(View v)
      {
         if (v == addButton)
         {
            addNewEntry(newEntryText.getText().toString());
            // Clearing the text fires afterTextChanged, which disables the add button until new
            // text is typed.
            newEntryText.setText("");
         }
         else
         {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, LOG_TAG, "Unknown button was pressed");
         }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
      @Override
      public void afterTextChanged(Editable s)
      {
         updateAddButtonEnabledState();
      }
      
      
      /**
       * Rules are checked in order: empty text, maximum count reached, then an exact duplicate;
       * with a maximum of 3 and 3 entries the button stays disabled for any text.
       */
      private void updateAddButtonEnabledState()
      {
         boolean enabled = true;
         
 
         String value = newEntryText.getText().toString();
         if (TextUtils.isEmpty(value))
         {
            enabled = false;
         }
         else if ( (maximumListCountOrNull != null) && (listAdapter.getCount() >= maximumListCountOrNull.intValue()) )
         {
            enabled = false;
         }
         else
         {
            // getPosition finds an item by equality, so the match is case-sensitive and "abc" is
            // allowed next to "ABC".
            int index = listAdapter.getPosition(value);
            boolean valueAlreadyExists = (index >= 0);
            
            if (valueAlreadyExists)
            {
               enabled = false;
            }
         }
         
         
         addButton.setEnabled(enabled);
      }
   }
}
