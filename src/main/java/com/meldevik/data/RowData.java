/*
 * Holds one row of key-value data in a mutable map, such as the attributes of one server XML
 * element, and reads values back as strings, doubles or ints by converting them with toString and
 * then parsing. Each typed getter returns null, or a caller-supplied default, when the key is
 * absent, holds null or does not parse. The recent flag is independent of the map.
 */
package com.meldevik.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RowData {
    private final HashMap<Object, Object> data = new HashMap<Object, Object>();

    /**
     * Returns the live map rather than a copy, so callers fill the row by putting into it
     * directly.
     */
    public HashMap<Object, Object> getData() {
        return data;
    }

    /**
     * Passes "" as the fallback, so an absent key or a null value yields an empty string.
     */
    public String getAsString(final Object stringKey) {
        return getAsString(stringKey, "");
    }
    /**
     * ifNotFound is used only when the key is absent or holds null. A present value is converted with toString.
     */
    public String getAsString(final Object stringKey, final String ifNotFound) {
        if (data.get(stringKey) != null) {
            return data.get(stringKey).toString();
        } else {
            return ifNotFound;
        }
    }
    /**
     * Parses the value's toString. For example, "3.5" gives 3.5, while "abc", an absent key or a
     * null value each give null.
     */
    public Double getAsDouble(final Object stringKey) {
        Double result = null;
        if (data.get(stringKey) != null)
            try {
                result = new Double (Double.parseDouble(data.get(stringKey).toString()));
            } catch (NumberFormatException e) {
                result = null;
            }
        return result;
    }

    public double getAsDouble(final Object stringKey, final double defaultValue) {
        final Double result = getAsDouble(stringKey);
        if (result == null)
            return defaultValue;
        return result;
    }

    /**
     * Integer.parseInt rejects "3.5" and out-of-range text such as "3000000000"; both become null
     * through the caught NumberFormatException.
     */
    public Integer getAsInt(final Object stringKey) {
        Integer result = null;
        if (data.get(stringKey) != null)
            try {
                result = new Integer (Integer.parseInt(data.get(stringKey).toString()));
            } catch (NumberFormatException e) {
                result = null;
            }
        return result;
    }

    public int getAsInt(final Object stringKey, final int defaultValue) {
        final Integer result = getAsInt(stringKey);
        if (result == null)
            return defaultValue;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder("RowData(");
        boolean first = true;
        Iterator<Map.Entry<Object, Object>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            if (first) {
                first = false;
            } else {
                result.append("; ");
            }
            final Map.Entry<Object, Object> kvp = it.next();
            // Non-String keys and values get their class name in brackets, so key Integer 5 with
            // value "x" prints as "RowData([java.lang.Integer]5 => x)".
            if (!(kvp.getKey() instanceof String)) {
                result.append('[');
                result.append(kvp.getKey().getClass().getName());
                result.append(']');
            }
            result.append(kvp.getKey().toString());
            result.append(" => ");
            if (null == kvp.getValue()) {
                result.append("null");
            } else {
                if (!(kvp.getValue() instanceof String)) {
                    result.append('[');
                    result.append(kvp.getValue().getClass().getName());
                    result.append(']');
                }
                result.append(kvp.getValue().toString());
            }
        }
        result.append(')');
        return result.toString();
    }

    /**
     * Nothing else in this class reads the recent flag.
     */
    private boolean recent = false;

    public void setRecent(boolean recent) {
        this.recent = recent;
    }

    public boolean isRecent() {
        return recent;
    }
}
