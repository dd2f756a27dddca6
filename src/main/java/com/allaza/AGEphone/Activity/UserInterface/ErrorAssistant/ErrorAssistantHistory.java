/*
 * Keeps an ordered, Parcelable record of finished assistant steps, each holding its provider and
 * strings that describe the changes it made. Parceling writes the step count, then each provider's
 * unique id followed by its change array. createFromParcel reads them back in the same order and
 * resolves every id through ErrorAssistantManager, so provider objects are never parceled
 * themselves.
 */
package com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager.ErrorAssistantProvider;
import com.allaza.AGEphone.Activity.UserInterface.ErrorAssistant.ErrorAssistantManager.ErrorAssistantProviderInstance;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.util.LinkedList;
import java.util.List;

public class ErrorAssistantHistory implements Parcelable {
	private static final String LOG_TAG = "ErrorAssistantHistory";

	/**
	 * Oldest step first: add appends at the end, and getLast returns the most recent.
	 */
	private LinkedList<ErrorAssistantHistoryEntry> finishedErrorAssistantSteps = new LinkedList<ErrorAssistantHistoryEntry>();

	/**
	 * The change descriptions are captured once, when the entry is created.
	 */
	public void addToHistory(ErrorAssistantProviderInstance errorAssistantProviderInstance) {
		ErrorAssistantHistoryEntry entry = new ErrorAssistantHistoryEntry(errorAssistantProviderInstance);

		ManagedLog.dTagged(LOG_TAG, "ERROR_ASSIST", "Adding to history: (%s) %s", entry.getErrorAssistantProvider().getUniqueId(), entry.getChangesAsSingleString(", "));

		finishedErrorAssistantSteps.add(entry);
	}

	public ErrorAssistantProvider getLastErrorAssistantProviderOrNull() {
		ErrorAssistantProvider result = null;

		if(!finishedErrorAssistantSteps.isEmpty()) {
			result = finishedErrorAssistantSteps.getLast().getErrorAssistantProvider();
		}

		return result;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by the caller alter the history.
	 */
	public List<ErrorAssistantHistoryEntry> getFinishedErrorAssistantSteps() {
		return finishedErrorAssistantSteps;
	}

	public static class ErrorAssistantHistoryEntry {
		private ErrorAssistantProvider errorAssistantProvider;
		private String[] changes;

		public ErrorAssistantHistoryEntry(ErrorAssistantProviderInstance errorAssistantProviderInstance) {
			this(errorAssistantProviderInstance.getErrorAssistantProvider(), errorAssistantProviderInstance.describeChangesForHistory());
		}

		public ErrorAssistantHistoryEntry(ErrorAssistantProvider errorAssistantProvider, String[] changes) {
			this.errorAssistantProvider = errorAssistantProvider;
			this.changes = changes;
		}


		public ErrorAssistantProvider getErrorAssistantProvider() {
			return errorAssistantProvider;
		}

		public String[] getChanges() {
			return changes;
		}

		/**
		 * For example, changes {"a","b"} with divider ", " give "a, b".
		 */
		public String getChangesAsSingleString(String divider) {
			return TextUtils.join(divider, changes);
		}

		/**
		 * Yields a header line of group identifier, provider identifier and unique id, e.g. "G - P
		 * (id)\n", followed by one line per change indented by two spaces.
		 */
		public String prepareDescription() {
			String result = "";

			result += String.format("%s - %s (%s)\n", errorAssistantProvider.getErrorAssistantGroup().getIdentifier(), errorAssistantProvider.getIdentifier(), errorAssistantProvider.getUniqueId());
			for(String change: changes) {
				result += "  " + change + "\n";
			}

			return result;
		}
	}

	public static final Parcelable.Creator<ErrorAssistantHistory> CREATOR = new Parcelable.Creator<ErrorAssistantHistory>() {
		public ErrorAssistantHistory createFromParcel(Parcel in) {
			ErrorAssistantHistory history = new ErrorAssistantHistory();

			// Reads must mirror writeToParcel exactly: count first, then an id and an array for
			// each entry.
			int historyStepCount = in.readInt();
			for(int i=0; i<historyStepCount; i++) {
				String errorAssistantProviderUniqueId = in.readString();
				String[] changes = in.createStringArray();

				// Whatever the lookup returns for the id is stored unchecked in the rebuilt entry.
				ErrorAssistantProvider errorAssistantProvider = ErrorAssistantManager.getErrorAssistantProviderByUniqueId(errorAssistantProviderUniqueId);
				history.finishedErrorAssistantSteps.add(new ErrorAssistantHistoryEntry(errorAssistantProvider, changes));
			}

			return history;
		}

		public ErrorAssistantHistory[] newArray(int size) {
			return new ErrorAssistantHistory[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(finishedErrorAssistantSteps.size());
		for(ErrorAssistantHistoryEntry entry: finishedErrorAssistantSteps) {
			// Only the provider's id is written; the reading side resolves it back to the
			// provider.
			out.writeString(entry.getErrorAssistantProvider().getUniqueId());
			out.writeStringArray(entry.getChanges());
		}
	}
}
