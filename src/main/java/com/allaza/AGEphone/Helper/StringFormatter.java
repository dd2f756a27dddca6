package com.allaza.AGEphone.Helper;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Locale;

/**
 * StringFormatter is used to get formatted versions of the strings stored using @string string resources of the
 * application. The formatting allows to define expressions in the strings that are replaced with other strings that
 * are defined by the formatter_keys and formatter_values array resources.
 * 
 */
public class StringFormatter
{
    private static final String LOG_TAG = StringFormatter.class.getName();

    /**
     * Both arrays start empty rather than null, so the replace loops simply do nothing before
     * loading. getFormatterKeys() treats an empty array as "not loaded yet" and retries the load.
     */
    private static String[] formatterKeys = new String[0];
    private static String[] formatterValues = new String[0];

    /**
     * Every lookup goes through this context. Until initialize() sets it, getResources() returns
     * null and every getter returns its default.
     */
    private static Context context;

    /**
     * <p>
     * Initializes the StringFormatter.
     * </p>
     * 
     * <p>
     * Note that this function needs to be called before any of the other functions of the StringFormatter can be used
     * and the <code>context</code> parameter needs to be non-<code>null</code>.
     * </p>
     * 
     * @param context The application context used to obtain resources.
     */
    public static void initialize(Context context)
    {
        // The context has to be set before loading the arrays, because the load reads resources
        // through getResources(), which uses this field.
        StringFormatter.context = context;
        initializeFormatterKeysAndValues();
    }

    /**
     * Initializes the @c formatterKeys and @c formatterValues arrays with the information given using @array resources
     * of the application.
     * 
     * @return @c true if initialization succeeded, @c false otherwise.
     */
    private static boolean initializeFormatterKeysAndValues()
    {
        boolean succeeded = false;

        // When used as a jar library, the arrays are left as they were, so nothing is replaced.
        // Also, getFormatterKeys() re-enters this method on every call while they stay empty.
        if (!AGEphoneProfile.usedAsJarLibrary())
        {
            Resources resources = getResources();

            if (resources != null)
            {
                try
                {
                    // If R cannot be loaded, this reference throws NoClassDefFoundError. The
                    // fallback below then looks the same arrays up by name in the context's
                    // package.
                    formatterKeys = resources.getStringArray(R.array.formatter_keys);
                    formatterValues = resources.getStringArray(R.array.formatter_values);
                    succeeded = true;
                }
                catch (NoClassDefFoundError ncdfe)
                {
                    /* Fallback */
                    int formatterKeysArrayResourceId = resources.getIdentifier("formatter_keys", "array", context.getPackageName());
                    int formatterValuesArrayResourceId = resources.getIdentifier("formatter_values", "array", context.getPackageName());

                    // getIdentifier() returns 0 for an unknown name. Both arrays must resolve;
                    // otherwise the arrays keep their previous contents.
                    if (formatterKeysArrayResourceId != 0 && formatterValuesArrayResourceId != 0)
                    {
                        try
                        {
                            formatterKeys = resources.getStringArray(formatterKeysArrayResourceId);
                            formatterValues = resources.getStringArray(formatterValuesArrayResourceId);
                            succeeded = true;
                        }
                        catch (Resources.NotFoundException nfe)
                        {
                            ManagedLog.w(LOG_TAG, "initializeFormatterKeysAndValues() failed(resource is not found!)");
                            nfe.printStackTrace();

                            // Both arrays are reset together. Otherwise keys loaded just before
                            // the values failed would leave the two lengths different.
                            formatterKeys = new String[0];
                            formatterValues = new String[0];
                            succeeded = false;
                        }
                    }
                }
                catch (Resources.NotFoundException nfe)
                {
                    ManagedLog.w(LOG_TAG, "initializeFormatterKeysAndValues() failed(resource is not found!)");
                    nfe.printStackTrace();

                    formatterKeys = new String[0];
                    formatterValues = new String[0];
                    succeeded = false;
                }
            }

            // The replace loops index values by the key index. A shorter values array would fail
            // there, so the mismatch is reported here instead. This check also runs when resources
            // is null.
            if (formatterKeys.length != formatterValues.length)
            {
                throw new RuntimeException("formatterKeys and formatterValues must have the same length!");
            }
        }

        return succeeded;
    }

    /**
     * <p>
     * Gets the string corresponding to the given @p resourceId without replacing the formatter keys.
     * </p>
     * 
     * <p>
     * In most cases, this function should not be used. Rather, you should use the getString() function which replaces
     * the formatter keys.
     * </p>
     * 
     * @param resourceId The id of the resource (a value returned by @R.string).
     * @return The string corresponding to the @p resourceId (without replacing the formatter keys) or an empty string
     *         if the string could not be retrieved.
     */
    public static String getUnadjustedString(int resourceId)
    {
        String message = "";

        Resources resources = getResources();

        if (resources != null)
        {
            try
            {
                // No formatter replacement is done here; getString(int) adds it.
                message = resources.getString(resourceId);
            }
            catch (Resources.NotFoundException nfe)
            {
                ManagedLog.w(LOG_TAG, "getUnadjustedString(%d) failed(resource is not found!)", resourceId);
                nfe.printStackTrace();
            }
        }

        return message;
    }

    /**
     * Gets the string corresponding to the given @p resourceId.
     * 
     * @param resourceId The id of the resource (a value returned by @R.string).
     * @return The string corresponding to the @p resourceId (with replaced formatter keys) or an empty string if the
     *         string could not be retrieved.
     */
    public static String getString(int resourceId)
    {
        String message = "";

        Resources resources = getResources();

        if (resources != null)
        {
            try
            {
                message = resources.getString(resourceId);
                // Replacement runs only after a successful lookup. A missing resource leaves
                // message as "".
                message = replaceFormatterKeysWithFormatterValues(message);
            }
            catch (Resources.NotFoundException nfe)
            {
                ManagedLog.w(LOG_TAG, "getString(%d) failed(resource is not found!)", resourceId);
                nfe.printStackTrace();
            }
        }

        return message;
    }

    /**
     * <p>
     * Gets the string corresponding to the given @p key.
     * </p>
     * 
     * <p>
     * The string resource is looked up by its name in the package of the context.
     * </p>
     * 
     * @param key The key of the resource (a constant).
     * @return The string corresponding to the @p key (with replaced formatter keys) or an empty string if the string
     *         could not be retrieved.
     */
    public static String getStringByKey(String key)
    {
        String message = "";

        Resources resources = getResources();

        if (resources != null)
        {
            // context is non-null here, because getResources() only returns non-null when context
            // is set.
            int id = resources.getIdentifier(key, "string", context.getPackageName());
            if (id != 0)
            {
                // Goes through getString(int), so formatter keys are replaced as well.
                message = getString(id);
            }
            else
            {
                ManagedLog.w(LOG_TAG, "getStringByKey(%s) String with key \"" + key + "\" not found.", key);
            }
        }

        return message;
    }

    /**
     * <p>
     * Gets the string corresponding to the given @p resourceId as a CharSequence.
     * </p>
     * 
     * <p>
     * Unlike getString(int), this function can be used to also retrieve styled text which may contain formatter keys
     * (i.e., keys specified in formatter_keys) which should be replaced with formatter values (i.e., values specified
     * in formatter_values).
     * </p>
     *
     * <p>
     * This function supports styled strings as well as unstyled strings.
     * </p>
     * 
     * @param resourceId The id of the resource (a value returned by @R.string).
     * @return The string corresponding to the @p resourceId (with replaced formatter keys) or an empty string if the
     *         string could not be retrieved.
     */
    public static CharSequence getText(int resourceId)
    {
        CharSequence text = "";

        Resources resources = getResources();

        if (resources != null)
        {
            // This call is not wrapped in a try as in the other getters, so
            // Resources.NotFoundException reaches the caller.
            text = resources.getText(resourceId);

            // Order matters. SpannedString is not Spannable, so it falls through to its own
            // branch. The Spannable branch returns the mutable builder, and the SpannedString
            // branch wraps the result back into an immutable SpannedString.
            if (text instanceof String)
            {
                text = replaceFormatterKeysWithFormatterValues((String) text);
            }
            else if (text instanceof Spannable)
            {
                text = replaceFormatterKeysWithFormatterValues((Spanned) text);
            }
            else if (text instanceof SpannedString)
            {
                text = new SpannedString(replaceFormatterKeysWithFormatterValues((Spanned) text));
            }
            else
            {
                ManagedLog.w(LOG_TAG, "getText(%d) failed(resource type is invalid!)", resourceId);
                RuntimeException exception = new RuntimeException(String.format("unknown string type in use (%s)", text.getClass().getName()));

                // Only debug builds throw. Otherwise the text is returned without any replacement.
                if (AGEphoneProfile.isDebug())
                {
                    throw exception;
                }

                exception.printStackTrace();
            }
        }

        return text;
    }

    /**
     * Gets the @array string corresponding to the given @p resourceId.
     * 
     * @param resourceId The id of the resource (a value returned by @R.array).
     * @return The @array string corresponding to the @p resourceId (with replaced formatter keys) or @c null if the
     *         array could not be retrieved.
     */
    public static String[] getStringArray(int resourceId)
    {
        String[] stringArray = null;

        Resources resources = getResources();

        if (resources != null)
        {
            try
            {
                // Elements are replaced in place in the array returned by getStringArray().
                stringArray = resources.getStringArray(resourceId);

                for (int i = 0; i < stringArray.length; i++)
                {
                    String element = stringArray[i];
                    element = replaceFormatterKeysWithFormatterValues(element);
                    stringArray[i] = element;
                }
            }
            catch (Resources.NotFoundException nfe)
            {
                ManagedLog.w(LOG_TAG, "getStringArray(%d) failed(resource is not found!)", resourceId);
                nfe.printStackTrace();
            }
        }

        // Failure yields null here, unlike the string getters, which return "".
        return stringArray;
    }

    /**
     * Gets the array with the key @p key.
     * 
     * @param key The key of the resource (a constant).
     * @return The string corresponding to the @p key (with replaced formatter keys) or @c null if the array could not
     *         be retrieved.
     */
    public static String[] getStringArrayByKey(String key)
    {
        String[] stringArray = null;

        Resources resources = getResources();

        if (resources != null)
        {
            // Looks up the "array" resource type, not "string".
            int id = resources.getIdentifier(key, "array", context.getPackageName());
            if (id != 0)
            {
                stringArray = getStringArray(id);
            }
            else
            {
                ManagedLog.w(LOG_TAG, "getStringByKey() String with key \"" + key + "\" not found.");
            }
        }

        return stringArray;
    }

    /**
     * Gets the string corresponding to the given @p resourceId while substituting all format specifiers in the original
     * string with the given @p formatArgs.
     * 
     * @param resourceId The id of the resource (a value returned by @R.string).
     * @param formatArgs The arguments to substitute the format specifiers with.
     * @return The string corresponding to the @p resourceId (with replaced formatter keys) or an empty string if the
     *         string could not be retrieved.
     */
    public static String getString(int resourceId, Object... formatArgs)
    {
        String message = "";

        Resources resources = getResources();

        if (resources != null)
        {
            try
            {
                // Format arguments are substituted before key replacement. So a key that appears
                // inside an argument value is replaced too.
                message = resources.getString(resourceId, formatArgs);
                message = replaceFormatterKeysWithFormatterValues(message);
            }
            catch (Resources.NotFoundException nfe)
            {
                ManagedLog.w(LOG_TAG, "getString(%d, %s) failed(resource is not found!)", resourceId, formatArgs);
                nfe.printStackTrace();
            }
        }

        return message;
    }

    /**
     * Replaces all formatter keys in the given @p inputString with the corresponding formatter values.
     * 
     * @param inputString The string in which to replace the formatter keys with the corresponding formatter values.
     * @return The @p inputString with replaced formatter keys.
     */
    public static String replaceFormatterKeysWithFormatterValues(String inputString)
    {
        // Reading through the getters triggers the lazy load when the arrays are still empty.
        String[] formatterKeys = getFormatterKeys();
        String[] formatterValues = getFormatterValues();

        try
        {
            // Keys are applied in array order, and each pass works on the previous result. With
            // keys ["A", "B"] and values ["B", "x"], "A" becomes "B" and then "x".
            for (int i = 0; i < formatterKeys.length; i++)
            {
                String key = formatterKeys[i];
                String value = formatterValues[i];

                // String.replace() replaces every literal occurrence; the key is not treated as a
                // regular expression.
                inputString = inputString.replace(key, value);
            }
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }

        return inputString;
    }

    /**
     * Returns the @p inputString where the formatter keys were replaced with the formatter values.
     * 
     * @ingroup String
     * 
     * Note that only the text is replaced and the spans are preserved. Therefore if the key is covered with a change
     * of the look (color, weight, size) the value will be covered with the character before the replaced text. This
     * happens because the underlying Spannable used here manages the spans and automatically adjusts them when replacing
     * their content.
     * 
     * @param inputString The string to work upon.
     * 
     * @return The @p inputString with the formatter keys replaced by the formatter values.
     */
    public static Spanned replaceFormatterKeysWithFormatterValues(Spanned inputString)
    {
        // s mirrors the builder's text and is re-read after every replacement, because each
        // replacement shifts later indices.
        String s = inputString.toString();
        // The builder copies the input's text and spans. The builder is what gets returned; the
        // input is not modified.
        SpannableStringBuilder span = new SpannableStringBuilder(inputString);

        String[] formatterKeys = getFormatterKeys();
        String[] formatterValues = getFormatterValues();

        try
        {
            for (int i = 0; i < formatterKeys.length; i++)
            {
                String key = formatterKeys[i];
                String value = formatterValues[i];

                int startIndex = s.indexOf(key);
                while (startIndex >= 0)
                {
                    // Example: s = "Call KEY now" with key "KEY" gives startIndex 5 and endIndex
                    // 8.
                    int endIndex = startIndex + key.length();

                    // Replacing inside the builder lets it move the covering spans onto the new
                    // text, as described above.
                    span.replace(startIndex, endIndex, value);
                    s = span.toString();
                    startIndex = s.indexOf(key, startIndex + value.length());
                }
            }
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }

        return span;
    }

    /**
     * Gets the resources that can be used to retrieve strings.
     * 
     * @return The resources that can be used to retrieve strings or @c null if they could not be determined.
     */
    private static Resources getResources()
    {
        // This method never throws. The exceptions are created only to print stack traces, and
        // callers treat a null result as "use the default".
        Resources resources = null;

        if (context == null)
        {
            ManagedLog.w(LOG_TAG, "getResources() context is null");
            NotInitializedException exception = new NotInitializedException();
            exception.printStackTrace();
        }
        else
        {
            resources = context.getResources();

            if (resources == null)
            {
                ManagedLog.w(LOG_TAG, "getResources() resources is null");
                IllegalStateException exception = new IllegalStateException();
                exception.printStackTrace();
            }
        }

        return resources;
    }

    /**
     * Gets the keys to replace inside of strings.
     * 
     * @return A String array of keys to replace inside of strings.
     */
    private static String[] getFormatterKeys()
    {
        // If the formatterKeys String array is empty, this means that no formatter keys could be initialized yet.
        if (formatterKeys.length == 0)
        {
            // An empty keys array re-runs the load on every call. That includes the case where the
            // resource itself has no entries.
            initializeFormatterKeysAndValues();
        }

        return formatterKeys;
    }

    /**
     * Gets the values to replace the keys inside of strings with.
     * 
     * @return A String array of values to replace the keys inside of strings.
     */
    private static String[] getFormatterValues()
    {
        // If the formatterValues String array is empty, this means that no formatter values could be initialized yet.
        if (formatterValues.length == 0)
        {
            // Checked separately from the keys. Empty values with non-empty keys also trigger a
            // reload.
            initializeFormatterKeysAndValues();
        }

        return formatterValues;
    }

    /**
     * Formats the given @p duration as a string.
     * 
     * @param duration The duration in milliseconds to format.
     *
     * @return The formatted duration as "HH:mm:ss". "99:59:59" is returned for values greater than 99 hours.
     */
    public static String formatDuration(long duration)
    {
        // Sub-second parts are truncated. Example: 3723000 ms is 3723 s, which is 3 s, 2 min and 1
        // h, giving "01:02:03".
        long calculatedDuration = duration / 1000;
        long seconds = calculatedDuration % 60;
        calculatedDuration = calculatedDuration / 60;
        long minutes = calculatedDuration % 60;
        calculatedDuration = calculatedDuration / 60;
        long hours = calculatedDuration;

        String durationString;
        // 100 hours or more (360000000 ms and up) is capped, so the hours field never exceeds two
        // digits.
        if (hours > 99)
        {
            durationString = "99:59:59";
        }
        else
        {
            // Locale.US keeps ASCII digits whatever the device locale.
            durationString = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }

        return durationString;
    }
}
