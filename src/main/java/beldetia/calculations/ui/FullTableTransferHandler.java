/*
 * Lets a table be copied as a whole, whatever cells are selected. The clipboard gets the header
 * row and every data row as tab-separated lines, and copying is the only action offered.
 */
package beldetia.calculations.ui;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

public class FullTableTransferHandler extends TransferHandler {

    /**
     * Convert the table to a string.
     * 
     * {@inheritDoc}
     */
    protected Transferable createTransferable(JComponent c) {
        if (c instanceof JTable) {
        	JTable table = (JTable) c;
	        
	        // Convert to tab separated values.    
	    	StringBuffer plainBuf = new StringBuffer(); 
	        for (int col = 0; col < table.getColumnCount(); col++) {
	            Object obj = table.getColumnName(col);
	            String val = (obj == null) ? "" : obj.toString();
	            plainBuf.append(val).append('\t');
	        }
	        // Drops the trailing tab before ending the line; headers A, B and one row 1, 2 give
	        // "A\tB\n1\t2".
	        plainBuf.deleteCharAt(plainBuf.length()-1).append("\n");
	
	        for (int row = 0; row < table.getRowCount(); row++) {
	            for (int col = 0; col < table.getColumnCount(); col++) {
	                // Values are read in view order, as are the headers.
	                Object obj = table.getValueAt(row, col);
	                String val = (obj == null) ? "" : obj.toString();
	                plainBuf.append(val).append('\t');
	            }   
	            plainBuf.deleteCharAt(plainBuf.length()-1).append("\n");
	        }
	        // Removes the newline after the last row so the text has no trailing line break.
	        plainBuf.deleteCharAt(plainBuf.length()-1);
	        return new StringSelection(plainBuf.toString());
        }
    	// Any other component yields no transfer.
    	return null;
    }

    /**{@inheritDoc}	*/
    public int getSourceActions(JComponent c) {
        return COPY;
    }
}
