/*
 * Keeps static registries of text components so their text sizes can be fitted to their views,
 * either each on its own or as equal-size groups whose members all end up with the smallest fitted
 * size of the group. addTextComponent files a component by its equal-size group name into a group
 * set plus a reverse lookup, or into the single set, and removeTextComponent takes it out of every
 * structure. registerForTextSizeUpdate queues a component and runs calculateIfNecessary at once,
 * which drains the queue, fits single components and then refits every group touched. initialize
 * empties all registries, and dispose logs and warns about anything still registered before
 * emptying it.
 */
package com.allaza.AGEphone.Activity.UserInterface.Various;

import android.text.TextUtils;
import android.view.View;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.UserInterface.CustomComponents.CustomTextComponent.CustomTextComponentInterface;
import com.allaza.AGEphone.Activity.UserInterface.Helper;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ErrorManager.ErrorEventType;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TextSizeManager
{
    private static final String LOG_TAG = "TextSizeManager";

    /**
     * Group name to its members; an entry is created on the first add for that name and dropped
     * when its last member is removed, so no stored set is empty.
     */
    private static Map<String, Set<CustomTextComponentInterface>> textComponentGroups = new HashMap<String, Set<CustomTextComponentInterface>>();
    /**
     * Reverse lookup from a grouped component to its group name, used by removeTextComponent and
     * by calculateIfNecessary to tell grouped from single components.
     */
    private static Map<CustomTextComponentInterface, String> textComponentsInGroups = new HashMap<CustomTextComponentInterface, String>();
    /**
     * Components whose group name is null or empty at registration.
     */
    private static Set<CustomTextComponentInterface> singleTextComponents = new HashSet<CustomTextComponentInterface>();
    
    /**
     * Set by registerForTextSizeUpdate and cleared at the start of a calculation;
     * calculateIfNecessary does nothing while it is false.
     */
    private static boolean hasTextComponentsToUpdate = false;
    /**
     * Components waiting for a size calculation; a set, so registering the same component twice
     * queues it once.
     */
    private static Set<CustomTextComponentInterface> textComponentsToUpdate = new HashSet<CustomTextComponentInterface>();
    
    public static void initialize()
    {
        textComponentGroups.clear();
        textComponentsInGroups.clear();
        singleTextComponents.clear();
        
        textComponentsToUpdate.clear();
    }
    
    /**
     * Each non-empty registry gets its leftover components logged with their text, one warning
     * through ErrorManager and then is cleared, so dispose always leaves everything empty without
     * throwing.
     */
    public static void dispose()
    {
        if (!textComponentGroups.isEmpty())
        {
            // warn, but do not throw exception
            
            // log all still registered related components:
            
            for (String groupName : textComponentGroups.keySet())
            {
                ManagedLog.d(LOG_TAG, "Text component group still registered: %s", groupName);
                Set<CustomTextComponentInterface> textComponentsInGroup = textComponentGroups.get(groupName);
                for (CustomTextComponentInterface textComponent : textComponentsInGroup)
                {
                    ManagedLog.d(LOG_TAG, "  Text component in group: %s (%s)", String.valueOf(textComponent), String.valueOf(textComponent.getText()));
                }
            }
            
            ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "There are still text component groups registered!");
            
            textComponentGroups.clear();
        }

        // The reverse lookup only mirrors the groups, so it is cleared without a warning of its
        // own.
        textComponentsInGroups.clear();
        
        if (!singleTextComponents.isEmpty())
        {
            // warn, but do not throw exception
            
            // log all still registered related components:
            
            for (CustomTextComponentInterface textComponent : singleTextComponents)
            {
                ManagedLog.d(LOG_TAG, "Single text component still registered: %s (%s)", String.valueOf(textComponent), String.valueOf(textComponent.getText()));
            }
            
            ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "There are still single text components registered!");

            singleTextComponents.clear();
        }
        

        if (!textComponentsToUpdate.isEmpty())
        {
            // warn, but do not throw exception
            
            // log all still registered related components:
            
            for (CustomTextComponentInterface textComponent : textComponentsToUpdate)
            {
                ManagedLog.d(LOG_TAG, "Text component to update still registered: %s (%s)", String.valueOf(textComponent), String.valueOf(textComponent.getText()));
            }
            
            ErrorManager.handleError(ErrorEventType.WARNING, LOG_TAG, "There are still text components to update registered!");

            textComponentsToUpdate.clear();
        }
    }
    
    public static void addTextComponent(CustomTextComponentInterface textComponent)
    {
        // The group name is read only here, so a component whose name changes later stays filed
        // under the old name until removed and added again.
        String groupName = textComponent.getEqualSizeGroupName();
        
        // TextUtils.isEmpty treats both null and "" as no group.
        if (TextUtils.isEmpty(groupName))
        {
            singleTextComponents.add(textComponent);
        }
        else
        {
            Set<CustomTextComponentInterface> existingTextComponents;
            // Example: two components named "keys" added in turn: the first creates the set, the
            // second joins it, giving one group of two.
            if (textComponentGroups.containsKey(groupName))
            {
                existingTextComponents = textComponentGroups.get(groupName);
            }
            else
            {
                // create new entry
                existingTextComponents = new HashSet<CustomTextComponentInterface>();
                textComponentGroups.put(groupName, existingTextComponents);
            }
            
            // add new text component
            existingTextComponents.add(textComponent);
            
            // add to reverse lookup group
            textComponentsInGroups.put(textComponent, groupName);
        }
    }
    
    /**
     * Works whether the component was grouped, single, queued or not registered at all; for an
     * unregistered component every removal simply finds nothing.
     */
    public static void removeTextComponent(CustomTextComponentInterface textComponent)
    {
        String groupName = textComponentsInGroups.remove(textComponent);
        
        if (groupName != null)
        {
            // A non-null name from the reverse lookup means addTextComponent stored this group, so
            // the set is present here.
            Set<CustomTextComponentInterface> groupComponents = textComponentGroups.get(groupName);
            groupComponents.remove(textComponent);
            
            // Dropping the emptied group keeps the no-empty-set rule and stops dispose from
            // reporting a group with no members.
            if (groupComponents.isEmpty())
            {
                textComponentGroups.remove(groupName);
            }
        }
        
        singleTextComponents.remove(textComponent);
        
        // Taking it out of the queue keeps a later calculation from resizing a component that is
        // no longer registered.
        textComponentsToUpdate.remove(textComponent);
    }

    /**
     * Because the calculation runs straight away, the queue usually holds just this component; if
     * it is grouped, every member of its group is refitted, not only this one.
     */
    public static void registerForTextSizeUpdate(CustomTextComponentInterface component)
    {
        hasTextComponentsToUpdate = true;
        
        textComponentsToUpdate.add(component);
        
        calculateIfNecessary();
    }
    
    /**
     * Returns true when a calculation ran, false when nothing was queued.
     */
    public static boolean calculateIfNecessary()
    {
        boolean calculatedNow = false;

        if (hasTextComponentsToUpdate)
        {
            ManagedLog.v(LOG_TAG, "conducting calculation...");

            // we have components which need an update of their text sizes            
            Set<String> groupsToUpdate = new HashSet<String>();
            Set<CustomTextComponentInterface> singleComponentsToUpdate = new HashSet<CustomTextComponentInterface>();
            
            // determine to which group the components belong
            for (CustomTextComponentInterface textComponent : textComponentsToUpdate)
            {
                // Anything not in the reverse lookup is resized as a single component, including a
                // queued component that was never added.
                if (textComponentsInGroups.containsKey(textComponent))
                {
                    String groupName = textComponentsInGroups.get(textComponent);
                    groupsToUpdate.add(groupName);
                }
                else
                {
                    singleComponentsToUpdate.add(textComponent);
                }
            }
            
            // clear update flag
            hasTextComponentsToUpdate = false;
            // Flag and queue are cleared before resizing, so a component registered again while
            // the resizing below runs stays queued with the flag set.
            textComponentsToUpdate.clear();

            // first adjust the single components:            
            for (CustomTextComponentInterface singleComponentToUpdate : singleComponentsToUpdate)
            {
                // Resource names are only looked up for components that have an id, since NO_ID
                // has no name.
                if (AGEphoneProfile.isDebug())
                {
                    int id = singleComponentToUpdate.getId();
                    String strId;
                    if (id != View.NO_ID)
                    {
                        strId = ApplicationBase.getContext().getResources().getResourceName(id); 
                    }
                    else
                    {
                        strId = "(no id tag)";
                    }
                    ManagedLog.v(LOG_TAG, "Resizing single component: %s", strId);
                }
                // Single components keep whatever size Helper.adjustTextSizeToFitView gives them.
                Helper.adjustTextSizeToFitView(singleComponentToUpdate);
            }

            // now adjust the groups components:
            
            // first we gather the text size of all group members
            // then, we adjust all components to the smallest text size
            
            final float MAX_TEXT_SIZE_NEVER_REACHABLE = 100;
            
            // The single-component set is done with at this point, so it is reused as the scratch
            // set for each group and cleared before every group.
            Set<CustomTextComponentInterface> groupComponentsToUpdate = singleComponentsToUpdate;
            
            for (String groupName : groupsToUpdate)
            {
                groupComponentsToUpdate.clear();
                
                Set<CustomTextComponentInterface> groupComponents = textComponentGroups.get(groupName);
                for (CustomTextComponentInterface groupComponent : groupComponents)
                {
                    groupComponentsToUpdate.add(groupComponent);
                }

                // Start value of the minimum search; any fitted size below 100 replaces it.
                float minimumTextSize = MAX_TEXT_SIZE_NEVER_REACHABLE;
                for (CustomTextComponentInterface groupComponentToUpdate : groupComponentsToUpdate)
                {
                    if (AGEphoneProfile.isDebug())
                    {
                        int id = groupComponentToUpdate.getId();
                        String strId;
                        if (id != View.NO_ID)
                        {
                            strId = ApplicationBase.getContext().getResources().getResourceName(id); 
                        }
                        else
                        {
                            strId = "(no id tag)";
                        }
                        ManagedLog.v(LOG_TAG, "Resizing group component: %s, %s", groupName, strId);
                    }
                    
                    // Each member is first fitted to its own view and its resulting size read, so
                    // the minimum is taken over fitted sizes.
                    Helper.adjustTextSizeToFitView(groupComponentToUpdate);

                    float textSize = groupComponentToUpdate.getTextSize();
                    minimumTextSize = Math.min(minimumTextSize, textSize);
                }

                // now set all to minimum
                for (CustomTextComponentInterface groupComponentToUpdate : groupComponentsToUpdate)
                {
                    // Example: members fitted at 18, 14 and 16 give a minimum of 14, and all three
                    // are set to 14 so the group looks uniform.
                    groupComponentToUpdate.setTextSize(minimumTextSize);
                }
            }
            
            ManagedLog.v(LOG_TAG, "...finished");
            
            calculatedNow = true;
        }
        else
        {
            ManagedLog.v(LOG_TAG, "calculation not necessary");
        }
        
        return calculatedNow;
    }

    public interface TextSizeGroupElement
    {
        float calculateTextSize();
        float getGroupTextSize();
        void updateGroupTextSize(float newTextSize);
    }
}
