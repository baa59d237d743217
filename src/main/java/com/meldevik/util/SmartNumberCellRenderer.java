/*
 * Right-aligned cell renderer that parses each value's text as a double and shows it with the
 * given DecimalFormat pattern. For example, "#,###.00" shows 1234.5 as "1,234.50". A null or
 * unparseable value shows empty text.
 */
package com.meldevik.util;

import java.text.DecimalFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class SmartNumberCellRenderer extends DefaultTableCellRenderer  {

    DecimalFormat formatter;
    private String format = "#,###.00";

    public SmartNumberCellRenderer (String format)
    {
        super();
        this.format = format;
        this.setHorizontalAlignment(SwingConstants.RIGHT);
        formatter = new DecimalFormat(this.format);
    }


    public void setValue(Object value)
    {
        try
        {
            Double asDouble = Double.parseDouble(value.toString());
            String formattedValue = formatter.format(asDouble);
            setText(formattedValue);
        }
        catch(Throwable e)
        {
            e.toString();
            setText("");
        }

    }

}
