/*
 * Collects the table dimensions, the header cell size, the label and molecule cell entries, and
 * the cell and font parameters, then renders them as newline-separated key=value text. The setters
 * and add methods only store values. The layout text is rebuilt from the stored state each time
 * getMViewParam is called, so they may be called in any order beforehand.
 */
package beldetia.marvin.beans;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Marvin structure table parameters.
 *
 *
************************************************/
@PublicAPI
public class MViewParams  {
    /**
     * Field separator used throughout the layout and param lines.
     */
    private String sep = ":";
    private int rowCount;
    private int colCount;
    private int visibleRows;
    private int w = 0;
    private int h = 0;
    /**
     * Filled from setHeaderCellSize's first and second arguments and written right after
     * "layout0=".
     */
    private int layoutHR;
    private int layoutHC;
    private String layout = null;
    private int fontSize = 0;
    private boolean bold;
    private boolean italics;
    private ArrayList<String> components = new ArrayList<String>();
    /**
     * Becomes true once setMoleculeCellSize or setLabelProperty is called, and gates the param0
     * line.
     */
    private boolean paramset = false;

    /**
        Default constructor.
    */
    public MViewParams() {
    }
    /**
        Returns parameter string for MViewPane parameter.
    */
    public String getMViewParam() {
        initLayout();
        // Example: rows 2, cols 3, visibleRows 2 and no components give
        // "rows=2\ncols=3\nvisibleRows=2\n\n", because the layout is empty.
        return "rows="+rowCount
            +"\ncols="+colCount
            +"\nvisibleRows="+visibleRows+"\n"
            +layout+"\n";
    }
    public void setRowCount(int i) {
        rowCount = i;
    }
    public void setColumnCount(int i) {
        colCount = i;
    }
    public void setVisibleRows(int i) {
        visibleRows = i;
    }
    public void setHeaderCellSize(int w, int h) {
        layoutHR = w;
        layoutHC = h;
    }
    public void addLabel(int row, int col, int w, int h) {
        // Example: addLabel(0, 1, 1, 1) appends "L:0:1:1:1".
        components.add("L"+sep+row+sep+col+sep+w+sep+h);
    }
    public void addMolecule(int row, int col, int w, int h) {
        components.add("M"+sep+row+sep+col+sep+w+sep+h);
    }
    public void addLabel(int row, int col, int w, int h,
        int a, int f, int wx, int wy) {
        String label = "L"+sep+row+sep+col+sep+w+sep+h;
        label += sep+getConstraints(a,f,wx,wy);
        components.add(label);
    }
    /**
     * Here the last two arguments come as wy then wx, but they are passed on as (wx, wy), so the
     * entry always lists weight-x before weight-y.
     */
    public void addMolecule(int row, int col, int w, int h,
        int a, int f, int wy, int wx) {
        String mol = "M"+sep+row+sep+col+sep+w+sep+h;
        mol += sep+getConstraints(a,f,wx,wy);
        components.add(mol);
     }
    public void setMoleculeCellSize(int w, int h) {
        this.w = w;
        this.h = h;
        paramset = true;
    }
    public void setLabelProperty(int size, boolean bold, boolean italics) {
        fontSize = size;
        this.bold = bold;
        this.italics = italics;
        paramset = true;
    }
    /**
     * Example: NORTHEAST, HORIZONTAL, 1, 0 gives "ne:h:1:0". CENTER or any other anchor gives "c",
     * and NONE or any other fill gives "n".
     */
    private String getConstraints(int a, int f, int wx, int wy) {
        String cc;
        switch(a) {
        case GridBagConstraints.NORTH:
            cc = "n";
            break;
        case GridBagConstraints.NORTHEAST:
            cc = "ne";
            break;
        case GridBagConstraints.EAST:
            cc = "e";
            break;
        case GridBagConstraints.SOUTHEAST:
            cc = "se";
            break;
        case GridBagConstraints.SOUTH:
            cc = "s";
            break;
        case GridBagConstraints.SOUTHWEST:
            cc = "sw";
            break;
        case GridBagConstraints.WEST:
            cc = "w";
            break;
        case GridBagConstraints.NORTHWEST:
            cc = "nw";
            break;
        default:
            cc = "c";
        }
        cc += sep;
        switch(f) {
        case GridBagConstraints.BOTH:
            cc += "b"; break;
        case GridBagConstraints.HORIZONTAL:
            cc += "h"; break;
        case GridBagConstraints.VERTICAL:
            cc += "v"; break;
        default:
            cc += "n";
        }
        cc += sep + wx + sep + wy;
        return cc;
    }
    private void initLayout() {
        // With no components, neither the layout0 nor the param0 line is written, even if paramset
        // is true.
        if (components.size() == 0) {
            layout = "";
            return;
        }
        // Example: header size 2,3 and one label gives "layout0=:2:3:L:0:1:1:1" followed by a
        // newline.
        layout = "layout0="+sep+layoutHR+sep+layoutHC;
        Iterator<String> it = components.iterator();
        while (it.hasNext())
            layout += sep+it.next();
        layout += "\n";
        if (paramset) {
            String param = "";
            // When both sizes are zero, the M entry is left out.
            if (w != 0 || h != 0)
                param = "param0="+sep+"M"+sep+w+sep+h;
            if (fontSize != 0) {
                // The "param0=:" prefix is used only when no M entry precedes; otherwise a
                // separator is used. Example: 100x80 cells and bold size 12 give
                // "param0=:M:100:80:L:12b".
                param += (param.equals("") ? "param0=" + sep : sep);
                param += "L"+sep+fontSize;
                param += bold ? "b" : "";
                param += italics ? "i" : "";
            }
            // If paramset is true but the cell sizes and font size are all zero, an empty line is
            // appended.
            layout += param+"\n";
        }
    }
}
