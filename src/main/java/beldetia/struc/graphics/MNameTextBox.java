/*
 * A read-only text box that builds its text from an ASCII name string through MTextDocumentUtil.
 * Its width is measured from the rendered sections and capped at a preferred width. Two flags,
 * autoResize and autoAlign, start true. Each is cleared automatically when a point edit or
 * transform moves the box, and both can also be read and written through the string attribute
 * interface. A long value named grinv is only stored, copied and serialized here, and it defaults
 * to -1.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.util.MTextDocumentUtil;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * A specialized MTextBox class for representing IUPAC names of complicated molecular structures. Its differences from
 * the plain MTextBox are:
 * <ul>
 * <li>automatic text realignment when the string is changed</li>
 * <li>automatic width resizing when the string is changed</li>
 * <li>ReadOnly</li>
 * </ul>
 * 
 */
public class MNameTextBox extends MTextBox {

    private static final long serialVersionUID = 6302424343157644471L;

    private transient long grinv = -1;
    private transient boolean autoResize = true;
    private transient boolean autoAlign = true;
    /**
     * Upper limit on the width from calcWidth, and also the width returned when no Graphics2D is
     * available.
     */
    private transient double preferredWidth = 10;


    protected MNameTextBox(final MNameTextBox other) {
        super(other);

        this.grinv = other.grinv;
        this.autoResize = other.autoResize;
        this.autoAlign = other.autoAlign;
        this.preferredWidth = other.preferredWidth;
    }

    public MNameTextBox() {
        grinv = -1;
    }

    @Override
    public MNameTextBox clone() {
        final MNameTextBox clone = (MNameTextBox)super.clone();

        clone.grinv = this.grinv;
        clone.autoResize = this.autoResize;
        clone.autoAlign = this.autoAlign;
        clone.preferredWidth = this.preferredWidth;

        return clone;
    }

    /**
     * IUPAC name textboxes do not allow modification of structure data by calling setText etc.
     */
    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Calculates box max length by accumulating the length of text blocks.
     */
    public double calcWidth(final Graphics2D g) {
        if (g == null) {
            return preferredWidth;
        }
        double w = 0.4;
        // The width starts at 0.4 and adds each section's string width divided by
        // getFontScale()*1.54. With scale 1 and sections 15.4 and 7.7 wide, w = 0.4+10+5 = 15.4,
        // which exceeds the default cap of 10, so 10 is returned.
        MTextDocument text = getTextDocument();
        for (int i = 0; i < text.getSectionCount(); ++i) {
            MTextDocument.Section s = text.getSection(i);
            FontMetrics fm = s.getFontMetrics(g, text.getDefaultFont());
            // calibration constant
            w += fm.getStringBounds(s.getString(), g).getWidth() / (getFontScale() * 1.54);
        }
        if (w < preferredWidth) {
            return w;
        } else {
            return preferredWidth;
        }
    }

    @Override
    public void setCurrentWidth(final double v) {
        // The stored width is 5% larger than requested; for example, 10 becomes 10.5.
        currentWidth = v * 1.05;
    }

    @Override
    public void setAutoHeight(final boolean v) {
        autoHeight = v;
    }

    /**
     * Sets string in the text object.
     */
    @Override
    public void setText(final String s) {
        final MTextDocument text = getTextDocument();

        // The text goes through MTextDocumentUtil.addAsciiNameTerm into the existing document, not
        // through the superclass setText.
        MTextDocumentUtil.addAsciiNameTerm(s, text);
    }

    public long getGrinv() {
        return grinv;
    }

    public void setGrinv(final long grinv) {
        this.grinv = grinv;
    }

    public boolean isAutoResize() {
        return autoResize;
    }

    public void setAutoResize(final boolean autoResize) {
        this.autoResize = autoResize;
    }

    public boolean isAutoAlign() {
        return autoAlign;
    }

    public void setAutoAlign(final boolean autoAlign) {
        this.autoAlign = autoAlign;
    }

    public double getPreferredWidth() {
        return preferredWidth;
    }

    public void setPreferredWidth(final double preferredWidth) {
        this.preferredWidth = preferredWidth;
    }

    @Override
    public void transform(final CTransform3D src1, final int action, final CTransform3D trot) {
        // The first point's location is taken before the transform. If the transform moves it,
        // autoAlign is cleared and stays off until it is set again explicitly.
        DPoint3 ref = null;
        if (autoAlign && getPointCount() > 0) {
            ref = getPoint(0).getLocation();
        }

        super.transform(src1, action, trot);

        if (autoAlign && getPointCount() > 0) {
            if (ref != null && !ref.equals(getPoint(0).getLocation())) {
                autoAlign = false;
            }
        }
    }

    /**
     * Turns off automatic resizing if the points are moved.
     */
    @Override
    public void setPoints(final MPoint[] pts) {
        // Snapshot of the points before replacement. After super.setPoints, any point whose
        // location differs from the snapshot at the same index turns autoResize off.
        MPoint[] ref = null;
        if (autoResize) {
            ref = getPoints();
        }
        super.setPoints(pts);

        if (autoResize) {
            for (int i = getPointCount() - 1; i >= 0; --i) {
                if (ref != null && !ref[i].getLocation().equals(getPoint(i).getLocation())) {
                    autoResize = false;
                }
            }
        }
    }

    /**
     * Adds name textbox attribute keys to the list
     */
    @Override
    public void addAttributeKeys(final List<String> a) {
        super.addAttributeKeys(a);
        a.add("autoResize");
        a.add("autoAlign");
        a.add("preferredWidth");
    }

    /**
     * Gets name textbox attribute.
     */
    @Override
    public String getAttribute(final String key) {
        // check basic attribute
        final String basic = super.getAttribute(key);
        // Superclass attributes are checked first, so a key the superclass answers is never looked
        // up locally. Local keys are matched ignoring case.
        if (basic != null) {
            return basic;
        }

        // check local ones
        if (key.equalsIgnoreCase("autoResize")) {
            return autoResize ? "true" : "false";
        } else if (key.equalsIgnoreCase("autoAlign")) {
            return autoAlign ? "true" : "false";
        } else if (key.equalsIgnoreCase("preferredWidth")) {
            return String.valueOf(preferredWidth);
        }

        // nothing found
        return null;
    }

    /**
     * Sets name textbox attribute.
     */
    @Override
    public void setAttribute(final String key, final String val) {
        // Boolean attributes accept only "true" or "false", ignoring case, and anything else
        // throws IllegalArgumentException. preferredWidth goes through Double.valueOf, so
        // non-numeric text throws NumberFormatException. Unrecognized keys are passed to the
        // superclass.
        if (key.equalsIgnoreCase("autoResize")) {
            if (val.equalsIgnoreCase("true")) {
                autoResize = true;
            } else if (val.equalsIgnoreCase("false")) {
                autoResize = false;
            } else
                throw new IllegalArgumentException("invalid autoResize attribute " + val);

        } else if (key.equalsIgnoreCase("autoAlign")) {
            if (val.equalsIgnoreCase("true")) {
                autoAlign = true;
            } else if (val.equalsIgnoreCase("false")) {
                autoAlign = false;
            } else {
                throw new IllegalArgumentException("invalid autoAlign attribute " + val);
            }
        } else if (key.equalsIgnoreCase("preferredWidth")) {
            preferredWidth = Double.valueOf(val).doubleValue();

        } else {
            super.setAttribute(key, val);
        }
    }

    /**
     * Opening brackets are returned here; getBreakingChars returns whitespace, dash, closing
     * brackets and comma.
     */
    @Override
    public String getPreBreakingChars() {
        return "[{(";
    }

    @Override
    public String getBreakingChars() {
        return " \t-]}),";
    }

    /**
     * Serialize this object.
     */
    private void writeObject(final ObjectOutputStream oos) throws IOException {
        // write serial version 1 byte
        oos.writeByte(0);

        // Fields follow the version byte in a fixed order (grinv, autoResize, autoAlign,
        // preferredWidth) that readObject must mirror.
        oos.writeLong(grinv);
        oos.writeBoolean(autoResize);
        oos.writeBoolean(autoAlign);
        oos.writeDouble(preferredWidth);
    }

    /**
     * Deserialize this object.
     */
    private void readObject(final ObjectInputStream ois) throws ClassNotFoundException, IOException {

        // read the serial version
        final int version = ois.readByte();
        // Only version 0 is accepted; a higher byte rejects the stream before any field is read.
        if (version > 0) {
            throw new IOException("Cannot deserialize text object " + "with future version (" + version + ")");
        }

        grinv = ois.readLong();
        autoResize = ois.readBoolean();
        autoAlign = ois.readBoolean();
        preferredWidth = ois.readDouble();
    }

}
