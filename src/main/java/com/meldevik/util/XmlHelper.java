package com.meldevik.util;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Static helpers for reading and writing XML with the DOM.
 *
 * Every getter accepts a null element and then returns its default, so callers can chain
 * lookups without checking each step. The setters write values in the form the getters read
 * back: booleans as "1"/"0", colors as "#AARRGGBB", fonts as "name,style,size".
 */
public class XmlHelper {

    /**
     * Returned by getInvalidColor(). Callers compare against it with ==.
     */
    private static final Color INVALID_COLOR = new Color(0, 0, 0, 0);

    private XmlHelper() {
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // No document type, so no entity can read a file or an address.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Bad input is reported by returning null, not by printing to the console.
        builder.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }
            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }
            public void fatalError(SAXParseException e) throws SAXParseException {
                throw e;
            }
        });
        return builder;
    }

    /**
     * Parses UTF-8 XML.
     * @param body The XML bytes.
     * @return The document element, or null for null, empty, bad or DOCTYPE input.
     */
    public static Element get(byte[] body) {
        if ((body == null) || (body.length == 0))
            return null;
        try {
            return newBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses XML text.
     * @param text The XML text.
     * @return The document element, or null for null, empty, bad or DOCTYPE input.
     */
    public static Element get(String text) {
        if (text == null)
            return null;
        return get(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param rootName The name of the document element.
     * @return A new document holding only an empty document element.
     */
    public static Document createEmptyDocument(String rootName) {
        try {
            Document document = newBuilder().newDocument();
            document.appendChild(document.createElement(rootName));
            return document;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String write(Node node, boolean indent) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return The whole document as XML text (no XML declaration), or "" for null.
     */
    public static String toString(Document document) {
        if (document == null)
            return "";
        return write(document, false);
    }

    /**
     * @param element The element to write, with its attributes and children.
     * @param indent True to put each element on its own indented line.
     * @return The element as XML text, or "" for null.
     */
    public static String getOuterXml(Element element, boolean indent) {
        if (element == null)
            return "";
        return write(element, indent);
    }

    /**
     * Creates an element and appends it as the last child of parent.
     * @return The new element.
     */
    public static Element newElement(Element parent, String name) {
        Element result = parent.getOwnerDocument().createElement(name);
        parent.appendChild(result);
        return result;
    }

    /**
     * Sets the attribute to the value; a null value removes the attribute.
     */
    public static void setAttribute(Element element, String name, String value) {
        if (value == null)
            element.removeAttribute(name);
        else
            element.setAttribute(name, value);
    }

    /**
     * Writes "1" for true and "0" for false.
     */
    public static void setAttribute(Element element, String name, boolean value) {
        element.setAttribute(name, value ? "1" : "0");
    }

    public static void setAttribute(Element element, String name, int value) {
        element.setAttribute(name, Integer.toString(value));
    }

    public static void setAttribute(Element element, String name, double value) {
        element.setAttribute(name, Double.toString(value));
    }

    /**
     * Writes the color as "#AARRGGBB"; a null color removes the attribute.
     */
    public static void setAttribute(Element element, String name, Color value) {
        if (value == null)
            element.removeAttribute(name);
        else
            element.setAttribute(name, String.format("#%08X", value.getRGB()));
    }

    /**
     * Writes the font as "name,style,size"; a null font removes the attribute.
     */
    public static void setAttribute(Element element, String name, Font value) {
        if (value == null)
            element.removeAttribute(name);
        else
            element.setAttribute(name, value.getName() + "," + value.getStyle() + "," + value.getSize());
    }

    /**
     * Searches start and all its descendants, in document order.
     * @return The first element with the given name, or null if none (or start is null).
     */
    public static Element findElement(Element start, String name) {
        return findElement(start, name, 0);
    }

    /**
     * Searches start and all its descendants, in document order.
     * @param index 0 for the first match, 1 for the second, and so on.
     * @return The matching element, or null if there are not that many (or start is null).
     */
    public static Element findElement(Element start, String name, int index) {
        if ((start == null) || (index < 0))
            return null;
        if (start.getTagName().equals(name)) {
            if (index == 0)
                return start;
            index--;
        }
        NodeList descendants = start.getElementsByTagName(name);
        if (index < descendants.getLength())
            return (Element)descendants.item(index);
        return null;
    }

    /**
     * @return The first child element with the given name, or null if none (or parent is null).
     */
    public static Element getChildElement(Element parent, String name) {
        return getChildElement(parent, name, 0);
    }

    private static Element getChildElement(Element parent, String name, int index) {
        if (index < 0)
            return null;
        for (Element child : getChildElements(parent, name)) {
            if (index == 0)
                return child;
            index--;
        }
        return null;
    }

    /**
     * @return The child elements, in order; empty for null.
     */
    public static List<Element> getChildElements(Element parent) {
        return getChildElements(parent, null);
    }

    /**
     * @param name The name to match, or null for every child element.
     * @return The child elements with that name, in order; empty for null.
     */
    public static List<Element> getChildElements(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        if (parent == null)
            return result;
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if ((child instanceof Element) && ((name == null) || name.equals(((Element)child).getTagName())))
                result.add((Element)child);
        }
        return result;
    }

    /**
     * Follows a path of child names from element. Each name may be followed by an Integer index
     * saying which child of that name to take (default 0).
     * @return The element at the end of the path, or null if any step is missing.
     */
    private static Element followPath(Element element, Object[] path) {
        for (int i = 0; (i < path.length) && (element != null); i++) {
            String name = (String)path[i];
            int index = 0;
            if ((i + 1 < path.length) && (path[i + 1] instanceof Integer)) {
                i++;
                index = (Integer)path[i];
            }
            element = getChildElement(element, name, index);
        }
        return element;
    }

    /**
     * @param path Optional child names, each optionally followed by an Integer index, leading from
     * element to the element that holds the attribute.
     * @return The attribute's value, or defaultValue if the element or attribute is missing.
     */
    public static String getStringAttribute(Element element, String name, String defaultValue, Object... path) {
        element = followPath(element, path);
        if ((element == null) || !element.hasAttribute(name))
            return defaultValue;
        return element.getAttribute(name);
    }

    /**
     * @param path As for getStringAttribute.
     * @return The attribute as an int, or defaultValue if it is missing or not an integer.
     */
    public static int getIntAttribute(Element element, String name, int defaultValue, Object... path) {
        String value = getStringAttribute(element, name, null, path);
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return The attribute as a double, or defaultValue if it is missing or not a number.
     */
    public static double getDoubleAttribute(Element element, String name, double defaultValue) {
        String value = getStringAttribute(element, name, null);
        if (value == null)
            return defaultValue;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Reads "1" and "true" as true, "0" and "false" as false (ignoring case).
     * @return The attribute as a boolean, or defaultValue if it is missing or anything else.
     */
    public static boolean getBooleanAttribute(Element element, String name, boolean defaultValue) {
        String value = getStringAttribute(element, name, null);
        if (value == null)
            return defaultValue;
        value = value.trim();
        if (value.equals("1") || value.equalsIgnoreCase("true"))
            return true;
        if (value.equals("0") || value.equalsIgnoreCase("false"))
            return false;
        return defaultValue;
    }

    /**
     * @return A color object that no attribute ever reads as, for callers to compare against with ==.
     */
    public static Color getInvalidColor() {
        return INVALID_COLOR;
    }

    /**
     * Reads "#AARRGGBB" or "#RRGGBB" (as setAttribute writes) or "java.awt.Color[r=..,g=..,b=..]"
     * (as Color.toString() writes).
     * @return The color, or defaultValue if the attribute is missing or in neither form.
     */
    public static Color getColorAttribute(Element element, String name, Color defaultValue) {
        String value = getStringAttribute(element, name, null);
        if (value == null)
            return defaultValue;
        value = value.trim();
        try {
            if (value.startsWith("#")) {
                String hex = value.substring(1);
                if (hex.length() == 6)
                    return new Color(Integer.parseInt(hex, 16));
                if (hex.length() == 8)
                    return new Color((int)Long.parseLong(hex, 16), true);
            } else if (value.startsWith("java.awt.Color[") && value.endsWith("]")) {
                int r = -1, g = -1, b = -1;
                for (String part : value.substring(15, value.length() - 1).split(",")) {
                    String[] pair = part.split("=");
                    if (pair.length != 2)
                        return defaultValue;
                    int number = Integer.parseInt(pair[1].trim());
                    if (pair[0].trim().equals("r"))
                        r = number;
                    else if (pair[0].trim().equals("g"))
                        g = number;
                    else if (pair[0].trim().equals("b"))
                        b = number;
                }
                return new Color(r, g, b);
            }
        } catch (IllegalArgumentException e) {
            // Covers NumberFormatException and a missing or out of range component.
        }
        return defaultValue;
    }

    /**
     * Reads "name,style,size" as setAttribute writes it.
     * @return The font, or defaultValue if the attribute is missing or not in that form.
     */
    public static Font getFontAttribute(Element element, String name, Font defaultValue) {
        String value = getStringAttribute(element, name, null);
        if (value == null)
            return defaultValue;
        int sizeStart = value.lastIndexOf(',');
        int styleStart = (sizeStart > 0) ? value.lastIndexOf(',', sizeStart - 1) : -1;
        if (styleStart <= 0)
            return defaultValue;
        try {
            int style = Integer.parseInt(value.substring(styleStart + 1, sizeStart).trim());
            int size = Integer.parseInt(value.substring(sizeStart + 1).trim());
            return new Font(value.substring(0, styleStart), style, size);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return The element's text content, or defaultValue for null.
     */
    public static String getText(Element element, String defaultValue) {
        if (element == null)
            return defaultValue;
        return element.getTextContent();
    }
}
