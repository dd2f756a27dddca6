/*
 * Turns a ProfileDefinitions document into a list of initial profile definitions, one for each
 * ProfileDefinition element directly under the root that carries attributes. Each time the base
 * parser starts a parse it calls onStartParsing, which registers two handlers. One is bound to the
 * ProfileDefinitions/ProfileDefinition path: it gathers that element's attributes in the shared
 * temporary map and, once all of them are read, appends a definition to the result. The other
 * catches every other path and rejects any start tag not named ProfileDefinitions. Every rule the
 * document breaks is raised as a RuntimeException, which the base parse does not convert, so it
 * reaches the caller after the streams are closed.
 */
package com.allaza.AGEphone.Settings.XML;

import com.allaza.AGEphone.ApplicationBase;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Parser that is used to parse each initial profile definition.
 * - Keeps track of the currently parsed {@link com.allaza.AGEphone.Settings.XML.XMLInitialProfileDefinitionsResult.XMLInitialProfileDefinition}
 * - Keeps track of all parsed {@link com.allaza.AGEphone.Settings.XML.XMLInitialProfileDefinitionsResult.XMLInitialProfileDefinition}
 */
public class InitialProfileDefinitionsXMLParser extends
        DistributedXMLParser<XMLInitialProfileDefinitionsResult> {

    private static final String LOG_TAG = "InitialProfileDefinitionsXMLParser";

    public static final String XML_TAG_ROOT_NODE = "ProfileDefinitions";
    public static final String XML_TAG_PROFILE_DEFINITION = "ProfileDefinition";
    /**
     * Full path as the base parser builds it, with tag names joined by "/", so only
     * ProfileDefinition elements that are direct children of the root match it.
     */
    public static final String XML_PATH_PROFILE_DEFINITION = XML_TAG_ROOT_NODE + "/" + XML_TAG_PROFILE_DEFINITION;

    /**
     * The only two attributes a ProfileDefinition may carry, and handleAttribute throws on any
     * other name. Their values are used as written, since the base parser URL-decodes text but not
     * attributes.
     */
    public static final String XML_ATTRIBUTE_NAME_TEMPLATE_ID = "templateId";
    public static final String XML_ATTRIBUTE_NAME_PROFILE_NAME = "profileName";

    @Override
    protected XMLInitialProfileDefinitionsResult createInitialResult() {
        // Each parse starts from an empty mutable list, which handleAttributesFinished appends to.
        return new XMLInitialProfileDefinitionsResult(new LinkedList<XMLInitialProfileDefinitionsResult.XMLInitialProfileDefinition>());
    }

    /**
     * The base parse runs this after it creates the result and a fresh temporary map, and before
     * processStartDocument, so both handlers are in place for the first event.
     */
    @Override
    protected void onStartParsing(Map<String, Object> temporaryData) {
        super.onStartParsing(temporaryData);

        super.addPathHandler(new DistributedXMLParser.XMLPathHandler<XMLInitialProfileDefinitionsResult>() {

            @Override
            public void fillHandledPaths(List<String> pathList) {
                // Exact-match key in the base parser's handler map. The root path has no entry of
                // its own, so its events go to the catch-all handler registered below.
                pathList.add(XML_PATH_PROFILE_DEFINITION);
            }

            @Override
            public void handleStartDocument(Map<String, Object> temporaryData,
                                            XMLInitialProfileDefinitionsResult parserResult) {
                // Nothing to be done here...
            }

            @Override
            public void handleStartTag(String currentTag, List<String> tagStack, String tagPath,
                                       Map<String, Object> temporaryData,
                                       XMLInitialProfileDefinitionsResult parserResult) {
                // Nothing to be done here...
            }

            @Override
            public void handleAttribute(String currentTag, List<String> tagStack, String tagPath, String attributeName, String attributeValue, Map<String, Object> temporaryData, XMLInitialProfileDefinitionsResult parserResult) {
                if (XML_ATTRIBUTE_NAME_TEMPLATE_ID.equals(attributeName) ||
                        XML_ATTRIBUTE_NAME_PROFILE_NAME.equals(attributeName)) {
                    // Stored under the attribute name itself, which is the key
                    // handleAttributesFinished reads back.
                    temporaryData.put(attributeName, attributeValue);
                } else {
                    throw new RuntimeException(String.format("Unknown attribute found (%s)", attributeName));
                }
            }

            // The base parser calls this only when the tag has at least one attribute, so a bare
            // <ProfileDefinition/> adds nothing and raises no error.
            @Override
            public void handleAttributesFinished(String currentTag, List<String> tagStack, String tagPath,
                                                 Map<String, Object> temporaryData,
                                                 XMLInitialProfileDefinitionsResult parserResult) {
                XMLInitialProfileDefinitionsResult.XMLInitialProfileDefinition xmlProfileDefinition = new XMLInitialProfileDefinitionsResult.XMLInitialProfileDefinition();

                String templateId = (String)temporaryData.get(XML_ATTRIBUTE_NAME_TEMPLATE_ID);
                // templateId is required, while profileName may be absent, in which case the
                // definition's profileName is left as constructed.
                if (templateId == null) {
                    // No templateId found...
                    throw new RuntimeException("No templateId was provided!");
                }
                xmlProfileDefinition.templateId = templateId;

                // The overriding profile name (if any)...
                String overridingProfileName = (String)temporaryData.get(XML_ATTRIBUTE_NAME_PROFILE_NAME);
                if (overridingProfileName != null) {
                    // A value containing "@string" is looked up as a string resource in the
                    // application's package. getIdentifier returns 0 when no such resource exists,
                    // and that case throws. Any other value is used verbatim.
                    if (overridingProfileName.contains("@string")) {
                        // The data is a string from the resources files, try to lookup the string and
                        // look up the actual string value...
                        int identifier = ApplicationBase.getContext().getResources().getIdentifier(overridingProfileName,
                                "string", ApplicationBase.getApplicationPackageName());
                        if (identifier != 0) {
                            overridingProfileName = ApplicationBase.getContext().getResources().getString(identifier);
                        } else {
                            throw new RuntimeException(String.format("Invalid xml resource for profile name was passed (%s)",
                                    overridingProfileName));
                        }
                    }

                    xmlProfileDefinition.profileName = overridingProfileName;
                }

                parserResult.getInitialProfileDefinitions().add(xmlProfileDefinition);

                // Clearing after each element keeps its attributes out of the next one: given
                // templateId="a" profileName="x" followed by templateId="b", the second definition
                // would otherwise also get profileName x.
                temporaryData.clear();
            }

            // Any text inside a ProfileDefinition is ignored; only its attributes matter.
            @Override
            public void handleValue(String currentTag, List<String> tagStack, String tagPath,
                                    String value, Map<String, Object> temporaryData,
                                    XMLInitialProfileDefinitionsResult parserResult) {
                // Nothing to do here...
            }

            @Override
            public void handleEndTag(String currentTag, List<String> tagStack, String tagPath,
                                     Map<String, Object> temporaryData,
                                     XMLInitialProfileDefinitionsResult parserResult) {
                // Nothing to be done here...
            }

            @Override
            public void handleEndDocument(Map<String, Object> temporaryData,
                                          XMLInitialProfileDefinitionsResult parserResult) {
                // Nothing to be done here...
            }
        });

        // Receives every start, attribute, text and end event at a path with no registered
        // handler, including the root path and any child of a ProfileDefinition.
        super.addUnhandledPathHandler(new DistributedXMLParser.XMLPathHandler<XMLInitialProfileDefinitionsResult>() {
            @Override
            public void fillHandledPaths(List<String> pathList) {
                // We acting as global handler here...
            }

            @Override
            public void handleStartDocument(Map<String, Object> temporaryData,
                                            XMLInitialProfileDefinitionsResult parserResult) {
                // Nothing to do here...
            }

            // Only the tag name is compared, so the root passes, while ProfileDefinitions/Other or
            // ProfileDefinitions/ProfileDefinition/Child throws on its start tag.
            @Override
            public void handleStartTag(String currentTag, List<String> tagStack,
                                       String tagPath, Map<String, Object> temporaryData,
                                       XMLInitialProfileDefinitionsResult parserResult) {

                // Are we in the root node?
                if (!XML_TAG_ROOT_NODE.equals(currentTag)) {
                    // The current path is not expected, throw exception...
                    throw new RuntimeException(String.format("Unknown path specified (%s)", tagPath));
                }
            }

            @Override
            public void handleAttribute(String currentTag, List<String> tagStack, String tagPath, String attributeName, String attributeValue, Map<String, Object> temporaryData, XMLInitialProfileDefinitionsResult parserResult) {
                // Nothing to be done here...
            }

            @Override
            public void handleAttributesFinished(String currentTag, List<String> tagStack, String tagPath,
                                                 Map<String, Object> temporaryData,
                                                 XMLInitialProfileDefinitionsResult parserResult) {
                // Nothing to be done here...
            }

            // Text at unregistered paths, the root included, is ignored.
            @Override
            public void handleValue(String currentTag, List<String> tagStack, String tagPath,
                                    String value, Map<String, Object> temporaryData,
                                    XMLInitialProfileDefinitionsResult parserResult) {
                // Nothing to do here...
            }

            @Override
            public void handleEndTag(String currentTag, List<String> tagStack, String tagPath,
                                     Map<String, Object> temporaryData,
                                     XMLInitialProfileDefinitionsResult parserResult) {
                // Nothing to be done here...
            }

            @Override
            public void handleEndDocument(Map<String, Object> temporaryData,
                                          XMLInitialProfileDefinitionsResult parserResult) {
                // Nothing to be done here...
            }
        });

    }
}
