package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * A data Sgroup: a named data field (possibly of several lines) belonging to a set of atoms.
 * <p/>
 * The label of the data can be placed either in absolute coordinates, or relative to the
 * "placement origin" (the geometric middle of the atoms, or a point next to the first bracket).
 */
@PublicAPI
public class DataSgroup extends Sgroup {

    private static final long serialVersionUID = -3132191586564122343L;

    /**
     * Indexes of this array are the context ids; getContextId and setContext(int) both depend on
     * this order, so entries must not be reordered.
     */
    private static final String[] CONTEXTS = {
            "Atom", "Bond", "Single Bond", "Double Bond", "Fragment", "Group (Selection)"
    };
    
    public static final int DT_UNSPEC = 0;
    public static final int DT_FORMATTED = 1;
    public static final int DT_NUMERIC = 2;
    public static final int DT_TEXT = 3;
    public static final int DT_URL = 4;
    /**
     * Value of displayedLines that hides the brackets; hasBrackets returns false only for it.
     */
    public static final int HIDDEN = -2;
    
    /**
     * The transient fields are written by hand in writeObject and read back in readObject in the
     * same order.
     */
    private transient String fieldName;
    private transient int fieldType;
    private transient String units;
    private transient String queryCode;
    private transient String queryOp;
    private transient boolean dataDetached;
    private transient boolean unitDisplayed;
    private transient int displayedChars;
    private transient int displayedLines;
    private transient char tag;
    private transient int pos;
    private transient Vector<String> dataLines;
    private transient String context;
    /**
     * Reused buffer for getLineOnScreen, so each call overwrites the text built by the previous
     * one.
     */
    private StringBuffer sb;
    /**
     * Not transient, so default serialization also writes it; readObject afterwards reapplies the
     * placement mode and coordinates.
     */
    private AbstractPosition labelPosition;

    /** New, empty data Sgroup */
    public DataSgroup(Molecule parent) {
        super(parent, 10);
        fieldName = "";
        fieldType = 0;
        // A new group starts detached, with its label placed in absolute coordinates.
        dataDetached = true;
        unitDisplayed = false;
        tag = ' ';
        dataLines = new Vector<String>();
        labelPosition = new AbsolutePosition(this);
    }

    /** Clone of a data Sgroup. */
    public DataSgroup(DataSgroup sg, Molecule mol, Sgroup psg, int[] atomIndexMap) {
        super(sg, mol, psg, atomIndexMap);
        
        fieldName = sg.fieldName;
        fieldType = sg.fieldType;
        units = sg.units;
        queryCode = sg.queryCode;
        queryOp = sg.queryOp;
        // The position is copied against the clone, so a relative position is measured from the
        // clone's own placement origin.
        labelPosition = sg.labelPosition.copy(this);
        dataDetached = sg.dataDetached;
        unitDisplayed = sg.unitDisplayed;
        displayedChars = sg.displayedChars;
        displayedLines = sg.displayedLines;
        tag = sg.tag;
        pos = sg.pos;
        // New vector, so editing the clone's lines does not change the source group.
        dataLines = new Vector<String>(sg.dataLines);
        context = sg.context;
    }
    
    public DataSgroup(DataSgroup sg, Molecule mol, Sgroup psg) {
		this(sg, mol, psg, null);
	}

    @Override
    protected Sgroup cloneSgroup(Molecule mol, Sgroup psg, int[] atomIndexMap) {
        return new DataSgroup(this, mol, psg, atomIndexMap);
    }
    
    /**
     * @return Data Sgroup context
     * @see #getContextId()
     */
    public String getContext() {
        return context;
    }
    
    public void setContext(String context) {
        this.context = context;
        setContextDependentDetachMode();
    }

    /**
     * Returns the id of this Sgroups context.
     * The available contexts are:
     * <ul>
     * <li>0: atom</li>
     * <li>1: bond</li>
     * <li>2: single bond</li>
     * <li>3: double bond</li>
     * <li>4: fragment</li>
     * <li>5: group (selection)</li>
     * </ul>
     * @return the context id, or -1 if the context is not one of the above
     */
    public int getContextId() {
        // Matching is exact and case-sensitive; null or any other string gives -1.
        return Arrays.asList(CONTEXTS).indexOf(context);
    }

    /**
     * Sets the context.
     * @param id the context id (see {@link #getContextId()} method for details)
     */
    public void setContext(int id) {
        // An id outside 0..5 throws ArrayIndexOutOfBoundsException before the context is changed.
        context = CONTEXTS[id];
        setContextDependentDetachMode();
    }

    private void setContextDependentDetachMode() {
        // Every context except "Atom", including null, turns detached mode on; setting "Atom"
        // leaves the current mode as it is.
        if(!"Atom".equals(context)){
            // Detach mode forced on.
            // Non-attached mode could be allowed on atom-context Data Sgroup if context not changed.
            setDataDetached(true);
        }
    }
    
    /** Get field name */
    public String getFieldName() {
        return fieldName;
    }

    /** Set field name */
    public void setFieldName(String nameP) {
        fieldName = nameP;
    }

    public int getFieldType() {
        return fieldType;
    }

    /**
     * Set the field type.
     * @param typeP the field type. See DT_* constants for possible values.
     */
    public void setFieldType(int typeP) {
        fieldType = typeP;
    }

    public void setFieldType(String ft) {
        if (ft != null) {
            if (ft.equals("F")) {
                setFieldType(DT_FORMATTED);
            } else if (ft.equals("T")) {
                setFieldType(DT_TEXT);
            } else if (ft.equals("N")) {
                setFieldType(DT_NUMERIC);
            } else if (ft.equals("U")) {
                setFieldType(DT_URL);
            }
        }
    }

    /** Get units */
    public String getUnits() {
        return units;
    }

    /** Set units */
    public void setUnits(String unitsP) {
        units = unitsP;
    }

    /** Get query code */
    public String getQueryCode() {
        return queryCode;
    }

    /** Set query code */
    public void setQueryCode(String queryCodeP) {
        queryCode = queryCodeP;
    }

    /** Get query operator */
    public String getQueryOp() {
        return queryOp;
    }

    /** Set query operator */
    public void setQueryOp(String queryOpP) {
        queryOp = queryOpP;
    }

    public double getX() {
        return labelPosition.x;
    }

    public void setX(double x) {
        labelPosition.x = x;
    }

    public double getY() {
        return labelPosition.y;
    }

    public void setY(double y) {
        labelPosition.y = y;
    }

    /**
     * Sets the absolute x,y coordinates of this data Sgroup's label.
     * If the data Sgroup is in attached mode, it is forced into detached mode.
     */
    public void setAbsoluteXY(DPoint3 p) {
        setAbsoluteXY(p.x, p.y);
    }

    /**
     * Sets the absolute x,y coordinates of this data Sgroup's label.
     * If the data Sgroup is in attached mode, it is forced into detached mode.
     */
    public void setAbsoluteXY(double x, double y) {
        // Any explicit absolute placement forces detached mode, even if the label is stored
        // relative to the origin.
        dataDetached = true;
        labelPosition.setXY(x, y);
    }

    /**
     * Retrieves the absolute x,y coordinates of this data Sgroup's label, i.e. its position
     * in the coordinate system of the molecule.
     */
    public DPoint3 getAbsoluteXY() {
        return labelPosition.getAbsoluteXY();
    }

    /**
     * The position of the data Sgroup's placement origin is the reference point for translating the
     * relative position of the Data Sgroup to/from an absolute position in the coordinate system of the Molecule.
     */
    public void getPlacementOrigin(DPoint3 p) {
        p.set(labelPosition.getPlacementOrigin());
    }

    /** Returns the geometric center of the involved atoms. */
    public void getObjectsMiddle(DPoint3 p) {
        // With no atoms the result stays at (0, 0); z is always 0 because only x and y are
        // averaged.
        p.z = p.y = p.x = 0.0;
        int nAtoms = getAtomCount();
        for (int i = 0; i < nAtoms; ++i) {
            MolAtom ma = getAtom(i);
            p.x += ma.getX();
            p.y += ma.getY();
        }
        if (nAtoms != 0) {
            p.x /= nAtoms;
            p.y /= nAtoms;
        }
    }


    /**
     * Returns attached/detached state.
     * @return true if detached, false if attached.
     */
    public boolean isDataDetached() {
        return dataDetached;
    }

    public void setDataDetached(boolean b) {
        dataDetached = b;
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public void setUnitDisplayed(boolean b) {
        unitDisplayed = b;
    }

    public boolean isAbsolutePlacement() {
        return labelPosition.isAbsolute();
    }

    public void setAbsolutePlacement(boolean isAbsolute) {
        // Guards the call from readObject, where the field may not be set yet.
        if (labelPosition == null) {
            labelPosition = new AbsolutePosition(this);
        }
        if (isAbsolute == labelPosition.isAbsolute()) {
            return;
        }
        convertPosition(isAbsolute);
    }

    /**
     * @param isAbsolute whether to convert to absolute coordinates
     */
    private void convertPosition(boolean isAbsolute) {
        // The old absolute point is taken before the swap and reapplied, so the label keeps its
        // place on screen and only its stored form changes.
        DPoint3 oldAbs = labelPosition.getAbsoluteXY();
        labelPosition = isAbsolute ? new AbsolutePosition(this) : new RelativePosition(this);
        labelPosition.setXY(oldAbs.x, oldAbs.y);
    }

    public int getDisplayedChars() {
        return displayedChars;
    }

    public void setDisplayedChars(int chars) {
        displayedChars = chars;
    }

    public int getDisplayedLines() {
        return displayedLines;
    }

    public void setDisplayedLines(int lines) {
        displayedLines = lines;
    }

    public char getTag() {
        return tag;
    }

    public void setTag(char c) {
        tag = c;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int p) {
        pos = p;
    }
    
    /**
    * Get all data.
    * @return All of the data. Lines are separated with newline.
    */
    public String getData() {
        return glueData(dataLines);
    }

    private String glueData(Vector<String> lines) {
       // An empty list gives "" and a single line is returned without copying.
       if (lines.size() == 0) return "";
       if (lines.size() == 1) return lines.elementAt(0);
       StringBuilder builder = new StringBuilder(lines.size() * 50);
       for (int i = 0; i < lines.size(); i++) {
           String s = lines.elementAt(i);
           builder.append(s);
           builder.append('\n');
       }
       // Drops only the last separator; for lines "a","b" this gives "a\nb".
       builder.setLength(builder.length() - 1); // remove '\n'
       return builder.toString();
    }

    /** Set all data. 
     * @param s Lines are separated with newline. */
    public void setData(String s) {
        parseLines( s );
    }

    /** Splits the data into lines.
     * @param s Lines are separated with newline. */
    private void parseLines( String s ){
        if(dataLines == null)
            dataLines = new Vector<String>();
        dataLines.removeAllElements();
        int bol = 0;
        // Every newline starts a new line, so "a\n" gives two lines, "a" and "", and "" gives one
        // empty line. A null argument throws NullPointerException.
        int eol = s.indexOf('\n', bol);
        while (eol != -1) {
            dataLines.addElement(s.substring(bol, eol));
            bol = eol + 1;
            eol = s.indexOf('\n', bol);
        }
        eol = s.length();
        dataLines.addElement(s.substring(bol, eol));
    }
    
    public int getDataLineCount() {
        return dataLines.size();
    }

    public String getDataLine(int i) {
        return dataLines.elementAt(i);
    }

    public void setDataLine(int i, String line) {
        dataLines.setElementAt(line, i);
    }

    /** Add a single line. */
    public void addDataLine(String line) {
        dataLines.addElement(line);
    }

    public String getLineOnScreen( int i ){
        if(sb == null){
            sb = new StringBuffer(300);
        }
        int lineCount = getDataLineCount();
        int displayedLinesNum = getDisplayedLines();
        boolean needDots = false;
        sb.setLength(0);
        // An index past the end gives an empty string instead of an exception.
        if(getDataLineCount() <= i)
            return sb.toString();

        sb.append(getDataLine(i));

        // A displayedLines of 0 means no limit; with a limit of 2 and 5 lines, line 1 gets the
        // trailing dots.
        if(displayedLinesNum != 0 && lineCount > displayedLinesNum){
            lineCount = displayedLinesNum;
            needDots = true;
        }

        boolean hasDots = false;
        // Truncation of the line happens before the prefix and units are added, so the tag,
        // operator and units are not counted against displayedChars. With displayedChars 3,
        // "abcdef" becomes "abc...".
        if(getDisplayedChars() != 0 && sb.length() > getDisplayedChars()){
            sb.setLength( Math.max(0, getDisplayedChars() ) );
            sb.append("...");
            hasDots = true;
        }

        if(i == 0){
            char t = getTag();
            if(t != ' '){
                // Insertion at 0 goes in reverse order; with tag 'T' and operator ">" the line
                // reads "> T=value".
                sb.insert(0, '=');
                sb.insert(0, t);
            }
            
            String op = getQueryOp();
            if(op != null && ! op.isEmpty()){
                sb.insert(0, ' ');
                sb.insert(0, op );
            }

            String u = getUnits();
            if(isUnitDisplayed() && u != null && ! u.isEmpty()){
                sb.append(' ');
                sb.append(u);
            }
        }

        if(i == lineCount - 1 && needDots ){
            // Adds no second set of dots when the line was already truncated.
            if(! hasDots)
                sb.append("...");
        }
        
        return sb.toString();
    }

    @Override
    public boolean hasBrackets() {
        return displayedLines != HIDDEN;
    }
    
    @Override
    public String getSubscript() {
        String dataLabel;
        if (dataLines.size() == 0) {
            dataLabel = "n/a";
        } else if (dataLines.size() == 1) {
            dataLabel = dataLines.elementAt(0);
        } else {
            // Only the first line is shown; the dots mark that more lines follow.
            dataLabel = dataLines.elementAt(0) + "...";
        }
        if (queryOp != null) {
            return fieldName + " " + queryOp + " " + dataLabel;
        } else {
            return fieldName + " = " + dataLabel;
        }
    }

    @Override
    protected void transformByParent(CTransform3D t, boolean incg) {
            // Only absolute positions move with the parent; relative ones follow the atoms through
            // the origin.
            labelPosition.transformByParent(t);
    }

    private void writeObject( java.io.ObjectOutputStream oos )
        throws java.io.IOException {
        
        // Format version; the order of writes must match readObject exactly.
        oos.writeByte(1);
        oos.writeBoolean(labelPosition.isAbsolute());
        oos.writeObject(getData());
        oos.writeBoolean(dataDetached);
        oos.writeInt(displayedChars);
        oos.writeInt(displayedLines);
        oos.writeObject(fieldName);
        oos.writeInt(fieldType);
        oos.writeInt(pos);
        oos.writeObject(queryCode);
        oos.writeObject(queryOp);
        oos.writeChar(tag);
        oos.writeBoolean(unitDisplayed);
        oos.writeObject(units);
        oos.writeDouble(labelPosition.x);
        oos.writeDouble(labelPosition.y);
        oos.writeObject(context);
    }

    private void readObject( ObjectInputStream ois )
        throws ClassNotFoundException, IOException {
        
        int version = ois.readByte();
        if( version > 1 ){
            throw new IOException( "Cannot deserialize data Sgroup with " +
                                   "future version ("+version+")" );
        }
        
        // Placement mode is restored first, so the x and y read below are stored in the correct
        // representation.
        setAbsolutePlacement( ois.readBoolean() );
        setData( (String)ois.readObject() );
        dataDetached = ois.readBoolean();
        displayedChars = ois.readInt();
        displayedLines = ois.readInt();
        fieldName = (String)ois.readObject();
        fieldType = ois.readInt();
        pos = ois.readInt();
        queryCode = (String)ois.readObject();
        queryOp = (String)ois.readObject();
        tag = ois.readChar();
        unitDisplayed = ois.readBoolean();
        units = (String)ois.readObject();
        labelPosition.x = ois.readDouble();
        labelPosition.y = ois.readDouble();
        // Always true after the version check above; version 0 streams without a context could not
        // be told apart here.
        if( version >= 1 ){
            context = (String)ois.readObject();
        }
    }

    
    
    /**
     * A label position; x and y are absolute coordinates or offsets from the placement origin,
     * depending on the subclass.
     */
    abstract static class AbstractPosition {
        protected DataSgroup dataSgroup;

        double x, y;

        AbstractPosition(DataSgroup dataSgroup){
            this.dataSgroup = dataSgroup;
        }
        
        /**
         * setXY is abstract, so a relative position computes its offset from the group's current
         * origin.
         */
        AbstractPosition(DataSgroup dataSgroup, DPoint3 abs) {
            this( dataSgroup );
            setXY(abs.x, abs.y);
        }

        abstract DPoint3 getPlacementOrigin();

        abstract void setXY(double x, double y);

        final void setX(double x) {
            this.x = x;
        }

        final void setY(double y) {
            this.y = y;
        }

        abstract DPoint3 getAbsoluteXY();

        abstract boolean isAbsolute();
        
        abstract void transformByParent( CTransform3D t );

        abstract AbstractPosition copy(DataSgroup dataSgroup);
    }

    static class AbsolutePosition extends AbstractPosition {
        
        AbsolutePosition(DataSgroup dataSgroup){
            super(dataSgroup);
        }
        
        @Override
        DPoint3 getAbsoluteXY() {
            return new DPoint3(x, y, 0.0);
        }

        @Override
        public DPoint3 getPlacementOrigin() {
            // The origin of absolute placement is (0, 0, 0), so the offset is the same as the
            // position.
            return new DPoint3();
        }

        @Override
        public void setXY(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        boolean isAbsolute() {
            return true;
        }

        @Override
        void transformByParent(CTransform3D t) {
            DPoint3 p = new DPoint3();
            p.x = dataSgroup.getX();
            p.y = dataSgroup.getY();
            p.z = 0.0;
            
            t.transform( p);

            setX(p.x);
            setY(p.y);
            
        }

        @Override
        AbsolutePosition copy(DataSgroup dataSgroup) {
            AbsolutePosition pos = new AbsolutePosition(dataSgroup);
            DPoint3 p = getAbsoluteXY();
            pos.setXY(p.x, p.y);
            return pos;
        }
    }

    static class RelativePosition extends AbstractPosition {

        RelativePosition(DataSgroup dataSgroup) {
            super(dataSgroup);
        }

        @Override
        DPoint3 getAbsoluteXY() {
            // Returns a new point each time, so callers may change it freely.
            DPoint3 p = getPlacementOrigin();
            p.x += x;
            p.y += y;
            return p;
        }

        @Override
        public DPoint3 getPlacementOrigin() {
            DPoint3 p = new DPoint3();
            if (dataSgroup.getAtomCount() != 0) {
                dataSgroup.getObjectsMiddle(p);
            } else {
                // without atoms, the origin is next to the first bracket of the parent (or this) Sgroup
            	Sgroup sgroup = dataSgroup.getParentSgroup() != null ? dataSgroup.getParentSgroup(): 
            		dataSgroup;
                if (sgroup.getBracketCount() != 0) {
                    DPoint3 newp = sgroup.getBrackets().get(0).getPoint(1).getLocation();
                    // Fixed offset from the bracket's second point; a bracket at (1, 1) gives an
                    // origin of (1.154, 0.692).
                    p.x = newp.x + 0.154; 
                    p.y = newp.y - 0.308;
                    p.z = newp.z;                          
                } // else the origin stays at (0, 0)
            }
            return p;
        }

        @Override
        public void setXY(double x, double y) {
            // The offset depends on the atom positions at this moment; moving the atoms later
            // moves the label with them.
            DPoint3 origin = getPlacementOrigin();
            this.x = x - origin.x;
            this.y = y - origin.y;
        }

        @Override
        boolean isAbsolute() {
            return false;
        }

        @Override
        void transformByParent(CTransform3D t) {
        }

        @Override
        RelativePosition copy(DataSgroup dataSgroup) {
            RelativePosition pos = new RelativePosition(dataSgroup);
            DPoint3 p = getAbsoluteXY();
            pos.setXY(p.x, p.y);
            return pos;
        }
    }
}
