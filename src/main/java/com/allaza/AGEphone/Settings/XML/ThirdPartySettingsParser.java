/*
 * Parses an XML document rooted at ApplicationSettings into one result that holds global setting
 * values and per-profile setting values. Fixed handlers cover the root tag, the GlobalSettings
 * section and each Profile section. Every tag inside a section goes to one catch-all handler,
 * which keeps the current setting path in the shared temporaryData map, resolves it through the
 * application's SettingsAccessor, and on each end tag stores the element's text under that path.
 * Entering a section swaps the catch-all from one that throws FORMAT_ERROR to the setting handler,
 * and leaving the section swaps it back. Entries of list nodes are numbered, and each list's entry
 * count is written as a derived setting.
 */
package com.allaza.AGEphone.Settings.XML;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.Exceptions;
import com.allaza.AGEphone.Settings.GlobalSettings;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.ProfileDefinitions.ProfileUniqueIdentifier;
import com.allaza.AGEphone.Settings.ProfileSettings;
import com.allaza.AGEphone.Settings.SettingsAccessor;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * All parse state lives in the temporaryData map passed to every callback, which is why the path
 * helpers below are static and take that map instead of using fields.
 */
public class ThirdPartySettingsParser extends DistributedXMLParser<XMLGlobalSettingsAndProfileSettingsResult>
{
    private static final String LOG_TAG = "ThirdPartySettingsParser";

    /**
     * Section handlers match the full slash-joined tag path, while the root handler is registered
     * with its bare tag name.
     */
    public static final String XML_ATTRIBUTE_NAME_PROFILE_ID = "id";
    public static final String XML_TAG_ROOT_NODE = "ApplicationSettings";
    public static final String XML_PATH_PREFIX = "ApplicationSettings/";
    public static final String XML_TAG_GLOBALS = "GlobalSettings";
    public static final String XML_PATH_GLOBAL = "ApplicationSettings/GlobalSettings";
    public static final String XML_TAG_PROFILE = "Profile";
    public static final String XML_PATH_PROFILE = "ApplicationSettings/Profile";

    /**
     * Keys into temporaryData. The five path keys, from basic path through index array, exist only
     * between a section's start and end tag. Profile id and the global flag are set and cleared by
     * the section handlers.
     */
    public static final String DATA_IDENTIFIER_SETTINGS_ACCESSOR = "settingsAccessor";
    public static final String DATA_IDENTIFIER_PROFILE_ID = "profileId";
    public static final String DATA_IDENTIFIER_CURRENT_VALUE = "currentValue";
    public static final String DATA_IDENTIFIER_BASIC_PATH = "basicPath";
    public static final String DATA_IDENTIFIER_INDEXED_PATH = "indexedPath";
    public static final String DATA_IDENTIFIER_INDEXED_PATH_STACK = "indexedPathStack";
    public static final String DATA_IDENTIFIER_INDEXED_PATH_INDICES = "indexedPathIndices";
    public static final String DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY = "indexedPathIndexArray";
    public static final String DATA_IDENTIFIER_IS_GLOBAL_SETTING = "isGlobalSetting";

    @Override
    protected XMLGlobalSettingsAndProfileSettingsResult createInitialResult()
    {
        // Starts with empty global and profile collections; the setting handler adds to them on
        // each end tag inside a section.
        return new XMLGlobalSettingsAndProfileSettingsResult(new ThirdPartyGlobalSettingsCollection(), new ThirdPartyProfileSettingsCollection());
    }

    /**
     * Registers, for this parse, the root handler, the two section handlers and
     * topLevelUnknownPathHandler as the first catch-all. It then runs the base implementation
     * after all handlers are in place.
     */
    @Override
    protected void onStartParsing(Map<String, Object> temporaryData)
    {
        // getIndexedPath reads the accessor from here for every path it resolves; onEndParsing
        // removes it again.
        temporaryData.put(DATA_IDENTIFIER_SETTINGS_ACCESSOR, ApplicationBase.getSettingsAccessor());

        // register root node handler (do nothing)
        super.addPathHandler(new ThirdPartySettingsParserXMLPathHandler()
        {
            @Override
            public void fillHandledPaths(List<String> handledPaths)
            {
                handledPaths.add(XML_TAG_ROOT_NODE);
            }
        });

        // Active only while inside a GlobalSettings or Profile section. It pushes one path element
        // on each start tag and pops one on each end tag, so the indexed path in temporaryData
        // follows the XML nesting.
        DistributedXMLParser.XMLPathHandler<XMLGlobalSettingsAndProfileSettingsResult> settingPathHandler = new DistributedXMLParser.XMLPathHandler<XMLGlobalSettingsAndProfileSettingsResult>()
        {
            @Override
            public void fillHandledPaths(List<String> handledPaths)
            {
                // this path handler is registered as unhandledPathHandler and should not have any handled
                // path at this moment
            }

            @Override
            public void handleStartDocument(Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {

            }

            @Override
            public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                // Resolves the enclosing element's path before this tag is appended, so an unknown
                // or inconsistent parent path fails here with XML_ERROR.
                IndexedPath parentIndexedPath = getIndexedPath(temporaryData);

                // Children of a list node must all use the entry node name from the list's entry
                // definition; any other tag is rejected rather than read as a named child.
                if(parentIndexedPath.getBasicPath().isListNode())
                {
                    if(!tag.equals(parentIndexedPath.getBasicPath().getListEntryPathOrNull().getElementDefinition().getListEntryNodeName()))
                    {
                        String message = String.format("List entry name is unknown (%s, %s)", parentIndexedPath.getPathAsString(), tag);
                        ManagedLog.w(LOG_TAG, message);
                        throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR, message);
                    }
                    // An entry is added to the indexed path as its number and to the basic path as
                    // "*", so every entry of one list resolves against the same definition.
                    appendListEntryToIndexedPath(temporaryData);
                }
                else
                {
                    appendToIndexedPath(tag, temporaryData);
                }
            }

            @Override
            public void handleAttribute(String tag, List<String> tagStack, String tagPath, String attributeName, String attributeValue, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                // Setting elements carry data only as text; any attribute on them aborts the parse
                // with XML_ERROR.
                String message = String.format("no attributes are allowed (%s, %s)", tagPath, attributeName);
                ManagedLog.w(LOG_TAG, message);
                throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR, message);
            }

            @Override
            public void handleAttributesFinished(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {

            }

            @Override
            public void handleValue(String tag, List<String> tagStack, String tagPath, String value, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                // Held in temporaryData until the next end tag reads and removes it.
                temporaryData.put(DATA_IDENTIFIER_CURRENT_VALUE, value);
            }

            @Override
            public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                String value;
                // The value is removed once read, so a later end tag, such as the enclosing
                // element's, does not see it again. An element with no text is treated as having
                // the empty string.
                if(temporaryData.containsKey(DATA_IDENTIFIER_CURRENT_VALUE))
                {
                    value = (String) temporaryData.get(DATA_IDENTIFIER_CURRENT_VALUE);
                    temporaryData.remove(DATA_IDENTIFIER_CURRENT_VALUE);
                }
                else
                {
                    value = "";
                }

                // Resolves the path of the element now closing; its tag is still on the stack and
                // is popped only at the end of this method.
                IndexedPath settingPath = getIndexedPath(temporaryData);

                SettingsElementDefinition elementDefinition = settingPath.getBasicPath().getElementDefinition();
                if (elementDefinition == null)
                {
                    // the only allowed entry in this case is the empty string
                    // this happens for intermediary nodes
                    if(!TextUtils.isEmpty(value))
                    {
                        String message = String.format("intermediary node stores value (%s, %s)", tag, tagPath);
                        ManagedLog.w(LOG_TAG, message);
                        throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR, message);
                    }
                }
                else if (elementDefinition.getIsListCount())
                {
                    // List counts are written by this parser from the last entry number (see
                    // below), so an explicit count element is rejected as SETTINGS_INVALID_ERROR.
                    String message = String.format("You are not allowed to specify a list count path manually (%s)", settingPath.getPathAsString());
                    ManagedLog.w(LOG_TAG, message);
                    throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.SETTINGS_INVALID_ERROR, message);
                }
                else
                {
                    try
                    {
                        // The section flag set by the GlobalSettings or Profile start handler
                        // picks the collection. Profile values are keyed by the id attribute
                        // captured from the enclosing Profile tag.
                        if(isGlobalSetting(temporaryData))
                        {
                            result.getGlobalValues().addGlobalThirdPartySetting(settingPath, value);
                        }
                        else
                        {
                            String profileId = (String) temporaryData.get(DATA_IDENTIFIER_PROFILE_ID);
                            result.getProfileValues().addProfileThirdPartySetting(ProfileUniqueIdentifier.getOrCreate(profileId), settingPath, value);
                        }

                        // the list count is derived from the current list entry index
                        if (elementDefinition.getIsList())
                        {
                            // Reached at the list node's own end tag, before its tag is popped. At
                            // that point indexedPathIndices.size() is the number of enclosing open
                            // entries, which is the array slot holding this list's last entry
                            // number.
                            int[] indexedPathIndexArray = (int[]) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY);
                            SparseIntArray indexedPathIndices = (SparseIntArray) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDICES);

                            // Example: entries numbered 0, 1, 2 leave 2 in the slot, giving count
                            // 3. A list with no entries leaves -1 in the slot, or an array too
                            // short to have the slot, and both give 0. The slot is reset to -1
                            // only afterwards, when the list node's tag is removed.
                            int count = indexedPathIndices.size() < indexedPathIndexArray.length ? indexedPathIndexArray[indexedPathIndices.size()] + 1 : 0;
                            int[] indices = settingPath.retrieveListIndices();

                            // The count path is created with the list indices of settingPath, so
                            // it refers to the same list instance as the node being closed.
                            IndexedPath listCountIndexedPath = settingPath.getBasicPath().getListCountPathOrNull().createIndexedPath(indices);

                            if(isGlobalSetting(temporaryData))
                            {
                                result.getGlobalValues().addGlobalThirdPartySetting(listCountIndexedPath, String.valueOf(count));
                            }
                            else
                            {
                                String profileId = (String) temporaryData.get(DATA_IDENTIFIER_PROFILE_ID);
                                result.getProfileValues().addProfileThirdPartySetting(ProfileUniqueIdentifier.getOrCreate(profileId), listCountIndexedPath, String.valueOf(count));
                            }
                        }
                    }
                    catch (Exceptions.SettingConsistencyException e)
                    {
                        // Consistency errors from the collections are reported as
                        // SETTINGS_INVALID_ERROR, apart from XML_ERROR, which marks malformed
                        // structure.
                        throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.SETTINGS_INVALID_ERROR, e.getMessage());
                    }
                    catch (SettingPathInconsistencyException e)
                    {
                        // Path inconsistencies met while storing the value or building the count
                        // path are also reported as invalid settings.
                        throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.SETTINGS_INVALID_ERROR, e.getMessage());
                    }
                }

                // The kind of removal depends on the closing node. An entry must drop its "*"
                // placeholder and its open index. A list node must reset its entry counter. A node
                // that is both does both.
                if(settingPath.getBasicPath().isListEntry() && settingPath.getBasicPath().isListNode())
                {
                    removeListEntryAndNodeLastIndexedPathTag(temporaryData);
                }
                else if(settingPath.getBasicPath().isListEntry())
                {
                    removeListEntryLastIndexedPathTag(temporaryData);
                }
                else if(settingPath.getBasicPath().isListNode())
                {
                    removeListNodeLastIndexedPathTag(temporaryData);
                }
                else
                {
                    removeLastIndexedPathTag(temporaryData);
                }
            }

            @Override
            public void handleEndDocument(Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {

            }
        };

        // Catch-all outside any section: any start tag, attribute, text or end tag not claimed by
        // a registered handler throws FORMAT_ERROR.
        DistributedXMLParser.XMLPathHandler<XMLGlobalSettingsAndProfileSettingsResult> topLevelUnknownPathHandler = new DistributedXMLParser.XMLPathHandler<XMLGlobalSettingsAndProfileSettingsResult>()
        {
            @Override
            public void fillHandledPaths(List<String> handledPaths)
            {
                // this path handler is registered as unhandledPathHandler and should not have any handled
                // path at this moment
            }

            @Override
            public void handleStartDocument(Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {

            }

            @Override
            public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.FORMAT_ERROR);
            }

            @Override
            public void handleAttribute(String tag, List<String> tagStack, String tagPath, String attributeName, String attributeValue, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.FORMAT_ERROR);
            }

            @Override
            public void handleAttributesFinished(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {

            }

            @Override
            public void handleValue(String tag, List<String> tagStack, String tagPath, String value, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.FORMAT_ERROR);
            }

            @Override
            public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.FORMAT_ERROR);
            }

            @Override
            public void handleEndDocument(Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {

            }
        };

        //
        // register global settings and profile handlers
        //
        super.addPathHandler(new ThirdPartySettingsParserXMLPathHandler()
        {
            @Override
            public void fillHandledPaths(List<String> handledPaths)
            {
                handledPaths.add(XML_PATH_GLOBAL);
            }

            @Override
            public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                // Path state is created fresh for each section, so entry numbers from one section
                // never carry over into the next.
                setupPathData(temporaryData);

                // The section tag becomes the first path element, so every setting path in this
                // section starts with GlobalSettings.
                appendToIndexedPath(XML_TAG_GLOBALS, temporaryData);
                setIsGlobalSetting(true, temporaryData);

                // The two catch-alls are captured locals. Swapping them makes nested tags reach
                // settingPathHandler instead of raising FORMAT_ERROR until this section's end tag
                // swaps them back.
                ThirdPartySettingsParser.super.removeUnhandledPathHandler(topLevelUnknownPathHandler);
                ThirdPartySettingsParser.super.addUnhandledPathHandler(settingPathHandler);
            }

            @Override
            public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                // The section's end tag is handled here and not by settingPathHandler, so the
                // section tag is never popped; tearDownPathData discards it with the rest of the
                // path state.
                tearDownPathData(temporaryData);

                temporaryData.remove(DATA_IDENTIFIER_IS_GLOBAL_SETTING);

                ThirdPartySettingsParser.super.removeUnhandledPathHandler(settingPathHandler);
                ThirdPartySettingsParser.super.addUnhandledPathHandler(topLevelUnknownPathHandler);
            }
        });
        super.addPathHandler(new ThirdPartySettingsParserXMLPathHandler()
        {
            @Override
            public void fillHandledPaths(List<String> handledPaths)
            {
                handledPaths.add(XML_PATH_PROFILE);
            }

            @Override
            public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                // Same setup as the global section, but values go to the profile collection under
                // the Profile path element.
                setupPathData(temporaryData);

                setIsGlobalSetting(false, temporaryData);
                appendToIndexedPath(XML_TAG_PROFILE, temporaryData);

                ThirdPartySettingsParser.super.removeUnhandledPathHandler(topLevelUnknownPathHandler);
                ThirdPartySettingsParser.super.addUnhandledPathHandler(settingPathHandler);
            }

            @Override
            public void handleAttribute(String tag, List<String> tagStack, String tagPath, String attributeName, String attributeValue, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                // Only the id attribute is read; other attributes on a Profile tag are ignored,
                // unlike setting elements, where any attribute throws.
                if (attributeName.equals(XML_ATTRIBUTE_NAME_PROFILE_ID))
                {
                    String profileId = attributeValue;
                    // Read by settingPathHandler's end tag for every value stored in this section.
                    temporaryData.put(DATA_IDENTIFIER_PROFILE_ID, profileId);
                }
            }

            @Override
            public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
            {
                // Clearing the id means a following Profile section without an id attribute cannot
                // pick up the previous profile's id.
                temporaryData.remove(DATA_IDENTIFIER_PROFILE_ID);
                temporaryData.remove(DATA_IDENTIFIER_IS_GLOBAL_SETTING);

                tearDownPathData(temporaryData);

                ThirdPartySettingsParser.super.removeUnhandledPathHandler(settingPathHandler);
                ThirdPartySettingsParser.super.addUnhandledPathHandler(topLevelUnknownPathHandler);
            }
        });

        // setup unknown path handler
        super.addUnhandledPathHandler(topLevelUnknownPathHandler);

        // call base implementation
        super.onStartParsing(temporaryData);
    }

    @Override
    protected void onEndParsing(Map<String, Object> temporaryData)
    {
        // Drops the accessor reference stored in onStartParsing before the base implementation
        // finishes the parse.
        temporaryData.remove(DATA_IDENTIFIER_SETTINGS_ACCESSOR);

        // call base implementation
        super.onEndParsing(temporaryData);
    }

    /**
     * Both path strings start empty, the tag stack is empty, and no entries are open. The index
     * array starts with zero length and appendListEntryToIndexedPath grows it on demand.
     */
    protected static void setupPathData(Map<String, Object> temporaryData)
    {
        temporaryData.put(DATA_IDENTIFIER_BASIC_PATH, "");
        temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH, "");
        temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH_STACK, new Stack<String>());
        temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH_INDICES, new SparseIntArray());
        temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY, new int[0]);
    }

    /**
     * Removes all five path keys. The global flag and profile id are removed by the section end
     * handlers themselves.
     */
    protected static void tearDownPathData(Map<String, Object> temporaryData)
    {
        temporaryData.remove(DATA_IDENTIFIER_BASIC_PATH);
        temporaryData.remove(DATA_IDENTIFIER_INDEXED_PATH);
        temporaryData.remove(DATA_IDENTIFIER_INDEXED_PATH_STACK);
        temporaryData.remove(DATA_IDENTIFIER_INDEXED_PATH_INDICES);
        temporaryData.remove(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY);
    }

    /**
     * Appends the next entry number of the innermost list. indexedPathIndices maps the stack
     * position of each open entry tag to its number, so its size is the current list depth.
     * indexedPathIndexArray holds the last number used at each depth. Example: the first entry of
     * a top-level list sees depth 0, the array grows to [-1], and the entry gets 0. After it
     * closes, the next sibling reads 0 and gets 1.
     */
    protected static void appendListEntryToIndexedPath(Map<String, Object> temporaryData)
    {
        Stack<?> indexedPathTagStack = (Stack<?>) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_STACK);
        int[] indexedPathIndexArray = (int[]) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY);
        SparseIntArray indexedPathIndices = (SparseIntArray) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDICES);
        int newIndexCount = indexedPathIndices.size() + 1;

        // The array grows to exactly the new depth, and new slots get -1 so the first entry at
        // that depth is numbered 0.
        if(indexedPathIndexArray.length < newIndexCount)
        {
            int[] newIndexedPathIndexArray = new int[newIndexCount];
            int i;
            for(i=0; i < indexedPathIndexArray.length; i++)
            {
                newIndexedPathIndexArray[i] = indexedPathIndexArray[i];
            }

            for(i=indexedPathIndexArray.length; i < newIndexCount; i++)
            {
                newIndexedPathIndexArray[i] = -1;
            }

            indexedPathIndexArray = newIndexedPathIndexArray;
            temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY, indexedPathIndexArray);
        }

        int lastIndex = indexedPathIndexArray[indexedPathIndices.size()];
        int newIndex = lastIndex + 1;
        // "*" is the basic-path placeholder that removeLastIndexedPathTag trims again when
        // isListEntry is true.
        appendToIndexedPath(String.valueOf(newIndex), "*", temporaryData);

        // Keyed by the new tag's stack position; after that tag is popped, the stack size equals
        // this key, which is how the entry is deleted.
        indexedPathIndices.put(indexedPathTagStack.size() - 1, newIndex);
        // After the put, size() - 1 is this entry's depth, the same slot read above, so the next
        // sibling continues from newIndex.
        indexedPathIndexArray[indexedPathIndices.size() - 1] = newIndex;
    }

    /**
     * Plain tags use the same name in the indexed and basic path.
     */
    protected static void appendToIndexedPath(String newTag, Map<String, Object> temporaryData)
    {
        appendToIndexedPath(newTag, newTag, temporaryData);
    }

    /**
     * Pushes only the indexed tag and extends both strings, adding "/" before every element except
     * the first. Because only the indexed tag is kept, removal needs isListEntry to know that the
     * basic path ends in "*" rather than that tag.
     */
    protected static void appendToIndexedPath(String newIndexedPathTag, String newBasicPathTag, Map<String, Object> temporaryData)
    {
        Stack<String> indexedPathTagStack = (Stack<String>) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_STACK);

        String indexedPath = (String) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH);
        String basicPath = (String) temporaryData.get(DATA_IDENTIFIER_BASIC_PATH);

        if(indexedPathTagStack.isEmpty())
        {
            indexedPath = newIndexedPathTag;
            basicPath = newBasicPathTag;
        }
        else
        {
            indexedPath += "/" + newIndexedPathTag;
            basicPath += "/" + newBasicPathTag;
        }

        indexedPathTagStack.add(newIndexedPathTag);
        temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH, indexedPath);
        temporaryData.put(DATA_IDENTIFIER_BASIC_PATH, basicPath);
    }

    /**
     * These wrappers pick the flags for the two-flag removal from the closing node's kind, as
     * decided in handleEndTag.
     */
    protected static void removeListEntryAndNodeLastIndexedPathTag(Map<String, Object> temporaryData)
    {
        removeLastIndexedPathTag(true, true, temporaryData);
    }

    protected static void removeListEntryLastIndexedPathTag(Map<String, Object> temporaryData)
    {
        removeLastIndexedPathTag(true, false, temporaryData);
    }

    protected static void removeListNodeLastIndexedPathTag(Map<String, Object> temporaryData)
    {
        removeLastIndexedPathTag(false, true, temporaryData);
    }

    /**
     * Pops the tag first, then updates the list state. For a list node, the counter at the depth
     * it owns is reset to -1, so the next list at that depth restarts at 0. For an entry, its open
     * index is deleted by the stack size after the pop.
     */
    protected static void removeLastIndexedPathTag(boolean isListEntry, boolean isListNode, Map<String, Object> temporaryData)
    {
        removeLastIndexedPathTag(isListEntry, temporaryData);

        Stack<?> indexedPathTagStack = (Stack<?>) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_STACK);
        int[] indexedPathIndexArray = (int[]) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY);
        SparseIntArray indexedPathIndices = (SparseIntArray) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDICES);

        // Runs before the entry index is deleted. For a node that is both entry and list, its own
        // entry still counts, so the size points at the depth of the list it owns, not the list it
        // sits in.
        if(isListNode && indexedPathIndices.size() < indexedPathIndexArray.length)
        {
            indexedPathIndexArray[indexedPathIndices.size()] = -1;
        }

        if(isListEntry)
        {
            indexedPathIndices.delete(indexedPathTagStack.size());
        }
    }

    /**
     * Pops a plain tag; no list state is touched.
     */
    protected static void removeLastIndexedPathTag(Map<String, Object> temporaryData)
    {
        removeLastIndexedPathTag(false, temporaryData);
    }

    protected static void removeLastIndexedPathTag(boolean isListEntry, Map<String, Object> temporaryData)
    {
        Stack<String> indexedPathTagStack = (Stack<String>) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_STACK);

        String indexedPath = (String) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH);
        String basicPath = (String) temporaryData.get(DATA_IDENTIFIER_BASIC_PATH);

        String indexedPathRemovedTag = indexedPathTagStack.pop();

        // When the popped tag was the only element, no separator precedes it, so both strings are
        // reset instead of trimmed.
        if(indexedPathTagStack.isEmpty())
        {
            indexedPath = "";
            basicPath = "";
        }
        else
        {
            indexedPath = indexedPath.substring(0, indexedPath.length() - (indexedPathRemovedTag.length() + "/".length()));
            if(isListEntry)
            {
                // list entries are stored as "*" placeholder in the basic path, so remove placeholder + separator
                basicPath = basicPath.substring(0, basicPath.length() - ("*".length() + "/".length()));
            }
            else
            {
                basicPath = basicPath.substring(0, basicPath.length() - (indexedPathRemovedTag.length() + "/".length()));
            }
        }

        temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH, indexedPath);
        temporaryData.put(DATA_IDENTIFIER_BASIC_PATH, basicPath);
    }

    protected static void setIsGlobalSetting(Boolean isGlobalSetting, Map<String, Object> temporaryData)
    {
        temporaryData.put(DATA_IDENTIFIER_IS_GLOBAL_SETTING, isGlobalSetting);
    }

    /**
     * Set only between a section's start and end tag, which is also the only time
     * settingPathHandler is active.
     */
    protected static Boolean isGlobalSetting(Map<String, Object> temporaryData)
    {
        return (Boolean) temporaryData.get(DATA_IDENTIFIER_IS_GLOBAL_SETTING);
    }

    /**
     * Resolves the current basic path together with the per-depth entry numbers.
     * indexedPathIndices.size() tells the accessor how many leading array slots belong to entries
     * that are open now. Both accessor failures become XML_ERROR.
     */
    protected static IndexedPath getIndexedPath(Map<String, Object> temporaryData)
    {
        String basicPathString = (String) temporaryData.get(DATA_IDENTIFIER_BASIC_PATH);
        SparseIntArray indexedPathIndices = (SparseIntArray) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDICES);
        int[] indexedPathIndexArray = (int[]) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY);
        SettingsAccessor settingsAccessor = (SettingsAccessor) temporaryData.get(DATA_IDENTIFIER_SETTINGS_ACCESSOR);

        try
        {
            return settingsAccessor.getIndexedPath(basicPathString, indexedPathIndexArray, indexedPathIndices.size());
        } catch (EntryNotFoundException e)
        {
            throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR, e.getMessage());
        } catch (SettingPathInconsistencyException e)
        {
            throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR, e.getMessage());
        }
    }

    /**
     * Writes the given message, then one line with the tag stack, both path strings, the open
     * entries as key->value pairs and the per-depth number array.
     */
    private static void printPathDataStateToLog(String stateMessage, Map<String, Object> temporaryData)
    {
        Stack<String> indexedPathTagStack = (Stack<String>) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_STACK);
        String indexedPathString = (String) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH);
        String basicPathString = (String) temporaryData.get(DATA_IDENTIFIER_BASIC_PATH);
        SparseIntArray indexedPathIndices = (SparseIntArray) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDICES);
        int[] indexedPathIndexArray = (int[]) temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY);

        int i;

        String indexedPathTagStackString = "[";
        for(i=0; i < indexedPathTagStack.size(); i++)
        {
            if(i > 0)
            {
                indexedPathTagStackString += ", ";
            }
            String value = indexedPathTagStack.get(i);
            indexedPathTagStackString += value;
        }
        indexedPathTagStackString += "]";

        String indexedPathIndicesString = "{";
        for(i=0; i < indexedPathIndices.size(); i++)
        {
            if(i > 0)
            {
                indexedPathIndicesString += ", ";
            }
            int key = indexedPathIndices.keyAt(i);
            int value = indexedPathIndices.get(key);
            indexedPathIndicesString += "[" + String.valueOf(key) + "->" + String.valueOf(value) + "]";
        }
        indexedPathIndicesString += "}";

        String indexedPathIndexArrayString = "[";
        for(i=0; i < indexedPathIndexArray.length; i++)
        {
            if(i > 0)
            {
                indexedPathIndexArrayString += ", ";
            }
            int value = indexedPathIndexArray[i];
            indexedPathIndexArrayString += String.valueOf(value);
        }
        indexedPathIndexArrayString += "]";

        ManagedLog.d(LOG_TAG, stateMessage);
        ManagedLog.d(LOG_TAG, "%s, %s, %s, %s, %s", indexedPathTagStackString, indexedPathString, basicPathString, indexedPathIndicesString, indexedPathIndexArrayString);
    }

    /**
     * No-op implementation of every callback, so the anonymous root, GlobalSettings and Profile
     * handlers override only the callbacks they need.
     */
    private static class ThirdPartySettingsParserXMLPathHandler implements DistributedXMLParser.XMLPathHandler<XMLGlobalSettingsAndProfileSettingsResult>
    {
        @Override
        public void fillHandledPaths(List<String> handledPaths)
        {

        }

        @Override
        public void handleStartDocument(Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
        {

        }

        @Override
        public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
        {

        }

        @Override
        public void handleAttribute(String tag, List<String> tagStack, String tagPath, String attributeName, String attributeValue, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
        {

        }

        @Override
        public void handleAttributesFinished(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
        {

        }

        @Override
        public void handleValue(String tag, List<String> tagStack, String tagPath, String value, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
        {

        }

        @Override
        public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
        {

        }

        @Override
        public void handleEndDocument(Map<String, Object> temporaryData, XMLGlobalSettingsAndProfileSettingsResult result)
        {

        }
    }

    public static class ThirdPartyProfileSettingsCollection extends ProfileSettings.ProfileSettingsValueCollection
    {
        /**
         * Package-private entry point used by the setting handler; it forwards to the inherited
         * addProfileSetting.
         */
        void addProfileThirdPartySetting(ProfileUniqueIdentifier profileUniqueId, IndexedPath settingSubPath, String value) throws Exceptions.SettingConsistencyException
        {
            super.addProfileSetting(profileUniqueId, settingSubPath, value);
        }
    }

    public static class ThirdPartyGlobalSettingsCollection extends GlobalSettings.GlobalSettingsValueCollection
    {
        /**
         * Package-private entry point used by the setting handler; it forwards to the inherited
         * addGlobalSetting.
         */
        void addGlobalThirdPartySetting(IndexedPath settingPath, String value) throws Exceptions.SettingConsistencyException
        {
            super.addGlobalSetting(settingPath, value);
        }
    }
}
