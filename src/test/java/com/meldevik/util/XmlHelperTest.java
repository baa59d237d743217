/*
 * Exercises XmlHelper parsing, lookup and typed attributes, plus ColumnInfo built from a server
 * column element. One test writes each kind of value to a new document, serializes and re-parses
 * it, and reads the values back. Another walks attribute paths by element name and index and
 * checks other accepted text forms: "true", #RRGGBB and java.awt.Color[...]. The last passes null,
 * empty, malformed and badly typed input and expects the caller's default each time.
 */
package com.meldevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.meldevik.data.ColumnInfo;

public class XmlHelperTest {

    @Test
    public void columnInfoReadFromServerXml() {
        Element api = XmlHelper.get(("<API><STATUS><COLUMNS>"
                + "<SYMBOL CODE=\"D_Symbol\" DESCRIPTION=\"Symbol\" TEXT_HEADER=\"1\"/>"
                + "<c_Vol CODE=\"Vol\" DESCRIPTION=\"Volume\" UNITS=\"M\" FORMAT=\"1\" DEFAULT_VISIBLE=\"0\""
                + " MIN_FOR_COLOR=\"-2\" MID_FOR_COLOR=\"0\" MAX_FOR_COLOR=\"2.5\"/>"
                + "</COLUMNS></STATUS></API>").getBytes(StandardCharsets.UTF_8));
        // findElement reaches COLUMNS two levels below API, under STATUS.
        List<Element> columns = XmlHelper.getChildElements(XmlHelper.findElement(api, "COLUMNS"));
        assertEquals(2, columns.size());

        ColumnInfo symbol = new ColumnInfo(columns.get(0));
        // The wire name is the element's tag, and the internal code is its CODE attribute.
        assertEquals("SYMBOL", symbol.getWireName());
        assertEquals("D_Symbol", symbol.getInternalCode());
        assertTrue(symbol.getTextHeader());
        // With no DEFAULT_VISIBLE attribute, the column is visible.
        assertTrue(symbol.isDefaultVisible());
        // The element sets no width, and 70 is what it gets.
        assertEquals(70, symbol.getPreferredWidth());
        // A missing MIN_FOR_COLOR gives null, not zero.
        assertNull(symbol.getMinForColor());

        ColumnInfo volume = new ColumnInfo(columns.get(1));
        // UNITS is appended in parentheses to DESCRIPTION, so Volume and M give "Volume (M)".
        assertEquals("Volume (M)", volume.toString());
        assertEquals("1", volume.getFormat());
        assertFalse(volume.getTextHeader());
        assertFalse(volume.isDefaultVisible());
        assertEquals(-2.0, volume.getMinForColor(), 0);
        assertEquals(2.5, volume.getMaxForColor(), 0);
    }

    @Test
    public void settersRoundTripThroughText() {
        Document document = XmlHelper.createEmptyDocument("LAYOUT");
        Element window = XmlHelper.newElement(document.getDocumentElement(), "WINDOW");
        // Quotes, angle brackets and the ampersand must survive being written as text and parsed
        // again, as the round trip below checks.
        XmlHelper.setAttribute(window, "S", "a \"quoted\" <text> & more");
        XmlHelper.setAttribute(window, "T", true);
        XmlHelper.setAttribute(window, "F", false);
        XmlHelper.setAttribute(window, "I", -42);
        XmlHelper.setAttribute(window, "D", 0.1);
        XmlHelper.setAttribute(window, "C", new Color(10, 20, 30, 40));
        XmlHelper.setAttribute(window, "FONT", new Font("Serif", Font.BOLD | Font.ITALIC, 17));
        // Booleans are stored as 1 and 0.
        assertEquals("1", window.getAttribute("T"));
        assertEquals("0", window.getAttribute("F"));

        // toString followed by get gives a new document, so every read below goes through text.
        Element copy = XmlHelper.getChildElement(XmlHelper.get(XmlHelper.toString(document)), "WINDOW");
        assertEquals("a \"quoted\" <text> & more", XmlHelper.getStringAttribute(copy, "S", null));
        assertTrue(XmlHelper.getBooleanAttribute(copy, "T", false));
        assertFalse(XmlHelper.getBooleanAttribute(copy, "F", true));
        assertEquals(-42, XmlHelper.getIntAttribute(copy, "I", 0));
        // With a delta of 0, 0.1 must come back as exactly the same double, so the written text
        // must keep full precision.
        assertEquals(0.1, XmlHelper.getDoubleAttribute(copy, "D", 0), 0);
        // Alpha 40 must survive too, because Color.equals compares alpha.
        assertEquals(new Color(10, 20, 30, 40), XmlHelper.getColorAttribute(copy, "C", null));
        assertEquals(new Font("Serif", Font.BOLD | Font.ITALIC, 17), XmlHelper.getFontAttribute(copy, "FONT", null));
        assertTrue(XmlHelper.getOuterXml(copy, false).startsWith("<WINDOW "));
    }

    @Test
    public void pathsFindAndOtherWrittenForms() {
        Element api = XmlHelper.get("<API><OM_DAY_COUNT DAYS=\"5\"/><OM_DAY_COUNT DAYS=\"9\"/>"
                + "<A><MESSAGE N=\"1\">first</MESSAGE><B><MESSAGE N=\"2\"/></B></A>"
                + "<ROW AT=\"java.awt.Color[r=255,g=128,b=0]\" OLD=\"true\" HEX=\"#00FF00\"/></API>");
        // With no index the first OM_DAY_COUNT is read. Index 1 picks the second, and index 2,
        // past the end, gives the default -1.
        assertEquals(5, XmlHelper.getIntAttribute(api, "DAYS", 0, "OM_DAY_COUNT"));
        assertEquals(9, XmlHelper.getIntAttribute(api, "DAYS", 0, "OM_DAY_COUNT", 1));
        assertEquals(-1, XmlHelper.getIntAttribute(api, "DAYS", -1, "OM_DAY_COUNT", 2));
        // Each name steps down one child level: API, then A, then B, then MESSAGE, which holds
        // N="2".
        assertEquals("2", XmlHelper.getStringAttribute(api, "N", "", "A", "B", "MESSAGE"));
        // B is not a child of API, so the path fails and the default "" comes back, even though a
        // MESSAGE with N exists deeper.
        assertEquals("", XmlHelper.getStringAttribute(api, "N", "", "B", "MESSAGE"));

        Element a = XmlHelper.getChildElement(api, "A");
        // findElement searches below direct children: MESSAGE index 0 under API is the one inside
        // A, whose text is "first".
        assertEquals("first", XmlHelper.getText(XmlHelper.findElement(api, "MESSAGE", 0), ""));
        // Index 1 counts on through nested levels and reaches the MESSAGE inside B.
        assertEquals("2", XmlHelper.findElement(a, "MESSAGE", 1).getAttribute("N"));
        assertNull(XmlHelper.findElement(a, "MESSAGE", 2));
        // An element whose own name matches is returned itself.
        assertSame(a, XmlHelper.findElement(a, "A"));
        assertEquals(2, XmlHelper.getChildElements(api, "OM_DAY_COUNT").size());

        Element row = XmlHelper.getChildElement(api, "ROW");
        // The java.awt.Color[r=..,g=..,b=..] text form is read as well.
        assertEquals(new Color(255, 128, 0), XmlHelper.getColorAttribute(row, "AT", null));
        // #00FF00 is hex RGB and equals Color.GREEN.
        assertEquals(Color.GREEN, XmlHelper.getColorAttribute(row, "HEX", null));
        // The word true is accepted as well as 1.
        assertTrue(XmlHelper.getBooleanAttribute(row, "OLD", false));
    }

    @Test
    public void nullAndBadInputGiveDefaults() {
        assertNull(XmlHelper.get((String) null));
        assertNull(XmlHelper.get((byte[]) null));
        assertNull(XmlHelper.get(""));
        // Malformed XML gives null.
        assertNull(XmlHelper.get("<API><unclosed></API>"));
        assertNull(XmlHelper.getChildElement(null, "A"));
        assertTrue(XmlHelper.getChildElements(null).isEmpty());
        assertTrue(XmlHelper.getChildElements(null, "A").isEmpty());
        assertNull(XmlHelper.findElement(null, "A", 0));
        // When the start element is null, the trailing path parts (name X and index 0) make no
        // difference.
        assertEquals("d", XmlHelper.getStringAttribute(null, "A", "d", "X", 0));
        assertEquals(3, XmlHelper.getIntAttribute(null, "A", 3));
        assertEquals(1.5, XmlHelper.getDoubleAttribute(null, "A", 1.5), 0);
        assertTrue(XmlHelper.getBooleanAttribute(null, "A", true));
        assertSame(Color.RED, XmlHelper.getColorAttribute(null, "A", Color.RED));
        assertNull(XmlHelper.getFontAttribute(null, "A", null));
        assertEquals("d", XmlHelper.getText(null, "d"));

        Element bad = XmlHelper.get("<X I=\"1.5\" D=\"abc\" B=\"yes\" C=\"java.awt.Color[r=1,g=2]\" H=\"#12\""
                + " F=\"Serif,bold,12\"/>");
        // The text 1.5 is not an integer, so the default 7 comes back rather than a truncated 1.
        assertEquals(7, XmlHelper.getIntAttribute(bad, "I", 7));
        assertEquals(2.0, XmlHelper.getDoubleAttribute(bad, "D", 2.0), 0);
        // The text "yes" gives the default false.
        assertFalse(XmlHelper.getBooleanAttribute(bad, "B", false));
        // A color string missing its b part and a two-digit hex both give back the default, the
        // very same object.
        assertSame(XmlHelper.getInvalidColor(), XmlHelper.getColorAttribute(bad, "C", XmlHelper.getInvalidColor()));
        assertSame(XmlHelper.getInvalidColor(), XmlHelper.getColorAttribute(bad, "H", XmlHelper.getInvalidColor()));
        // Comma-separated font text gives the default null.
        assertNull(XmlHelper.getFontAttribute(bad, "F", null));
    }
}
