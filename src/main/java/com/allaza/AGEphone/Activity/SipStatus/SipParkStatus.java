/*
 * Holds the park slots received through a broadcast Intent and finds them either by numeric id,
 * through the base group map, or by identifier string, through its own map. readFromIntent builds
 * a fresh instance from four parallel extras, and update then takes over that instance's array and
 * rebuilds both lookups, so the two maps always describe the same array. writeToIntent produces
 * exactly the extras that readFromIntent expects.
 */
package com.allaza.AGEphone.Activity.SipStatus;

import android.content.Intent;

import com.allaza.AGEphone.Activity.ParkManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Messaging.MessagingTypes;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public class SipParkStatus extends GenericGroupStatus<SipParkSlotData> implements Serializable {
    private static final String LOG_TAG = "ParkStatus";

    private static final long serialVersionUID = 2122082659592666572L;

    /**
     * Identifier-to-slot lookup that must be rebuilt whenever the base array changes, as reset,
     * update and the array constructor do; with duplicate identifiers the last slot wins. Unlike
     * the base id map it is not transient, so it is serialized with the object.
     */
    private Map<String, SipParkSlotData> mappingSlotIdentifierToSlotData = new HashMap<String, SipParkSlotData>();

    public SipParkStatus() {
    }

    @Override
    SipParkSlotData[] createEmptyDataArray() {
        return new SipParkSlotData[0];
    }

    protected SipParkStatus(SipParkSlotData[] data) {
        super.updateStatus(data);
        updateParkSlotMapping(data);
    }

    @Override
    public void reset() {
        super.reset();
        mappingSlotIdentifierToSlotData.clear();
    }

    /**
     * Takes over the other instance's array by reference rather than copying it, then rebuilds
     * both lookups from it.
     */
    public void update(SipParkStatus data) {
        super.updateStatus(data.data);
        updateParkSlotMapping(data.data);
    }

    private void updateParkSlotMapping(SipParkSlotData[] data) {
        // Cleared first so that slots missing from the new array can no longer be found by
        // identifier.
        mappingSlotIdentifierToSlotData.clear();

        for (SipParkSlotData slot : data) {
            mappingSlotIdentifierToSlotData.put(slot.getIdentifier(), slot);
        }
    }

    /**
     * Returns null when no slot has that identifier.
     */
    public SipParkSlotData getData(String id) {
        return mappingSlotIdentifierToSlotData.get(id);
    }

    public void PrintToLog() {
        PrintToLog("");
    }

    public void PrintToLog(String tags) {
        ManagedLog.dTagged(LOG_TAG, tags, "Printing park status : ");
        String offset = "  ";

        if (super.getData().length == 0) {
            ManagedLog.dTagged(LOG_TAG, tags, offset + "no park slots present");
        } else {
            for (int i = 0; i < super.getData().length; i++) {
                // Slots are numbered from 1 in the log, while array positions start at 0.
                ManagedLog.dTagged(LOG_TAG, tags, offset + String.format("Printing %d. slot : ", i + 1));
                super.getData()[i].PrintToLog(tags, offset + "  ");
            }
        }
    }

    /**
     * The three arrays are parallel and indexed by slot position; if totalSlots exceeds any of
     * their lengths, readFromIntent rejects the Intent.
     */
    public static void writeToIntent(Intent intentSource, int totalSlots, String[] slotIdentifier, int[] slotState, String[] slotNumber) {
        intentSource.putExtra("ParkStatus_slotCount", totalSlots);
        intentSource.putExtra("ParkStatus_slotIdentifiers", slotIdentifier);
        intentSource.putExtra("ParkStatus_slotStates", slotState);
        intentSource.putExtra("ParkStatus_slotNumbers", slotNumber);
    }

    public static SipParkStatus readFromIntent(Intent intentTarget) throws InvalidParameterException {
        if (intentTarget == null) {
            throw new InvalidParameterException("Null pointer was passed");
        }

        // read slot count
        int slotCount = intentTarget.getIntExtra("ParkStatus_slotCount", MessagingTypes.INVALID_INT);// -100 indicates problems
        // A missing count extra yields the INVALID_INT default and is rejected here; a count that
        // really equals that value is rejected as well.
        if (slotCount == MessagingTypes.INVALID_INT) {
            throw new InvalidParameterException("Intent does not contain required data (slotCount)");
        }

        String[] slotIdentifiers, slotNumbers;
        int[] slotStates;

        // read slot identifiers
        slotIdentifiers = intentTarget.getStringArrayExtra("ParkStatus_slotIdentifiers");
        if (slotIdentifiers == null) {
            throw new InvalidParameterException(String.format("Intent does not contain required data (slotIdentifiers)"));
        }

        // read slot states
        slotStates = intentTarget.getIntArrayExtra("ParkStatus_slotStates");
        if (slotStates == null) {
            throw new InvalidParameterException(String.format("Intent does not contain required data (slotStates)"));
        }

        // read slot numbers
        slotNumbers = intentTarget.getStringArrayExtra("ParkStatus_slotNumbers");
        if (slotNumbers == null) {
            throw new InvalidParameterException(String.format("Intent does not contain required data (slotNumbers)"));
        }

        // create data array
        SipParkSlotData[] parkSlotArray = new SipParkSlotData[slotCount];

        String slotIdentifier;
        int slotState;
        String slotNumber;
        // convert data array, rejecting arrays shorter than the slot count
        for (int i = 0; i < slotCount; i++) {
            try {
                slotIdentifier = slotIdentifiers[i];
            } catch (IndexOutOfBoundsException e1) {
                throw new InvalidParameterException("Wrong array size (slotIdentifier)");
            }
            try {
                slotState = slotStates[i];
            } catch (IndexOutOfBoundsException e2) {
                throw new InvalidParameterException("Wrong array size (slotState)");
            }
            try {
                slotNumber = slotNumbers[i];
            } catch (IndexOutOfBoundsException e3) {
                throw new InvalidParameterException("Wrong array size (slotNumber)");
            }

            // Each slot's id is its position i, so the base map sends i to i; array elements
            // beyond slotCount are ignored.
            parkSlotArray[i] = new SipParkSlotData(
                    i,
                    slotIdentifier,
                    ParkManager.SipParkSlotState.fromInt(slotState),
                    slotNumber
            );
        }

        // The protected constructor fills both the base id map and the identifier map.
        SipParkStatus result = new SipParkStatus(parkSlotArray);

        return result;
    }
}
