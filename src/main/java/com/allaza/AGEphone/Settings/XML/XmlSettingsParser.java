/*
 * Runs an XmlPullParser over a file, an app asset, a compiled resource or a string, and hands each
 * event to abstract hooks that a subclass uses to build a result of type T. Every public parse
 * method first calls initialize to clear the shared text buffer, path, tag stack and duplicate
 * counts, then parse walks the events. A start tag pushes its name onto tagStack and reports its
 * attributes. Text is trimmed and URL-decoded into textValue. An end tag builds a slash path from
 * the stack, passes the pending text on, then pops. All state lives in fields of the instance, so
 * each call reuses what the previous one left behind.
 */
package com.allaza.AGEphone.Settings.XML;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import com.allaza.AGEphone.Helper.ManagedLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlSettingsParser<T> {

	/**
	 * Used both as the stream encoding for the parser and as the charset for URL-decoding text
	 * values.
	 */
	protected static final String ENCODING_UTF8 = "UTF-8";

	private final static String LOG_TAG = "XmlSettingsParser";

	public final static String PATH_SEPARATOR = "/";

	protected final static String TAG_COUNT = "Count";

	/**
	 * Both streams are kept in fields so closeInputStreams can close them after parsing; an asset
	 * parse only sets the buffered one.
	 */
	private FileInputStream fileInputStream = null;

	private BufferedInputStream bufferedInputStream = null;

	// Some XML tags and attributes can be included multiple times within the same XML context.
	//
	// So we count XML paths to distinguish them for the sub tags.
	// If path is already included, we add unique numeric identifier, increased by each duplicate occurrence.
	protected Map<String, Integer> settingsElementPathCount = null;

	// the paths filled in this Set should be skipped to add up the character data, if they are empty
	protected Set<String> xmlPathsThatShouldBeSkippedWhenValueIsEmpty = null;

	protected XmlPullParser parser = null;

	private String xmlPath = "";

	protected String textValue = "";

	protected Stack<String> tagStack = null;

	/**
	 * Copied from parser.getDepth() on every event, where the root element has depth 1; it stays
	 * -1 until the first parse.
	 */
	protected int elementDepth = -1;

	protected final Context context;

	protected T result = null;

	/**
	 * initialize, and with it the abstract onInitialize, runs here before any subclass constructor
	 * body, so subclass fields are still unassigned when onInitialize is first called.
	 */
	public XmlSettingsParser(Context context) {
		super();

		if (context == null) {
			throw new NullPointerException();
		}

		parser = Xml.newPullParser();

		settingsElementPathCount = new HashMap<String, Integer>();
		xmlPathsThatShouldBeSkippedWhenValueIsEmpty = new HashSet<String>();

		this.context = context;

		tagStack = new Stack<String>();

		ManagedLog.d(LOG_TAG, "XmlPullParser is of class " + parser.getClass());

		initialize();
	}

	/**
	 * The skip set, result and elementDepth are not reset here; the skip set keeps its paths
	 * across parses, and subclasses reset their own state in onInitialize.
	 */
	private void initialize() {

		textValue = "";
		xmlPath = "";

		tagStack.clear();
		settingsElementPathCount.clear();

		onInitialize();
	}

	/**
	 * A null name makes the File constructor throw; that is caught and reported as
	 * FILE_DOES_NOT_EXIST.
	 */
	public T parseFromFile(String fileName) {

		File f;
		try {
			f = new File(fileName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new XmlSettingsParserException(XmlSettingsParserException.XmlSettingsParserExceptionType.FILE_DOES_NOT_EXIST);
		}
		return parseFromFile(f);
	}

	/**
	 * A missing file fails before any stream is opened; the returned result is whatever the hooks
	 * stored during parse.
	 */
	public T parseFromFile(File file) {

		initialize();

		if (file.exists() == false) {
			ManagedLog.e(LOG_TAG, "parseSettingsXML() The file does not exist");
			throw new XmlSettingsParserException(XmlSettingsParserException.XmlSettingsParserExceptionType.FILE_DOES_NOT_EXIST);
		}

		try {
			openInputStreamsFromFile(file);
			parser.setInput(bufferedInputStream, ENCODING_UTF8);
			parse();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new XmlSettingsParserException(XmlSettingsParserException.XmlSettingsParserExceptionType.FILE_DOES_NOT_EXIST);
		} catch (XmlPullParserException xmle) {
			ManagedLog.w(LOG_TAG, "parseFromFile() " + xmle.getMessage());
			throw new XmlSettingsParserException(XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR);
		} finally {
			closeInputStreams();
		}

		return result;
	}

	/**
	 * An asset that cannot be opened surfaces as FILE_DOES_NOT_EXIST by way of the
	 * FileNotFoundException thrown from openInputStreamsFromAssets.
	 */
	public T parseFromAssets(String fileName) {

		initialize();

		try {
			openInputStreamsFromAssets(fileName);
			parser.setInput(bufferedInputStream, ENCODING_UTF8);
			parse();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new XmlSettingsParserException(XmlSettingsParserException.XmlSettingsParserExceptionType.FILE_DOES_NOT_EXIST);
		} catch (XmlPullParserException xmle) {
			ManagedLog.w(LOG_TAG, "parseFromAssets() " + xmle.getMessage());
			throw new XmlSettingsParserException(XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR);
		} finally {
			closeInputStreams();
		}

		return result;
	}

	/**
	 * Replaces the parser field with the resource's parser, so later parses on this instance use
	 * that parser instead of the one made in the constructor; parse already wraps its own errors,
	 * so no try block is needed.
	 */
	public T parseFromResources(Context context, int resourceXmlFileIdentifier) {

		initialize();

		this.parser = context.getResources().getXml(resourceXmlFileIdentifier);

		parse();

		closeInputStreams();

		return result;
	}

	public T parseFromString(String fileAsString) {

		initialize();

		StringReader stringReader = new StringReader(fileAsString);

		try {
			parser.setInput(stringReader);
			parse();
		} catch (XmlPullParserException xmle) {
			ManagedLog.w(LOG_TAG, "parseFromString() " + xmle.getMessage());
			throw new XmlSettingsParserException(XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR);
		} finally {
			stringReader.close();
		}

		return result;
	}

	/**
	 * Lets a subclass restart duplicate numbering, for example when a new parent element begins.
	 */
	protected void resetSettingsElementPathCount() {
		settingsElementPathCount.clear();
	}

	/**
	 * Returns the count before incrementing and pushes it as a suffix onto tagStack only when it
	 * is above zero: the first call for "/Settings/Account" returns 0 and pushes nothing, the
	 * second returns 1 and pushes "1". A null or empty path returns 0 and changes nothing.
	 */
	protected int increaseSettingsElementPathCount(final String path) {
		ManagedLog.debugPrint(LOG_TAG, "increaseSettingsElementPathCount(%s)", path);

		final int intCount;

		if (path == null) {
			ManagedLog.w(LOG_TAG, "increasePathCount() path is null");
			intCount = 0;
		} else {
			if (path.length() == 0) {
				ManagedLog.w(LOG_TAG, "increasePathCount() path is empty");
				intCount = 0;
			} else {
				Integer c = settingsElementPathCount.get(path);

				if (c == null) {
					intCount = 0;
				} else {
					intCount = c.intValue();
				}

				c = intCount + 1;

				settingsElementPathCount.put(path, c);

				if (intCount > 0) {
					tagStack.push(String.valueOf(intCount));
				}

				ManagedLog.debugPrint(LOG_TAG, "intCount: %d", intCount);
				ManagedLog.debugPrint(LOG_TAG, "tagStack: %s", tagStack.toString());
			}
		}

		return intCount;
	}

	/**
	 * The first event is START_DOCUMENT, which the switch ignores; onExitParse runs only after
	 * END_DOCUMENT is reached, and any IOException is reported as XML_ERROR as well.
	 */
	private void parse() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				elementDepth = parser.getDepth();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					processStartTag();
					break;
				case XmlPullParser.END_TAG:
					processEndTag();
					break;
				case XmlPullParser.TEXT:
					processText();
					break;
				}
				eventType = parser.next();
			}

			onExitParse();
		} catch (XmlPullParserException e) {
			ManagedLog.w(LOG_TAG, "parse() " + e.getMessage());
			throw new XmlSettingsParserException(XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			throw new XmlSettingsParserException(XmlSettingsParserException.XmlSettingsParserExceptionType.XML_ERROR);
		} finally {
			closeInputStreams();
		}
	}

	/**
	 * textValue is cleared so that text read before this tag is not credited to it; the name is
	 * pushed before onStartTag so the hook finds it on top of the stack.
	 */
	private void processStartTag() {
		textValue = "";
		tagStack.push(parser.getName());

		onStartTag();

		// Read after onStartTag, so it is whatever the hook left on top, which may be a count
		// suffix pushed by increaseSettingsElementPathCount.
		final String currentStartTag = tagStack.lastElement();

		final int attributeCount = parser.getAttributeCount();
		if (attributeCount > 0) {
			for (int i = 0; i < attributeCount; i++) {
				onAttribute(currentStartTag, parser.getAttributeName(i), parser.getAttributeValue(i));
			}

			// Called only when the element has at least one attribute.
			onAttributesFinished(currentStartTag);
		}
	}

	/**
	 * Each TEXT event overwrites textValue, so in "<a>x<b/>y</a>" only "y" reaches a's end tag.
	 * Decoding turns "a+b%21" into "a b!", and a malformed percent sequence makes URLDecoder throw
	 * IllegalArgumentException, which is not caught here.
	 */
	private void processText() {
		textValue = parser.getText().trim();

		// URL-decode text
		try {
			textValue = URLDecoder.decode(textValue, ENCODING_UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new XmlSettingsParserException(XmlSettingsParserException.XmlSettingsParserExceptionType.FORMAT_ERROR);
		}
	}

	/**
	 * The path is built before the skip check that needs it, textValue is cleared after use so a
	 * parent's end tag does not reuse its child's text, and the pop comes last so onEndTag still
	 * sees the element on the stack.
	 */
	private void processEndTag() {

		buildXmlPath();

		addTextValueToResultIfAppropriate();

		textValue = "";

		onEndTag();

		tagStack.pop();
	}

	/**
	 * Non-empty text is always passed on; empty text is passed on unless xmlPath is in the skip
	 * set, e.g. an empty "<Port></Port>" at a listed "/Settings/Port" makes no call.
	 */
	private void addTextValueToResultIfAppropriate() {
		if (textValue.length() != 0) {
			addTextValueToResult();
		} else {
			if (xmlPathsThatShouldBeSkippedWhenValueIsEmpty.contains(xmlPath) == false) {
				addTextValueToResult();
			}
		}
	}

	private void openInputStreamsFromFile(File file) throws FileNotFoundException {

		fileInputStream = new FileInputStream(file);
		bufferedInputStream = new BufferedInputStream(fileInputStream);
	}

	/**
	 * A null AssetManager is only logged and leaves bufferedInputStream unchanged; an IOException
	 * from open is turned into FileNotFoundException.
	 */
	private void openInputStreamsFromAssets(String fileName) throws FileNotFoundException {

		final AssetManager assetManager = context.getAssets();

		if (assetManager == null) {
			ManagedLog.e(LOG_TAG, "openInputStreamsFromAssets() null assetManager");
		} else {

			ManagedLog.d(LOG_TAG, "openInputStreamsFromAssets() fileName: " + fileName);

			try {
				final InputStream testStream = assetManager.open(fileName);
				if (testStream == null) {
					throw new NullPointerException();
				}

				bufferedInputStream = new BufferedInputStream(testStream);

			} catch (IOException e) {
				e.printStackTrace();
				throw new FileNotFoundException();
			}
		}
	}

	/**
	 * Each stream is closed in its own try so that a failure on one does not skip the other;
	 * nulling the fields makes the repeated calls from parse and the callers' finally blocks do
	 * nothing.
	 */
	private void closeInputStreams() {
		try {
			if (bufferedInputStream != null) {
				bufferedInputStream.close();
				bufferedInputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (fileInputStream != null) {
				fileInputStream.close();
				fileInputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called at each end tag with the decoded text in textValue, subject to the empty-value skip
	 * rule.
	 */
	protected abstract void addTextValueToResult() throws XmlSettingsParserException;

	protected abstract void onStartTag() throws XmlSettingsParserException;

	protected abstract void onAttribute(String elementName, String attributeName, String attributeValue)
			throws XmlSettingsParserException;

	protected abstract void onAttributesFinished(String elementName) throws XmlSettingsParserException;

	protected abstract void onEndTag() throws XmlSettingsParserException;

	protected abstract void onExitParse() throws XmlSettingsParserException;

	protected abstract void onInitialize();

	private void printLogForXML(String printString, boolean isValueOrAttribute) {
		if (printString.length() != 0) {
			// indent by element depth, one more space for values and attributes
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < elementDepth; i++) {
				sb.append(" ");
			}

			if (isValueOrAttribute) {
				sb.append(" ");
			}

			sb.append(printString);
		}
	}

	/**
	 * Joins the bottom elementDepth entries of the stack: stack [Settings, Account] at depth 2
	 * gives "/Settings/Account".
	 */
	protected void buildXmlPath() {
		StringBuilder sb3 = new StringBuilder();

		for (int i = 0; i < elementDepth; i++) {
			sb3.append(PATH_SEPARATOR + tagStack.get(i));
		}

		xmlPath = sb3.toString();
	}

	/**
	 * Unchecked, so hooks and callers need not declare it; the one-argument constructor uses the
	 * enum name as the message.
	 */
	public static class XmlSettingsParserException extends RuntimeException {
		private static final long serialVersionUID = 6289946371654548461L;

		public enum XmlSettingsParserExceptionType {
			FILE_DOES_NOT_EXIST, READ_ERROR, XML_ERROR, FORMAT_ERROR, SETTINGS_INVALID_ERROR;
		}

		private XmlSettingsParserExceptionType type;

		public XmlSettingsParserException(XmlSettingsParserExceptionType type) {
			super(type.toString());

			this.type = type;
		}

		public XmlSettingsParserException(XmlSettingsParserExceptionType type, String string) {
			super(string);

			this.type = type;
		}

		public XmlSettingsParserExceptionType getType() {
			return type;
		}
	}
}
