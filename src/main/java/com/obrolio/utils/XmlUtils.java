/*
 * Reads the app's XML configuration and rewrites its variable files. It scans layout markup for
 * resource references, looks up string and string-array resources, loads styles, and builds query
 * schemas, preferences and variable declarations. Markup given as a string goes through
 * LayoutParser.prepareXml and then an XmlPullParser loop that reads each start tag's attributes.
 * String resources use SAX handlers whose per-call state tracks whether the matching element is
 * open, while variables files are edited as DOM documents and written back with a Transformer.
 * parseValue turns stored text into typed GnValue objects and serializeValue turns them back into
 * text, giving parseVariables and updateVariableValue one shared format.
 */
package com.obrolio.utils;

import android.os.Handler;
import android.util.AttributeSet;
import android.util.Xml;

import com.enaikoon.ag.storage.api.forms.ViewType;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.resources.ResourceKeys;
import com.obrolio.resources.StringResources;
import com.obrolio.entities.DataType;
import com.obrolio.entities.GnPreference;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.GnStyleResources;
import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtInteger;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.files.DatabaseInitializer;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.logging.Logger.LogGroup;
import com.obrolio.storage.DataService;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Utility class for parsing XML strings
 */
public class XmlUtils extends DefaultHandler {

	/**
	 * Tag passed to Logger for every message this class logs.
	 */
	private static String logTag = StorageHandler.class.getName();

	/**
	 * Parse xml string. Returns the set of resource references used in attribute values.
	 */
	public static HashSet<String> parseResourceIds(String xmlAsString) {
		// Walks every start tag of the prepared markup and collects attribute values that look
		// like resource references: an @, some text, then a slash, as in
		// android:text="@string/title". Attributes whose names contain gn:to, gn:query,
		// android:layout_, gn:act_, gn:data_ or gn:imeActionNext are skipped, and so are values
		// containing ]|[. Null input returns null, and a parse failure returns whatever was
		// gathered before it.
		XmlPullParserFactory factory;
		HashSet<String> result = new HashSet<String>();

		try {
			factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			if (xmlAsString != null) {
				String xml = LayoutParser.prepareXml(xmlAsString);
				xpp.setInput(new StringReader((xml)));
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Attribute names are read with their prefix, as in android:id, and the
						// name filters below match against these prefixed names.
						AttributeSet as = Xml.asAttributeSet(xpp);
						String resourceKey = null;
						String resourceValue = null;
						for (int i = 0; i < as.getAttributeCount(); i++) {
							if (as.getAttributeName(i).contains("android:id") && as.getAttributeValue(i).contains("@+id/")) {
								resourceKey = as.getAttributeValue(i);
							}

							// display dynamic values
							if (!as.getAttributeName(i).contains("gn:to") && !as.getAttributeName(i).contains("gn:query") && as.getAttributeValue(i).matches(".*@.+?/.*") && !as.getAttributeName(i).contains("android:layout_") && !as.getAttributeName(i).contains("gn:act_") && !as.getAttributeValue(i).contains("]|[") && !as.getAttributeName(i).contains("gn:data_")
									&& !as.getAttributeName(i).contains("gn:imeActionNext")) {
								resourceValue = as.getAttributeValue(i);
								if (resourceValue != null) {
									// Values carrying the variable prefix are replaced by their
									// resolved text, so the set holds what DataService.resolveText
									// returns rather than the raw reference.
									if (resourceValue.contains(ResourceKeys.VARIABLE_PREFIX)) {
										resourceValue = DataService.resolveText(resourceValue);
									}
								}
							}

							if (resourceValue != null) {
								if (resourceKey == null) {
									resourceKey = "-1" + "/" + resourceValue;
								}
								result.add(resourceValue);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					case XmlPullParser.TEXT:
					default:
						break;
					}

					eventType = xpp.next();
				}
			} else {
				result = null;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			// Shown once, on the main thread.
			(new Handler(StorageHandler.getInstance().getContext().getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					DialogHelper.showErrorDialogWithFlags(
							StringResources.getInstance().getString("@string/$msgBoxXmlUtilsErrorParsingException") + e.getMessage(),
							false, true);
				}
			});
		} catch (IOException e) {
			// I/O failures are only printed; unlike parse errors, they show no dialog.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the whole file into memory before parsing, so the file is not held open during the
	 * parse. An unreadable file gives a null source and therefore an empty string.
	 */
	public static String getStringResource(File stringXmlFile, final String stringName) {
		return getStringResource(toInputSource(stringXmlFile), stringName);
	}

	/**
	 * The InputSource overload closes this stream once parsing ends, so the caller cannot reuse it
	 * afterwards.
	 */
	public static String getStringResource(InputStream stringXmlFile, final String stringName) {
		return getStringResource(new InputSource(stringXmlFile), stringName);
	}
	
	/**
	 * Returns null when the file cannot be read; the overloads treat a null source as nothing to
	 * parse.
	 */
	private static InputSource toInputSource(File f) {
		try {
			InputStream data = new ByteArrayInputStream(FileUtils.readFileToByteArray(f));
			return new InputSource(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the text of the string resource with the given name (case insensitive).
	 */
	public static String getStringResource(InputSource stringXmlFile, final String stringName) {
		// Text is gathered across characters callbacks, because SAX may deliver one text node in
		// several chunks. Any end tag clears the flag, so <string name="a">x<b>y</b>z</string>
		// gives xy. Two strings with the same name have their texts joined, and a name that is
		// never found gives an empty string.
		final StringBuilder resource = new StringBuilder();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace awareness on, localName is the bare tag name without a prefix, and
			// the handler's string and item checks compare against that name.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			DefaultHandler handler = new DefaultHandler() {
				boolean inTargetValue = false;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
					super.startElement(uri, localName, qName, attrs);
					if (localName.equals("string")) {
						if (attrs.getValue("name") != null) {
							if (attrs.getValue("name").equalsIgnoreCase(stringName)) {
								inTargetValue = true;
							}
						}
					}
				}

				@Override
				public void characters(char[] chars, int start, int length) throws SAXException {
					super.characters(chars, start, length);

					if (inTargetValue) {
						resource.append(chars, start, length);
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					inTargetValue = false;
				}
			};
			if (stringXmlFile != null) {
				parser.parse(stringXmlFile, handler);
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closing runs in its own try, so any failure here is ignored and the collected text is
		// still returned. That includes a null source or one without a byte stream.
		try{
			stringXmlFile.getByteStream().close();
		}catch(Exception e){
			
		}
		return resource.toString();
	}

	/**
	 * Returns the items of the string array with the given name, resolving resource keys.
	 */
	public static String[] getStringArray(InputSource stringXmlFile, final String resourceName) {
		// Collects, in document order, the items of the string-array whose name matches
		// case-insensitively. Parser, SAX and I/O failures return the items gathered before the
		// failure, but an IllegalArgumentException returns null instead.
		final ArrayList<String> res = new ArrayList<String>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			DefaultHandler handler = new DefaultHandler() {
				boolean inTargetValue = false;
				boolean inItem = false;
				String cumul = "";

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
					super.startElement(uri, localName, qName, attrs);
					if (localName.equals("string-array")) {
						if (attrs.getValue("name").equalsIgnoreCase(resourceName)) {
							inTargetValue = true;
						}
					} else if (localName.equals("item")) {
						inItem = true;
					}
				}

				// Text is collected inside an item only; the item is emitted when it closes, so
				// compact XML without whitespace between elements keeps every item.
				@Override
				public void characters(char[] chars, int start, int length) throws SAXException {
					super.characters(chars, start, length);
					if (inTargetValue && inItem) {
						cumul += String.copyValueOf(chars, start, length);
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (localName.equals("string-array")) {
						inTargetValue = false;
					} else if (localName.equals("item")) {
						inItem = false;
						if (inTargetValue) {
							// Items that contain the resource key prefix anywhere are looked up as
							// a whole through StringResources. Other items are added as trimmed
							// text, and whitespace-only items are dropped.
							if (cumul.trim().length() > 0 && !cumul.contains(ResourceKeys.STRING_PREFIX)) {
								res.add(cumul.trim());
							} else if (cumul.contains(ResourceKeys.STRING_PREFIX)) {
								res.add(StringResources.getInstance().getString(cumul.trim()));
							}
						}
						// The buffer is reset at every item end, so text never carries over from
						// one item to the next.
						cumul = "";
					}
				}
			};
			if (stringXmlFile != null) {
				parser.parse(stringXmlFile, handler);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		    return null;
		}
		// For items " a " and "  " in the target array, the result is the single entry a.
		return res.toArray(new String[] {});
	}

	/**
	 * Method reads style from styleXml file and returns one particular style
	 * defined by name
	 * 
	 * @param styleXml
	 *            xml file
	 * @param styleName
	 *            name of the style
	 */
	public static GnStyle loadStyle(File styleXml, String styleName) {
		// A null file gives null without touching the parser. A missing file is logged and an
		// unreadable one printed, and both also give null.
		if (styleXml == null) {
			return null;
		}

		GnStyleResources styles = null;
		try {
			if (styleXml.exists()) {
				Persister serializer = new Persister();
				// Simple XML maps the whole file onto GnStyleResources, so a file that does not
				// fit that model throws and ends in the catch below.
				styles = serializer.read(GnStyleResources.class, styleXml);
			} else {
				Logger.log(LogGroup.PARSING, logTag, "Style file not found: " + styleXml.getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (styles != null) {
			return styles.getGnStyleByName(styleName);
		} else {
			return null;
		}
	}

	/**
	 * Method takes old variables file, stored values are indexed by id. New
	 * variables file is than updated with stored values
	 * 
	 * @param oldV
	 * @param newV
	 */
	public static void keepVariableValues(File oldV, File newV) {
		// key = id
		Map<String, TypedValue> varFile = new HashMap<String, TypedValue>();
		// Copies stored values from the old variables file into the new one and overwrites the new
		// file. A value moves only when the new declaration has keepOnAppUpdate exactly "true" and
		// the same type attribute. DOM getAttribute returns an empty string for a missing
		// attribute, so without the flag the new text stays. For example, old id a, type text,
		// text 5, with new id a, type text, keepOnAppUpdate true, gives new text 5.
		try {
			// load old file
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document oldDoc = dBuilder.parse(oldV);
			NodeList nListOld = oldDoc.getElementsByTagName("variable");

			for (int temp = 0; temp < nListOld.getLength(); temp++) {
				// TypedValue is a non-static inner class, so an enclosing XmlUtils instance is
				// created to construct it. If the old file repeats an id, the last declaration's
				// type and text win.
				varFile.put(((Element) nListOld.item(temp)).getAttribute("id"), new XmlUtils().new TypedValue(((Element) nListOld.item(temp)).getAttribute("type"), nListOld.item(temp).getTextContent()));
			}

			// load new file
			Document newDoc = dBuilder.parse(newV);
			NodeList nListNew = newDoc.getElementsByTagName("variable");
			for (int temp = 0; temp < nListNew.getLength(); temp++) {
				String varId = ((Element) nListNew.item(temp)).getAttribute("id");
				// Only ids present in both files can carry a value over; variables new to this
				// file keep their own text.
				TypedValue val = varFile.get(varId);
				// update values if set, and keepOnAppUpdate = "true" and type stayed same
				if (val != null && ((Element) nListNew.item(temp)).getAttribute("keepOnAppUpdate").equals("true") &&
						((Element) nListNew.item(temp)).getAttribute("type").equals(val.getType())) {
					nListNew.item(temp).setTextContent(val.getValue());
					Logger.log(LogGroup.ACTION, logTag, "Keeping (" + varId + ") value from old file: " + val.getValue());
				}
			}

			// save new file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Requests a two-space indent from transformers that honour this namespaced output
			// property.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StreamResult result = new StreamResult(newV);
			DOMSource source = new DOMSource(newDoc);
			// The write happens only after both files parsed, so a failure before this point
			// leaves the new file as it was.
			transformer.transform(source, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method updates variable value, in variables.xml, whose id matches the provided id argument.
	 * @note - variable value is converted to the datatype declared for the variable.
	 *
	 * @param id
	 * @param value
	 */
	public static void updateVariableValue(String id, GnValue value) {

		// Rewrites variables.xml with new text for the first variable whose id matches, and
		// serializeValue converts the value to the declared type. When no id matches, the document
		// is still written back. A null serialised value clears the element's text, because DOM
		// setTextContent removes the children when given null.
		try {
			AppDirectory variablesFile = AppFiles.INSTANCE.getAppConfigDirectory().resolveChild("variables.xml");
			if (variablesFile == null) {
				return;
			}

			// load variables.xml
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document varDoc = dBuilder.parse(variablesFile);
			NodeList nodeVars = varDoc.getElementsByTagName("variable");

			// find value to update
			for (int temp = 0; temp < nodeVars.getLength(); temp++) {

				if (((Element) nodeVars.item(temp)).getAttribute("id").equals(id)) {
					// getDataTypeByValue maps the type attribute to a DataType, and serializeValue
					// then decides whether the value must be converted.
					DataType convertType = DataType.getDataTypeByValue((((Element) nodeVars.item(temp)).getAttribute("type")));

					nodeVars.item(temp).setTextContent(serializeValue(convertType, value));
					break;
				}
			}

			// save variables.xml
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult sr = new StreamResult(variablesFile);
			DOMSource source = new DOMSource(varDoc);
			tf.transform(source, sr);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one QuerySchema per start tag, except the xml and queries wrappers, keyed by its id
	 * attribute. Columns and keys are split on commas or semicolons, with tabs removed and ends
	 * trimmed, so columns="a, b;\tc" gives a, b and c. Null input gives an empty map, and a parse
	 * error returns the schemas read so far.
	 */
	public static Map<String, QuerySchema> parseQuerySchemas(String xmlString) {
		Map<String, QuerySchema> getSchemas = new HashMap<String, QuerySchema>();
		if (xmlString != null) {
			try {
				String xml = LayoutParser.prepareXml(xmlString);
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader((xml)));
				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:

						break;
					case XmlPullParser.START_TAG:
						QuerySchema qs = new QuerySchema();

						AttributeSet as = Xml.asAttributeSet(xpp);
						for (int i = 0; i < as.getAttributeCount(); i++) {
							// query name
							if (as.getAttributeName(i).equals("id")) {
								qs.setViewName(as.getAttributeValue(i).trim());

							} else if (as.getAttributeName(i).equals("type")) {
								qs.setViewType(ViewType.getEnumByValue(as.getAttributeValue(i).trim()));
								// column list
							} else if (as.getAttributeName(i).equals("columns")) {

								String[] cols = as.getAttributeValue(i).split(",|;");
								for (int j = 0; j < cols.length; j++) {
									// add columns
									qs.addColumn(cols[j].replace("\t", "").trim());
								}
								// keys
							} else if (as.getAttributeName(i).equals("keys")) {

								String[] cols = as.getAttributeValue(i).split(",|;");
								for (int j = 0; j < cols.length; j++) {
									// add keys
									qs.addKey(cols[j].replace("\t", "").trim());
								}
								// application name
							} else if (as.getAttributeName(i).equals("appId")) {
								qs.setAppId(as.getAttributeValue(i).trim());
								// table
							} else if (as.getAttributeName(i).equals("table")) {
								qs.setTableName(as.getAttributeValue(i).trim());
							}

						}

						// A repeated id shows a dialog and discards every schema read, so the
						// caller gets null rather than a partial map.
						if (!(xpp.getName().equals("xml") || xpp.getName().equals("queries"))) {
							if (getSchemas.containsKey(qs.getViewName())) {
								DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxXmlUtilsErrorDuplicateDbReq") + qs.getViewName());
								return null;
							}
							getSchemas.put(qs.getViewName(), qs);
						}
						break;
					case XmlPullParser.END_TAG:

						break;
					case XmlPullParser.TEXT:
						break;
					}

					eventType = xpp.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return getSchemas;
	}

	/**
	 * Reads variable declarations into a map keyed by id, keeping state across pull events. A
	 * start tag creates the current Variable, a text event stores its parsed data, and the end tag
	 * commits it if it still has an id. Wrapper tags create a Variable too, but with no id it is
	 * never stored. Each end tag clears the state, so whitespace between elements is not parsed as
	 * data.
	 */
	public static Map<String, Variable> parseVariables(String xmlFile) {
		Map<String, Variable> variables = new HashMap<String, Variable>();
		Variable variable = null;
		String variableKey = null;

		try {
			String xml = LayoutParser.prepareXml(xmlFile);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader((xml)));
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_TAG:

					variable = new Variable();
					AttributeSet as = Xml.asAttributeSet(xpp);
					String defaultValue = null;

					for (int i = 0; i < as.getAttributeCount(); i++) {
						// variable id
						if (as.getAttributeName(i).equals("id")) {
							variableKey = as.getAttributeValue(i);
							variable.setId(variableKey);
						}

						// The duplicate check runs for every attribute after the id is seen. On a
						// match the dialog is shown and the duplicate is dropped, so the first
						// declaration stays.
						if (variables.containsKey(variableKey)) {
							DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxXmlUtilsErrorDuplicateVariable") + variableKey);
							variable = null;
							variableKey = null;
							break;
						}

						// variable type
						if (as.getAttributeName(i).equals("type")) {

							// An unknown type is reported and the variable dropped; the app goes on.
							if (DataType.getDataTypeByValue(as.getAttributeValue(i)) == null) {
								DialogHelper.showErrorDialogWithFlags(StringResources.getInstance().getString("@string/$msgBoxXmlUtilsNonExistingDatatype") + variableKey,
										false, true);
								variable = null;
								variableKey = null;
								break;
							}

							variable.setType(DataType.getDataTypeByValue(as.getAttributeValue(i)));

							// Handles a defaultValue written before type: the saved text is parsed
							// here. For defaultValue="3" followed by type="integer", the default
							// becomes the integer 3 at this point.
							if (variable.getDefaultValue() == null && defaultValue != null) {
								GnValue val = parseValue(variable.getType(), defaultValue);
								variable.setDefaultValue(val.getValue());

							}
							// variable column value
						}
						if (as.getAttributeName(i).equals("columnType")) {

							// Unlike type, an unknown columnType is not reported; whatever
							// getDataTypeByValue returns is stored.
							variable.setColumnType(DataType.getDataTypeByValue(as.getAttributeValue(i)));
						}
						// variable default value (lazy evaluation of default value, as default value XmlAttribute can be registered in xml after the type value)
						if (as.getAttributeName(i).equals("defaultValue")) {
							defaultValue = as.getAttributeValue(i);
							if (variable.getDefaultValue() == null && variable.getType() != null) {
								GnValue val = parseValue(variable.getType(), as.getAttributeValue(i));
								variable.setDefaultValue(val.getValue());
							}
						}
						if (as.getAttributeName(i).equals("getPointerValue")) {
							// Boolean.valueOf is true only for the text true, ignoring case; any
							// other text gives false.
							variable.setGetPointerValue(Boolean.valueOf(as.getAttributeValue(i)));
						}

					}// eof for

					break;
				case XmlPullParser.END_TAG:
					if (variable != null && variableKey != null) {
						variables.put(variableKey, variable);
					}
					variable = null;
					variableKey = null;
					break;
				case XmlPullParser.TEXT:
					if (variable != null && variable.getType() != null) {
						// The element text is parsed with the declared type, so a variable without
						// a valid type keeps no data.
						GnValue tv = parseValue(variable.getType(), xpp.getText());
						variable.setData(tv);
					}
					break;
				}

				eventType = xpp.next();

			}
		} catch (IOException | XmlPullParserException e) {
			// Parse and I/O errors return the variables committed so far.
			e.printStackTrace();
		}
		return variables;
	}

	/**
	 * Turns stored text into a GnValue of the given type. The datatype is always set, but the
	 * value is set only when the text passes that type's checks. Null text, or text that fails a
	 * check, gives a GnValue that carries only its type. Parse failures are logged or printed here
	 * rather than passed on.
	 */
	public static GnValue parseValue(DataType dtt, String valString) {
		GnValue valueParsed = new GnValue();
		valueParsed.setDatatype(dtt);

		if (valString != null) {
			switch (dtt) {
			case POINTER:
				DtPointer pointer;
				try {
					pointer = new DtPointer();
					// Empty text gives an empty pointer. Any other text must be a JSON object,
					// whose entries are copied into the pointer, and invalid JSON leaves the value
					// unset.
					if (!valString.equals("")) {
						HashMap pointerData = ObrolioLauncherApplication.objectMapper.readValue(valString, HashMap.class);
						pointer.putAll(pointerData);
					}
					valueParsed.setValue(pointer);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
			case NUMBER:
				// Text that NumberUtils.isNumeric rejects leaves the value unset.
				if (NumberUtils.isNumeric(valString)) {
					valueParsed.setValue(new DtNumber(Double.valueOf(valString)));
				}
				break;
			case TEXT:
				valueParsed.setValue(new DtText(valString));
				break;
			case INTEGER:
				// Text that is not an int literal leaves the value unset, as for NUMBER.
				try {
					valueParsed.setValue(new DtInteger(Integer.valueOf(valString.trim())));
				} catch (NumberFormatException e) {
					Logger.log(LogGroup.PARSING, logTag, "Not an integer: " + valString);
				}
				break;
			case DATE:
			case DATETIME:
				DtDateTime dt = new DtDateTime();
				// DATE and DATETIME are both read as a long, DATE held as DtDate as its readers
				// expect. Non-numeric text leaves the value unset, as for INTEGER.
				try {
					dt.setDateTime(DataType.DATETIME == dtt ? Long.valueOf(valString) : Long.valueOf(valString));
					valueParsed.setValue(DataType.DATE == dtt ? new DtDate(dt.getDateTime()) : dt);
				} catch (NumberFormatException e) {
					Logger.log(LogGroup.PARSING, logTag, "Not a date: " + valString);
				}
				break;
			case GPS:
				// [coordinates]
				if (valString.contains(",") && valString.split(",").length == 2) {
					String[] coordinates = valString.split(",");
					if (NumberUtils.isNumeric(coordinates[0].toString()) && NumberUtils.isNumeric(coordinates[1].toString())) {
						DtGps gps = new DtGps();
						gps.setLatitude(Double.valueOf(coordinates[0]));
						gps.setLongitude(Double.valueOf(coordinates[1]));
						valueParsed.setValue(gps);
					}
				}
				break;
			case STATUS:
				// Commons Lang toBoolean gives true for words such as true, yes or on in any case,
				// and false for any other text.
				DtStatus status = new DtStatus(BooleanUtils.toBoolean(valString));
				valueParsed.setValue(status);
				break;
			case COUNTER:
				// Counter text must pass the numeric check and is then read as a long.
				if (NumberUtils.isNumeric(valString)) {
					valueParsed.setValue(new DtCounter(Long.valueOf(valString)));
				}
				break;
			case LONG:
				try {
					if (NumberUtils.isNumeric(valString)) {
						// just...number
						valueParsed.setValue(new DtLong(Long.valueOf(valString)));
					} else if (!valString.trim().equals("")) {
						// serialized form such as "{"longNumber":6084243000001345}" cannot be tested by isNumber method,
						// so parse it as a map and read the longNumber entry
						HashMap longObject = ObrolioLauncherApplication.objectMapper.readValue(valString, HashMap.class);
						// Jackson reads a JSON number as an Integer or a Long depending on its
						// size. The entry is therefore checked as a Number and widened with
						// longValue.
						if (longObject.get("longNumber") != null && longObject.get("longNumber") instanceof Number) {
							Long num = ((Number) longObject.get("longNumber")).longValue();
							valueParsed.setValue(new DtLong(num));
						}
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case ENUM:
				// Enum text is stored as written; it is not checked against any set of allowed
				// names here.
				valueParsed.setValue(new DtEnum(valString));
				break;
			case FREQUENCY:
				if (!valString.equals("")){
					// getFrequencyByName maps the name, and empty text leaves the value unset.
					valueParsed.setValue(new DtFrequency(DtFrequency.Frequencies.getFrequencyByName(valString)));
				}
				break;
			case WEEKDAY:
				DtWeekDay weekDays = new DtWeekDay();
				if (!valString.equals("")) {
					boolean isValidSet = true;

					// The text is split on commas without trimming, so each name is checked
					// exactly as written. One unknown name rejects the whole set and leaves the
					// value unset; empty text leaves it unset too, but without logging.
					List<String> listOfWeekdays = new ArrayList<String>(Arrays.asList(valString.split(",")));

					// all strings must be valid enum values -> check for each weekday in weekdays list, if it is contained in WeekDays enum
					for (String day : listOfWeekdays) {
						isValidSet = isValidSet && DtWeekDay.WeekDays.isInEnum(day);
					}

					if (isValidSet) {
						weekDays.setWeekdays(DtWeekDay.WeekDays.getSelectedWeekdaysSetFromStringList(listOfWeekdays));
						valueParsed.setValue(weekDays);
					} else {
						Logger.log(LogGroup.ACTION, logTag, "Invalid weekday value provided in weekdays set: " + valString);
					}
				}

				break;
			default:
				break;
			}
		}
		return valueParsed;
	}

	private static String serializeValue(DataType variableType, GnValue value) {

		if (value != null && value.getValue() != null) {
			GnValue valToSave = null;
			// The value is converted only when the types differ and DataService reports it
			// convertible; otherwise it is written with its own type. Pointers and longs are written
			// as pretty-printed JSON, every other value as the plain text parseValue reads. It is
			// null when the value is missing or cannot be serialised.
			if (variableType != value.getDatatype() && DataService.isConvertible(variableType, value)) {
				valToSave = DataService.convertValue(variableType, value);
			} else {
				valToSave = value;
			}

			String valAsString = null;
			try {
				// Pointers and longs are written as JSON, which parseValue reads back through the
				// same ObjectMapper.
				valAsString = valToSave.getValue() instanceof DtPointer || valToSave.getValue() instanceof DtLong
						? ObrolioLauncherApplication.objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(valToSave.getValue())
						: valToSave.getValue().toString();
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
			return valAsString;

		} else {
			return null;
		}
	}

	/**
	 * Pairs a variable's type attribute with its text from the old file, so keepVariableValues can
	 * compare types before copying a value. As a non-static inner class, it needs an XmlUtils
	 * instance to be created.
	 */
	private class TypedValue {
		String type;
		String value;

		TypedValue(String t, String v) {
			type = t;
			value = v;
		}

		public String getType() {
			return type;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Reads the file through DatabaseInitializer and returns null when that gives no text. Only
	 * Preference tags become entries, keyed by gn:key. A later tag with the same key replaces an
	 * earlier one, and a tag without gn:key is stored under a null key. Parse errors return the
	 * entries read so far.
	 */
	public static Map<String, GnPreference> parsePreferences(File styleXmlFile) {
		String s = DatabaseInitializer.instance.readFile(styleXmlFile);
		if (s == null) {
			return null;
		}
		Map<String, GnPreference> preferenceMap = new HashMap<String, GnPreference>();
		try {
			String xml = LayoutParser.prepareXml(s);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader((xml)));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					GnPreference preference = null;

					if (xpp.getName().equals("Preference")) {
						preference = new GnPreference(StorageHandler.getInstance().getContext());
						// The type is always the tag name, Preference, since only that tag reaches
						// this branch.
						preference.setType(xpp.getName());
						AttributeSet as = Xml.asAttributeSet(xpp);
						for (int i = 0; i < as.getAttributeCount(); i++) {
							if (as.getAttributeName(i).equals("gn:key")) {
								preference.setKey(as.getAttributeValue(i));
							} else if (as.getAttributeName(i).equals("gn:isVisible")) {
								preference.setIsVisible(Boolean.valueOf(as.getAttributeValue(i)));
							}
						}
						preferenceMap.put(preference.getKey(), preference);
					}
					break;
				case XmlPullParser.END_TAG:

					break;
				case XmlPullParser.TEXT:
					break;
				}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return preferenceMap;
	}

	/**
	 * Imitation of getStringArray, but with raw values (resource keys are not resolved).
	 */
	public static String[] getStringArrayRaw(InputSource stringArrayFile, final String resourceName) {
		// Works like getStringArray, but every non-blank item is kept trimmed and as written,
		// without any lookup, and blank items are dropped. For items " a " and "@x/y", the result
		// is a and @x/y.
		final ArrayList<String> res = new ArrayList<String>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			DefaultHandler handler = new DefaultHandler() {
				boolean inTargetValue = false;
				boolean inItem = false;
				String cumul = "";

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
					super.startElement(uri, localName, qName, attrs);
					if (localName.equals("string-array")) {
						if (attrs.getValue("name").equalsIgnoreCase(resourceName)) {
							inTargetValue = true;
						}
					} else if (localName.equals("item")) {
						inItem = true;
					}
				}

				@Override
				public void characters(char[] chars, int start, int length) throws SAXException {
					super.characters(chars, start, length);
					// This uses the same collection rule as getStringArray: an item is emitted
					// when it closes. Items are kept as written, without resolving resource keys.
					if (inTargetValue && inItem) {
						cumul += String.copyValueOf(chars, start, length);
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					if (localName.equals("string-array")) {
						inTargetValue = false;
					} else if (localName.equals("item")) {
						inItem = false;
						if (inTargetValue && cumul.trim().length() > 0) {
							res.add(cumul.trim());
						}
						cumul = "";
					}
				}
			};
			if (stringArrayFile != null) {
				parser.parse(stringArrayFile, handler);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		    return null;
		}

		return res.toArray(new String[] {});
	}
}
