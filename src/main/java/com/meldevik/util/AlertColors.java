/*
 * Holds the foreground and background colors for bullish, bearish and neutral alerts and moves
 * them to and from XML attributes. getDefault sets black text on green, red or blue backgrounds.
 * load starts from those defaults and replaces each color it reads from the element. Equals and
 * hashCode work on packed ARGB values.
 */
package com.meldevik.util;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AlertColors {

    private Color BullishFg;

    private Color BullishBg;

    private Color BearishFg;

    private Color BearishBg;

    private Color NeutralFg;

    private Color NeutralBg;

    public Color getBullishFg() {
        return BullishFg;
    }

    public void setBullishFg(Color value) {
        BullishFg = value;
    }

    public Color getBullishBg() {
        return BullishBg;
    }

    public void setBullishBg(Color value) {
        BullishBg = value;
    }

    public Color getBearishFg() {
        return BearishFg;
    }

    public void setBearishFg(Color value) {
        BearishFg = value;
    }

    public Color getBearishBg() {
        return BearishBg;
    }

    public void setBearishBg(Color value) {
        BearishBg = value;
    }

    public Color getNeutralFg() {
        return NeutralFg;
    }

    public void setNeutralFg(Color value) {
        NeutralFg = value;
    }

    public Color getNeutralBg() {
        return NeutralBg;
    }

    public void setNeutralBg(Color value) {
        NeutralBg = value;
    }

    /**
     * Leaves all six colors null; the getters return null until they are set, and Equals and
     * hashCode need every color non-null.
     */
    public AlertColors() {
    }

    /**
     * The int is unused and only tells this constructor apart from the public empty one;
     * getDefault calls it.
     */
    private AlertColors(int dummy) {
        BullishFg = Color.BLACK;
        BullishBg = new Color(0, 255, 0); // Green
        BearishFg = Color.BLACK;
        BearishBg = new Color(255, 128, 128); // Red
        NeutralFg = Color.BLACK;
        NeutralBg = new Color(128, 128, 255); // Blue
    }

    public static AlertColors getDefault() {
        AlertColors result = new AlertColors(0);
        return result;
    }

    /**
     * Writes the six colors as attributes of node, which must be an element.
     */
    public void save(Node node) {
        Element element = (Element) node;
        XmlHelper.setAttribute(element, "BULLISH_FG", BullishFg);
        XmlHelper.setAttribute(element, "BULLISH_BG", BullishBg);
        XmlHelper.setAttribute(element, "BEARISH_FG", BearishFg);
        XmlHelper.setAttribute(element, "BEARISH_BG", BearishBg);
        XmlHelper.setAttribute(element, "NEUTRAL_FG", NeutralFg);
        XmlHelper.setAttribute(element, "NEUTRAL_BG", NeutralBg);
    }

    /**
     * Adds a child element with the given name to parent and saves the colors into it.
     */
    public void save(Node parent, String name) {
        save(XmlHelper.newElement((Element) parent, name));
    }

    private static void getColor(Node node, String name, Color color) {
    }

    /**
     * Reads what save wrote. A missing element, or a missing color in it, gives the default.
     */
    public static AlertColors load(Element profile) {
        AlertColors result = getDefault();
        result.BullishFg = XmlHelper.getColorAttribute(profile, "BULLISH_FG", result.BullishFg);
        result.BullishBg = XmlHelper.getColorAttribute(profile, "BULLISH_BG", result.BullishBg);
        result.BearishFg = XmlHelper.getColorAttribute(profile, "BEARISH_FG", result.BearishFg);
        result.BearishBg = XmlHelper.getColorAttribute(profile, "BEARISH_BG", result.BearishBg);
        result.NeutralFg = XmlHelper.getColorAttribute(profile, "NEUTRAL_FG", result.NeutralFg);
        result.NeutralBg = XmlHelper.getColorAttribute(profile, "NEUTRAL_BG", result.NeutralBg);
        return result;
    }

        /**
         * Compares all six pairs by getRGB, so two distinct Color objects with equal ARGB, alpha
         * included, match. other must be non-null with all six colors set.
         */
        public boolean Equals(AlertColors other) {
            return
                BullishFg.getRGB() == other.BullishFg.getRGB() &&
                BullishBg.getRGB() == other.BullishBg.getRGB() &&
                BearishFg.getRGB() == other.BearishFg.getRGB() &&
                BearishBg.getRGB() == other.BearishBg.getRGB() &&
                NeutralFg.getRGB() == other.NeutralFg.getRGB() &&
                NeutralBg.getRGB() == other.NeutralBg.getRGB();
        }
        @Override
        public int hashCode() {
            // Each color's ARGB is shifted by its slot (0 to 5 bits) before the XOR, so the same
            // color in several slots does not cancel out. For example, six black colors
            // (0xFF000000) give 0x15000000 rather than 0.
            return 
                BullishFg.getRGB() ^
                BullishBg.getRGB() << 1 ^
                BearishFg.getRGB() << 2 ^
                BearishBg.getRGB() << 3 ^
                NeutralFg.getRGB() << 4 ^
                NeutralBg.getRGB() << 5;
        }
}
