/*
 * Carries park slot state across Android parcels as an ordered array of slot identifiers plus a
 * map from identifier to slot data. writeToParcel writes the array length and the array, then the
 * map size and, for each entry, identifier, state name and SIP state name. createFromParcel reads
 * the same fields in the same order and rebuilds each slot from them, so both methods must change
 * together.
 */
package com.allaza.AGEphone.Helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.allaza.AGEphone.Activity.ParkManager.ApplicationParkSlotData;
import com.allaza.AGEphone.Activity.ParkManager.SipParkSlotState;

import java.util.HashMap;
import java.util.Map;

public class ParkState implements Parcelable
{
	public String[] parkSlotDataOrdering = new String[0];
	public Map<String, ApplicationParkSlotData> parkSlotDataMapping = new HashMap<>();

	public static final Parcelable.Creator<ParkState> CREATOR = new Parcelable.Creator<ParkState>()
	{
		@Override
		public ParkState[] newArray(int size)
		{
			return new ParkState[size];
		}

		@Override
		public ParkState createFromParcel(Parcel sourceParcel)
		{
			// The length comes first because readStringArray fills an array the caller has already
			// sized.
			int parkSlotDataOrderingLength = sourceParcel.readInt();
			String[] parkSlotDataOrdering = new String[parkSlotDataOrderingLength];
			sourceParcel.readStringArray(parkSlotDataOrdering);

			Map<String, ApplicationParkSlotData> parkSlotDataMapping = new HashMap<>();
			int parkSlotDataMappingSize = sourceParcel.readInt();
			for(int i = 0; i < parkSlotDataMappingSize; i++)
			{
				String identifier = sourceParcel.readString();
				// Both states travel as the strings written by toString() on the writing side and
				// are turned back by safeValueOf.
				ApplicationParkSlotData.ApplicationParkSlotState state = ApplicationParkSlotData.ApplicationParkSlotState.safeValueOf(sourceParcel.readString());
				SipParkSlotState sipState = SipParkSlotState.safeValueOf(sourceParcel.readString());

				// The slot is rebuilt from only the three values written for each entry.
				ApplicationParkSlotData applicationParkSlotData = new ApplicationParkSlotData(identifier);
				applicationParkSlotData.updateState(state);
				applicationParkSlotData.updateSipState(sipState);
				// The map key is the identifier read from the parcel, so an entry whose original
				// key differed from getIdentifier() comes back under a different key.
				parkSlotDataMapping.put(identifier, applicationParkSlotData);
			}

			return new ParkState(parkSlotDataOrdering, parkSlotDataMapping);
		}
	};

	public ParkState(String[] parkSlotDataOrdering, Map<String, ApplicationParkSlotData> parkSlotDataMapping)
	{
		this.parkSlotDataOrdering = parkSlotDataOrdering;
		this.parkSlotDataMapping = parkSlotDataMapping;
	}

	@Override
	public int describeContents()
	{
		// No special parcel contents are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel targetParcel, int flags)
	{
		targetParcel.writeInt(parkSlotDataOrdering.length);
		targetParcel.writeStringArray(parkSlotDataOrdering);

		targetParcel.writeInt(parkSlotDataMapping.size());
		// Entries are written in the map's iteration order, which the reader does not rely on
		// since it keys each one by identifier.
		for(ApplicationParkSlotData applicationParkSlotData : parkSlotDataMapping.values())
		{
			targetParcel.writeString(applicationParkSlotData.getIdentifier());
			targetParcel.writeString(applicationParkSlotData.getState().toString());
			targetParcel.writeString(applicationParkSlotData.getSipState().toString());
		}
	}
}
