/*
 * Builds a collection of settings element definitions by reacting to the start, attribute and end
 * callbacks of the XmlSettingsParser base class. Attributes are buffered in a map as they arrive
 * and consumed when a SettingsElement closes. At that point one definition is validated, assembled
 * and filed as global or profile, depending on whether an enclosing Global or Profile tag set the
 * element type. A SettingsGroup shares a cached group name across its elements until it closes. A
 * SettingsElementDefinition tag may name a parent XML resource, which a fresh parser instance
 * parses first so its definitions are copied in before this file's own elements are added or
 * replaced.
 */
package com.allaza.AGEphone.Settings.XML;

import android.content.Context;
import android.text.TextUtils;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.StringFormatter;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition.SettingsElementDataType;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition.SettingsElementMissingAction;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinitionCollection;
import com.allaza.AGEphone.Settings.Validity.ValidityCheck;
import com.allaza.AGEphone.Settings.Validity.ValidityCheckFactory;
import com.allaza.AGEphone.Settings.XML.XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SettingsElementDefinitionParser extends XmlSettingsParser<XMLSettingsElementDefinitionResult>
{
	private static final String TAG_GLOBAL = "Global";
	private static final String TAG_PROFILE = "Profile";
	private static final String TAG_SETTINGS_GROUP = "SettingsGroup";
	private static final String TAG_SETTINGS_ELEMENT = "SettingsElement";
	private static final String ATTRIBUTE_PATH = "path";
	private static final String ATTRIBUTE_GROUP_NAME_RESOURCE_ID = "groupNameResourceIdentifier";
	private static final String ATTRIBUTE_SETTING_NAME_RESOURCE_ID = "settingNameResourceIdentifier";
	private static final String ATTRIBUTE_MAX_STRING_LENGTH = "maxStringLength";
	private static final String ATTRIBUTE_MIN_STRING_LENGTH = "minStringLength";
	private static final String ATTRIBUTE_EXACT_STRING_LENGTH = "exactStringLength";
	private static final String ATTRIBUTE_VALID_STRING_SUBSETS = "validStringSubsets";
	private static final String ATTRIBUTE_VALID_STRING_SYNTAX = "validStringSyntax";
	private static final String ATTRIBUTE_VALID_STRING_VALUES = "validStringValues";
	private static final String ATTRIBUTE_MAX_INTEGER_VALUE = "maxIntegerValue";
	private static final String ATTRIBUTE_MIN_INTEGER_VALUE = "minIntegerValue";
	private static final String ATTRIBUTE_VALID_INTEGER_VALUES = "validIntegerValues";
	private static final String ATTRIBUTE_DATA_TYPE = "dataType";
	private static final String ATTRIBUTE_ACTION_IF_MISSING = "actionIfMissing";
	private static final String ATTRIBUTE_STRING_MUST_MATCH_EXISTING_PROFILE = "stringMustMatchExistingProfile";
	private static final String TAG_SETTINGS_ELEMENT_DIFINITION = "SettingsElementDefinition";
	private static final String ATTRIBUTE_IS_HIDDEN_FROM_USER = "isHiddenFromUser";
	private static final String ATTRIBUTE_PARENT_FILE = "parentFile";
	private static final String ATTRIBUTE_LIST_ENTRY_NODE_NAME = "listEntryNodeName";
	/**
	 * Suffix marking a list entry type; for example "StringListEntry" loses these nine characters
	 * and leaves "String", which is then upper-cased for the enum lookup.
	 */
	private static final String ATTRIBUTE_DATA_TYPE_LIST_SUFFIX = "ListEntry";
	private static final String ATTRIBUTE_DATA_TYPE_LIST = "List";
	private static final String ATTRIBUTE_DATA_TYPE_LIST_COUNT = "ListCount";
	private static final String ATTRIBUTE_UNIQUE_IN_LIST = "uniqueInList";
	private static final String LOG_TAG = SettingsElementDefinitionParser.class.getName();

	/**
	 * Records which section the parser is inside; only GLOBAL and PROFILE cause a parsed
	 * definition to be stored.
	 */
	public enum ElementType
	{
		GLOBAL(0),
		PROFILE(1),
		OTHER(2);

		private static final String LOG_TAG = "ElementType";
		public static final ElementType DEFAULT_VALUE = ElementType.OTHER;
		private final int intValue;

		ElementType(int intValue)
		{
			this.intValue = intValue;
		}

		public int toInt()
		{
			return intValue;
		}

		public static int toInt(ElementType data)
		{
			return data.intValue;
		}

		/**
		 * Linear search over the constants; an integer with no match is logged and mapped to
		 * OTHER, so 5 gives OTHER.
		 */
		public static ElementType fromInt(int intValue)
		{
			for (ElementType type : values())
			{
				if (intValue == type.intValue)
				{
					return type;
				}
			}
			ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			return DEFAULT_VALUE;
		}

		/**
		 * Catches any exception from valueOf, so an unknown or null name yields OTHER with a
		 * warning instead of propagating; matching is case sensitive, so "global" also gives
		 * OTHER.
		 */
		public static ElementType safeValueOf(String input)
		{
			ElementType result = DEFAULT_VALUE;
			try
			{
				result = valueOf(input);
			}
			catch (Exception e)
			{
				ManagedLog.w(LOG_TAG, "safeValueOf() \"" + input + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
			}
			return result;
		}
	}

    /**
     * Set by the Global and Profile start tags and reset to OTHER by their end tags; read when
     * each SettingsElement closes to decide where its definition goes.
     */
    private ElementType elementType = ElementType.OTHER;
    /**
     * Attribute buffer filled by onAttribute and emptied after every end tag, so a
     * SettingsElement's attributes are still present when its own end tag is handled; a repeated
     * name keeps the last value.
     */
    private Map<String, String> attributes = new HashMap<String, String>();

    /**
     * Group name shared by consecutive elements; null means the next element must supply the group
     * name attribute, and the SettingsGroup end tag resets it to null.
     */
    private String currentSettingGroupName;

    private SettingsElementDefinitionCollection settingsElementDefinitions;

	/**
	 * Attribute names that each turn into a validity check when present on an element; as a
	 * HashSet, the order in which checks are created is unspecified.
	 */
	private Set<String> checkItems = new HashSet<String>();

	public SettingsElementDefinitionParser(Context context) {
		super(context);
		checkItems.add(ATTRIBUTE_MAX_STRING_LENGTH);
		checkItems.add(ATTRIBUTE_MIN_STRING_LENGTH);
		checkItems.add(ATTRIBUTE_EXACT_STRING_LENGTH);
		checkItems.add(ATTRIBUTE_VALID_STRING_SUBSETS);
		checkItems.add(ATTRIBUTE_VALID_STRING_SYNTAX);
		checkItems.add(ATTRIBUTE_VALID_STRING_VALUES);
		checkItems.add(ATTRIBUTE_STRING_MUST_MATCH_EXISTING_PROFILE);
		checkItems.add(ATTRIBUTE_MAX_INTEGER_VALUE);
		checkItems.add(ATTRIBUTE_MIN_INTEGER_VALUE);
		checkItems.add(ATTRIBUTE_VALID_INTEGER_VALUES);
		checkItems.add(ATTRIBUTE_UNIQUE_IN_LIST);
		initialize();
	}

	/**
	 * Resets the element type and starts a fresh collection wrapped by the result, so the result
	 * shares the collection that later tags fill.
	 */
	private void initialize()
    {
        elementType = ElementType.OTHER;
        settingsElementDefinitions = new SettingsElementDefinitionCollection();
        result = new XMLSettingsElementDefinitionResult(settingsElementDefinitions);
    }

	@Override
	protected void onStartTag() throws XmlSettingsParserException {
		// Dispatch on the tag at the top of the tag stack; tags not listed here, including
		// SettingsElementDefinition, get no start handling.
		String currentTag = tagStack.lastElement();
        if(currentTag.equals(TAG_GLOBAL))
        {
            onStartGlobalTag();
        }
		else if(currentTag.equals(TAG_PROFILE))
        {
            onStartProfileTag();
        }
		else if(currentTag.equals(TAG_SETTINGS_GROUP))
        {
            onStartSettingsGroupTag();
        }
		else if(currentTag.equals(TAG_SETTINGS_ELEMENT))
        {
            onStartSettingsElementTag();
        }
	}

	@Override
	protected void onAttribute(String currentTag, String attributeName, String attributeValue) throws XmlSettingsParserException {
		attributes.put(attributeName, attributeValue);
	}

	@Override
	protected void onAttributesFinished(String xmlTag) throws XmlSettingsParserException {
		String currentTag = tagStack.lastElement();
		// Only a SettingsElementDefinition tag with a parentFile attribute triggers inheritance;
		// the parent is loaded once the tag's attributes are complete, so its definitions precede
		// any element this file adds.
		if (currentTag.equals(TAG_SETTINGS_ELEMENT_DIFINITION)) {
			if (attributes.containsKey(ATTRIBUTE_PARENT_FILE)) {
				String fileName = attributes.get(ATTRIBUTE_PARENT_FILE);
				// getIdentifier returns 0 when no xml resource of that name exists in the app
				// package, which is the failure case below.
				int xmlResourceId = context.getResources().getIdentifier(fileName, "xml", context.getPackageName());
				if (xmlResourceId != 0) {
					// A separate parser instance keeps the parent's state apart from this one; a
					// parent that itself names a parentFile is resolved the same way, recursively.
					SettingsElementDefinitionParser parent = new SettingsElementDefinitionParser(context);
					SettingsElementDefinitionCollection parentElementDefinitions =
							parent.parseFromResources(context, xmlResourceId).getSettingsElementDefinitions();

					// Parent definitions go in through the plain add methods, while this file's
					// own elements later use the addOrReplace methods.
					Iterator<SettingsElementDefinition> it = parentElementDefinitions.getGlobalDefinitionIterator().iterator();
					while (it.hasNext()) {
						SettingsElementDefinition globalSettingsElementDefinition = it.next();
						settingsElementDefinitions.addGlobalSettingsElementDefinition(globalSettingsElementDefinition);
					}

					it = parentElementDefinitions.getProfileDefinitionIterator().iterator();
					while (it.hasNext()) {
						SettingsElementDefinition profileSettingsElementDefinition = it.next();
						settingsElementDefinitions.addProfileSettingsElementDefinition(profileSettingsElementDefinition);
					}
				} else {
					// An unknown parent name aborts with a RuntimeException rather than the
					// parser's format error.
					throw new RuntimeException(String.format("Invalid xml resource name was passed (%s)", fileName));
				}
			}
		}
	}

	@Override
    protected void onEndTag() throws XmlSettingsParserException {
		String currentTag = tagStack.lastElement();
        if(currentTag.equals(TAG_GLOBAL))
        {
            onEndGlobalTag();
        }
		else if(currentTag.equals(TAG_PROFILE))
        {
            onEndProfileTag();
        }
		else if(currentTag.equals(TAG_SETTINGS_GROUP))
        {
            onEndSettingsGroupTag();
        }
		else if(currentTag.equals(TAG_SETTINGS_ELEMENT))
        {
            onEndSettingsElementTag();
        }

        // Clearing after every end tag keeps one element's attributes from leaking into the next
        // sibling.
        attributes.clear();
    }

    private void onStartSettingsGroupTag()
	{

	}

	private void onEndSettingsGroupTag()
	{
        // Forces the first element of the next group to provide its own group name attribute.
        currentSettingGroupName = null;
	}

	private void onStartSettingsElementTag()
	{

	}

	private void onEndSettingsElementTag()
	{
		// An element outside Global and Profile still goes through every check below, but its
		// definition is then dropped.
		boolean isGlobalSetting = (this.elementType == ElementType.GLOBAL);

        String settingNameResourceId = attributes.get(ATTRIBUTE_SETTING_NAME_RESOURCE_ID);
        if(settingNameResourceId == null)
		{
			ManagedLog.w(LOG_TAG, "onEndSettingsElementTag() setting name was not specified");
			throw new XmlSettingsParserException(XmlSettingsParserExceptionType.FORMAT_ERROR, "setting name was not specified");
		}

        // The group name is resolved only for the first element of a group; later elements reuse
        // it and their group name attribute is ignored.
        if(currentSettingGroupName == null)
        {
            String settingGroupNameResourceId = attributes.get(ATTRIBUTE_GROUP_NAME_RESOURCE_ID);
            if(settingGroupNameResourceId == null)
            {
                ManagedLog.w(LOG_TAG, "onEndSettingsElementTag() setting group name was not specified");
                throw new XmlSettingsParserException(XmlSettingsParserExceptionType.FORMAT_ERROR, "setting group name was not specified");
            }
            else
            {
				if(AGEphoneProfile.usedAsJarLibrary())
				{
					// Store only the string key (i.e. "setting_group_name_...")
					currentSettingGroupName = settingGroupNameResourceId;

					// Cut off the usual prefix
					final String usualGroupNamePrefix = "setting_group_name_";
					// The 19-character prefix is removed, so "setting_group_name_Audio" is stored
					// as "Audio"; a key without the prefix is stored unchanged.
					if(currentSettingGroupName.startsWith(usualGroupNamePrefix))
					{
						currentSettingGroupName = currentSettingGroupName.substring(usualGroupNamePrefix.length());
					}
				}
				else
				{
					// Store the resolved setting group name.
					currentSettingGroupName = StringFormatter.getStringByKey(settingGroupNameResourceId);

					// Check, if the string could be resolved
					if (TextUtils.isEmpty(currentSettingGroupName))
					{
						ManagedLog.w(LOG_TAG, "onEndSettingsElementTag() setting group name uses invalid string resource (%s)", settingGroupNameResourceId);
						throw new XmlSettingsParserException(XmlSettingsParserExceptionType.FORMAT_ERROR, "setting group name uses invalid string resource (" + settingGroupNameResourceId + ")");
					}
				}
            }
        }

		String settingName;
		if(AGEphoneProfile.usedAsJarLibrary())
		{
			// Store only the string key (i.e. "setting_name_AudioGroup" or "setting_name_UserAgentStringPrefix")
			settingName = settingNameResourceId;

			// Cut off the usual prefix
			final String usualSettingNamePrefix = "setting_name_";
			// Same trimming with the 13-character prefix; a key without it is kept whole.
			if(settingName.startsWith(usualSettingNamePrefix))
			{
				settingName = settingName.substring(usualSettingNamePrefix.length());
			}
		}
		else
		{
			// Store the resolved setting name.
			settingName = StringFormatter.getStringByKey(settingNameResourceId);

			// Check, if the string could be resolved
			if (TextUtils.isEmpty(settingName))
			{
				ManagedLog.w(LOG_TAG, "onEndSettingsElementTag() setting name uses invalid string resource (%s)", settingNameResourceId);
				throw new XmlSettingsParserException(XmlSettingsParserExceptionType.FORMAT_ERROR, "setting name uses invalid string resource (" + settingNameResourceId + ")");
			}
		}

        String pathValue = attributes.get(ATTRIBUTE_PATH);
        if(pathValue == null)
		{
			ManagedLog.w(LOG_TAG, "onEndSettingsElementTag() pathValue is null");
			throw new XmlSettingsParserException(XmlSettingsParserExceptionType.FORMAT_ERROR, "pathValue is null");
		}

        String dataTypeValue = attributes.get(ATTRIBUTE_DATA_TYPE);
        if(dataTypeValue == null)
		{
			ManagedLog.w(LOG_TAG, "onEndSettingsElementTag() dataTypeValue is null");
			throw new XmlSettingsParserException(XmlSettingsParserExceptionType.FORMAT_ERROR, "dataTypeValue is null");
		}

		// A wildcard anywhere in the path marks the element as living inside a list, independent
		// of the data type flags below.
		boolean isContainedInList = pathValue.contains("*");
		String listEntryNodeName = null;
		boolean isList = false;
		boolean isListEntry = false;
		boolean isListCount = false;

		SettingsElementDataType dataType;
		try
		{
			// Check the dataTypeValue for special list types
			String cleanedDataTypeValue;
			// The exact value "List" is tested first, giving "LIST"; "ListCount" does not end with
			// "ListEntry", so the three list cases cannot overlap.
			if(dataTypeValue.equals(ATTRIBUTE_DATA_TYPE_LIST))
			{
				isList = true;
				cleanedDataTypeValue = dataTypeValue;
			}
			else if(dataTypeValue.endsWith(ATTRIBUTE_DATA_TYPE_LIST_SUFFIX))
			{
				isListEntry = true;

				// Remove the ATTRIBUTE_DATA_TYPE_LIST_SUFFIX to get the underlying datatype
				cleanedDataTypeValue = dataTypeValue.substring(0, dataTypeValue.length() - ATTRIBUTE_DATA_TYPE_LIST_SUFFIX.length());

				// Get the node name in which the list entries are stored
				listEntryNodeName = attributes.get(ATTRIBUTE_LIST_ENTRY_NODE_NAME);
			}
			else if(dataTypeValue.equals(ATTRIBUTE_DATA_TYPE_LIST_COUNT))
			{
				isListCount = true;

				// use the INTEGER value type as data type
				cleanedDataTypeValue = SettingsElementDataType.INTEGER.toString();
			}
			else
			{
				cleanedDataTypeValue = dataTypeValue;
			}

			// Convert the (XML) string value to a data type enum.
			final String enumValue = cleanedDataTypeValue.toUpperCase(Locale.US);
			dataType = SettingsElementDataType.safeValueOf(enumValue);
		}
		catch (IllegalArgumentException ex)
		{
			// Any IllegalArgumentException from the conversion becomes a format error naming the
			// raw attribute value.
			ManagedLog.w(LOG_TAG, "onEndSettingsElementTag() dataTypeValue is invalid (" + dataTypeValue + ")");
			throw new XmlSettingsParserException(XmlSettingsParserExceptionType.FORMAT_ERROR, "dataTypeValue is invalid (" + dataTypeValue + ")");
		}

        String actionIfMissingValue = attributes.get(ATTRIBUTE_ACTION_IF_MISSING);
        // actionIfMissing is mandatory; a missing attribute is reported with the text "null" in
        // the message.
        if(actionIfMissingValue == null)
		{
			ManagedLog.w(LOG_TAG, "onEndSettingsElementTag() actionIfMissingValue is invalid (" + String.valueOf(actionIfMissingValue) + ")");
			throw new XmlSettingsParserException(XmlSettingsParserExceptionType.FORMAT_ERROR, "actionIfMissingValue is invalid (" + String.valueOf(actionIfMissingValue) + ")");
		}

		SettingsElementMissingAction actionIfMissing;
		try
		{
			final String enumValue = actionIfMissingValue.toUpperCase(Locale.US);
			actionIfMissing = SettingsElementMissingAction.safeValueOf(enumValue);
		}
		catch (IllegalArgumentException ex)
		{
			ManagedLog.w(LOG_TAG, "onEndSettingsElementTag() actionIfMissingValue is invalid (" + String.valueOf(actionIfMissingValue) + ")");
			throw new XmlSettingsParserException(XmlSettingsParserExceptionType.FORMAT_ERROR, "actionIfMissingValue is invalid (" + String.valueOf(actionIfMissingValue) + ")");
		}

		Set<ValidityCheck> validityChecks = new HashSet<ValidityCheck>();
		// Each check attribute present on the element is handed, together with the path, to the
		// factory; a null result adds nothing, and an IllegalArgumentException fails the whole
		// element.
		for(String key: checkItems) {
			String value = attributes.get(key);
			if(value != null) {
				try {
					ValidityCheck temp = ValidityCheckFactory.createValidityCheck(key, pathValue, value);
					if(temp != null) {
						validityChecks.add(temp);
					}
				} catch (IllegalArgumentException e) {
					ManagedLog.w(LOG_TAG, "createValidityCheck Invalid value error To " + key + " : " + value);
					e.printStackTrace();
					throw new XmlSettingsParserException(XmlSettingsParserExceptionType.FORMAT_ERROR, "Invalid value error To " + key + " : " + value);
				}

			}
		}

        String isHiddenFromUserString = attributes.get(ATTRIBUTE_IS_HIDDEN_FROM_USER);
        boolean isHiddenFromUser;

        // Absent means visible; Boolean.parseBoolean yields true only for "true" in any letter
        // case, so "yes" or "1" also mean visible.
        if(isHiddenFromUserString == null)
            isHiddenFromUser = false;
        else
            isHiddenFromUser = Boolean.parseBoolean(isHiddenFromUserString);

		// isList, isListEntry and isListCount are mutually exclusive from the branches above,
		// while isContainedInList comes only from the path.
		SettingsElementDefinition currentDefinition = new SettingsElementDefinition(settingName, currentSettingGroupName, isGlobalSetting, isHiddenFromUser,
                pathValue, isList, isListEntry, isContainedInList, isListCount, listEntryNodeName, dataType, actionIfMissing, validityChecks);

        // Stores the definition in the section it was found in; OTHER falls through to the default
        // branch and is discarded.
        switch(elementType) {
            case GLOBAL:
                settingsElementDefinitions.addOrReplaceGlobalSettingsElementDefinition(currentDefinition);
                break;

            case PROFILE:
                settingsElementDefinitions.addOrReplaceProfileSettingsElementDefinition(currentDefinition);
                break;

            default:
                // nothing to do
                break;
        }
	}

	private void onStartGlobalTag()
	{
        // Elements parsed until the matching end tag become global definitions.
        elementType = ElementType.GLOBAL;
	}

	private void onStartProfileTag()
	{
        elementType = ElementType.PROFILE;
	}

	private void onEndGlobalTag()
	{
        // Leaving either section restores OTHER, so following elements are not stored until
        // another section opens.
        elementType = ElementType.OTHER;
	}

	private void onEndProfileTag()
	{
        elementType = ElementType.OTHER;
    }

	@Override
	protected void addTextValueToResult() throws XmlSettingsParserException {

	}

	@Override
	protected void onExitParse() throws XmlSettingsParserException {
		// Wraps the same collection in a new result once parsing ends, after parent definitions
		// and all elements have been added.
		result = new XMLSettingsElementDefinitionResult(settingsElementDefinitions);
	}

	@Override
	protected void onInitialize() {
        // Resets state through initialize(), replacing the collection so definitions from an
        // earlier parse are not carried over.
        initialize();
	}
}
