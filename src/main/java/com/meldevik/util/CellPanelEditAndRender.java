/*
 * Serves as both renderer and editor for the filter-text column, using two separate
 * TextBoxCellPanel instances so drawing other cells never disturbs the one being edited. Pressing
 * Enter in the editor's text field calls stopCellEditing, which notifies the registered listeners;
 * the table then reads getCellEditorValue and passes the text to the model. Both paths trim the
 * cell value and hide the text field for alerts without a filter description.
 */
package com.meldevik.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class CellPanelEditAndRender extends AbstractCellEditor implements TableCellEditor, TableCellRenderer
{

    private TextBoxCellPanel renderer = null;
    private TextBoxCellPanel editor = null;
    /**
     * Listeners are kept in this list rather than in AbstractCellEditor's own, because add and
     * remove are overridden to use it.
     */
    List IListeners = new ArrayList ();
    private ChangeEvent ev = new ChangeEvent (this);
    public CellPanelEditAndRender( int textBoxColumnSize )
    {
        renderer = new TextBoxCellPanel (textBoxColumnSize);
        editor = new TextBoxCellPanel (textBoxColumnSize);
        editor.getTextField().addActionListener ( new ActionListener () {

            public void actionPerformed ( ActionEvent e )
            {
                stopCellEditing ();
            }
        });
    }
 
    /*
     * Get the editor
     */
    public Component getTableCellEditorComponent ( JTable table, Object value, boolean isSelected, int row, int column )
    {
        showTextFieldFor ( editor, table, row, column );
        // value must be non-null; a null cell value throws here and in the renderer.
        editor.setText (value.toString ().trim () );
        return editor;
    }
   
        public Component getTableCellRendererComponent ( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            showTextFieldFor ( renderer, table, row, column );
            renderer.setText ( value.toString ().trim () );
            return renderer;
        }

    /**
     * In an AlertTabModel, column 3's text field is hidden when column 4, the alert's filter
     * description, is empty. The renderer's field is set for each drawn row, the editor's for the
     * edited row when editing starts.
     */
    private static void showTextFieldFor ( TextBoxCellPanel panel, JTable table, int row, int column )
    {
        if ( column == 3 )
        {
            TableModel m = table.getModel ();
            if( m instanceof AlertTabModel ) 
            {
                String val = ( ( AlertTabModel ) m ).getValueAt ( row, 4 ).toString ();
                panel.getTextField().setVisible ( !val.equals ("") ) ;
            }
        }
    }
    
    
     /*
      * Get the text entered into the textField
      */
    public Object getCellEditorValue ()
    {
        // Returns the text as typed, untrimmed.
        return editor.getText ();
    }
    
    /*
     * Always editable
     */
    public boolean isCellEditable ( EventObject ev )
    {
        // JTable still checks the model's isCellEditable first, so AlertTabModel decides which
        // cells get this editor.
        return true;
    }
    
    
      /*
       * Fired when text is entered
       */
    public boolean stopCellEditing ()
    {
        // Returns true every time, so no input is rejected.
        for ( int i = 0; i < IListeners.size (); i++ )
        {
            ( (CellEditorListener) IListeners.get (i) ).editingStopped (ev) ;
        }
        return true ;
    }
    
    
    public void addCellEditorListener ( CellEditorListener l )
    {
        IListeners.add (l);
    }
    
    public void removeCellEditorListener ( CellEditorListener l )
    {
        IListeners.remove (l);
    }

}
