/*
 * Checks that every character of a setting's text belongs to the union of the character groups of
 * the configured ValidStringSubsetType values. The constructor turns those types into one
 * regular-expression character class and, separately, into a sorted list of readable group labels
 * used only in messages. checkValidity matches the whole text against the class. On failure it
 * lists the offending characters or, when that list is empty or long, the permitted groups, and
 * throws ValidityCheckFailedException keyed as a global or profile setting.
 */
package com.allaza.AGEphone.Settings.Validity;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.Database.Entries.GlobalUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.ProfileUniqueKey;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ValidStringSubsetCheck extends ValidityCheck {

    /**
     * Each type carries a fixed int code from 0 to 5 for storage; both decoding paths fall back to
     * LETTERS with a logged warning instead of failing.
     */
    public enum ValidStringSubsetType {
        IP_ADDRESS(0), DOMAIN(1), LETTERS(2), NUMBERS(3), DIALPAD(4), SPECIAL_CHARACTERS(5);

        private static final String LOG_TAG = "ValidStringSubsetType";

        public static final ValidStringSubsetType DEFAULT_VALUE = LETTERS;

        private final int intValue;

        ValidStringSubsetType(int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(ValidStringSubsetType data) {
            return data.intValue;
        }

        /**
         * Linear search over the constants, e.g. fromInt(3) gives NUMBERS and fromInt(7) logs a
         * warning and gives LETTERS.
         */
        public static ValidStringSubsetType fromInt(int intValue) {

            for (ValidStringSubsetType currentEnum : ValidStringSubsetType.values()) {
                if (intValue == currentEnum.intValue)
                    return currentEnum;
            }

            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. "
                    + "Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        /**
         * valueOf needs the exact constant name, so "numbers" or null (whose NullPointerException
         * is also caught) yield LETTERS.
         */
        public static ValidStringSubsetType safeValueOf(String input) {

            ValidStringSubsetType result = DEFAULT_VALUE;
            try {
                result = ValidStringSubsetType.valueOf(input);
            } catch (Exception exception) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + input + "\" is not a valid value. "
                        + "Using default value instead: " + DEFAULT_VALUE);
            }

            return result;
        }
    }

    private static final String LOG_TAG = "ValidStringSubsetCheck";

    /**
     * The configured types are used only for the log output in printToLog.
     */
    private Set<ValidStringSubsetType> validStringSubsetTypes;
    /**
     * Character-class pattern built in the constructor, of the form "[...]*".
     */
    private String validRegularExpression;
    /**
     * Human-readable character groups such as "0-9" or "#", sorted for display in error messages.
     */
    private List<String> validCharacterLists = new LinkedList<>();

    /**
     * One pass over the types appends each type's regex fragment and adds its display groups; the
     * fragments are only wrapped into a bracket expression after the loop.
     */
    public ValidStringSubsetCheck(Set<ValidStringSubsetType> validStringSubsetTypes) {

        this.validStringSubsetTypes = validStringSubsetTypes;

        // transform to regular expression
        validRegularExpression = "";
        // A set, so groups shared by several types, e.g. "0-9" from NUMBERS and DIALPAD, appear
        // only once in messages.
        Set<String> tempValidCharacterSets = new HashSet<>();
        for (ValidStringSubsetType currentValidStringSubsetType : validStringSubsetTypes) {
            switch (currentValidStringSubsetType) {

                case IP_ADDRESS:
                    // Fragments end up inside a single bracket expression, so "\\." and ":" stand
                    // for a literal dot and colon, not for regex operators.
                    validRegularExpression += "\\p{Digit}\\.:";
                    tempValidCharacterSets.add("0-9");
                    tempValidCharacterSets.add(".");
                    tempValidCharacterSets.add(":");
                    break;
                case DOMAIN:
                    validRegularExpression += "[0-9a-zA-Z]\\.:\\-";
                    tempValidCharacterSets.add("0-9");
                    tempValidCharacterSets.add("a-z");
                    tempValidCharacterSets.add("A-Z");
                    tempValidCharacterSets.add("-");
                    tempValidCharacterSets.add(".");
                    tempValidCharacterSets.add(":");
                    break;
                case LETTERS:
                    validRegularExpression += "\\p{Alpha}"; // accept english (US-ASCII) letters
                    tempValidCharacterSets.add("0-9");
                    tempValidCharacterSets.add("a-z");
                    tempValidCharacterSets.add("A-Z");
                    break;
                case NUMBERS:
                    validRegularExpression += "\\d";
                    tempValidCharacterSets.add("0-9");
                    break;
                case DIALPAD:
                    validRegularExpression += "\\d\\*\\#";
                    tempValidCharacterSets.add("0-9");
                    tempValidCharacterSets.add("*");
                    tempValidCharacterSets.add("#");
                    break;
                case SPECIAL_CHARACTERS:
                    validRegularExpression += "\\p{Punct} \\<\\>\\-\\!\\=";
                    tempValidCharacterSets.add("!");
                    tempValidCharacterSets.add("\"");
                    tempValidCharacterSets.add("#");
                    tempValidCharacterSets.add("%");
                    tempValidCharacterSets.add("&");
                    tempValidCharacterSets.add("\'");
                    tempValidCharacterSets.add("(");
                    tempValidCharacterSets.add(")");
                    tempValidCharacterSets.add("*");
                    tempValidCharacterSets.add(",");
                    tempValidCharacterSets.add("-");
                    tempValidCharacterSets.add(".");
                    tempValidCharacterSets.add("/");
                    tempValidCharacterSets.add(":");
                    tempValidCharacterSets.add(";");
                    tempValidCharacterSets.add("<");
                    tempValidCharacterSets.add("=");
                    tempValidCharacterSets.add(">");
                    tempValidCharacterSets.add("?");
                    tempValidCharacterSets.add("@");
                    tempValidCharacterSets.add("[");
                    tempValidCharacterSets.add("\\");
                    tempValidCharacterSets.add("]");
                    tempValidCharacterSets.add("_");
                    tempValidCharacterSets.add("{");
                    tempValidCharacterSets.add("}");
                    break;

                default:
                    // Every constant has a case, so this only triggers for a constant added to the
                    // enum without a matching case here.
                    throw new RuntimeException();
            }
        }
        // The trailing star lets any number of permitted characters match, including none, so the
        // empty string always passes. With NUMBERS and DIALPAD the pattern is "[\\d\\d\\*\\#]*";
        // the fragment order follows the set's iteration order.
        validRegularExpression = "[" + validRegularExpression + "]*";

        // copy set to list, as extracting single characters from a list is easier
        validCharacterLists = new LinkedList<>(tempValidCharacterSets);

        // Sorting affects only how groups are displayed and has no effect on which text is
        // accepted.
        Collections.sort(validCharacterLists, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {

                // sort numbers first, then uppercase, then lowercase characters, then the rest
                int result = 0;

                // get the first character (only first character has to be checked, as there
                // is only a single character)
                char o1Character = o1.charAt(0);
                // Each group label has at least one character, and a range like "0-9" or "a-z" is
                // classified by its first character.
                char o2Character = o2.charAt(0);

                // is first list element a number?
                if (Character.isDigit(o1Character)) {
                    // yes, then it has to be placed before the others
                    result = -1;
                }
                else if(Character.isDigit(o2Character)) {
                    // else: is the second list element a number? then it has to placed before
                    result = 1;
                }
                else if(Character.isUpperCase(o1Character)) {
                    // else: is first list element an uppercase character?
                    // then it has to be placed before the remaining ones
                    result = -1;
                }
                else if(Character.isUpperCase(o2Character)) {
                    // else: is the second list element an uppercase character?
                    // then it has to placed before
                    result = 1;
                }
                else if(Character.isLowerCase(o1Character)) {
                    // else: is first list element an lowercase character?
                    // then it has to be placed before the remaining ones
                    result = -1;
                }
                else if(Character.isLowerCase(o2Character)) {
                    // else: is the second list element an lowercase character?
                    // then it has to placed before
                    result = 1;
                }
                else {
                    // else: nothing special. Use default string ordering
                    result = o1.compareTo(o2);
                }

                // Example: "0-9", "#" and "*" sort to "0-9", "#", "*", because the digit group
                // goes first and '#' precedes '*' in string order.
                return result;
            }
        });
    }

    /**
     * Lets a check be configured from text; the parsed set is built before the main constructor
     * runs.
     */
    public ValidStringSubsetCheck(String validStringSubsetTypeString) {

        this(parseValidStringSubsetTypeString(validStringSubsetTypeString));
    }

    /**
     * Pieces come from ValidityCheck.splitString; each is mapped through safeValueOf, so an
     * unknown name becomes LETTERS and repeated names collapse in the HashSet.
     */
    private static Set<ValidStringSubsetType> parseValidStringSubsetTypeString(
                final String validStringSubsetTypesString) {

        Set<ValidStringSubsetType> result = new HashSet<>();
        String[] splittedStrings = ValidityCheck.splitString(validStringSubsetTypesString);
        for(String validStringSubsetTypeString : splittedStrings) {

            ValidStringSubsetType validStringSubsetType =
                    ValidStringSubsetType.safeValueOf(validStringSubsetTypeString);
            result.add(validStringSubsetType);
        }

        return result;
    }

    private void checkValidity(final IndexedPath indexedPathOfSettingToBeChecked, final String newValue, final boolean isProfileSetting, final ProfileUniqueIdentifier profileUniqueIdentifier) throws ValidityCheckFailedException {

        // Whole-string match against the combined class; String.matches compiles the pattern on
        // each call.
        boolean valueIsValid = newValue.matches(validRegularExpression);
        if (!valueIsValid) {

            // create exception message
            String baseErrorMessage;
            // Jar-library use gets fixed English text; otherwise the text comes from the app's
            // string resources.
            if (AGEphoneProfile.usedAsJarLibrary()) {
                   baseErrorMessage = "The value contains invalid characters.";
            }
            else
            {
                baseErrorMessage = StringFormatter.getString(R.string.valid_string_subset_check_failed);
            }

            String errorMessage;

            // get illegal characters
            Set<String> invalidCharacterSet = new HashSet<>();
            // The set filters repeats and the list keeps first-occurrence order for the message.
            List<String> invalidCharacterList = new LinkedList<>();

            // add characters to invalid characters set
            for (int i = 0; i < newValue.length(); i++) {

                // get current character
                char newValueCurrentCharacter = newValue.charAt(i);
                String newValueCurrentCharacterAsString = Character.toString(newValueCurrentCharacter);

                // skip characters already collected or valid ones
                if (invalidCharacterSet.contains(newValueCurrentCharacterAsString) || Pattern.matches(validRegularExpression, newValueCurrentCharacterAsString))   {
                    continue;
                }

                // add current character to set and list
                invalidCharacterSet.add(newValueCurrentCharacterAsString);
                invalidCharacterList.add(newValueCurrentCharacterAsString);
            }

            // create string
            String invalidCharactersString = " ";
            // Example: with NUMBERS only, "a#b#" collects a, # and b, giving " a # b ".
            for (String currentInvalidCharacter : invalidCharacterList) {
                invalidCharactersString += currentInvalidCharacter + " ";
            }

            // if no invalid characters were found or there are more of them than valid
            // character groups, list the valid characters instead of the invalid ones
            if (invalidCharacterSet.isEmpty() || invalidCharacterSet.size() > validCharacterLists.size()) {

                // An empty invalid set means the per-character tests passed although the
                // whole-string match failed; a warning is reported and the message falls back to
                // the valid groups.
                if(invalidCharacterSet.isEmpty()) {
                    ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG,
                            "Parsing for invalid characters failed");
                }

                // get valid characters as string
                String validCharactersString = " ";
                // Example: NUMBERS plus DIALPAD gives " 0-9 # * ".
                for (String currentValidCharacterList : validCharacterLists) {
                    validCharactersString += currentValidCharacterList + " ";
                }

                // create extended error message containing valid characters
                String validCharactersText;
                if (AGEphoneProfile.usedAsJarLibrary()) {
                    validCharactersText = "Valid characters are:";
                }
                else {
                    validCharactersText = StringFormatter.getString(R.string.valid_string_subset_check_failed_valid_characters);
                }

                // The base message and the valid-groups text are separated by a newline.
                errorMessage = String.format("%s\n%s %s", baseErrorMessage, validCharactersText, validCharactersString);

            } else {

                // create error message with invalid characters
                errorMessage = String.format("%s (%s)", baseErrorMessage, invalidCharactersString);
            }

            // create unique key
            UniqueKey uniqueKey;
            // Same key choice as in the integer check: profile plus path for profile settings,
            // path alone for global ones.
            if (isProfileSetting) {
                uniqueKey = new ProfileUniqueKey(profileUniqueIdentifier, indexedPathOfSettingToBeChecked);
            } else {
                uniqueKey = new GlobalUniqueKey(indexedPathOfSettingToBeChecked);
            }

            // The user message is the composed text, and the technical message adds the rejected
            // value in parentheses.
            throw new ValidityCheckFailedException(this, uniqueKey, newValue, errorMessage, String.format("%s (%s)", errorMessage, newValue));
        }
    }

    @Override
    public void checkGlobalSettingValidity(IndexedPath indexedPath, String newValue, ValidityCheckSettingsAccessInterface settingsAccessInterface, GlobalSettings.GlobalSettingsValueCollection globalSettingsValueCollection) throws ValidityCheckFailedException {

        // All four arguments are required even though checkValidity only reads the path and the
        // value.
        if (indexedPath == null || newValue == null || settingsAccessInterface == null
                || globalSettingsValueCollection == null)
            throw new NullPointerException();

        // call handler method
        checkValidity(indexedPath, newValue, false, null);
    }

    @Override
    public void checkProfileSettingValidity(ProfileUniqueIdentifier profileUniqueIdentifier, IndexedPath indexedPath, String newValue, ValidityCheckSettingsAccessInterface settingsAccessInterface, ProfileSettings.ProfileSettingsValueCollection profileSettingsValueCollection) throws ValidityCheckFailedException {

        if (profileUniqueIdentifier == null || indexedPath == null || newValue == null
                || settingsAccessInterface == null
                || profileSettingsValueCollection == null)
            throw new NullPointerException();

        // call handler method
        checkValidity(indexedPath, newValue, true, profileUniqueIdentifier);
    }

    @Override
    public void printToLog(ManagedLog.LogLevel logLevel, String prefix) {

        // Joins the type names with " | ", e.g. "NUMBERS | DIALPAD", in the set's iteration order.
        boolean addComma = false;
        String validIntegerValuesString = "";
        for (ValidStringSubsetType validValue : validStringSubsetTypes) {
            validIntegerValuesString += (addComma ? " | " : "") + validValue.toString();
            addComma = true;
        }
        ManagedLog.println(logLevel, LOG_TAG, prefix + String.format("value characters have to be one of {%s}", validIntegerValuesString));
    }
}
