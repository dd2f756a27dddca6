package com.allaza.AGEphone.Activity.Data.CallHistory;

import com.allaza.AGEphone.Activity.SipStatus.CallDataProvider;
import com.allaza.AGEphone.Helper.Conditions;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * An item is kept only when every condition matches it. The set always holds exactly the three
 * conditions added in the constructor.
 */
public class CallHistoryDisplayItemsFilter
{
     /**
      * HashSet iteration order is unspecified. Since all conditions must match, the order only
      * affects which check fails first.
      */
     private Set<CallHistoryConditionsInterface> conditions = new HashSet<>();

    private CallDirectionConditions callDirectionConditions = new CallDirectionConditions();
    private RecordingTypeConditions recordingTypeConditions = new RecordingTypeConditions();
    private DateConditions dateConditions = new DateConditions();

    /**
     * Default Constructor.
     */
    public CallHistoryDisplayItemsFilter()
    {
        conditions.add(callDirectionConditions);
        conditions.add(recordingTypeConditions);
        conditions.add(dateConditions);
    }

    /**
     * Set call direction condition.
     *
     * @param callDirections
     */
    public void setCallDirectionCondition(CallDataProvider.CallDirection... callDirections)
    {
        callDirectionConditions.set(callDirections);
    }

    /**
     * Clear call direction condition.
     */
    public void clearCallDirectionCondition()
    {
        callDirectionConditions.clear();
    }

    /**
     * Set recording type conditions.
     *
     * @param recordingTypes
     */
    public void setRecordingTypeConditions(CallHistoryDisplayItem.RecordingType... recordingTypes)
    {
        recordingTypeConditions.set(recordingTypes);
    }

    /**
     * Clear recording type conditions.
     */
    public void clearRecordingTypeConditions()
    {
        recordingTypeConditions.clear();
    }

    /**
     * Set date range condition.
     *
     * @param startDate
     * @param endDate
     */
    public void setDateCondition(Date startDate, Date endDate)
    {
        dateConditions.setRange(startDate, endDate);
    }

    /**
     * Clear date conditions.
     */
    public void clearDateConditions()
    {
        dateConditions.clear();
    }

    /**
     * Get the filtered list of call history display items.
     *
     * @param callHistoryDisplayItems The list of items which has to be filtered.
     * @return A new linked list containing the filtered items.
     */
    public List<CallHistoryDisplayItem> getFilteredList(CallHistoryDisplayItem[] callHistoryDisplayItems)
    {
        // Matching items keep their input order. A null array throws NullPointerException.
        List<CallHistoryDisplayItem> result = new LinkedList<>();

        for (CallHistoryDisplayItem callHistoryDisplayItem : callHistoryDisplayItems) {
            boolean isAdded = true;

            for (CallHistoryConditionsInterface condition : conditions) {
                // The first failing condition stops the remaining checks for this item.
                if (!condition.isMatcheToHistoryItem(callHistoryDisplayItem)) {
                    isAdded = false;
                    break;
                }
            }

            if (isAdded) {
                result.add(callHistoryDisplayItem);
            }
        }
        return result;
    }

    /**
     * Interface for conditions which can be matched to a Call History Display Item.
     */
    protected interface CallHistoryConditionsInterface
    {
        boolean isMatcheToHistoryItem(CallHistoryDisplayItem callHistoryItem);
    }

    /**
     * Interface for conditions which can be matched to a Call History Display Item property.
     *
     * @param <T> The type of the call history display item property.
     */
    protected interface ConditionsInterface<T>
    {
        boolean isMatch(T value);
    }

    /**
     * Implementation of Conditions which can be matched to a call direction.
     */
    protected static class CallDirectionConditions
            extends Conditions.SimpleConditions<CallDataProvider.CallDirection>
            implements CallHistoryConditionsInterface
    {
        protected CallDirectionConditions()
        {
            // The allowed values start as an empty array.
            super(new CallDataProvider.CallDirection[0]);
        }

        @Override
        public boolean isMatcheToHistoryItem(CallHistoryDisplayItem callHistoryDisplayItem)
        {
            return isMatch(callHistoryDisplayItem.getDirection());
        }
    }

    /**
     * Implementation of Conditions which can be matched to a recording type.
     */
    protected static class RecordingTypeConditions
            extends Conditions.SimpleConditions<CallHistoryDisplayItem.RecordingType>
            implements CallHistoryConditionsInterface
    {
        protected RecordingTypeConditions()
        {
            super(new CallHistoryDisplayItem.RecordingType[0]);
        }

        @Override
        public boolean isMatcheToHistoryItem(CallHistoryDisplayItem callHistoryDisplayItem)
        {
            return isMatch(callHistoryDisplayItem.getRecordingType());
        }
    }

    /**
     * Implementation of Conditions which can be matched to a date range.
     */
    protected static class DateConditions
            extends Conditions.RangeConditions<Date>
            implements CallHistoryConditionsInterface
    {
        /**
         * Clearing first means each call replaces the range instead of narrowing it. A null
         * endpoint leaves that side open, and two nulls leave no date bound at all.
         */
        public void setRange(Date fromDate, Date toDate)
        {
            clear();

            if (fromDate != null) {
                addGreaterCondition(fromDate);
            }
            if (toDate != null) {
                addLessCondition(toDate);
            }
        }

        @Override
        public boolean isMatcheToHistoryItem(CallHistoryDisplayItem callHistoryDisplayItem)
        {
            return isMatch(callHistoryDisplayItem.getDate());
        }
    }
}
