package com.allaza.AGEphone.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.allaza.AGEphone.Activity.AGEphoneProfile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Handler for application version expiration.
 *
 * It is possible to use either an %expiration date or an %expiration period or both.
 */
public class VersionExpiration
{
    private static final String LOG_TAG = "VersionExpiration";

    public static final String SHARED_PREFERENCES_IDENTIFIER = "VersionExpiration";
    private static final String PREFERENCES_IDENTIFIER_EXPIRATION_DATE_LAST_DATE_AND_TIME = "expirationDateLastDateAndTime";
    private static final String PREFERENCES_IDENTIFIER_EXPIRATION_DATE_START_COUNT = "expirationDateStartCount";
    private static final String PREFERENCES_IDENTIFIER_EXPIRATION_PERIOD_INSTALLATION_DATE_AND_TIME = "expirationPeriodInstallationDateAndTime";
    private static final String PREFERENCES_IDENTIFIER_EXPIRATION_DATE_HAS_USER_BEEN_INFORMED = "expirationDateHasUserBeenInformed";

    /**
     * Returns whether installed ApplicationBase version has expired either because the
     * \ref customization_profile "current date is after the expiration date" or because the
     * \ref customization_profile "expiration period has expired".
     *
     * @param context The context used to obtain the shared preferences.
     * @return @c true if the application version has expired, @c false otherwise.
     */
    public static boolean hasVersionExpired(Context context)
    {
        boolean isApplicationVersionExpired = false;

        // In date mode, the comparison uses the latest time ever recorded, not just the current
        // clock. lastUseTime only moves forward, so the expiry result cannot go back to false by
        // turning the clock back.
        if (AGEphoneProfile.useExpirationDate())
        {
            Calendar expirationDate = AGEphoneProfile.expirationDate();
            // The formatter is used for log output only.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            ManagedLog.i(LOG_TAG, "Expiration date: %s", simpleDateFormat.format(expirationDate.getTime()));

            Calendar currentDate = new GregorianCalendar();
            ManagedLog.d(LOG_TAG, "Current date: %s", simpleDateFormat.format(currentDate.getTime()));

            long currentTime = currentDate.getTimeInMillis();

            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, 0);
            // 0 when nothing is stored, so the first run always records the current time.
            long lastUseTime = preferences.getLong(PREFERENCES_IDENTIFIER_EXPIRATION_DATE_LAST_DATE_AND_TIME, 0);
            int startCount = preferences.getInt(PREFERENCES_IDENTIFIER_EXPIRATION_DATE_START_COUNT, 0);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(PREFERENCES_IDENTIFIER_EXPIRATION_DATE_START_COUNT, startCount + 1);

            if (currentTime > lastUseTime)
            {
                lastUseTime = currentTime;
                editor.putLong(PREFERENCES_IDENTIFIER_EXPIRATION_DATE_LAST_DATE_AND_TIME, lastUseTime);
                // commit() writes synchronously before the backup agent is notified.
                editor.commit();

                AGEphoneBackupAgent.onDataChanged();
            }

            // Wenn das aktuelle Datum nach dem Ablaufdatum liegt
            isApplicationVersionExpired |= expirationDate.getTimeInMillis() < lastUseTime;

            ManagedLog.i(LOG_TAG, "Version expired: %b", isApplicationVersionExpired);
        }

        // Both modes can be active. Either one expiring makes the result true.
        if (AGEphoneProfile.useExpirationPeriod())
        {
            long expirationPeriodInMs = AGEphoneProfile.expirationPeriodInMs();

            ManagedLog.d(LOG_TAG, "Expiration period: %s", convertDurationToString(expirationPeriodInMs));

            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, 0);
            Calendar currentDate = new GregorianCalendar();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            ManagedLog.d(LOG_TAG, "Current date: %s", simpleDateFormat.format(currentDate.getTime()));

            long currentTime = currentDate.getTimeInMillis();

            // The first call with period mode on only records the start time and reports "not
            // expired". The period is counted from that call.
            if (preferences.contains(PREFERENCES_IDENTIFIER_EXPIRATION_PERIOD_INSTALLATION_DATE_AND_TIME))
            {
                long installationTime = preferences.getLong(PREFERENCES_IDENTIFIER_EXPIRATION_PERIOD_INSTALLATION_DATE_AND_TIME, 0);
                // This value is the time elapsed since the recorded start, in ms.
                long deadline = currentTime - installationTime;

                // Wenn das Zeitfenster vollständig ausgeschöpft wurde
                if (expirationPeriodInMs - deadline <= 0)
                {
                    isApplicationVersionExpired = true;
                    ManagedLog.i(LOG_TAG, "Version expired");

                }
                else
                {
                    long remainingTime = expirationPeriodInMs - deadline;
                    ManagedLog.i(LOG_TAG, "Remaining time till expiration: %s", convertDurationToString(remainingTime));
                }
            }
            else
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(PREFERENCES_IDENTIFIER_EXPIRATION_PERIOD_INSTALLATION_DATE_AND_TIME, currentTime);
                editor.commit();

                AGEphoneBackupAgent.onDataChanged();
            }
        }

        return isApplicationVersionExpired;
    }

    /**
     * Returns whether the user has been informed of the expiration of this ApplicationBase's version.
     *
     * @param context The context used to obtain the shared preferences.
     * @return @c true if the user has been informed of the expiration of this version, @c false otherwise.
     */
    public static boolean hasUserBeenInformedOfVersionExpiration(Context context)
    {
        // Always false when date mode is off, even if a flag is stored.
        boolean hasBeenInformed = false;

        if (AGEphoneProfile.useExpirationDate())
        {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, 0);
            hasBeenInformed = preferences.getBoolean(PREFERENCES_IDENTIFIER_EXPIRATION_DATE_HAS_USER_BEEN_INFORMED, false);
        }

        return hasBeenInformed;
    }

    /**
     * Updates whether the user has been informed of the expiration of this ApplicationBase's version.
     *
     * @param context The context used to obtain the shared preferences.
     * @param informedUser @c true if the user has been informed of the expiration of this version, @c false otherwise.
     */
    public static void updateWhetherUserBeenInformedOfVersionExpiration(Context context, boolean informedUser)
    {
        // The flag is written whether or not date mode is on.
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_IDENTIFIER, 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCES_IDENTIFIER_EXPIRATION_DATE_HAS_USER_BEEN_INFORMED, informedUser);
        editor.commit();

        AGEphoneBackupAgent.onDataChanged();
    }

    /**
     * Converts the given @p duration into a readable string of days, hours, minutes and seconds.
     *
     * @param duration The time in milliseconds to convert.
     *
     * @return The (string) representation of the @p duration.
     */
    private static String convertDurationToString(long duration)
    {
        // Example: 90061000 ms is 90061 s, giving "1 day, 1 hour, 1 minute, 1 second". Subtracting
        // the remainder before dividing gives the same result as plain integer division.
        duration = duration / 1000;

        int seconds = (int) (duration % 60);
        duration = (duration - seconds) / 60;
        int minutes = (int) (duration % 60);
        duration = (duration - minutes) / 60;
        int hours = (int) (duration % 24);
        duration = (duration - hours) / 24;
        int days = (int) duration;

        String daysString = formatIndividualDurationPart(days, "day", "days");
        String hoursString = formatIndividualDurationPart(hours, "hour", "hours");
        String minutesString = formatIndividualDurationPart(minutes, "minute", "minutes");
        String secondsString = formatIndividualDurationPart(seconds, "second", "seconds");

        String finalString = daysString;

        // A separator is added only between non-empty parts. So 3660000 ms gives "1 hour, 1
        // minute", and 0 gives "".
        if (finalString.length() > 0 && hoursString.length() > 0)
        {
            finalString += ", ";
        }
        finalString += hoursString;

        if (finalString.length() > 0 && minutesString.length() > 0)
        {
            finalString += ", ";
        }
        finalString += minutesString;

        if (finalString.length() > 0 && secondsString.length() > 0)
        {
            finalString += ", ";
        }
        finalString += secondsString;

        return finalString;
    }

    /**
     * Formats one part of a duration.
     *
     * @param durationPart The portion of the duration.
     * @param singularId The unit text for the @c singular case.
     * @param pluralId The unit text for the @c plural case.
     * @return The formatted duration part, or an empty string if @p durationPart is 0.
     */
    private static String formatIndividualDurationPart(int durationPart, String singularId, String pluralId)
    {
        String durationPartString;

        // 0 drops the part and 1 uses the singular. Every other value, including negative ones,
        // uses the plural.
        switch (durationPart)
        {
            case 0:
            {
                durationPartString = "";
                break;
            }

            case 1:
            {
                durationPartString = String.valueOf(durationPart) + " " + singularId;
                break;
            }

            default:
            {
                durationPartString = String.valueOf(durationPart) + " " + pluralId;
                break;
            }
        }

        return durationPartString;
    }

}
