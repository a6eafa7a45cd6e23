/*
 * Holds the multipage layout of a document: on/off flag, grid of rows and columns, selected page,
 * page size, four margins and the grid's upper left corner. The constructor calls reset to fill in
 * the defaults, clone gives an independent copy, and writeExternal and readExternal store every
 * field in one fixed order that both must keep.
 */
package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Multipage settings of a document: a grid of pages of the same size, in molecule coordinates
 * (y points downwards, so the height and the top and bottom margins are negative). Pages are
 * numbered row by row from 0.
 */
@PublicAPI
public class PageSettings implements Externalizable, Cloneable {

    /**
     * With Externalizable the stream layout comes from writeExternal and readExternal, which also
     * need the public no-argument constructor.
     */
    private static final long serialVersionUID = 1L;

    /** Letter size paper in molecule coordinates (4.2 units per inch). */
    private static final double DEFAULT_WIDTH = 35.7;
    /**
     * 11 inches at 4.2 units per inch, negative because y points downwards; the width is 8.5 times
     * 4.2.
     */
    private static final double DEFAULT_HEIGHT = -46.2;
    /** One inch. */
    private static final double DEFAULT_MARGIN = 4.2;

    private boolean enabled;
    private int rowCount;
    private int columnCount;
    private int selectedPage;
    private double width;
    private double height;
    private double leftMargin;
    private double rightMargin;
    private double topMargin;
    private double bottomMargin;
    private DPoint3 upperLeftPoint;

    public PageSettings() {
        reset();
    }

    /**
     * Restores the defaults: multipage disabled, one Letter page with one inch margins.
     */
    public void reset() {
        enabled = false;
        rowCount = 1;
        columnCount = 1;
        selectedPage = 0;
        width = DEFAULT_WIDTH;
        height = DEFAULT_HEIGHT;
        leftMargin = DEFAULT_MARGIN;
        rightMargin = DEFAULT_MARGIN;
        // Top and bottom margins are negated to follow the downward y axis.
        topMargin = -DEFAULT_MARGIN;
        bottomMargin = -DEFAULT_MARGIN;
        // A fresh point on each reset, so no two instances share one.
        upperLeftPoint = new DPoint3();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return true if multipage presentation is on and there is at least one page
     */
    public boolean isMultiPageEnabled() {
        // The count setters store any int, so a zero or negative count turns multipage off even
        // while the flag is set.
        return enabled && rowCount > 0 && columnCount > 0;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int selectedPage) {
        // Stored as given; with pages numbered row by row, page 4 of a grid with three columns
        // lies in row 4/3 = 1, column 4%3 = 1.
        this.selectedPage = selectedPage;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(double leftMargin) {
        this.leftMargin = leftMargin;
    }

    public double getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(double rightMargin) {
        this.rightMargin = rightMargin;
    }

    public double getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(double topMargin) {
        this.topMargin = topMargin;
    }

    public double getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(double bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    /**
     * @return the upper left corner of the page grid; callers clone it before changing it
     */
    public DPoint3 getUpperLeftPoint() {
        // The stored point itself is returned, so changing it changes these settings.
        return upperLeftPoint;
    }

    @Override
    public Object clone() {
        try {
            PageSettings ps = (PageSettings) super.clone();
            // super.clone copies only the reference, so the point is cloned to keep the copy
            // independent.
            ps.upperLeftPoint = upperLeftPoint.clone();
            return ps;
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match the read order in readExternal.
        out.writeBoolean(enabled);
        out.writeInt(rowCount);
        out.writeInt(columnCount);
        out.writeInt(selectedPage);
        out.writeDouble(width);
        out.writeDouble(height);
        out.writeDouble(leftMargin);
        out.writeDouble(rightMargin);
        out.writeDouble(topMargin);
        out.writeDouble(bottomMargin);
        out.writeDouble(upperLeftPoint.x);
        out.writeDouble(upperLeftPoint.y);
        out.writeDouble(upperLeftPoint.z);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        enabled = in.readBoolean();
        rowCount = in.readInt();
        columnCount = in.readInt();
        selectedPage = in.readInt();
        width = in.readDouble();
        height = in.readDouble();
        leftMargin = in.readDouble();
        rightMargin = in.readDouble();
        topMargin = in.readDouble();
        bottomMargin = in.readDouble();
        // Java evaluates arguments left to right, so x, y and z are read in the order they were
        // written.
        upperLeftPoint = new DPoint3(in.readDouble(), in.readDouble(), in.readDouble());
    }
}
