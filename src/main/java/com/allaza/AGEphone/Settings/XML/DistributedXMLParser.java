package com.allaza.AGEphone.Settings.XML;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import com.allaza.AGEphone.ApplicationBase;
import com.allaza.AGEphone.Helper.ManagedLog;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class may be used to parse an xml-file. Each xml-file contains on the one hand
 * tags, attributes and values. On the other hand an xml-file has a tree structure.
 * This parser notifies handlers that have been registered with their associated path
 * that a given path has been found while parsing an xml-document.
 *
 * @param <RESULT_TYPE> The type of the result the parsing of the xml-file will return.
 */
public abstract class DistributedXMLParser<RESULT_TYPE> {

    private final static String LOG_TAG = "DistributedXMLParser";

    /**
     * All XMLPathHandler shall implement this interface in order to register for handling certain parts of the
     * xml document of interest.
     *
     * @param <RESULT_TYPE>
     */
    public interface XMLPathHandler<RESULT_TYPE> {
        /**
         * This method is used to fill the supplied list with all paths a implementing class is interested
         * in. Multiple paths may be inserted into the list.
         *
         * @param pathList The list the paths of interest shall be inserted into.
         */
        void fillHandledPaths(List<String> pathList);

        /**
         * This method is called when the document is started to be processed.
         * Additionally this is called before {@link #handleStartTag}.
         *
         * @param temporaryData A {@link Map} object that can be used to store arbitrary
         *                      data that may be used by the {@link DistributedXMLParser}
         *                      to temporarily store information.
         * @param parserResult The resulting parser result, may be modified but used with care.
         */
        void handleStartDocument(Map<String, Object> temporaryData, RESULT_TYPE parserResult);

        /**
         * This method is called when a new tag is being processed. This is called before
         * all of the attributes of this tag are processed using {@link #handleAttribute}.
         * Additionally this is called before {@link #handleEndTag}.
         *
         * @param currentTag    The tag that currently has been found.
         * @param tagStack      The stack that contains all of the xml tags for the child -> parent tag
         *                      relation.
         * @param tagPath       The path to the current tag as string for easier handling.
         * @param temporaryData A {@link Map} object that can be used to store arbitrary
         *                      data that may be used by the {@link DistributedXMLParser}
         *                      to temporarily store information.
         * @param parserResult The resulting parser result, may be modified but used with care.
         */
        void handleStartTag(String currentTag, List<String> tagStack, String tagPath,
                            Map<String, Object> temporaryData, RESULT_TYPE parserResult);

        /**
         * This method is called when an attribute is being processed.
         * This is called after {@link #handleStartTag} for all attributes
         * and before {@link #handleAttributesFinished}. Neither is called if no attributes
         * are declared for the current tag.
         *
         * @param currentTag     The tag that currently has been found.
         * @param tagStack       The stack that contains all of the xml tags for the child -> parent tag
         *                       relation.
         * @param tagPath        The path to the current tag as string for easier handling.
         * @param attributeName  The name of the attribute.
         * @param attributeValue The value of the attribute.
         * @param temporaryData  A {@link Map} object that can be used to store arbitrary
         *                       data that may be used by the {@link DistributedXMLParser}
         *                       to temporarily store information.
         * @param parserResult The resulting parser result, may be modified but used with care.
         */
        void handleAttribute(String currentTag, List<String> tagStack, String tagPath,
                             String attributeName, String attributeValue,
                             Map<String, Object> temporaryData,
                             RESULT_TYPE parserResult);

        /**
         * This method is called after all attributes for the current tag have been
         * processed. This is called after all attributes have been processed but
         * before the values of the current tag are being processed.
         * Additionally this is called before {@link #handleEndTag}.
         *
         * @param currentTag    The tag that currently has been found.
         * @param tagStack      The stack that contains all of the xml tags for the child -> parent tag
         *                      relation.
         * @param tagPath       The path to the current tag as string for easier handling.
         * @param temporaryData A {@link Map} object that can be used to store arbitrary
         *                      data that may be used by the {@link DistributedXMLParser}
         *                      to temporarily store information.
         * @param parserResult The resulting parser result, may be modified but used with care.
         */
        void handleAttributesFinished(String currentTag, List<String> tagStack, String tagPath,
                                      Map<String, Object> temporaryData, RESULT_TYPE parserResult);

        /**
         * This method is called when a value for the current tag is being processed.
         * This is called after all attributes have been processed by {@link #handleAttributesFinished}
         * and before the method {@link #handleEndTag} will be called.
         *
         * @param currentTag    The tag that currently has been found.
         * @param tagStack      The stack that contains all of the xml tags for the child -> parent tag
         *                      relation.
         * @param tagPath       The path to the current tag as string for easier handling.
         * @param value         The value of the current tag.
         * @param temporaryData A {@link Map} object that can be used to store arbitrary
         *                      data that may be used by the {@link DistributedXMLParser}
         *                      to temporarily store information.
         * @param parserResult The resulting parser result, may be modified but used with care.
         */
        void handleValue(String currentTag, List<String> tagStack, String tagPath,
                         String value, Map<String, Object> temporaryData, RESULT_TYPE parserResult);

        /**
         * Notifies handlers that the end of the current tag has been reached. This is called
         * after the method {@link #handleValue} will be called.
         * Additionally this is called after {@link #handleStartTag}.
         *
         * @param currentTag    The tag that currently has been found.
         * @param tagStack      The stack that contains all of the xml tags for the child -> parent tag
         *                      relation.
         * @param tagPath       The path to the current tag as string for easier handling.
         * @param temporaryData A {@link Map} object that can be used to store arbitrary
         *                      data that may be used by the {@link DistributedXMLParser}
         *                      to temporarily store information.
         * @param parserResult The resulting parser result, may be modified but used with care.
         */
        void handleEndTag(String currentTag, List<String> tagStack, String tagPath,
                          Map<String, Object> temporaryData, RESULT_TYPE parserResult);

        /**
         * This method is called when the document has been processed.
         *
         * @param temporaryData A {@link Map} object that can be used to store arbitrary
         *                      data that may be used by the {@link DistributedXMLParser}
         *                      to temporarily store information.
         * @param parserResult The resulting parser result. Should not be modified any further.
         */
        void handleEndDocument(Map<String, Object> temporaryData, RESULT_TYPE parserResult);
    }

    /**
     * The result of the {@link DistributedXMLParser}.
     */
    private RESULT_TYPE result = null;

    /**
     * A {@link Map} that is passed to each {@link XMLPathHandler} that is called
     * while the document is being parsed.
     * This map shall be used to store arbitrary data temporarily needed while
     * parsing.
     */
    private Map<String, Object> temporaryData = null;

    /**
     * Names of the currently open tags, with the root at index 0 and the innermost tag last.
     * Handlers only ever see this through tagStackUnmodifiableForUser, which wraps this instance,
     * so the field must never be reassigned.
     */
    private Stack<String> tagStack = new Stack<String>();

    /**
     * Unmodifiable view of {@code tagStack}.
     */
    private List<String> tagStackUnmodifiableForUser = null;

    /**
     * Full path of each open tag, kept parallel to tagStack. For <a><b> it holds "a" and "a/b".
     * Both stacks are pushed and popped together, so they always have the same depth.
     */
    private Stack<String> tagPathStack = new Stack<String>();

    /**
     * Scratch list that handlers fill in addPathHandler. It is cleared after each use so paths
     * from one handler never leak into the next.
     */
    private List<String> temporaryStringList = new LinkedList<String>();

    /**
     * Maps a full path such as "Root/Child" to the handlers registered for it, kept in
     * registration order. Keys must use the same "/"-joined form that processStartTag builds.
     */
    private Map<String, List<XMLPathHandler<RESULT_TYPE>>> pathHandler = new HashMap<String, List<XMLPathHandler<RESULT_TYPE>>>();
    /**
     * Fallback handlers for paths that have no entry in pathHandler. Being a HashSet, it calls
     * them in no defined order and keeps equal handlers only once.
     */
    private Set<XMLPathHandler<RESULT_TYPE>> unhandledPathHandler = new HashSet<XMLPathHandler<RESULT_TYPE>>();

    private XmlPullParser parser = null;

    private FileInputStream fileInputStream = null;
    private BufferedInputStream bufferedInputStream = null;

    public DistributedXMLParser() {
        // The view reflects later pushes and pops on tagStack, so one view serves every callback.
        this.tagStackUnmodifiableForUser = Collections.unmodifiableList(this.tagStack);

        this.parser = Xml.newPullParser();
    }

    /**
     * Adds a path handler to the parser that will be called when one of the paths it specifies is being approached.
     *
     * @param pathHandler The handler to add.
     */
    public void addPathHandler(XMLPathHandler<RESULT_TYPE> pathHandler) {
        // Fill the temporary list with all paths the path handlers wants to handle.
        pathHandler.fillHandledPaths(this.temporaryStringList);

        // Insert the path handler into the path to path handler list mapping.
        List<XMLPathHandler<RESULT_TYPE>> list = null;
        // A path listed twice by the same handler registers it twice, and it is then called twice
        // for every event on that path.
        for (String currentPathName : this.temporaryStringList) {
            list = this.pathHandler.get(currentPathName);
            if (list == null) {
                list = new LinkedList<XMLPathHandler<RESULT_TYPE>>();
                this.pathHandler.put(currentPathName, list);
            }

            list.add(pathHandler);
        }

        // Make sure the temporary list is empty...
        this.temporaryStringList.clear();
    }

    /**
     * Adds a path handler that will be called for all xml paths while parsing that have no registered
     * {@link XMLPathHandler}.
     *
     * @param pathHandler The handler to add.
     */
    public void addUnhandledPathHandler(XMLPathHandler<RESULT_TYPE> pathHandler) {
        // Adding a handler that is already present has no effect, because the set holds it only
        // once.
        this.unhandledPathHandler.add(pathHandler);
    }

    /**
     * Removes the given handler as "unhandled path handler" from the xml parser (the handler must previously
     * have been added via {@link #addUnhandledPathHandler(XMLPathHandler)}).
     *
     * @param pathHandler The handler to remove.
     */
    public void removeUnhandledPathHandler(XMLPathHandler<RESULT_TYPE> pathHandler) {
        this.unhandledPathHandler.remove(pathHandler);
    }

    /**
     * Method that creates the output object of the parser. The generated object will be
     * modified while parsing is done and will be returned as resulting object
     * when parsing of the xml-file is done.
     *
     * @return An object of {@code RESULT_TYPE} that will be modified while parsing is done.
     */
    protected abstract RESULT_TYPE createInitialResult();

    /**
     * Returns null until the first parse, and is replaced with a fresh object by every later
     * parse.
     */
    public RESULT_TYPE getResult() {
        return this.result;
    }

    /**
     * This method shall be called to start parsing of an xml-document.
     * The method {@link #getResult()} shall be called to get the parsing result.
     *
     * @param fileAsString The whole xml-document that should be parsed. The characters shall
     *                     be formatted according to the {@code URLEncoding}-standard.
     * @return The corresponding {@link RESULT_TYPE} that has been created out of the xml file.
     * @throws XmlSettingsParser.XmlSettingsParserException Thrown if a parsing exception occurs.
     */
    public RESULT_TYPE parseFromString(String fileAsString) {
        // parse() wraps its own parsing errors, so the catch below only sees errors thrown by
        // setInput.
        StringReader stringReader = new StringReader(fileAsString);
        try {
            parser.setInput(stringReader);

            // Starts parsing of the xml-document.
            parse();
        } catch (XmlPullParserException e) {
            ManagedLog.w(LOG_TAG, "parseFromString() " + e.getMessage());

            // Also thrown when parse() fails, since parse() converts pull-parser and IO errors to
            // XML_ERROR itself.
            throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR);
        } finally {
            stringReader.close();
        }

        return this.result;
    }


    /**
     * Starts parsing of an xml-file given by a path relative to the asset folder of the
     * application.
     *
     * @param pathInAssets The relative path inside of the asset folder to the xml document.
     * @return The corresponding {@link RESULT_TYPE} that has been created out of the xml file.
     */
    public RESULT_TYPE parseFromAssets(String pathInAssets) {
        try {
            // Every IOException from opening the asset comes back as FileNotFoundException, so any
            // open failure is reported as FILE_DOES_NOT_EXIST.
            this.openInputStreamsFromAssets(pathInAssets);

            // The asset bytes are decoded as UTF-8 regardless of any encoding named in the
            // document's declaration.
            parser.setInput(bufferedInputStream, "UTF-8");

            this.parse();
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.FILE_DOES_NOT_EXIST);
        } catch (XmlPullParserException e) {
            ManagedLog.w(LOG_TAG, "parseFromAssets() " + e.getMessage());

            throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR);
        } finally {
            // parse() has already closed the streams in its own finally; the fields are nulled
            // there, so this call does nothing in that case.
            this.closeInputStreams();
        }

        return this.result;
    }

    public RESULT_TYPE parseFromResources(Context context, int xmlFileResourceId) {
        // Replaces the pull parser created in the constructor for this parse only. The previous
        // parser is restored afterwards, so later parses on this instance can call setInput on it.
        XmlPullParser previousParser = this.parser;
        this.parser = context.getResources().getXml(xmlFileResourceId);

        try {
            this.parse();
        } finally {
            this.parser = previousParser;
        }

        this.closeInputStreams();

        return this.result;
    }

    private void parse() {
        // Each parse starts from a new result and a new temporary map, so nothing carries over
        // from a previous document.
        this.result = this.createInitialResult();
        this.temporaryData = new HashMap<String, Object>();
        this.tagStack.clear();
        this.tagPathStack.clear();

        // Runs before processStartDocument, so handlers registered here still receive
        // handleStartDocument for this document.
        this.onStartParsing(this.temporaryData);

        try {
            this.processStartDocument();

            // The first event is START_DOCUMENT. No case below handles it, so the loop simply
            // advances past it with next().
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        this.processStartTag();

                        break;
                    }
                    case XmlPullParser.TEXT: {
                        this.processText();

                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        this.processEndTag();

                        break;
                    }
                }

                // Any RuntimeException thrown by a handler or hook leaves the loop unwrapped; only
                // XmlPullParserException and IOException are converted below.
                eventType = parser.next();
            }

            // Reached only when END_DOCUMENT arrives without an error. A failed parse never calls
            // handleEndDocument.
            this.processEndDocument();
        } catch (XmlPullParserException e) {
            ManagedLog.w(LOG_TAG, "parse() " + e.getMessage());

            e.printStackTrace();

            throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR);
        } catch (IOException e) {
            e.printStackTrace();

            throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR);
        } finally {
            // Runs on every exit, including handler exceptions, so asset streams are released even
            // when parsing aborts.
            this.closeInputStreams();
        }

        // Skipped when an exception was thrown above. In that case temporaryData also stays set
        // until the next parse.
        this.onEndParsing(this.temporaryData);

        this.temporaryData = null;
    }

    /**
     * Wraps the opened asset in bufferedInputStream. Any IOException from AssetManager.open, a
     * missing file included, is rethrown as FileNotFoundException.
     */
    private void openInputStreamsFromAssets(String pathInAssets)
            throws FileNotFoundException {
        AssetManager assetManager = ApplicationBase.getContext().getAssets();

        if (assetManager == null) {
            ManagedLog.e(LOG_TAG, "openInputStreamsFromAssets() null assetManager");
        } else {
            ManagedLog.d(LOG_TAG, "openInputStreamsFromAssets() fileName: " + pathInAssets);

            try {
                InputStream fileInputStream = assetManager.open(pathInAssets);
                if (fileInputStream == null) {
                    throw new NullPointerException();
                }

                this.bufferedInputStream = new BufferedInputStream(fileInputStream);
            } catch (IOException e) {
                e.printStackTrace();

                throw new FileNotFoundException();
            }
        }
    }

    /**
     * Each stream field is nulled after closing, so calling this repeatedly is harmless. Close
     * errors are only printed and never rethrown.
     */
    private void closeInputStreams() {
        try {
            if (this.bufferedInputStream != null) {
                this.bufferedInputStream.close();
                this.bufferedInputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (this.fileInputStream != null) {
                this.fileInputStream.close();
                this.fileInputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A handler registered for several paths appears in several lists, so it gets one
     * handleStartDocument call per registered path.
     */
    private void processStartDocument() {
        this.onStartDocument(this.temporaryData);

        for (List<XMLPathHandler<RESULT_TYPE>> pathHandlerList : this.pathHandler.values()) {
            for (XMLPathHandler<RESULT_TYPE> currentPathHandler : pathHandlerList) {
                currentPathHandler.handleStartDocument(this.temporaryData, this.result);
            }
        }

        // Notify all handlers that listen for all paths...
        for (XMLPathHandler<RESULT_TYPE> currentPathHandler : this.unhandledPathHandler) {
            currentPathHandler.handleStartDocument(this.temporaryData, this.result);
        }
    }

    /**
     * Pushes the tag and its path before notifying anyone, so during these callbacks the current
     * tag is the last element of tagStack.
     */
    private void processStartTag() {
        // Get the name of the current tag (i.e. "parent")
        String currentTag = this.parser.getName();

        // Add the current xml tag to the tag stack. (the tag stack contains the complete parent -> child
        // structure)...
        this.tagStack.add(currentTag);

        // Compute the path to this tag.
        String fullPath = this.tagPathStack.isEmpty() ? currentTag : this.tagPathStack.peek() + "/" + currentTag;
        // For "Root" holding "Child" this pushes "Root/Child". A root tag has no parent path and
        // is pushed as its bare name.
        this.tagPathStack.add(fullPath);

        // The subclass hook runs before the path handlers, and the same order is kept for
        // attributes, text and end tags.
        this.onStartTag(currentTag, this.temporaryData);

        this.informHandlersOfStartTag(currentTag, fullPath);

        int attributeCount = this.parser.getAttributeCount();
        // Tags without attributes get neither handleAttribute nor handleAttributesFinished.
        // Handlers that build their objects there never see such tags.
        if (attributeCount > 0) {
            // Process all attributes that have been set on the tag.
            for (int i = 0; i < attributeCount; ++i) {
                String attributeKey = this.parser.getAttributeName(i);
                String attributeValue = this.parser.getAttributeValue(i);

                this.onAttribute(currentTag, attributeKey, attributeValue, this.temporaryData);

                this.informHandlersOfAttribute(currentTag, fullPath, attributeKey, attributeValue);
            }

            this.informHandlersOfAttributesFinished(currentTag, fullPath);
        }
    }

    /**
     * Runs for every TEXT event, including whitespace between child tags. A tag whose text is
     * split by child tags produces several calls.
     */
    private void processText() {
        String currentTag = this.tagStack.peek();
        String fullPath = this.tagPathStack.peek();

        // Whitespace-only text becomes the empty string, and handlers still receive it as a value.
        String textValue = this.parser.getText().trim();

        try {
            // Text is expected to be URL-encoded. "a+b%2Fc" becomes "a b/c". A malformed escape
            // such as "%G1" makes URLDecoder throw IllegalArgumentException, which is reported
            // as FORMAT_ERROR.
            textValue = URLDecoder.decode(textValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this branch only guards the checked
            // exception.
            throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.FORMAT_ERROR);
        } catch (IllegalArgumentException e) {
            throw new XmlSettingsParser.XmlSettingsParserException(XmlSettingsParser.XmlSettingsParserException.XmlSettingsParserExceptionType.FORMAT_ERROR);
        }

        this.onText(currentTag, textValue, this.temporaryData);

        this.informHandlersOfText(currentTag, fullPath, textValue);
    }

    private void processEndTag() {
        String currentTag = this.tagStack.peek();
        String fullPath = this.tagPathStack.peek();

        this.onEndTag(currentTag, this.temporaryData);

        // Handlers are notified before the pop, so they still see the ending tag at the top of
        // tagStack and its own path in fullPath.
        this.informHandlersOfEndTag(currentTag, fullPath);

        this.tagStack.pop();
        this.tagPathStack.pop();
    }

    /**
     * Mirrors processStartDocument: a handler registered for several paths gets one
     * handleEndDocument call per path.
     */
    private void processEndDocument() {
        this.onEndDocument(this.temporaryData);

        for (List<XMLPathHandler<RESULT_TYPE>> pathHandlerList : this.pathHandler.values()) {
            for (XMLPathHandler<RESULT_TYPE> currentPathHandler : pathHandlerList) {
                currentPathHandler.handleEndDocument(this.temporaryData, this.result);
            }
        }

        // Notify all handlers that listen for all paths...
        for (XMLPathHandler<RESULT_TYPE> currentPathHandler : this.unhandledPathHandler) {
            currentPathHandler.handleEndDocument(this.temporaryData, this.result);
        }
    }

    /**
     * Dispatch is either/or: once any handler is registered for fullPath, the unhandled-path
     * handlers never see that path's events. The same rule holds in the inform methods below.
     */
    private void informHandlersOfStartTag(String currentTag, String fullPath) {
        List<XMLPathHandler<RESULT_TYPE>> currentHandlerList = this.pathHandler.get(fullPath);
        if (currentHandlerList != null) {
            // Inform all handlers that registered for the given path...
            for (XMLPathHandler<RESULT_TYPE> currentPathHandler : currentHandlerList) {
                currentPathHandler.handleStartTag(currentTag, this.tagStackUnmodifiableForUser, fullPath, this.temporaryData, this.result);
            }
        } else {
            // Notify all handlers that listen for all paths...
            for (XMLPathHandler<RESULT_TYPE> currentPathHandler : this.unhandledPathHandler) {
                currentPathHandler.handleStartTag(currentTag, this.tagStackUnmodifiableForUser, fullPath, this.temporaryData, this.result);
            }
        }
    }

    private void informHandlersOfAttribute(String currentTag, String fullPath, String attributeKey, String attributeValue) {
        List<XMLPathHandler<RESULT_TYPE>> currentHandlerList = this.pathHandler.get(fullPath);
        if (currentHandlerList != null) {
            // Inform all handlers that registered for the given path...
            for (XMLPathHandler<RESULT_TYPE> currentPathHandler : currentHandlerList) {
                currentPathHandler.handleAttribute(currentTag, this.tagStackUnmodifiableForUser, fullPath, attributeKey, attributeValue, this.temporaryData, this.result);
            }
        } else {
            // Notify all handlers that listen for all paths...
            for (XMLPathHandler<RESULT_TYPE> currentPathHandler : this.unhandledPathHandler) {
                currentPathHandler.handleAttribute(currentTag, this.tagStackUnmodifiableForUser, fullPath, attributeKey, attributeValue, this.temporaryData, this.result);
            }
        }
    }

    private void informHandlersOfAttributesFinished(String currentTag, String fullPath) {
        List<XMLPathHandler<RESULT_TYPE>> currentHandlerList = this.pathHandler.get(fullPath);
        if (currentHandlerList != null) {
            // Inform all handlers that registered for the given path...
            for (XMLPathHandler<RESULT_TYPE> currentPathHandler : currentHandlerList) {
                currentPathHandler.handleAttributesFinished(currentTag, this.tagStackUnmodifiableForUser, fullPath, this.temporaryData, this.result);
            }
        } else {
            // Notify all handlers that listen for all paths...
            for (XMLPathHandler<RESULT_TYPE> currentPathHandler : this.unhandledPathHandler) {
                currentPathHandler.handleAttributesFinished(currentTag, this.tagStackUnmodifiableForUser, fullPath, this.temporaryData, this.result);
            }
        }
    }

    private void informHandlersOfText(String currentTag, String fullPath, String textValue) {
        List<XMLPathHandler<RESULT_TYPE>> currentHandlerList = this.pathHandler.get(fullPath);
        if (currentHandlerList != null) {
            // Inform all handlers that registered for the given path...
            for (XMLPathHandler<RESULT_TYPE> currentPathHandler : currentHandlerList) {
                currentPathHandler.handleValue(currentTag, this.tagStackUnmodifiableForUser, fullPath, textValue, this.temporaryData, this.result);
            }
        } else {
            // Notify all handlers that listen for all paths...
            for (XMLPathHandler<RESULT_TYPE> currentPathHandler : this.unhandledPathHandler) {
                currentPathHandler.handleValue(currentTag, this.tagStackUnmodifiableForUser, fullPath, textValue, this.temporaryData, this.result);
            }
        }
    }

    private void informHandlersOfEndTag(String currentTag, String fullPath) {
        List<XMLPathHandler<RESULT_TYPE>> currentHandlerList = this.pathHandler.get(fullPath);
        if (currentHandlerList != null) {
            // Inform all handlers that registered for the given path...
            for (XMLPathHandler<RESULT_TYPE> currentPathHandler : currentHandlerList) {
                currentPathHandler.handleEndTag(currentTag, this.tagStackUnmodifiableForUser, fullPath, this.temporaryData, this.result);
            }
        } else {
            // Notify all handlers that listen for all paths...
            for (XMLPathHandler<RESULT_TYPE> currentPathHandler : this.unhandledPathHandler) {
                currentPathHandler.handleEndTag(currentTag, this.tagStackUnmodifiableForUser, fullPath, this.temporaryData, this.result);
            }
        }
    }

    /**
     * Called when parsing is started.
     *
     * @param temporaryData Data that may used by subclasses to store temporary data.
     */
    protected void onStartParsing(Map<String, Object> temporaryData) {
    }

    /**
     * Called when a new document is being processed. This is called before
     * {@link #onStartTag} is called.
     * This method will be called only once (at the beginning of a document).
     *
     * @param temporaryData Data that may used by subclasses to store temporary data.
     */
    protected void onStartDocument(Map<String, Object> temporaryData) {
    }

    /**
     * Called when a new tag is being processed. This is called before the method
     * {@link #onAttribute} is invoked.
     * A call to this method is always followed by a call to the {@link #onEndTag}
     * method.
     *
     * @param currentTag    The tag that currently has been found.
     * @param temporaryData Data that may used by subclasses to store temporary data.
     */
    protected void onStartTag(String currentTag, Map<String, Object> temporaryData) {
    }

    /**
     * Called when a new tag attribute is being processed. This is called after the method
     * {@link #onStartTag} invocation and before the method {@link #onText} will be invoked.
     *
     * @param currentTag     The tag that currently has been found.
     * @param attributeKey   The key of the attribute of the current tag that is being processed.
     * @param attributeValue The value of the attribute with the key {@code attributeKey}.
     * @param temporaryData  Data that may used by subclasses to store temporary data.
     */
    protected void onAttribute(String currentTag, String attributeKey, String attributeValue,
                               Map<String, Object> temporaryData) {
    }

    /**
     * Called when a value for the current tag (see {@link #onStartTag}) has been found while parsing.
     * This is called after all method invocations of {@link #onAttribute} for the current tag.
     * This is always called before the method {@link #onEndTag} of the current tag is called.
     *
     * @param currentTag    The tag that currently has been found.
     * @param value         String of the current tag (for example "42" for an xml-tag representing an {@code int}).
     * @param temporaryData Data that may used by subclasses to store temporary data.
     */
    protected void onText(String currentTag, String value, Map<String, Object> temporaryData) {
    }

    /**
     * Notifies that the end of the current tag has been reached. This is called
     * after the method {@link #onText} is invoked.
     *
     * @param currentTag    The tag to where the end of the current tag has been found.
     * @param temporaryData Data that may used by subclasses to store temporary data.
     */
    protected void onEndTag(String currentTag, Map<String, Object> temporaryData) {
    }

    /**
     * Method that is called when a document has been completely processed.
     * Only {@link #onEndParsing} is called after it.
     *
     * @param temporaryData Data that may used by subclasses to store temporary data.
     */
    protected void onEndDocument(Map<String, Object> temporaryData) {
    }

    /**
     * Called when parsing is finished.
     *
     * @param temporaryData Data that may used by subclasses to store temporary data.
     */
    protected void onEndParsing(Map<String, Object> temporaryData) {
    }
}
