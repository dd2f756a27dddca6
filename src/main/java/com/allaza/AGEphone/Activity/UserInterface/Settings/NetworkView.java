/*
 * Settings sub view for network use: mobile data, Wi-Fi, whether only specific access points are
 * used, plus the preferred-network and ICE/TURN setting groups. After inflation it looks up its
 * child widgets and registers itself as their listener, and every check, selection or load
 * recomputes which dependent groups are visible. On open it may create quick info items, and while
 * one exists the related widgets get one-shot listeners that dispose the item on first use and
 * then hand control back to this view. Closing hides and disposes both items. The access point
 * list's more button opens a dialog of scanned Wi-Fi SSIDs that can be added to the list.
 */
package com.allaza.AGEphone.Activity.UserInterface.Settings;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.Items.IceAndTurnSettingsQuickInfoItem;
import com.allaza.AGEphone.Activity.UserInterface.QuickInfo.Items.PreferredNetworkSettingsQuickInfoItem;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.CheckBoxSettingSubWidget;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.EditTextSettingSubWidget;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.RadioButtonsSettingSubWidget;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.StringListSettingWidget;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.ToggleButtonSettingSubWidget;
import com.allaza.AGEphone.Activity.UserInterface.Settings.Widget.ToggleButtonSettingWidget;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.MappedCustomSpinner;
import com.allaza.AGEphone.Activity.UserInterface.ViewHeader;
import com.allaza.AGEphone.Helper.DialogManager;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the default listener for the radio widget, both network checkboxes and the more button
 * of the access point list; the quick info wrappers set up in prepareQuickInfoItemsIfApplicable
 * reinstall this instance when they finish.
 */
public class NetworkView extends SettingsSubView implements MappedCustomSpinner.OnMappedItemSelectionChangedListener<String, String>, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
   private static final String LOG_TAG = "NetworkView";

   protected ViewHeader viewHeader;
   CheckBoxSettingSubWidget useMobileCheckBox;
   CheckBoxSettingSubWidget useWifiCheckBox;
   RadioButtonsSettingSubWidget useSpecificAccessPointsWidget;
   /**
    * Shown only while the Wi-Fi checkbox is checked.
    */
   LinearLayout wifiDetailsGroup;
   /**
    * Shown only when specific access points are selected; its current entries also decide which
    * buttons the selection dialog disables, and chosen SSIDs are added to it.
    */
   StringListSettingWidget accessPointsListWidget;
   CheckBoxSettingSubWidget switchProfileInPreferredNetworkCheckBox;
   CheckBoxSettingSubWidget onlyRegisterInPreferredNetworkCheckBox;

   public NetworkView(Context context)
   {
      super(context);
   }

   public NetworkView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   @Override
   public void onFinishInflate()
   {
      super.onFinishInflate();

      // store sub view references
      this.viewHeader = (ViewHeader)UserInterface.findSubViewWithAssertion(this, R.id.SettingsNetworkViewHeader);
      this.useMobileCheckBox = (CheckBoxSettingSubWidget)UserInterface.findSubViewWithAssertion(this, R.id.useMobileCheckBox);
      this.useWifiCheckBox = (CheckBoxSettingSubWidget)UserInterface.findSubViewWithAssertion(this, R.id.useWifiCheckBox);
      this.useSpecificAccessPointsWidget = (RadioButtonsSettingSubWidget)UserInterface.findSubViewWithAssertion(this, R.id.useSpecificAccessPointsWidget);
      this.wifiDetailsGroup = (LinearLayout)UserInterface.findSubViewWithAssertion(this, R.id.wifiDetailsGroup);
      this.accessPointsListWidget = (StringListSettingWidget)UserInterface.findSubViewWithAssertion(this, R.id.accessPointsListWidget);
      this.switchProfileInPreferredNetworkCheckBox = (CheckBoxSettingSubWidget)UserInterface.findSubViewWithAssertion(this, R.id.switchProfileInPreferredNetworkCheckBox);
      this.onlyRegisterInPreferredNetworkCheckBox = (CheckBoxSettingSubWidget)UserInterface.findSubViewWithAssertion(this, R.id.onlyRegisterInPreferredNetworkCheckBox);

      // register listeners
      this.useSpecificAccessPointsWidget.setOnItemSelectedListener(this);
      // These default registrations must happen before onViewOpen, because the quick info wrappers
      // replace them and later restore this view as the listener.
      this.useMobileCheckBox.setCheckBoxOnCheckedChangeListener(this);
      this.useWifiCheckBox.setCheckBoxOnCheckedChangeListener(this);
      this.accessPointsListWidget.setMoreButtonOnClickListener(this);
   }

   @Override
   public void initialize(Context parentUserInterface, ViewHeader.SettingsHeaderButtonHandlerInterface backButtonHandler, ProfileUniqueIdentifier profileUniqueId, Bundle additionalInitializationData)
   {
      super.initialize(parentUserInterface, backButtonHandler, profileUniqueId, additionalInitializationData);
      this.viewHeader.updateHeader(StringFormatter.getString(R.string.network), backButtonHandler, true, true, profileUniqueId);
   }

   /**
    * Derives all visibility from the widgets' current states, so it can be called after any change
    * in any order. Example: mobile and Wi-Fi checked and the radio value "false" gives
    * isPreferringAnyNetwork true, so the only-register checkbox is hidden, the Wi-Fi details are
    * shown and the list is hidden. Neither checked gives isPreferringNoNetwork true, so the
    * switch-profile checkbox is hidden while only-register stays visible.
    */
   private void updateVisibilityOfPreferredNetworkComponents()
   {
      boolean isUsingMobileNetworks = this.useMobileCheckBox.isChecked();
      boolean isUsingWifiNetworks = this.useWifiCheckBox.isChecked();
      // Boolean.valueOf yields true only for "true" ignoring case; any other mapped value,
      // including null, counts as not using specific access points.
      boolean isUsingSpecificAccessPoints = Boolean.valueOf(this.useSpecificAccessPointsWidget.getCheckedValue());

      boolean isPreferringAnyNetwork = isUsingMobileNetworks && isUsingWifiNetworks && !isUsingSpecificAccessPoints;
      boolean isPreferringNoNetwork = !isUsingMobileNetworks && !isUsingWifiNetworks;

      this.wifiDetailsGroup.setVisibility(isUsingWifiNetworks ? View.VISIBLE : View.GONE);
      this.accessPointsListWidget.setVisibility(isUsingSpecificAccessPoints ? View.VISIBLE : View.GONE);

      this.switchProfileInPreferredNetworkCheckBox.setVisibility(isPreferringNoNetwork ? View.GONE : View.VISIBLE);
      this.onlyRegisterInPreferredNetworkCheckBox.setVisibility(isPreferringAnyNetwork ? View.GONE : View.VISIBLE);
   }

   /**
    * Arguments are ignored; the new selection is read back from the widget inside the visibility
    * update.
    */
   @Override
   public void onItemSelectionChanged(String selectedVisibleItem, String selectedMappedItem)
   {
      updateVisibilityOfPreferredNetworkComponents();
   }

   /**
    * Shared by both network checkboxes, so the source button is not inspected.
    */
   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
   {
      updateVisibilityOfPreferredNetworkComponents();
   }

   @Override
   public void onClick(View v)
   {
      // A new dialog is built on each click, so it always reflects the latest scan results and
      // list entries.
      new KnownAccessPointsSelectionDialog().show();
   }

   @Override
   public void onViewOpen()
   {
      super.onViewOpen();

      // prepare and show quick info items if applicable
      prepareQuickInfoItemsIfApplicable();
      // Runs after the items were possibly created in prepareQuickInfoItemsIfApplicable.
      PreferredNetworkSettingsQuickInfoItem.itemGetsVisibleIfApplicable();
      IceAndTurnSettingsQuickInfoItem.itemGetsVisibleIfApplicable();
   }

   /**
    * Creates the quick info items and, only when one was created, wraps the listeners of its
    * widgets so that the first user interaction disposes the item for good.
    */
   private void prepareQuickInfoItemsIfApplicable()
   {
      // prepare preferred network quick info item
      View preferredNetworkSettingsGroup = UserInterface.findSubViewWithAssertion(this, R.id.preferredNetworkSettingsGroup);
      boolean setAccessPointsSelectionQuickInfo = PreferredNetworkSettingsQuickInfoItem.createItemIfApplicable(preferredNetworkSettingsGroup);
      if (setAccessPointsSelectionQuickInfo)
      {
         // Needed because inside the anonymous listeners this refers to the listener, not the
         // view.
         final NetworkView selfRef = this;
         this.useMobileCheckBox.setCheckBoxOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
         {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               PreferredNetworkSettingsQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
               // Restoring the view as listener before forwarding makes the wrapper run only once;
               // the forwarded call still updates visibility for this first change.
               useMobileCheckBox.setCheckBoxOnCheckedChangeListener(selfRef);
               selfRef.onCheckedChanged(buttonView, isChecked);
            }
         });

         this.useWifiCheckBox.setCheckBoxOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
         {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               PreferredNetworkSettingsQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
               useWifiCheckBox.setCheckBoxOnCheckedChangeListener(selfRef);
               selfRef.onCheckedChanged(buttonView, isChecked);
            }
         });

         this.useSpecificAccessPointsWidget.setOnItemSelectedListener(new MappedCustomSpinner.OnMappedItemSelectionChangedListener<String, String>()
         {
            // The first selection callback only forwards to the view without disposing the item;
            // from the second callback on the item is disposed and the view is reinstalled as
            // listener.
            private boolean isFirstCallback = true;

            @Override
            public void onItemSelectionChanged(String selectedVisibleItem, String selectedMappedItem)
            {
               ManagedLog.debugPrintTagged(LOG_TAG, "TEST", "onItemSelectionChanged(%s, %s) isFirstCallback: %b", selectedVisibleItem, selectedMappedItem, isFirstCallback);

               if (this.isFirstCallback)
               {
                  this.isFirstCallback = false;
                  selfRef.onItemSelectionChanged(selectedVisibleItem, selectedMappedItem);
               }
               else
               {
                  PreferredNetworkSettingsQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
                  useSpecificAccessPointsWidget.setOnItemSelectedListener(selfRef);
                  selfRef.onItemSelectionChanged(selectedVisibleItem, selectedMappedItem);
               }
            }
         });

         this.accessPointsListWidget.setMoreButtonOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               PreferredNetworkSettingsQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
               accessPointsListWidget.setMoreButtonOnClickListener(selfRef);
               selfRef.onClick(v);
            }
         });

         this.switchProfileInPreferredNetworkCheckBox.setCheckBoxOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
         {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               PreferredNetworkSettingsQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
               // These checkboxes had no listener set in onFinishInflate, so after disposing the
               // item the wrapper is removed by setting null rather than restored.
               switchProfileInPreferredNetworkCheckBox.setCheckBoxOnCheckedChangeListener(null);
            }
         });

         this.onlyRegisterInPreferredNetworkCheckBox.setCheckBoxOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
         {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               PreferredNetworkSettingsQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
               onlyRegisterInPreferredNetworkCheckBox.setCheckBoxOnCheckedChangeListener(null);
            }
         });
      }

      // prepare ICE and TURN server settings quick info item if the setting is visible
      View iceAndTurnSettingsGroup = UserInterface.findSubViewWithAssertion(this, R.id.iceAndTurnSettingsGroup);
      // When ICE and TURN are not used, the whole group is hidden and no quick info item is
      // created for it.
      if (!AGEphoneProfile.useIceAndTurnServer())
      {
         // hide settings group since it is not used
         iceAndTurnSettingsGroup.setVisibility(View.GONE);
      }
      else
      {
         // create quick info item and register listeners if the quick info item should be shown
         if (IceAndTurnSettingsQuickInfoItem.createItemIfApplicable(iceAndTurnSettingsGroup))
         {
            // Each ICE/TURN widget gets a listener that disposes the item and then removes itself,
            // so whichever widget is touched first ends the item and the others' listeners stay
            // until they fire.
            final ToggleButtonSettingSubWidget useTurnToggleButtonSettingWidget = (ToggleButtonSettingSubWidget)UserInterface.findSubViewWithAssertion(this, R.id.useTurn);
            useTurnToggleButtonSettingWidget.setToggleButtonOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
               @Override
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
               {
                  IceAndTurnSettingsQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
                  useTurnToggleButtonSettingWidget.setToggleButtonOnCheckedChangeListener(null);
               }
            });

            final EditTextSettingSubWidget turnDomainEditTextSettingWidget = (EditTextSettingSubWidget)UserInterface.findSubViewWithAssertion(this, R.id.turnDomain);
            // Focus change fires on gaining as well as losing focus, so merely entering the field
            // disposes the item.
            turnDomainEditTextSettingWidget.setEditTextOnFocusChangeListener(new View.OnFocusChangeListener()
            {
               @Override
               public void onFocusChange(View v, boolean hasFocus)
               {
                  IceAndTurnSettingsQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
                  turnDomainEditTextSettingWidget.setEditTextOnFocusChangeListener(null);
               }
            });

            final EditTextSettingSubWidget turnRealmEditTextSettingWidget = (EditTextSettingSubWidget)UserInterface.findSubViewWithAssertion(this, R.id.turnRealm);
            turnRealmEditTextSettingWidget.setEditTextOnFocusChangeListener(new View.OnFocusChangeListener()
            {
               @Override
               public void onFocusChange(View v, boolean hasFocus)
               {
                  IceAndTurnSettingsQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
                  turnRealmEditTextSettingWidget.setEditTextOnFocusChangeListener(null);
               }
            });

            final EditTextSettingSubWidget turnUserEditTextSettingWidget = (EditTextSettingSubWidget)UserInterface.findSubViewWithAssertion(this, R.id.turnUser);
            turnUserEditTextSettingWidget.setEditTextOnFocusChangeListener(new View.OnFocusChangeListener()
            {
               @Override
               public void onFocusChange(View v, boolean hasFocus)
               {
                  IceAndTurnSettingsQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
                  turnUserEditTextSettingWidget.setEditTextOnFocusChangeListener(null);
               }
            });

            final EditTextSettingSubWidget turnPasswordEditTextSettingWidget = (EditTextSettingSubWidget)UserInterface.findSubViewWithAssertion(this, R.id.turnPassword);
            turnPasswordEditTextSettingWidget.setEditTextOnFocusChangeListener(new View.OnFocusChangeListener()
            {
               @Override
               public void onFocusChange(View v, boolean hasFocus)
               {
                  IceAndTurnSettingsQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
                  turnPasswordEditTextSettingWidget.setEditTextOnFocusChangeListener(null);
               }
            });

            final ToggleButtonSettingWidget useIceToggleButtonSettingWidget = (ToggleButtonSettingWidget)UserInterface.findSubViewWithAssertion(this, R.id.useIce);
            useIceToggleButtonSettingWidget.setToggleButtonOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
               @Override
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
               {
                  IceAndTurnSettingsQuickInfoItem.disposeItemIfApplicableAndPreventFromShowingAgain();
                  useIceToggleButtonSettingWidget.setToggleButtonOnCheckedChangeListener(null);
               }
            });
         }
      }
   }

   /**
    * The parent first writes the stored values into the widgets; the visibility update must come
    * afterwards because it reads those widget states.
    */
   @Override
   protected void updateSettingValuesInSettingWidgets(GlobalSettings.GlobalSettingsValueCollection globalSettings, ProfileUniqueIdentifier profileUniqueId, ProfileSettings.ProfileSettingsValueCollection profileSettings)
   {
      // update setting values in all widgets
      super.updateSettingValuesInSettingWidgets(globalSettings, profileUniqueId, profileSettings);

      // update visibility of several components depending on the gathered settings
      updateVisibilityOfPreferredNetworkComponents();
   }

   /**
    * Items are first made invisible and then disposed; the parent's result is returned unchanged.
    */
   @Override
   public boolean onViewClose(CloseViewSpecialReason closeViewSpecialReason)
   {
      // hide quick info items if applicable
      PreferredNetworkSettingsQuickInfoItem.itemGetsInvisibleIfApplicable();
      IceAndTurnSettingsQuickInfoItem.itemGetsInvisibleIfApplicable();

      // dispose quick info items
      PreferredNetworkSettingsQuickInfoItem.disposeItemIfApplicable();
      IceAndTurnSettingsQuickInfoItem.disposeItemIfApplicable();

      return super.onViewClose(closeViewSpecialReason);
   }

   /**
    * Dialog listing scanned Wi-Fi networks as buttons; a click adds that SSID to the access point
    * list and dismisses the dialog.
    */
   private class KnownAccessPointsSelectionDialog extends DialogManager.MessageBoxData implements View.OnClickListener
   {
      private Dialog dialog = null;

      public KnownAccessPointsSelectionDialog()
      {
         // build up dialog data
         Context context = NetworkView.this.getContext();
         // May be null, in which case no networks are listed and the "no access points in range"
         // remark is shown.
         final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

         // create layout
         ScrollView scrollView = new ScrollView(context);
         // The inherited layout field receives the scroll view so long network lists can scroll
         // inside the message box.
         this.layout = scrollView;
         LinearLayout baseLayout = new LinearLayout(context);
         baseLayout.setOrientation(LinearLayout.VERTICAL);
         baseLayout.setPadding(10, 10, 10, 10); // TODO: Make this size-independent
         scrollView.addView(baseLayout);

         // extract current list
         List<String> addedAccessPoints = accessPointsListWidget.gatherCurrentStringList();

         // get available access points
         List<String> availableAccessPoints = new LinkedList<String>();
         if (wifiManager != null)
         {
            // Returns the results of the last scan; a null result is treated as empty, and entries
            // with an empty SSID are skipped. Each scan result adds its SSID, so an SSID reported
            // by several results appears once per result.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null)
            {
               for (ScanResult scanResult : scanResults)
               {
                  if (!TextUtils.isEmpty(scanResult.SSID))
                  {
                     availableAccessPoints.add(scanResult.SSID);
                  }
               }
            }
         }

         // create list of available access points
         boolean atLeastOneAccessPointIsAvailable = false;
         for (String availableAccessPoint : availableAccessPoints)
         {
            // create button for access point and disable it if already added
            Button accessPointButton = new Button(context);
            accessPointButton.setText(availableAccessPoint);
            // Example: scan gives A and B while the list holds A, so A is disabled without a
            // listener, B is clickable and no remark is added; with A and B both in the list the
            // "all already added" remark appears.
            if (addedAccessPoints.contains(availableAccessPoint))
            {
               accessPointButton.setEnabled(false);
            }
            else
            {
               accessPointButton.setOnClickListener(this);
               atLeastOneAccessPointIsAvailable = true;
            }

            // add button to the layout
            baseLayout.addView(accessPointButton);
         }

         // add "no access points" remark if no access point can be selected
         TextView remarkText = null;
         if (!atLeastOneAccessPointIsAvailable)
         {
            remarkText = new TextView(context);
            remarkText.setGravity(Gravity.CENTER);
            if (availableAccessPoints.isEmpty())
            {
               remarkText.setText(StringFormatter.getText(R.string.no_wifi_access_points_in_range));
            }
            else
            {
               remarkText.setText(StringFormatter.getText(R.string.all_available_wifi_access_points_already_added));
            }
         }

         // add remark text to the layout since it might be used
         if (remarkText != null)
         {
            // Index 0 places the remark above any disabled buttons.
            baseLayout.addView(remarkText, 0); // add at the beginning
         }

         // set data depending on the layout
         this.titleResourceId = R.string.available_access_points;
         // Only a cancel button is offered; selecting happens through the access point buttons
         // themselves.
         this.neutralButtonTextResourceId = R.string.cancel;

         // set current context as parent activity context
         super.setParentActivityByContext(context);
      }

      public void show()
      {
         // The returned dialog is kept so onClick can dismiss it.
         this.dialog = DialogManager.showMessageBox(this);
      }

      @Override
      public void onClick(View v)
      {
         // Only the access point buttons register this listener; any other view is reported as an
         // error, and the dialog is dismissed in both cases.
         if (v instanceof Button)
         {
            // The button text is the SSID it was created from.
            String accessPoint = ((Button)v).getText().toString();
            accessPointsListWidget.addNewEntry(accessPoint);
         }
         else
         {
            ErrorManager.handleError(ErrorManager.ErrorEventType.BUG, "NetworkView", "Invalid view class in use");
         }

         // dismiss dialog
         if (this.dialog != null)
         {
            this.dialog.dismiss();
         }
      }
   }
}
