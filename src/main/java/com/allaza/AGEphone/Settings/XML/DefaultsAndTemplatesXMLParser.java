/*
 * Parses a defaults-and-templates XML document, from app resources or assets, into global default
 * values and template definitions for settings. The static parse methods build a new parser, walk
 * the BasicPath tree of the settings accessor to register one handler per accepted XML tag path,
 * parse, and then either cache the result per file or clear both caches. onStartParsing adds fixed
 * handlers for the root node (parentFile), GlobalDefaults, Template and include elements, plus a
 * catch-all that throws on any tag path nobody claims. Handlers cooperate through the
 * temporaryData map: a GlobalDefaults or Template element sets up an indexed-path stack, setting
 * handlers push and pop tags and list indices on it while elements open and close, and each value
 * is stored under an IndexedPath built from those indices. Parent and included files are parsed
 * recursively through the same static methods, and their results stay in the static caches until a
 * top-level call clears them.
 */
package com.allaza.AGEphone.Settings.XML;

import android.content.Context;
import android.util.SparseIntArray;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;
import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValue;
import com.allaza.AGEphone.Settings.GlobalDefaultValues.GlobalDefaultValueCollection;
import com.allaza.AGEphone.Settings.Path.BasicPath;
import com.allaza.AGEphone.Settings.Path.BasicPathRepository;
import com.allaza.AGEphone.Settings.Path.IndexedPath;
import com.allaza.AGEphone.Settings.Path.SettingPathInconsistencyException;
import com.allaza.AGEphone.Settings.SettingsAccessor;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinition;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateDefinitionCollection;
import com.allaza.AGEphone.Settings.TemplateDefinitions.TemplateSettingDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Callers use the static parse methods. A parser instance is built for each uncached parse; its
 * setting handlers are registered right after construction, and its fixed handlers are registered
 * in onStartParsing.
 */
public class DefaultsAndTemplatesXMLParser extends DistributedXMLParser<XMLDefaultsAndTemplatesResult>
{
    //region tag and path definitions
    public static final String XML_TAG_ROOT_NODE = "DefaultsAndTemplates";

    /**
     * XML_PATH_* constants are full slash-joined tag paths from the root, compared against the
     * tagPath a handler receives, while XML_TAG_* constants are single tag names used to build
     * such paths; for example XML_PATH_TEMPLATE is DefaultsAndTemplates/Template.
     */
    public static final String XML_PATH_PREFIX = XML_TAG_ROOT_NODE + "/";
    public static final String XML_PATH_INCLUDE = XML_PATH_PREFIX + "include";
    public static final String XML_TAG_INCLUDE = "include";
    public static final String XML_PATH_GLOBAL = XML_PATH_PREFIX + "GlobalDefaults";
    public static final String XML_TAG_GLOBALS = "GlobalDefaults";
    public static final String XML_PATH_TEMPLATE = XML_PATH_PREFIX + "Template";
    public static final String XML_TAG_TEMPLATE = "Template";
    public static final String XML_TAG_PROFILE_DEFINITIONS = "ProfileDefinitions";
    public static final String XML_TAG_PROFILE_DEFINITION = "ProfileDefinition";
    //endregion

    //region attribute names
    //region general
    public static final String XML_ATTRIBUTE_NAME_PARENT_FILE = "parentFile";
    /**
     * parentFile is read on the root element, additionalFile, includeGlobals and includeTemplates
     * on include elements, and onlyUseAsReference on Template elements.
     */
    public static final String XML_ATTRIBUTE_NAME_ADDITIONAL_FILE = "additionalFile";
    public static final String XML_ATTRIBUTE_NAME_INCLUDE_GLOBALS = "includeGlobals";
    public static final String XML_ATTRIBUTE_NAME_INCLUDE_TEMPLATES = "includeTemplates";
    public static final String XML_ATTRIBUTE_NAME_ONLY_USE_AS_REFERENCE = "onlyUseAsReference";
    //endregion

    //region template
    public static final String XML_ATTRIBUTE_NAME_TEMPLATE_TYPE = "type";
    /**
     * Attributes read on each Template element. All of them are stored in temporaryData first and
     * only checked once the element's attributes are finished, so their order in the XML does not
     * matter.
     */
    public static final String XML_ATTRIBUTE_NAME_TEMPLATE_AVAILABLE_COUNTRIES = "availableCountries";
    public static final String XML_ATTRIBUTE_NAME_TEMPLATE_HIGHLIGHTED_COUNTRIES = "highlightedCountries";
    public static final String XML_ATTRIBUTE_NAME_TEMPLATE_ORDER_OF_PRIORITY = "orderOfPriority";
    public static final String XML_ATTRIBUTE_NAME_TEMPLATE_ICON_RESOURCE_NAME = "iconResourceName";
    public static final String XML_ATTRIBUTE_NAME_TEMPLATE_NAME_RESOURCE_NAME = "nameResourceName";
    public static final String XML_ATTRIBUTE_NAME_TEMPLATE_DEFAULT_PROFILE_NAME_RESOURCE_NAME = "defaultProfileNameResourceName";
    public static final String XML_ATTRIBUTE_NAME_TEMPLATE_CAN_GET_INSTANTIATED_BY_USER = "canGetInstantiatedByUser";
    public static final String XML_ATTRIBUTE_NAME_TEMPLATE_ID = "id";
    public static final String XML_ATTRIBUTE_NAME_PARENT_TEMPLATE_ID = "parentTemplateId";
    //endregion
    //endregion

    //region data identifiers
    public static final String DATA_IDENTIFIER_PARENT_FILE_DATA = "parentFileData";
    /**
     * Keys into the temporaryData map the handlers share during one parse. Several equal the
     * matching attribute names, but they name map entries, not XML attributes.
     */
    public static final String DATA_IDENTIFIER_INCLUDE_FILE = "includeFile";
    public static final String DATA_IDENTIFIER_INCLUDE_GLOBALS = "includeGlobals";
    public static final String DATA_IDENTIFIER_INCLUDE_TEMPLATES = "includeTemplates";
    public static final String DATA_IDENTIFIER_FLAG_ONLY_USE_AS_REFERENCE = "onlyUseAsReference";
    public static final String DATA_IDENTIFIER_IS_GLOBAL_SETTING = "isGlobalSetting";
    public static final String DATA_IDENTIFIER_TEMPLATE_TYPE = "templateType";
    public static final String DATA_IDENTIFIER_TEMPLATE_ORDER_OF_PRIORITY = "templateOrderOfPriority";
    public static final String DATA_IDENTIFIER_TEMPLATE_ID = "templateId";
    public static final String DATA_IDENTIFIER_TEMPLATE_HIGHLIGHTED_COUNTRIES = "templateHighlightedCountries";
    public static final String DATA_IDENTIFIER_TEMPLATE_AVAILABLE_COUNTRIES = "templateAvailableCountries";
    public static final String DATA_IDENTIFIER_TEMPLATE_ICON_RESOURCE_NAME = "templateIconResourceName";
    public static final String DATA_IDENTIFIER_TEMPLATE_NAME_RESOURCE_NAME = "templateNameResourceName";
    public static final String DATA_IDENTIFIER_TEMPLATE_DEFAULT_PROFILE_NAME_RESOURCE_NAME = "templateDefaultProfileNameResourceId";
    public static final String DATA_IDENTIFIER_TEMPLATE_CAN_GET_INSTANTIATED_BY_USER = "templateCanGetInstantiatedByUser";
    public static final String DATA_IDENTIFIER_PARENT_TEMPLATE_ID = "parentTemplateId";
    public static final String DATA_IDENTIFIER_TEMPLATE_DEFINITION = "templateDefinition";

    //region generic data identifiers (used by inner classes to have less distributed code)
    public static final String DATA_IDENTIFIER_INDEXED_PATH = "indexedPath";
    /**
     * These four keys hold the indexed-path state: the joined path string, the stack of its tags,
     * the list indices keyed by stack depth, and a reusable int array. GlobalDefaults and Template
     * start tags create them, and the matching end tags remove them.
     */
    public static final String DATA_IDENTIFIER_INDEXED_PATH_STACK = "indexedPathStack";
    public static final String DATA_IDENTIFIER_INDEXED_PATH_INDICES = "indexedPathIndices";
    public static final String DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY = "indexedPathIndexArray";
    //endregion
    //endregion

    //region cache maps
    private static HashMap<Integer,XMLDefaultsAndTemplatesResult> xmlFromResourcesCache = new HashMap<Integer, XMLDefaultsAndTemplatesResult>();
    /**
     * Static caches of finished results, keyed by resource id or by asset file name. Nested parses
     * of parent and included files store their results here, so a file referenced several times
     * during one top-level parse is parsed once. A call with clearCacheAfterwards set empties both
     * maps.
     */
    private static HashMap<String,XMLDefaultsAndTemplatesResult> xmlFromAssetsCache = new HashMap<String, XMLDefaultsAndTemplatesResult>();
    //endregion

    private static final String LOG_TAG = "DefaultsAndTemplatesXMLParser";

    /**
     * Does no setup. Setting handlers are added by parseDefaultsAndTemplates after construction,
     * and the fixed handlers are added by onStartParsing when parsing starts.
     */
    protected DefaultsAndTemplatesXMLParser()
    {
    }

    /**
     * Supplies the empty result the handlers fill. The template handler also calls it to create a
     * holder for reference-only templates when no parent file was given.
     */
    @Override
    protected XMLDefaultsAndTemplatesResult createInitialResult()
    {
        return new XMLDefaultsAndTemplatesResult(new GlobalDefaultValueCollection(), new TemplateDefinitionCollection());
    }

    /**
     * Registers the fixed handlers for the document's own structure, separate from the per-setting
     * handlers that parseDefaultsAndTemplates adds. The static methods build a new parser for
     * every uncached parse, so these registrations do not pile up across documents.
     */
    @Override
    protected void onStartParsing(Map<String, Object> temporaryData)
    {
        super.onStartParsing(temporaryData);

        //add the general handlers of the parser

        //region ROOT_NODE handler
        //root node handler (handles the parent file attribute)
        super.addPathHandler(new DefaultsAndTemplatesXMLPathHandler()
        {
            @Override
            public void fillHandledPaths(List<String> handledPaths)
            {
                handledPaths.add(XML_TAG_ROOT_NODE);
            }

            // Reacts only to the parentFile attribute of the root element. The parent file is
            // parsed first and its global defaults become the starting values of this result. Its
            // whole result is kept so that Template elements can name its templates through
            // parentTemplateId.
            @Override
            public void handleAttribute(String tag, List<String> tagStack, String tagPath, String attributeName, String attributeValue, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result) {

                if(attributeName.equals(XML_ATTRIBUTE_NAME_PARENT_FILE))
                {
                    String filename = attributeValue;

                    final SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
                    final Context context = ApplicationBase.getContext();
                    // The attribute holds an xml resource name without extension, looked up in the
                    // app package. getIdentifier returns 0 when no such resource exists, which the
                    // check below turns into an exception.
                    int xmlResourceId = context.getResources().getIdentifier(filename, "xml", context.getPackageName());

                    if(xmlResourceId == 0)
                        throw new RuntimeException(String.format("Invalid xml resource name was passed (%s)", filename));

                    // Parsed with clearCacheAfterwards false, so the parent result stays cached
                    // and the outer call's cache is not wiped in the middle of its own parse.
                    XMLDefaultsAndTemplatesResult xmlDefaultsAndTemplatesResult =
                            parseDefaultsAndTemplatesFromResources(context, settingsAccessor, xmlResourceId, false);

                    //save xml parser result (to get the default values and the template of the parent file)
                    temporaryData.put(DATA_IDENTIFIER_PARENT_FILE_DATA, xmlDefaultsAndTemplatesResult);

                    //take over all global defaults of the parent file
                    for(GlobalDefaultValue globalDefaultValue : xmlDefaultsAndTemplatesResult.getGlobalDefaultValues())
                    {
                        // Copied with addOrReplace, so global defaults of this document, which are
                        // read after the root attributes, replace the parent's value for the same
                        // path. The parent's templates are not copied into the result; they only
                        // serve as parents.
                        result.getGlobalDefaultValues().addOrReplaceGlobalDefaultValue(globalDefaultValue.getPath(), globalDefaultValue.getDefaultValue());
                    }
                }
            }

            @Override
            public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                // Dropped when the root element closes, so the parent result, including any
                // reference-only templates added to it, is only reachable while this document's
                // root element is open.
                temporaryData.remove(DATA_IDENTIFIER_PARENT_FILE_DATA);
            }
        });
        //endregion

        //region GLOBAL_DEFAULTS handler
        super.addPathHandler(new DefaultsAndTemplatesXMLPathHandler()
        {
            @Override
            public void fillHandledPaths(List<String> handledPaths)
            {
                handledPaths.add(XML_PATH_GLOBAL);
            }

            // Starts a fresh indexed path rooted at GlobalSettings, the root BasicPath name of
            // global settings, so setting handlers below build paths like GlobalSettings/A/0/B.
            @Override
            public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                //initialize the temporaryData needed in the GlobalDefaults part in the xml
                temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH, "");
                temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH_STACK, new Stack<String>());
                temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH_INDICES, new SparseIntArray());
                // The int array starts with length 1. addDefinitionToResult fills it with the open
                // list indices and uses a larger local array when more indices are open.
                temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY, new int[1]);

                //append the root node of global settings "GlobalSettings" (it is setup manually to avoid conversion from getElementAsString() to XMLTag)
                super.appendToIndexedPath("GlobalSettings", temporaryData);
            }

            // Removes the indexed-path state, so a following Template block starts from an empty
            // stack instead of continuing the global one.
            @Override
            public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                //remove the temporary data
                temporaryData.remove(DATA_IDENTIFIER_INDEXED_PATH);
                temporaryData.remove(DATA_IDENTIFIER_INDEXED_PATH_STACK);
                temporaryData.remove(DATA_IDENTIFIER_INDEXED_PATH_INDICES);
                temporaryData.remove(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY);
            }
        });
        //endregion

        //region TEMPLATE handler

        //template node handler (attributes are handled there, all children are handled by the setting specific handlers)
        super.addPathHandler(new DefaultsAndTemplatesXMLPathHandler()
        {
            @Override
            public void fillHandledPaths(List<String> handledPaths)
            {
                handledPaths.add(XML_PATH_TEMPLATE);
            }

            // Same setup as for GlobalDefaults, but rooted at Profile, the root BasicPath name
            // under which template values are stored.
            @Override
            public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                //initialize the temporary data needed in the template part of the xml
                temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH, "");
                temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH_STACK, new Stack<String>());
                temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH_INDICES, new SparseIntArray());
                temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY, new int[1]);

                //append the root node of template settings "Profile" (it is setup manually to avoid conversion from getElementAsString() to XMLTag)
                super.appendToIndexedPath("Profile", temporaryData);
            }

            @Override
            public void handleAttribute(String tag, List<String> tagStack, String tagPath, String attributeName, String attributeValue, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                //save the template attributes in the temporary data (they are evaluated in handleAttributesFinished)
                //values that are not set are taken from the parent template, if one is specified

                if(attributeName.equals(XML_ATTRIBUTE_NAME_TEMPLATE_TYPE))
                {
                    String templateType = attributeValue;
                    temporaryData.put(DATA_IDENTIFIER_TEMPLATE_TYPE, templateType);
                }
                else if(attributeName.equals(XML_ATTRIBUTE_NAME_TEMPLATE_ID))
                {
                    String templateId = attributeValue;
                    temporaryData.put(DATA_IDENTIFIER_TEMPLATE_ID, templateId);
                }
                else if(attributeName.equals(XML_ATTRIBUTE_NAME_TEMPLATE_ORDER_OF_PRIORITY))
                {
                    try
                    {
                        // Float.valueOf throws NumberFormatException on text such as "abc"; it is
                        // rethrown with the tag path attached.
                        Float orderOfPriority = Float.valueOf(attributeValue);
                        temporaryData.put(DATA_IDENTIFIER_TEMPLATE_ORDER_OF_PRIORITY, orderOfPriority);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new RuntimeException(String.format("Invalid float value passed as template orderOfpriority (%s)", tagPath), e);
                    }
                }
                else if(attributeName.equals(XML_ATTRIBUTE_NAME_TEMPLATE_HIGHLIGHTED_COUNTRIES))
                {
                    String highlightedCountries = attributeValue;
                    temporaryData.put(DATA_IDENTIFIER_TEMPLATE_HIGHLIGHTED_COUNTRIES, highlightedCountries);
                }
                else if(attributeName.equals(XML_ATTRIBUTE_NAME_TEMPLATE_AVAILABLE_COUNTRIES))
                {
                    String availableCountries = attributeValue;
                    temporaryData.put(DATA_IDENTIFIER_TEMPLATE_AVAILABLE_COUNTRIES, availableCountries);
                }
                else if(attributeName.equals(XML_ATTRIBUTE_NAME_TEMPLATE_ICON_RESOURCE_NAME))
                {
                    String iconResourceName = attributeValue;
                    temporaryData.put(DATA_IDENTIFIER_TEMPLATE_ICON_RESOURCE_NAME, iconResourceName);
                }
                else if(attributeName.equals(XML_ATTRIBUTE_NAME_TEMPLATE_NAME_RESOURCE_NAME))
                {
                    String nameResourceName = attributeValue;
                    temporaryData.put(DATA_IDENTIFIER_TEMPLATE_NAME_RESOURCE_NAME, nameResourceName);
                }
                else if(attributeName.equals(XML_ATTRIBUTE_NAME_TEMPLATE_DEFAULT_PROFILE_NAME_RESOURCE_NAME))
                {
                    String defaultProfileNameResourceName = attributeValue;
                    temporaryData.put(DATA_IDENTIFIER_TEMPLATE_DEFAULT_PROFILE_NAME_RESOURCE_NAME, defaultProfileNameResourceName);
                }
                else if(attributeName.equals(XML_ATTRIBUTE_NAME_TEMPLATE_CAN_GET_INSTANTIATED_BY_USER))
                {
                    // Boolean.valueOf yields true only for "true" in any letter case. Any other
                    // text, such as "yes", becomes false instead of failing.
                    Boolean canGetInstantiatedByUser = Boolean.valueOf(attributeValue);
                    temporaryData.put(DATA_IDENTIFIER_TEMPLATE_CAN_GET_INSTANTIATED_BY_USER, canGetInstantiatedByUser);
                }
                else if(attributeName.equals(XML_ATTRIBUTE_NAME_PARENT_TEMPLATE_ID))
                {
                    String parentTemplateId = attributeValue;
                    temporaryData.put(DATA_IDENTIFIER_PARENT_TEMPLATE_ID, parentTemplateId);
                }
                else if(attributeName.equals(XML_ATTRIBUTE_NAME_ONLY_USE_AS_REFERENCE))
                {
                    // Accepts true or false in any letter case and throws on anything else. The
                    // key is put only for true, because handleAttributesFinished tests whether the
                    // key is present, not its value.
                    if(attributeValue.toLowerCase().equals(Boolean.TRUE.toString().toLowerCase()))
                        temporaryData.put(DATA_IDENTIFIER_FLAG_ONLY_USE_AS_REFERENCE, Boolean.TRUE.toString());
                    else if(!attributeValue.toLowerCase().equals(Boolean.FALSE.toString().toLowerCase()))
                        throw new RuntimeException("attribute \"" + XML_ATTRIBUTE_NAME_ONLY_USE_AS_REFERENCE + "\" has to have a value of \"true\" or \"false\"");

                    Boolean.parseBoolean(attributeValue);
                }
            }

            // Runs once all Template attributes are read. It resolves the optional parent
            // template, fills unset fields from it, checks the required fields, creates the
            // TemplateDefinition, and publishes it under DATA_IDENTIFIER_TEMPLATE_DEFINITION for
            // the setting handlers of the child elements.
            @Override
            public void handleAttributesFinished(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                //check the parent template (if one is specified)
                TemplateDefinition parentTemplateDefintion = null;
                String parentTemplateId = (String)temporaryData.get(DATA_IDENTIFIER_PARENT_TEMPLATE_ID);

                // A parent template is looked up only in the result under the parent-file key.
                // That result holds the parent file's templates and any reference-only templates
                // declared earlier in this document, so parentTemplateId needs either a parentFile
                // attribute or an earlier reference-only template.
                if(parentTemplateId != null)
                {
                    XMLDefaultsAndTemplatesResult xmlDefaultsAndTemplatesResult = (XMLDefaultsAndTemplatesResult)temporaryData.get(DATA_IDENTIFIER_PARENT_FILE_DATA);
                    if(xmlDefaultsAndTemplatesResult == null)
                        throw new RuntimeException(String.format("template uses parent template but file does not specify parent file (%s)", tagPath));

                    parentTemplateDefintion = xmlDefaultsAndTemplatesResult.getTemplateDefinitions().get(parentTemplateId);

                    if(parentTemplateDefintion == null)
                        throw new RuntimeException(String.format("template uses parent template but parent template was not found in the parent file (%s)", parentTemplateId));
                }

                //read the attribute values from the temporary data (use the parent template if one was specified and no value for a given field was provided)
                boolean onlyUseAsReference = temporaryData.containsKey(DATA_IDENTIFIER_FLAG_ONLY_USE_AS_REFERENCE);
                String templateId = (String)temporaryData.get(DATA_IDENTIFIER_TEMPLATE_ID);
                String templateType = (String)temporaryData.get(DATA_IDENTIFIER_TEMPLATE_TYPE);
                Float orderOfPriority = (Float)temporaryData.get(DATA_IDENTIFIER_TEMPLATE_ORDER_OF_PRIORITY);
                String highlightedCountries = (String)temporaryData.get(DATA_IDENTIFIER_TEMPLATE_HIGHLIGHTED_COUNTRIES);
                String availableCountries = (String)temporaryData.get(DATA_IDENTIFIER_TEMPLATE_AVAILABLE_COUNTRIES);
                String templateIconResourceName = (String)temporaryData.get(DATA_IDENTIFIER_TEMPLATE_ICON_RESOURCE_NAME);
                String templateNameResourceName = (String)temporaryData.get(DATA_IDENTIFIER_TEMPLATE_NAME_RESOURCE_NAME);
                String defaultProfileNameResourceName = (String)temporaryData.get(DATA_IDENTIFIER_TEMPLATE_DEFAULT_PROFILE_NAME_RESOURCE_NAME);
                Boolean canGetInstantiatedByUser = (Boolean)temporaryData.get(DATA_IDENTIFIER_TEMPLATE_CAN_GET_INSTANTIATED_BY_USER);

                // Attributes given on this element win, and each field left unset falls back to
                // the parent's value. For example, a child with only parentTemplateId and
                // orderOfPriority keeps the parent's type and countries. Even the id is inherited
                // when absent, giving the child the same id as its parent.
                if(parentTemplateDefintion != null)
                {
                    if(templateId == null) templateId = parentTemplateDefintion.getTemplateId();
                    if(templateType == null) templateType = parentTemplateDefintion.getTemplateType();
                    if(orderOfPriority == null) orderOfPriority = parentTemplateDefintion.getOrderOfPriority();
                    if(availableCountries == null) availableCountries = parentTemplateDefintion.getAvailableCountries();
                    if(highlightedCountries == null) highlightedCountries = parentTemplateDefintion.getHighlightedCountries();
                    if(templateIconResourceName == null) templateIconResourceName = parentTemplateDefintion.getTemplateIconResourceName();
                    if(templateNameResourceName == null) templateNameResourceName = parentTemplateDefintion.getTemplateNameResourceName();
                    if(defaultProfileNameResourceName == null) defaultProfileNameResourceName = parentTemplateDefintion.getDefaultProfileNameResourceName();
                    if(canGetInstantiatedByUser == null) canGetInstantiatedByUser = parentTemplateDefintion.canGetInstantiatedByUser();
                }

                //the templateId is always required, the other values only if the template is not only used as reference
                if(templateId == null)
                    throw new RuntimeException(String.format("template did not specify a template id (%s)", tagPath));

                // Reference-only templates need just an id, because they are never added to the
                // returned result and only serve as parents for later templates.
                if(!onlyUseAsReference)
                {
                    if(templateType == null)
                        throw new RuntimeException(String.format("template did not specify a template type (%s)", tagPath));

                    if(orderOfPriority == null)
                        throw new RuntimeException(String.format("template did not specify orderOfPriority (%s)", tagPath));

                    if(availableCountries == null)
                        throw new RuntimeException(String.format("template did not specify template availableCountries (%s)", tagPath));

                    if(highlightedCountries == null)
                        throw new RuntimeException(String.format("template did not specify if highlightedCountries (%s)", tagPath));

                    if(templateIconResourceName == null)
                        throw new RuntimeException(String.format("template did not specify templateIconResourceName (%s)", tagPath));

                    if(templateNameResourceName == null)
                        throw new RuntimeException(String.format("template did not specify templateNameResourceName (%s)", tagPath));

                    if(defaultProfileNameResourceName == null)
                        throw new RuntimeException(String.format("template did not specify defaultProfileNameResourceName (%s)", tagPath));

                    if(canGetInstantiatedByUser == null)
                        throw new RuntimeException(String.format("template did not specify if canGetInstantiatedByUser (%s)", tagPath));
                }

                //create the template definition
                TemplateDefinition templateDefinition = new TemplateDefinition(
                        templateType, templateId, orderOfPriority,
                        availableCountries, highlightedCountries,
                        templateIconResourceName, templateNameResourceName, defaultProfileNameResourceName,
                        canGetInstantiatedByUser, onlyUseAsReference);

                //copy the parent settings to the current template definition
                if(parentTemplateDefintion != null)
                {
                    // New TemplateSettingDefinition objects are made from the parent's entries.
                    // Child elements of this template can then replace inherited settings, or
                    // remove them through a smaller list count, in this definition only.
                    for(TemplateSettingDefinition settingDefinition : parentTemplateDefintion)
                    {
                        templateDefinition.addOrReplaceSettingDefinition(new TemplateSettingDefinition(settingDefinition.getPath(), settingDefinition.getDefaultValue()));
                    }
                }

                //save the template definition in the result if it is not only used as parent (otherwise put it to the parents result)
                if(onlyUseAsReference)
                {
                    // Reference-only templates go into the parent-file result, not the returned
                    // one. When no parent file was given, a new empty result is created and stored
                    // under the parent-file key so later templates can still find them.
                    XMLDefaultsAndTemplatesResult xmlDefaultsAndTemplatesResult = (XMLDefaultsAndTemplatesResult)temporaryData.get(DATA_IDENTIFIER_PARENT_FILE_DATA);
                    if(xmlDefaultsAndTemplatesResult == null)
                    {
                        xmlDefaultsAndTemplatesResult = createInitialResult();
                        temporaryData.put(DATA_IDENTIFIER_PARENT_FILE_DATA, xmlDefaultsAndTemplatesResult);
                    }

                    xmlDefaultsAndTemplatesResult.getTemplateDefinitions().addTemplateDefinition(templateDefinition);
                }
                else
                {
                    //add the found template definition to the global result
                    result.getTemplateDefinitions().addTemplateDefinition(templateDefinition);
                }

                //save the template definition instance in the temporary data for easy access by other tags
                temporaryData.put(DATA_IDENTIFIER_TEMPLATE_DEFINITION, templateDefinition);

            }

            // Clears every per-template key, including the indexed-path state. Without this, the
            // next Template element would inherit attribute values, the parent id or the
            // reference-only flag from this one.
            @Override
            public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                //remove the temporary data
                temporaryData.remove(DATA_IDENTIFIER_TEMPLATE_TYPE);
                temporaryData.remove(DATA_IDENTIFIER_TEMPLATE_ID);
                temporaryData.remove(DATA_IDENTIFIER_PARENT_TEMPLATE_ID);
                temporaryData.remove(DATA_IDENTIFIER_FLAG_ONLY_USE_AS_REFERENCE);
                temporaryData.remove(DATA_IDENTIFIER_TEMPLATE_DEFINITION);
                temporaryData.remove(DATA_IDENTIFIER_TEMPLATE_ORDER_OF_PRIORITY);
                temporaryData.remove(DATA_IDENTIFIER_TEMPLATE_HIGHLIGHTED_COUNTRIES);
                temporaryData.remove(DATA_IDENTIFIER_TEMPLATE_AVAILABLE_COUNTRIES);
                temporaryData.remove(DATA_IDENTIFIER_TEMPLATE_ICON_RESOURCE_NAME);
                temporaryData.remove(DATA_IDENTIFIER_TEMPLATE_NAME_RESOURCE_NAME);
                temporaryData.remove(DATA_IDENTIFIER_TEMPLATE_DEFAULT_PROFILE_NAME_RESOURCE_NAME);
                temporaryData.remove(DATA_IDENTIFIER_TEMPLATE_CAN_GET_INSTANTIATED_BY_USER);

                temporaryData.remove(DATA_IDENTIFIER_INDEXED_PATH);
                temporaryData.remove(DATA_IDENTIFIER_INDEXED_PATH_STACK);
                temporaryData.remove(DATA_IDENTIFIER_INDEXED_PATH_INDICES);
                temporaryData.remove(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY);
            }
        });
        //endregion

        //region INCLUDE handler
        super.addPathHandler(new DefaultsAndTemplatesXMLPathHandler()
        {
            @Override
            public void fillHandledPaths(List<String> handledPaths)
            {
                handledPaths.add(XML_PATH_INCLUDE);
            }

            // Only records the attributes; the include is resolved in handleAttributesFinished
            // once all of them are known. parseBoolean treats anything other than "true" in any
            // letter case as false.
            @Override
            public void handleAttribute(String tag, List<String> tagStack, String tagPath, String attributeName, String attributeValue, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                if(attributeName.equals(XML_ATTRIBUTE_NAME_ADDITIONAL_FILE))
                {
                    //add the additional include file name (will be used later on)
                    temporaryData.put(DATA_IDENTIFIER_INCLUDE_FILE, attributeValue);
                }
                else if(attributeName.equals(XML_ATTRIBUTE_NAME_INCLUDE_GLOBALS))
                {
                    //add the includeGlobals flag (will be used later on)
                    Boolean value = Boolean.parseBoolean(attributeValue);
                    temporaryData.put(DATA_IDENTIFIER_INCLUDE_GLOBALS, value);
                }
                else if(attributeName.equals(XML_ATTRIBUTE_NAME_INCLUDE_TEMPLATES))
                {
                    Boolean value = Boolean.parseBoolean(attributeValue);
                    temporaryData.put(DATA_IDENTIFIER_INCLUDE_TEMPLATES, value);
                }
            }

            // Parses the named xml resource recursively and merges it at the point where the
            // include element appears. Because of addOrReplace, globals from an include placed
            // after a GlobalDefaults block replace that block's values for the same path, and the
            // reverse holds as well.
            @Override
            public void handleAttributesFinished(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                String includeFileResourceName = (String)temporaryData.get(DATA_IDENTIFIER_INCLUDE_FILE);
                Boolean includeGlobals = (Boolean)temporaryData.get(DATA_IDENTIFIER_INCLUDE_GLOBALS);
                Boolean includeTemplates = (Boolean)temporaryData.get(DATA_IDENTIFIER_INCLUDE_TEMPLATES);

                if(includeFileResourceName == null)
                    throw new RuntimeException("Include tag does not specify the file to include!");

                // When the attributes are absent, globals are left out and templates are taken.
                if(includeGlobals == null) includeGlobals = false;
                if(includeTemplates == null) includeTemplates = true;

                //remove the include data
                temporaryData.remove(DATA_IDENTIFIER_INCLUDE_FILE);
                // Cleared before the nested parse, so a later include element without these
                // attributes falls back to the defaults instead of reusing this one's values.
                temporaryData.remove(DATA_IDENTIFIER_INCLUDE_GLOBALS);
                temporaryData.remove(DATA_IDENTIFIER_INCLUDE_TEMPLATES);

                final SettingsAccessor settingsAccessor = ApplicationBase.getSettingsAccessor();
                final Context context = ApplicationBase.getContext();
                int xmlResourceId = context.getResources().getIdentifier(includeFileResourceName, "xml", context.getPackageName());

                if(xmlResourceId == 0)
                    throw new RuntimeException(String.format("Invalid xml resource name was passed (%s)", includeFileResourceName));

                // Same cached, non-clearing recursive parse as for parentFile, so an include
                // referenced by several documents is parsed once per top-level parse.
                XMLDefaultsAndTemplatesResult xmlDefaultsAndTemplatesResult =
                        parseDefaultsAndTemplatesFromResources(context, settingsAccessor, xmlResourceId, false);

                //import the global default values if specified
                if(includeGlobals)
                {
                    for(GlobalDefaultValue globalDefaultValue : xmlDefaultsAndTemplatesResult.getGlobalDefaultValues())
                    {
                        result.getGlobalDefaultValues().addOrReplaceGlobalDefaultValue(globalDefaultValue.getPath(), globalDefaultValue.getDefaultValue());
                    }
                }

                //import the templates if specified
                if(includeTemplates)
                {
                    // Only templates in the included result are merged. Reference-only templates
                    // of the included file were put into its parent-file data, not its result, so
                    // they are not imported.
                    for (TemplateDefinition templateDefinition : xmlDefaultsAndTemplatesResult.getTemplateDefinitions())
                    {
                        result.getTemplateDefinitions().addTemplateDefinition(templateDefinition);
                    }
                }
            }
        });
        //endregion

        //unhandled paths handler (if some path is unhandled by the above handlers, something is wrong...)
        super.addUnhandledPathHandler(new XMLPathHandler<XMLDefaultsAndTemplatesResult>()
        {
            // Paths that may appear in the XML without a handler. The set is rebuilt at each
            // document start and cleared at its end.
            private Set<String> safePaths = new HashSet<String>();

            @Override
            public void fillHandledPaths(List<String> handledPaths)
            {
                //do not add any path, as the handler will get called for all paths that cannot be found...
            }

            @Override
            public void handleStartDocument(Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                //initialize the safe path set again
                //all paths contained in this set are not reported as unhandled

                safePaths.clear();

                //safe root node path
                safePaths.add(DefaultsAndTemplatesXMLParser.XML_TAG_ROOT_NODE);

                //safe the profile definitions node
                safePaths.add(DefaultsAndTemplatesXMLParser.XML_PATH_PREFIX + DefaultsAndTemplatesXMLParser.XML_TAG_PROFILE_DEFINITIONS);
                safePaths.add(DefaultsAndTemplatesXMLParser.XML_PATH_PREFIX + DefaultsAndTemplatesXMLParser.XML_TAG_PROFILE_DEFINITIONS + "/" + DefaultsAndTemplatesXMLParser.XML_TAG_PROFILE_DEFINITION);
            }

            @Override
            public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                // Any unclaimed start tag outside safePaths aborts the whole parse with the
                // offending path in the message, for example a misspelled setting tag under
                // Template.
                if(shouldTagGotHandled(tag, tagPath))
                    throw new RuntimeException(String.format("start tag was not handled (%s)", tagPath));
            }

            @Override
            public void handleValue(String tag, List<String> tagStack, String tagPath, String value, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                if(shouldTagGotHandled(tag, tagPath))
                    throw new RuntimeException(String.format("value was not handled (%s)", tagPath));
            }

            @Override
            public void handleAttribute(String tag, List<String> tagStack, String tagPath, String attributeName, String attributeValue, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                if(shouldTagGotHandled(tag, tagPath))
                    throw new RuntimeException(String.format("attribute was not handled (%s)", tagPath));
            }

            @Override
            public void handleAttributesFinished(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                //no need to do anything at this point, as the method should be empty...
            }

            @Override
            public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                if(shouldTagGotHandled(tag, tagPath))
                    throw new RuntimeException(String.format("end tag was not handled (%s)", tagPath));
            }

            @Override
            public void handleEndDocument(Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
            {
                //clean up
                safePaths.clear();
            }

            /**
             * should be called for every unhandled tag (determines whether the tag should have been handled by some other handler)
             * @param tag the tag string
             * @param tagPath the tag path (complete path to the tag string, including its parent nodes)
             * @return true if the tag should have been handled (which is an error), false if the path is a safe path
             */
            private boolean shouldTagGotHandled(String tag, String tagPath)
            {
                // Every element in the file needs a handler for its exact path. Only the root, the
                // ProfileDefinitions node and its ProfileDefinition children are exempt.
                return !(safePaths.contains(tagPath));
            }
        });
    }

    /**
     * Parses the default resource file through parseDefaultsAndTemplatesFromResources; both caches
     * are cleared afterwards.
     */
    public static XMLDefaultsAndTemplatesResult parseDefaultsAndTemplates(Context context, SettingsAccessor settingsAccessor)
    {
        return parseDefaultsAndTemplatesFromResources(context, settingsAccessor);
    }

    public static XMLDefaultsAndTemplatesResult parseDefaultsAndTemplatesFromAssets(Context context, SettingsAccessor settingsAccessor)
    {
        // -1 fills the unused resource id, and the asset file name serves as the cache key
        // instead.
        return parseDefaultsAndTemplates(context, settingsAccessor, true, "DefaultsAndTemplates.xml", -1, true);
    }

    public static XMLDefaultsAndTemplatesResult parseDefaultsAndTemplatesFromAssets(Context context, SettingsAccessor settingsAccessor, String assetsDefaultsAndTemplatesFilename, boolean clearCacheAfterwards)
    {
        return parseDefaultsAndTemplates(context, settingsAccessor, true, assetsDefaultsAndTemplatesFilename, -1, clearCacheAfterwards);
    }

    /**
     * Top-level call for the default resource file. Passing true clears both caches after the
     * parse, dropping the results of parent and included files parsed along the way.
     */
    public static XMLDefaultsAndTemplatesResult parseDefaultsAndTemplatesFromResources(Context context, SettingsAccessor settingsAccessor)
    {
        return parseDefaultsAndTemplatesFromResources(context, settingsAccessor, SettingsAccessor.DEFAULTS_AND_TEMPLATES_DEFAULT_XML_RESOURCES_FILE_IDENTIFIER, true);
    }

    /**
     * With clearCacheAfterwards false, this result and the results of nested files stay cached, as
     * in the calls made by the parentFile and include handlers.
     */
    public static XMLDefaultsAndTemplatesResult parseDefaultsAndTemplatesFromResources(Context context, SettingsAccessor settingsAccessor, int resourcesDefaultsAndTemplatesXMLFileIdentifier, boolean clearCacheAfterwards)
    {
        return parseDefaultsAndTemplates(context, settingsAccessor, false, null, resourcesDefaultsAndTemplatesXMLFileIdentifier, clearCacheAfterwards);
    }

    /**
     * Shared worker. It returns a cached result when one exists. Otherwise it builds a parser
     * whose generated handlers mirror the BasicPath tree, parses the file, and then either caches
     * the result or clears both caches. When clearing, the result of this call is not cached
     * either.
     */
    private static XMLDefaultsAndTemplatesResult parseDefaultsAndTemplates(Context context, SettingsAccessor settingsAccessor, boolean parseFromAssets, String assetsDefaultsAndTemplatesFilename, int resourcesDefaultsAndTemplatesXMLFileIdentifier, boolean clearCacheAfterwards)
    {
        // The resource name lookup runs only for the resources case, since the assets callers pass
        // -1 as id, for which getResourceName would throw Resources.NotFoundException.
        if(AGEphoneProfile.isDebug())
            ManagedLog.d(LOG_TAG, "parseDefaultsAndTemplates(parseFromAssets: %b, assetsDefaultsAndTemplatesFilename: %s, resourcesDefaultsAndTemplatesXMLFileIdentifier: %s)", parseFromAssets, String.valueOf(assetsDefaultsAndTemplatesFilename), parseFromAssets ? String.valueOf(resourcesDefaultsAndTemplatesXMLFileIdentifier) : context.getResources().getResourceName(resourcesDefaultsAndTemplatesXMLFileIdentifier));

        XMLDefaultsAndTemplatesResult result;

        //try to load the result from cache
        if(parseFromAssets)
        {
            result = xmlFromAssetsCache.get(assetsDefaultsAndTemplatesFilename);
        }
        else
        {
            result = xmlFromResourcesCache.get(resourcesDefaultsAndTemplatesXMLFileIdentifier);
        }

        //if result is in cache, return the cached result
        if(result != null)
        {
            // A cache hit returns the same result object that earlier callers received, so any
            // change made to it is visible to all of them.
            ManagedLog.d(LOG_TAG, "Result was taken from cache");
            return result;
        }

        //create the parser (a handler is added for every setting path)
        DefaultsAndTemplatesXMLParser parser = new DefaultsAndTemplatesXMLParser();

        // Handlers are generated from the BasicPath repository. Every setting with a BasicPath
        // gets an accepted XML tag path, and the catch-all handler rejects everything else.
        BasicPathRepository basicPathRepository = settingsAccessor.getBasicPathRepository();

        //add handlers for all paths below the root paths (including list handling)
        for(BasicPath rootBasicPath : basicPathRepository.getRootPaths())
        {
            //get the xml path string with list handling support
            XMLPathString xmlPathWithListHandling = new XMLPathString();

            // Each root path gets its own XMLPathString starting at the XML root tag. The root
            // BasicPath itself maps to GlobalDefaults or Template, whose handlers are fixed, so no
            // handler is generated for it.
            xmlPathWithListHandling.appendToPath(XML_TAG_ROOT_NODE);

            boolean isGlobalSetting;

            //handle root node paths differently
            if(rootBasicPath.getElementAsString().equals("GlobalSettings"))
            {
                // Makes every handler generated under this root write into global defaults instead
                // of the current template.
                isGlobalSetting = true;

                xmlPathWithListHandling.appendToPath(XML_TAG_GLOBALS);
            }
            else if(rootBasicPath.getElementAsString().equals("Profile"))
            {
                isGlobalSetting = false;

                xmlPathWithListHandling.appendToPath(XML_TAG_TEMPLATE);
            }
            else throw new RuntimeException("Unknown root path");

            //create a stack storing the children indices
            Stack<Integer> childIndices = new Stack<Integer>();
            // Iterative depth-first walk. The stack holds, for each open level, the index of the
            // next child to visit, starting with child 0 of the root. Popping an index past the
            // last child closes the level and moves to the parent. Otherwise the next sibling
            // index is pushed back, then 0 for the child's own children. For root R with children
            // A and B, where A has child C, handlers are added for A, A/C and B in that order.
            childIndices.add(0);
            boolean wasNodeAlreadyHandled;
            BasicPath currentNode = rootBasicPath;

            //iterate the tree to find all child nodes (while keeping track of the path)
            while(!childIndices.isEmpty())
            {
                wasNodeAlreadyHandled = false;

                //get the current node child index
                Integer currentChildIndex = childIndices.pop();

                // Also true for a leaf, whose child index 0 already equals its child count of 0.
                if(currentNode.getChildren().size() <= currentChildIndex)
                {
                    //go to the parent element
                    currentNode = currentNode.getParent();

                    // The node just left had its tag appended when it was entered, so that tag is
                    // removed below. When the root itself is left, this removes GlobalDefaults or
                    // Template, the stack is empty, and the loop ends.
                    wasNodeAlreadyHandled = true;
                }
                else
                {
                    //increase the child index of the parent (for next iteration)
                    int nextChildIndex = currentChildIndex + 1;
                    childIndices.add(nextChildIndex);

                    //get the current node
                    currentNode = currentNode.getChildren().get(currentChildIndex);

                    //initialize child index to zero
                    childIndices.add(0);
                }

                //handle the current node
                if(wasNodeAlreadyHandled)
                {
                    //the current node was already completely handled, the code now moved one level up

                    //remove its handling (as it is closed now, it can be removed!)
                    xmlPathWithListHandling.removeLastIndexedPathTag();
                }
                else
                {
                    //the current node was not yet handled, it might be a plain node or a list element definition

                    //get the element definition
                    SettingsElementDefinition settingElementDefinition = currentNode.getElementDefinition();

                    //list entries use the list entry node name as xml tag
                    if(settingElementDefinition != null && settingElementDefinition.getIsListEntry())
                    {
                        // List entries appear in the XML under their list entry node name rather
                        // than the BasicPath element text, so that name goes into the tag path.
                        xmlPathWithListHandling.appendToPath(settingElementDefinition.getListEntryNodeName());
                    }
                    else
                    {
                        xmlPathWithListHandling.appendToPath(currentNode.getElementAsString());
                    }

                    if(settingElementDefinition == null)
                    {
                        //the current node is not a setting, as it does not have an editable defintion
                        //the current node is probably a folder, therefore it might have child nodes
                        //therefore handle it with an EmptyNodeDefaultsAndTemplatesXMLPathHandler (to keep track of the path)

                        parser.addPathHandler(new EmptyNodeDefaultsAndTemplatesXMLPathHandler(xmlPathWithListHandling.getPath(), isGlobalSetting));
                    }
                    else if(settingElementDefinition.getIsList())
                    {
                        //the current node is a general list, therefore it can have children and is just a container for all items in one list
                        //it can therefore be handled by just keep track of the path

                        parser.addPathHandler(new EmptyNodeDefaultsAndTemplatesXMLPathHandler(xmlPathWithListHandling.getPath(), isGlobalSetting));
                    }
                    else if(settingElementDefinition.getIsListEntry())
                    {
                        // The entry handler needs both the entry path and its list's path, for
                        // example .../L/E and .../L. The top tag is removed to read the list path
                        // and then appended again, so the walk continues with an unchanged path.
                        String xmlPathForListEntries = xmlPathWithListHandling.getPath();
                        String entryTopTag = xmlPathWithListHandling.getTopPathTag();

                        xmlPathWithListHandling.removeLastIndexedPathTag();
                        String xmlPathForList = xmlPathWithListHandling.getPath();

                        xmlPathWithListHandling.appendToPath(entryTopTag);

                        //the current node is an entry in a special list, therefore it needs a ListEntry setting path handler
                        parser.addPathHandler(new ListEntrySettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler(xmlPathForListEntries, xmlPathForList, settingElementDefinition, isGlobalSetting));
                    }
                    else if(settingElementDefinition.getIsListCount())
                    {
                        //the current node is a number depending on the list size, therefore it needs a ListCount setting path handler
                        BasicPath listCountPath = currentNode;
                        // The count node's parent is the list. The list's entry BasicPath supplies
                        // the tag name entries use, so the count handler can count entries when no
                        // count element is given.
                        BasicPath listPath = listCountPath.getParent();
                        BasicPath listEntryPath = listPath.getListEntryPathOrNull();
                        SettingsElementDefinition listEntrySettingElementDefinition = listEntryPath.getElementDefinition();

                        // Three paths come from one state: the count path .../L/C, the list path
                        // .../L and the entries path .../L/E. The temporary pops and pushes end
                        // with .../L/C again, so the walk's later removal of the count tag still
                        // removes the right tag.
                        String xmlPathForListCount = xmlPathWithListHandling.getPath();
                        String countTopTag = xmlPathWithListHandling.getTopPathTag();

                        xmlPathWithListHandling.removeLastIndexedPathTag();
                        String xmlPathForList = xmlPathWithListHandling.getPath();

                        xmlPathWithListHandling.appendToPath(listEntrySettingElementDefinition.getListEntryNodeName());
                        String xmlPathForListEntries = xmlPathWithListHandling.getPath();

                        xmlPathWithListHandling.removeLastIndexedPathTag();
                        xmlPathWithListHandling.appendToPath(countTopTag);

                        parser.addPathHandler(new ListCountSettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler(xmlPathForListCount, xmlPathForListEntries, xmlPathForList, settingElementDefinition, isGlobalSetting));
                    }
                    else
                    {
                        //the current node is a regular setting, therefore it needs a regular setting path handler

                        parser.addPathHandler(new RegularSettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler(xmlPathWithListHandling.getPath(), settingElementDefinition, isGlobalSetting));
                    }
                }
            }
        }

        //parse defaults and templates
        if(parseFromAssets)
        {
            result = parser.parseFromAssets(assetsDefaultsAndTemplatesFilename);
        }
        else
        {
            result = parser.parseFromResources(context, resourcesDefaultsAndTemplatesXMLFileIdentifier);
        }

        //save result in cache depending on the clearCacheAfter option
        if(clearCacheAfterwards)
        {
            // Clearing drops every cached result, including those of parent and included files
            // parsed during this call, and the result just built is not stored.
            xmlFromResourcesCache.clear();
            xmlFromAssetsCache.clear();
        }
        else
        {
            if(parseFromAssets)
            {
                xmlFromAssetsCache.put(assetsDefaultsAndTemplatesFilename, result);
            }
            else
            {
                xmlFromResourcesCache.put(resourcesDefaultsAndTemplatesXMLFileIdentifier, result);
            }
        }

        return result;
    }

    //region inner classes:

    /**
     * extension of XMLPathHandler, which supplies easier access to some often use things
     */
    public static class DefaultsAndTemplatesXMLPathHandler implements DistributedXMLParser.XMLPathHandler<XMLDefaultsAndTemplatesResult>
    {

        /**
         * No-op defaults for every callback, so each handler overrides only the events it uses.
         */
        @Override
        public void fillHandledPaths(List<String> handledPaths)
        {

        }

        @Override
        public void handleStartDocument(Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {

        }

        @Override
        public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {

        }

        @Override
        public void handleAttribute(String tag, List<String> tagStack, String tagPath, String attributeName, String attributeValue, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {

        }

        @Override
        public void handleAttributesFinished(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {

        }

        @Override
        public void handleValue(String tag, List<String> tagStack, String tagPath, String value, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {

        }

        @Override
        public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {

        }

        @Override
        public void handleEndDocument(Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {

        }

        /**
         * Appends a list index as a path tag and records it in the index map under the stack depth
         * after the push. With Profile/L on the stack, appending 2 gives Profile/L/2 and stores
         * depth 3 -> 2. removeLastIndexedPathTag reads the depth before popping, so it deletes the
         * same key.
         */
        protected void appendToIndexedPath(int newTagIndex, Map<String, Object> temporaryData)
        {
            appendToIndexedPath(String.valueOf(newTagIndex), temporaryData);

            //get the tag data from the temporaryData object
            @SuppressWarnings("unchecked") Stack<String> indexedPathTagStack = (Stack<String>)temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_STACK);
            SparseIntArray indexedPathIndices = (SparseIntArray)temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDICES);

            //save the tag index for the new top indexed tag
            int level = indexedPathTagStack.size();
            indexedPathIndices.put(level, newTagIndex);
        }

        /**
         * Keeps the joined string and the tag stack in step. The first tag becomes the whole path
         * and later tags are joined with a slash, so Profile then L gives Profile/L. Plain tags
         * record no index.
         */
        protected void appendToIndexedPath(String newTag, Map<String, Object> temporaryData)
        {
            //get the tag data from the temporaryData object
            @SuppressWarnings("unchecked") Stack<String> indexedPathTagStack = (Stack<String>)temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_STACK);
            String indexedPath = (String)temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH);

            //update the path (so the change can be seen in the next xml handler)
            if(indexedPathTagStack.isEmpty())
                indexedPath = newTag;
            else
                indexedPath += "/" + newTag;

            //update the tag stack (needed to remove the latest entries when the xml-node is closed again)
            indexedPathTagStack.add(newTag);

            //update the temporaryData object
            temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH, indexedPath);
        }

        /**
         * Reverses the latest append. It pops the top tag, cuts "/tag" off the end of the string
         * (or empties the string when the stack becomes empty), and drops any index stored at that
         * depth. Profile/L/2 with depth 3 -> 2 becomes Profile/L with the index removed. On an
         * empty stack, pop throws EmptyStackException.
         */
        protected void removeLastIndexedPathTag(Map<String, Object> temporaryData)
        {
            //get the tag data from the temporaryData object
            @SuppressWarnings("unchecked") Stack<String> indexedPathTagStack = (Stack<String>)temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_STACK);
            SparseIntArray indexedPathIndices = (SparseIntArray)temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDICES);
            String indexedPath = (String)temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH);

            //get the identifier level that will get deleted
            int level = indexedPathTagStack.size();
            String removedTag = indexedPathTagStack.pop();

            //update the path (so the change can be seen in the next xml handler)
            if(indexedPathTagStack.isEmpty())
                indexedPath = "";
            else
            {
                removedTag = "/" + removedTag;
                // Cutting by length matches because the popped tag is always the last segment
                // appended to the string.
                indexedPath = indexedPath.substring(0, indexedPath.length() - removedTag.length());
            }

            //remove any old index, if one was existing
            if(indexedPathIndices.get(level, -1) != -1)
                indexedPathIndices.delete(level);

            //update the temporaryData object
            temporaryData.put(DATA_IDENTIFIER_INDEXED_PATH, indexedPath);
        }

        /**
         * Returns null outside a GlobalDefaults or Template element, where the key is absent.
         */
        protected String getIndexedPath(Map<String, Object> temporaryData)
        {
            return (String)temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH);
        }
    }

    /**
     * Holds the XML tag path a generated handler answers for, and whether its values go to global
     * defaults or to the current template.
     */
    public static class BasicDefaultsAndTemplatesXMLPathHandler extends DefaultsAndTemplatesXMLPathHandler
    {
        //region data
        protected boolean isGlobalSetting;
        protected String xmlPathString;

        //endregion

        public BasicDefaultsAndTemplatesXMLPathHandler(String xmlPathString, boolean isGlobalSetting)
        {
            this.isGlobalSetting = isGlobalSetting;
            this.xmlPathString = xmlPathString;
        }
    }

    /**
     * Base for handlers bound to one setting definition. It turns the open list indices into an
     * IndexedPath for the definition's BasicPath and stores a value there.
     */
    public static class SettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler extends BasicDefaultsAndTemplatesXMLPathHandler
    {
        //region data

        protected SettingsElementDefinition settingsElementDefinition;

        //endregion

        public SettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler(String xmlPathString, SettingsElementDefinition settingsElementDefinition, boolean isGlobalSetting)
        {
            super(xmlPathString, isGlobalSetting);

            this.settingsElementDefinition = settingsElementDefinition;
        }

        /**
         * Collects the open list indices in ascending depth order, so outer lists come first. With
         * depth 3 -> 1 and depth 5 -> 4, the array starts [1, 4] and the count is 2. Template
         * settings need a current TemplateDefinition, which exists only inside a Template element
         * after its attributes have been processed.
         */
        protected void addDefinitionToResult(BasicPath basicPath, String value, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            int[] indexArray;

            indexArray = (int[])temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY);
            SparseIntArray indexedPathIndices = (SparseIntArray)temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDICES);

            int indicesCount = indexedPathIndices.size();

            //if index array does not have enough elements, create a new array
            if(indexArray.length < indicesCount)
            {
                // The grown array is local to this call, and the stored array keeps its size. The
                // count is passed along with the array, which may be longer than the number of
                // open indices.
                indexArray = new int[indicesCount];
            }

            for(int i = 0; i < indicesCount; i ++)
            {
                indexArray[i] = indexedPathIndices.get(indexedPathIndices.keyAt(i));
            }

            //create the indexed path
            final IndexedPath indexedPath;
            try
            {
                indexedPath = basicPath.createIndexedPath(indicesCount, indexArray);
            }
            catch (SettingPathInconsistencyException e)
            {
                // A path that does not fit the BasicPath is reported as a critical error and this
                // value is skipped, while parsing goes on.
                ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);

                return;
            }

            // isGlobalSetting comes from the root the handler was generated under: GlobalSettings
            // or Profile.
            if(isGlobalSetting)
            {
                //the setting is a global setting, use the global defaults map

                result.getGlobalDefaultValues().addOrReplaceGlobalDefaultValue(new GlobalDefaultValue(indexedPath, value));
            }
            else
            {
                //the setting is not a global setting, save it to the template map

                TemplateDefinition templateDefinition = (TemplateDefinition)temporaryData.get(DATA_IDENTIFIER_TEMPLATE_DEFINITION);

                if(templateDefinition == null)
                    throw new RuntimeException();

                // Replaces any inherited value at the same indexed path, so a child template
                // overrides its parent's setting.
                templateDefinition.addOrReplaceSettingDefinition(new TemplateSettingDefinition(indexedPath, value));
            }
        }

        /**
         * Stores a list count. When an earlier count at the same indexed path is larger, the
         * surplus list entries are removed first. An earlier count can come from global defaults
         * taken from a parent or include, or from settings inherited from a parent template. If
         * the parent had 5 entries and this document gives 3, entries 3 and 4 are removed and 3 is
         * stored.
         */
        protected void addDefinitionForListCountToResult(BasicPath basicPath, int listCount, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            int[] indexArray;

            indexArray = (int[])temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDEX_ARRAY);
            SparseIntArray indexedPathIndices = (SparseIntArray)temporaryData.get(DATA_IDENTIFIER_INDEXED_PATH_INDICES);
            int indicesCount = indexedPathIndices.size();

            //if index array does not have enough elements, create a new array
            if(indexArray.length < indicesCount)
            {
                indexArray = new int[indicesCount];
            }

            for(int i = 0; i < indicesCount; i ++)
            {
                indexArray[i] = indexedPathIndices.get(indexedPathIndices.keyAt(i));
            }

            //create the indexed path
            final IndexedPath indexedPath;
            try
            {
                indexedPath = basicPath.createIndexedPath(indicesCount, indexArray);
            }
            catch (SettingPathInconsistencyException e)
            {
                ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);

                return;
            }

            //get the list count stored before (from previous parsing)
            String existingListCountStringOrNull = null;
            TemplateDefinition templateDefinitionOrNull = null;

            // The earlier count is read from the place where the new one will be stored: global
            // defaults or the current template's settings.
            if(isGlobalSetting)
            {
                //the setting is a global setting
                GlobalDefaultValue existingValueOrNull = result.getGlobalDefaultValues().getEntry(indexedPath);

                if(existingValueOrNull != null)
                    existingListCountStringOrNull = existingValueOrNull.getDefaultValue();
            }
            else
            {
                //the setting is not a global setting, get the value defined for the template

                templateDefinitionOrNull = (TemplateDefinition)temporaryData.get(DATA_IDENTIFIER_TEMPLATE_DEFINITION);

                if(templateDefinitionOrNull == null)
                    throw new RuntimeException();

                if(templateDefinitionOrNull.containsEntry(indexedPath))
                {
                    //the template already defines a list count, get it
                    TemplateSettingDefinition referencedSettingDefinition = templateDefinitionOrNull.getSettingDefinition(indexedPath);

                    existingListCountStringOrNull = referencedSettingDefinition.getDefaultValue();
                }
            }

            if(existingListCountStringOrNull != null)
            {
                //parse list count string to int
                try
                {
                    int existingListCount = Integer.parseInt(existingListCountStringOrNull);

                    //get basic path to list entry
                    BasicPath listEntryBasicPath = basicPath.getListEntryPathOrNull();

                    // Without an entry BasicPath no entry paths can be built, so only the error is
                    // reported; the new count is still stored below.
                    if (listEntryBasicPath == null)
                    {
                        ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "List count path definition lacks a reference to list entries (%s)", indexedPath);
                    }
                    else if (existingListCount > listCount)
                    {
                        //list indices count is decreased
                        //iterate over all deleted list entries (and delete them)

                        //full list indices to create list entry paths (since list count is based on the before-lying list indices)
                        final int[] listEntryIndexArray = new int[indicesCount + 1];
                        // Entry paths need one more index than the count path: the outer list
                        // indices first, then the entry's own index in the last slot, for example
                        // [1, i] for a list nested in entry 1 of an outer list.
                        System.arraycopy(indexArray, 0, listEntryIndexArray, 0, indexArray.length);

                        int lastEntryIndex = listEntryIndexArray.length - 1;
                        // Only indices from the new count up to the old count minus one are
                        // removed. An equal or larger new count removes nothing, and entries given
                        // here replace old ones by path.
                        for (int i = listCount; i < existingListCount; i++)
                        {
                            //update indexedPath
                            listEntryIndexArray[lastEntryIndex] = i;

                            //get indexed path to existing list entry
                            IndexedPath listEntryIndexedPath = listEntryBasicPath.createIndexedPath(listEntryIndexArray);

                            //remove oldEntry from data object
                            if (isGlobalSetting)
                            {
                                // A missing entry is reported as a warning and the loop continues
                                // with the next index.
                                if (result.getGlobalDefaultValues().removeGlobalDefaultValue(listEntryIndexedPath) == null)
                                    ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "List entry was missing (%s)", listEntryIndexedPath);
                            }
                            else
                            {
                                if (templateDefinitionOrNull.removeSettingDefinition(listEntryIndexedPath) == null)
                                    ErrorManager.handleError(ErrorManager.ErrorEventType.WARNING, LOG_TAG, "List entry was missing (%s)", listEntryIndexedPath);
                            }
                        }
                    }
                }
                catch (SettingPathInconsistencyException e)
                {
                    ErrorManager.handleException(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, e);
                }
                catch (NumberFormatException e)
                {
                    // A stored count that is not an integer is reported and nothing is removed;
                    // the new count still replaces it below.
                    ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "XML file stores invalid value for list count (%s, %s)", indexedPath, existingListCountStringOrNull);
                }
            }

            //add current list count to data object
            addDefinitionToResult(basicPath, String.valueOf(listCount), temporaryData, result);
        }
    }

    /**
     * Handler for a plain setting. It pushes its tag on start, remembers the text value, and on
     * end stores that value under the current indexed path before popping the tag.
     */
    public static class RegularSettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler extends SettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler
    {
        //region data

        private String settingValue = null;

        //endregion

        public RegularSettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler(String xmlPathString, SettingsElementDefinition settingsElementDefinition, boolean isGlobalSetting)
        {
            super(xmlPathString, settingsElementDefinition, isGlobalSetting);

            // List entries and counts need their own index and count handling, so this class
            // reports an error for them but is still constructed.
            if(settingsElementDefinition.getIsListEntry() || settingsElementDefinition.getIsListCount())
                ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Used class is not applicable for list types, which is in use now (%s)", settingsElementDefinition.getBasicPathString());
        }

        @Override
        public void fillHandledPaths(List<String> handledPaths)
        {
            super.fillHandledPaths(handledPaths);

            handledPaths.add(xmlPathString);
        }


        @Override
        public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            // The tag is pushed so that the indexed path depth follows the XML nesting; it adds no
            // index.
            super.appendToIndexedPath(tag, temporaryData);
        }

        @Override
        public void handleValue(String tag, List<String> tagStack, String tagPath, String value, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            //value is a setting, therefore save it
            settingValue = value;
        }

        @Override
        public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            // When no value was reported, as for an empty element, the setting is stored as an
            // empty string instead of being skipped.
            if(settingValue == null)
                settingValue = "";

            super.addDefinitionToResult(settingsElementDefinition.getBasicPath(), settingValue, temporaryData, result);

            // One handler instance serves every occurrence of its path, such as the same setting
            // in each Template element, so the value has to be reset here.
            settingValue = null;

            super.removeLastIndexedPathTag(temporaryData);
        }
    }

    /**
     * Handler for folders and list containers that hold no value. It only keeps the indexed path
     * in step with the XML nesting.
     */
    public static class EmptyNodeDefaultsAndTemplatesXMLPathHandler extends BasicDefaultsAndTemplatesXMLPathHandler
    {

        public EmptyNodeDefaultsAndTemplatesXMLPathHandler(String xmlPathString, boolean isGlobalSetting)
        {
            super(xmlPathString, isGlobalSetting);
        }

        @Override
        public void fillHandledPaths(List<String> handledPaths)
        {
            super.fillHandledPaths(handledPaths);

            handledPaths.add(xmlPathString);
        }

        @Override
        public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            super.appendToIndexedPath(tag, temporaryData);
        }

        @Override
        public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            super.removeLastIndexedPathTag(temporaryData);
        }
    }

    /**
     * Handler for one list's entries. Each entry element opens a new list index starting at 0, and
     * for non-complex entries its text is stored as the entry's value. The counter lives in the
     * handler and is reset when the enclosing list element closes.
     */
    public static class ListEntrySettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler extends SettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler
    {
        //region data

        //define the initial value to -1 to make sure always 0, 1, 2, ... is used as index
        private int listIndex = -1;
        private String xmlPathStringForListEntries;
        private String xmlPathStringForList;

        //endregion

        public ListEntrySettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler(String xmlPathStringForListEntries, String xmlPathStringForList, SettingsElementDefinition settingsElementDefinition, boolean isGlobalSetting)
        {
            super(xmlPathStringForListEntries, settingsElementDefinition, isGlobalSetting);

            if(!settingsElementDefinition.getIsListEntry())
                ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Used class is only applicable for list entry types, which is not in use now");
            else
            {
                this.xmlPathStringForListEntries = xmlPathStringForListEntries;
                this.xmlPathStringForList = xmlPathStringForList;
            }
        }

        @Override
        public void fillHandledPaths(List<String> handledPaths)
        {
            super.fillHandledPaths(handledPaths);

            handledPaths.add(xmlPathStringForListEntries);

            handledPaths.add(xmlPathStringForList);
        }

        @Override
        public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            // Start tags on the list path itself are ignored. Only entry elements advance the
            // index, so the third entry gets index 2.
            if(tagPath.equals(xmlPathStringForListEntries))
            {
                //the tag is a new list entry, therefore append the list entry index
                listIndex++;
                super.appendToIndexedPath(listIndex, temporaryData);
            }
        }

        @Override
        public void handleValue(String tag, List<String> tagStack, String tagPath, String value, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            // Complex entries hold child elements whose own handlers store their values, so
            // nothing is stored at the entry itself.
            if(settingsElementDefinition.getDataType() != SettingsElementDefinition.SettingsElementDataType.COMPLEX)
            {
                if(tagPath.equals(xmlPathStringForListEntries))
                {
                    //value holds the entry value, therefore save it
                    super.addDefinitionToResult(settingsElementDefinition.getBasicPath(), value, temporaryData, result);
                }
            }
        }

        @Override
        public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            super.handleEndTag(tag, tagStack, tagPath, temporaryData, result);

            if(tagPath.equals(xmlPathStringForListEntries))
            {
                //close the list entry index from the indexedPath
                super.removeLastIndexedPathTag(temporaryData);
            }

            // Resetting at list end makes a second occurrence of the same list, for example in
            // another template, number its entries from 0 again.
            if(tagPath.equals(xmlPathStringForList))
            {
                listIndex = -1;
            }
        }
    }

    /**
     * Handler for a list's count setting. It listens to the count element, the entry elements and
     * the list element. An explicit count value wins; otherwise closed entries are counted. When
     * the list closes, the count is stored under the list tag plus Count through
     * addDefinitionForListCountToResult, which also trims surplus inherited entries.
     */
    public static class ListCountSettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler extends SettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler
    {
        //region data

        private int listCount;
        private String xmlPathForList;
        private String xmlPathForListEntries;
        private String xmlPathForListCount;
        private String xmlTagForList = null;
        /**
         * Set once a count element has been read in the current list, and reset when the list
         * closes.
         */
        private boolean listCountIsSet = false;

        //endregion

        public ListCountSettingsElementDefinitionBasedDefaultsAndTemplatesXMLPathHandler(String xmlPathForListCount,
                                                                                         String xmlPathForListEntries,
                                                                                         String xmlPathForList,
                                                                                         SettingsElementDefinition settingsElementDefinition,
                                                                                         boolean isGlobalSetting)
        {
            super(xmlPathForListCount, settingsElementDefinition, isGlobalSetting);

            if(!settingsElementDefinition.getIsListCount())
                ErrorManager.handleError(ErrorManager.ErrorEventType.CRITICAL_ERROR, LOG_TAG, "Used class is only applicable for list count types, which is not in use now");
            else
            {
                this.xmlPathForList = xmlPathForList;
                this.xmlPathForListEntries = xmlPathForListEntries;
                this.xmlPathForListCount = xmlPathForListCount;
            }
        }

        @Override
        public void fillHandledPaths(List<String> handledPaths)
        {
            super.fillHandledPaths(handledPaths);

            handledPaths.add(xmlPathForListCount);
            handledPaths.add(xmlPathForListEntries);
            handledPaths.add(xmlPathForList);
        }

        @Override
        public void handleStartTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            super.handleStartTag(tag, tagStack, tagPath, temporaryData, result);

            // The count element's tag is pushed like a plain setting, so the indexed path depth
            // matches the XML while the element is open.
            if(tagPath.equals(xmlPathForListCount))
            {
                //append the count to the indexed path
                super.appendToIndexedPath(tag, temporaryData);
            }
            else if(tagPath.equals(xmlPathForList))
            {
                // Remembered for the end of the list, where it is used to build the count's
                // indexed path.
                xmlTagForList = tag;
            }
        }

        @Override
        public void handleValue(String tag, List<String> tagStack, String tagPath, String value, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            super.handleValue(tag, tagStack, tagPath, value, temporaryData, result);

            if(tagPath.equals(xmlPathForListCount))
            {
                // A second count element in the same list throws. Integer.valueOf also throws
                // NumberFormatException on non-numeric text.
                if(listCountIsSet)
                    throw new RuntimeException();

                //value holds the entry count, therefore save it
                listCount = Integer.valueOf(value);
                listCountIsSet = true;
            }
        }

        @Override
        public void handleEndTag(String tag, List<String> tagStack, String tagPath, Map<String, Object> temporaryData, XMLDefaultsAndTemplatesResult result)
        {
            super.handleEndTag(tag, tagStack, tagPath, temporaryData, result);

            // Each closed entry adds one while no count has been read. A count element read later
            // replaces this tally, and entries after a count element are not counted.
            if(tagPath.equals(xmlPathForListEntries))
            {
                //if no count was sepecified in this file, calculate it from the entry count
                if(!listCountIsSet)
                    listCount++;
            }
            else if(tagPath.equals(xmlPathForListCount))
            {
                //remove the list count from the indexed path
                super.removeLastIndexedPathTag(temporaryData);
            }
            else if(tagPath.equals(xmlPathForList))
            {
                //temporarily append the list count path to the indexed path and store the count
                super.appendToIndexedPath(xmlTagForList, temporaryData);
                // The count setting's indexed path is the list tag plus Count. Both tags are
                // pushed only for this store and popped right after, which restores the path to
                // its state before the list end tag.
                super.appendToIndexedPath("Count", temporaryData);
                super.addDefinitionForListCountToResult(settingsElementDefinition.getBasicPath(), listCount, temporaryData, result);

                super.removeLastIndexedPathTag(temporaryData);
                super.removeLastIndexedPathTag(temporaryData);

                // Resets all per-list state, because the same handler serves every later
                // occurrence of this list.
                xmlTagForList = null;
                listCount = 0;
                listCountIsSet = false;
            }
        }
    }

    /**
     * Slash-joined path builder used while walking the BasicPath tree, like the indexed path
     * helpers but without index tracking. Appending A then B gives A/B, removing the last tag
     * gives A again, and removing the only tag gives an empty path.
     */
    public static class XMLPathString
    {
        //region data

        private Stack<String> pathTagStack = new Stack<String>();
        private String path = "";

        //endregion

        public void appendToPath(String newTag)
        {
            if(pathTagStack.isEmpty())
                path = newTag;
            else
                path += "/" + newTag;

            pathTagStack.add(newTag);
        }

        public void removeLastIndexedPathTag()
        {
            // pop throws EmptyStackException on an empty path. The tree walk removes only tags it
            // appended.
            String removedTag = pathTagStack.pop();

            if(pathTagStack.isEmpty())
                path = "";
            else
            {
                removedTag = "/" + removedTag;
                // The removed tag was the last segment, so cutting its length plus the slash
                // restores the previous path.
                path = path.substring(0, path.length() - removedTag.length());
            }
        }

        public String getTopPathTag()
        {
            // Stack.lastElement throws NoSuchElementException when no tag has been appended.
            return pathTagStack.lastElement();
        }

        public String getPath()
        {
            return path;
        }
    }
    //endregion
}
