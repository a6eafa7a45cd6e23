package beldetia.marvin.beans;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.action.CommonActions;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.AbstractSelectSM;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.LassoSelectSM;
import beldetia.marvin.sketch.tool.RectangleSelectSM;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.util.GUIContracter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MIntegerProp;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * Bean encapsulating a drawing component and providing methods to draw molecules.
 * 
 */
@PublicAPI
public class MSketchPane extends MarvinPane {

    private static final long serialVersionUID = 602496692422927170L;

    /**
     * Sketching mode constant for selecting only.
     * @see #setSketchMode
     */
    public static final int SM_SELECT = 0;

    /**
     * Sketching mode constant for deleting atoms, bonds.
     * @see #setSketchMode
     */
    public static final int SM_DELETE = 1;

    /**
     * Sketching mode constant for adding atoms.
     * @see #setSketchMode
     */
    public static final int SM_ATOM = 2;

    /**
     * Sketching mode constant for adding bonds.
     * @see #setSketchMode
     */
    public static final int SM_BOND = 3;

    /**
     * Sketching mode constant for free-hand selecting.
     * @see #setSketchMode
     */
    public static final int SM_SELECT_LASSO = 4;

    /**
     * Sketching mask. Masks out sketching mode from sketching state variable
     * @see #setSketchMode
     * @see #getSketchMode
     */
    public static final int SM_MASK = 0xff;

    /**
     * shift value for flags in sketching state variable.
     * @see #setSketchMode
     * @see #getSketchMode
     */
    public static final int SM_FLAGS_OFF = 8;

    private CommonActions commonActions;

    /**
     * Initializes resources.
     */
    static {
        readResources(MSketchPane.class, "MSketchPane.properties");
    }

    /**
     * Constructs a Chemical Sketcher component.
     */
    public MSketchPane() {
        this(null, true);
    }

    /**
     * Constructs a Chemical Sketcher component.
     * @param settings User settings common for other components as well.
     */
    public MSketchPane(UserSettings settings) {
        this(settings, true);
    }

    /**
     * Constructs a Chemical Sketcher component.
     * @param settings User settings common for other components as well.
     * @param loadtmpl Whether to load the "beldetia/marvin/gui/properties/.marvin file".
     */
    public MSketchPane(UserSettings settings, boolean loadtmpl) {
        this(settings, loadtmpl, null);
    }
    
    public MSketchPane(UserSettings settings, boolean loadtmpl, JComponent parent) {
    	// The constructor checks the license before building the panel, so an unlicensed call
    	// fails before any component is created.
    	LicenseHandler.getInstance().checkLicense("Marvin Beans");
        // molPanel is assigned inside the init call so init already sees the panel that is being
        // installed.
        init(molPanel = new SketchPanel(parent, 2, this, settings), loadtmpl);
        molPanel.addPropertyChangeListener(this);
        // Autoscale is off by default for the sketcher; callers must enable it with setAutoScale.
        molPanel.setAutoScale(false);
    }

    /**
     * Get the drawing component.
     * @return the drawing component used by this chemical sketcher.
     */
    public JComponent getCanvasComponent() {
        return getSketchPanel().getCanvas();
    }
    
    /**
     * Whether the sketching canvas should automatically scale to fit all visible items into bounding rectangle.
     * @param as true to set autoscale true; false to set autoscale false
     */
    public void setAutoScale(boolean as) {
        molPanel.setAutoScale(as);
    }

    /**
     * Answers whether autoscale is enabled.
     */
    public boolean getAutoScale() {
        return molPanel.getAutoScale();
    }

    /**
     * Reacts on a property change.
     * Overriden for disposing the surrounding window of MSketchPane.
     * @param ev the event event
     **/
    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        super.propertyChange(ev);
        String name = ev.getPropertyName();
        Object value = ev.getNewValue();
        // Only the transition of "winmode" to FALSE closes the hosting window; every other
        // property change is handled by the superclass alone.
        if (name.equals("winmode") && value.equals(Boolean.FALSE)) {
            closeWindows();
            Container p = this;
            // Walks up the parent chain until it finds the first Window or JInternalFrame and
            // hides and disposes it. If neither is found before the root, nothing is closed.
            do {
                if ((p = p.getParent()) == null) {
                    return;
                }
                if (p instanceof Window) {
                    Window w = (Window)p;
                    w.setVisible(false);
                    w.dispose();
                    return;
                }
            } while (!(p instanceof JInternalFrame));
            JInternalFrame f = (JInternalFrame)p;
            f.setVisible(false);
            f.dispose();
        }
    }

    /**
     * Add a Bean listener. The property name is ignored, the listener
     * is registered for all properties.
     *
     * @see java.beans.PropertyChangeEvent
     * @see java.beans.PropertyChangeListener
     * @see java.beans.PropertyDescriptor
     * @param propertyName the name of the property (ignored)
     * @param listener the listener on the prperty
     */
    @Override
    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        // The property name is dropped, so the listener receives every property change rather than
        // only the named one.
        super.addPropertyChangeListener(listener);
    }

    /**
     * Return the molecule that is out by the cavas component.
     * @return Molecule the molecules on the drawing canvas.
     */
    public Molecule getMol() {
        // The panel's molecule is not handed out directly; a clone is returned so callers cannot
        // change the canvas content behind the editor's back.
        Molecule m = getSketchPanel().getMol();
        if (m != null) {
       		MDocument doc = m.getDocument();
       		// When a document exists its main molecule is cloned, which keeps document-level data;
       		// a bare molecule is cloned on its own.
       		m = doc != null ? doc.cloneMainMolecule() : m.clone();
        	// The clone is marked expanded before it is returned, so contracted groups appear
        	// expanded in the result.
        	GUIContracter.setExpanded(m);
        }
        return m;
    }

    /**
     * Return the molecule in string representation
     * @param fmt the format, as a MolExporter type
     * @return the molecules on the drawing canvas.
     */
    public String getMol(String fmt) {
        try {
            return MolExporter.exportToFormat(getMol(), fmt);
        } catch (IOException e) {
            // IOException is rethrown as unchecked IllegalArgumentException, which is also what an
            // unknown format leads to.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Sets molecule to the drawing canvas.
     * @param m the input molecule.
     */
    public void setMol(Molecule m) {
        getSketchPanel().setMol(m);
    }

    /**
     * Sets molecule to the drawing canvas.
     * @param m the molecule.
     * @param init ignored
     * @deprecated Use setMol(Molecule) instead
     */
    @Deprecated
    public void setMol(Molecule m, boolean init) {
        setMol(m);
    }

    /**
     * Sets molecule to drawing canvas.
     * The string representation has to be in MarvinSketch
     * canonical format.
     * @param s the pattern that has to load.
     * @see beldetia.formats
     */
    public void setMol(String s) {
        setMol(s, null);
    }

    /**
     * Sets molecule to drawing canvas.
     * The string representation has to be in MarvinSketch
     * canonical format.
     * @param s the pattern that has to load.
     * @param opts the default format, it is used unless the descriptor overrides it
     * @see beldetia.formats
     */
    public void setMol(String s, String opts) {
        getSketchPanel().setMol(s, opts);
    }

    /**
     * Sets molecule to drawing canvas.
     * The filename has to be in MarvinSketch canonical format.
     * @param f the file that has to load.
     * @param opts Descriptor of the format (it can be a comma separated tuple)
     * @see beldetia.formats
     */
    public void setMol(File f, String opts) {
        getSketchPanel().setMol(f, opts);
    }

    /**
     * Get the document of the molecule on the canvas.
     * @return MDocument the document, or null if there is no molecule.
     * @see beldetia.struc.MoleculeGraph
     * @see beldetia.struc.MDocument
     * @see #setDocument
     */
    public MDocument getDocument() {
    	Molecule m = getSketchPanel().getMol();
    	// Returns null both when the canvas has no molecule and when that molecule has no
    	// document.
    	MDocument doc = m != null ? m.getDocument() : null;
    	return doc;
    }

    /**
     * Set the molecule and the corresponding document.
     * @param doc the molecule and a document.
     * @see beldetia.struc.MoleculeGraph
     * @see beldetia.struc.MDocument
     * @see #getDocument
     */
    public void setDocument(MDocument doc) {
    	Molecule m = null;
    	if (doc != null) {
    		// A null document clears the canvas by passing a null molecule to setMol.
    		m = (Molecule)doc.getMainMoleculeGraph();
    	}
    	setMol(m);
    }

    /**
     * Returns the current selection as a Molecule.
     * @return the current selection
     */
    public Molecule getSelection() {
    	return getSketchPanel().getEditor().getMolSelection();
    }

    /**
     * Searches for the object closest to the mouse pointer.
     * @return the object closest to the pointer
     */
    public Object getObjectAtPointer() {
        return getSketchPanel().getObjectAtPointer();
    }

    /**
     * Dump selected pieces of the molecule
     * @param fmt dump format
     */
    public String getPiece(String fmt) {
        try {
            return MolExporter.exportToFormat(getSketchPanel().getPiece(), fmt);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Set the molecule with the given format: push into the panel molecule stack.
     */
    public void setPiece(String s) {
        // The long argument is a fixed loader flag value; unlike setMol, this path goes through
        // the loader, which pushes the piece onto the panel's molecule stack.
        molPanel.startLoader(s, null, 131072L, false);
    }

    /**
     * Get the corresponding image to the molecule.
     * The variable scale is that which determines the resulting image's size in respect of the default image,
     * which is given by the default scale.
     * @param scale the scale of the resulting image.
     * @return the corresponding image of the molecule
     * @see #getDefaultScale()
     */
    public Image getImage(double scale) {
        return getSketchPanel().getImage(scale);
    }

    /**
     * Get the corresponding image to the molecule.
     * The size of the  image to be drawn can be set and determined as Dimension type.
     * It is a sort of  'fitting'  the resulting image into the given space, that is,
     * an image where the molecule 'fits' into.
     * @param size the maximal size of the resulting image
     * @return the corresponding image of the molecule
     * @see #getScale
     */
    public Image getImage(Dimension size) {
        return getSketchPanel().getImage(size);
    }

    /**
     * Get the molecule size on the canvas by arrays [width, height] in pixels
     * according to current scale value.
     * @return the width and height of the molecule size array in pixels
     * @see #getImage
     * @see #getScale
     */
    public double[] getBoundRectSize() {
        return getSketchPanel().getBoundRectSize();
    }

    /**
     * Get the default proportional scale of the drawing area.
     * This is given as a real number, because drawing elements can
     * be drawn beyond the pixel resolution.
     * @return the default drawing scale in real.
     * @see #getScale
     */
    public static double getDefaultScale() {
        return MolPainterCommon.DEFAULT_PAINT_SCALE;
    }

    /**
     * Get the scale, which is the magnification of the image displayed.
     * See the getImage() method for more information.
     * @return double the scale in real.
     * @see #setScale
     * @see #getDefaultScale
     * @see #getImage
     */
    public synchronized double getScale() {
        return getSketchPanel().getScale();
    }

    /**
     * Set the scale, which is a factor of magnification of the image produced by the drawing method.
     * The scale is a common scaling factor for the image to be produced.
     * @param m the magnification with the real type number.
     * @see #getScale
     * @see #getImage
     */
    public void setScale(double m) {
        getSketchPanel().setScale(m);
    }

    /**
     * Get the distance for 'aligned up' of atoms.
     * For details see the setStickdst() method.
     * @return lower bound distance
     * @see #setStickdst
     */
    public double getStickdst() {
        return getSketchPanel().getStickdst();
    }

    /**
     * Set lower bound for 2D coordinate system measured in bond length.
     * It specifies a parameter for the align-up algorithm.
     * @param d the distance in real
     * @see #getStickdst
     */
    public void setStickdst(double d) {
        getSketchPanel().setStickdst(d);
    }


    public double getMergedst() {
        return getSketchPanel().getMergedst();
    }

    /**
     * Set the lower bound for merge as two atoms to one.
     * @param d the merge distance in real
     */
    public void setMergedst(double d) {
        getSketchPanel().setMergedst(d);
    }

    /**
     * Get the depth of the undo history.
     * @return the history size in integer
     * @see #setUndo
     */
    public int getUndo() {
        return getSketchPanel().getUndo();
    }

    /**
     * Set the depth of the undo history.
     * @param u the history size in integer
     * @see #getUndo
     */
    public void setUndo(int u) {
        getSketchPanel().setUndo(u);
    }

    /**
     * Get whether reactions are supported by the current canvas' Sketching Tool.
     * @return boolean true, if reactions are supported; otherwise false
     * @see #setReactionSupport
     * @see beldetia.reaction
     */
    public boolean getReactionSupport() {
        return getSketchPanel().getReactionSupport();
    }

    /**
     * Set whether reactions are supported by the current canvas' Sketcher Tool.
     * @param v true, if reactions are supported; otherwise false
     * @see #getReactionSupport
     * @see beldetia.reaction
     */
    public void setReactionSupport(boolean v) {
        getSketchPanel().setReactionSupport(v);
    }

    /**
     * Whether the lightbulb-icon like alerting to reaction-specific structural errors is shown
     * on the sketching canvas. Always returns false.
     */
    @Deprecated
    public boolean isReactionErrorVisible() {
        return false;
    }
    
    /**
     * Whether the lightbulb-icon like alerting to valence structural errors is shown
     * on the sketching canvas.
     */
    public boolean isValenceErrorVisible() {
        return getSketchPanel().getUserSettings().isValenceErrorVisible();
    }

    /**
     * Turns on/off the lightbulb-icon like alerting to valence structural errors.
     */
    public synchronized void setValenceErrorVisible(boolean v) {
        getSketchPanel().setValenceErrorVisible(v);
    }

    /**
     * Gets the rotation of a bond drag.
     * If true, then any connected bond-pair drags together.
     * If false, then connected bonds can be dragged separately.
     * @return true: bond drag along, false: no bond drag along
     */
    public boolean isBondDraggedAlong() {
        return getSketchPanel().getUserSettings().isBondDraggedAlong();
    }

    /**
     * Sets the rotation of a bond drag.
     * If true, then any connected bond-pair drags together.
     * If false, then connected bonds can be dragged separately.
     * @param v true: bond drag along, false: no bond drag along
     * @see #isBondDraggedAlong
     */
    public void setBondDraggedAlong(boolean v) {
        getSketchPanel().setBondDraggedAlong(v);
    }

    /**
     * Set the sketching mode. See the SM_* constants and
     * the subsequent SM_FLAGS_OFF shift to understand mode parameter.
     * @param mode sketching mode.
     * @see beldetia.marvin.beans.MSketchPane.SM_SELECT
     * @see beldetia.marvin.beans.MSketchPane.SM_DELETE
     * @see beldetia.marvin.beans.MSketchPane.SM_ATOM
     * @see beldetia.marvin.beans.MSketchPane.SM_BOND
     * @see beldetia.marvin.beans.MSketchPane.SM_SELECT_LASSO
     * @see beldetia.marvin.beans.MSketchPane.SM_MASK
     * @see beldetia.marvin.beans.MSketchPane.SM_FLAGS_OFF
     */
    public void setSketchMode(int mode) {
        SketchPanel sp = getSketchPanel();
        MolEditor ed = sp.getEditor();
        EditorTool sm = null;
        // The upper bits beyond the low byte carry the mode argument: for SM_ATOM an atomic
        // number, for SM_BOND a bond type. For example, (6 << SM_FLAGS_OFF) | SM_ATOM is 1538,
        // which gives flags 6 and smmode 2.
        int flags = mode >> SM_FLAGS_OFF;
        // Only the low 8 bits choose the tool, so any value whose low byte is not one of the SM_*
        // constants is rejected below.
        int smmode = mode & SM_MASK;
        if (smmode == SM_SELECT) {
            sm = new RectangleSelectSM(ed, sp);
        } else if (smmode == SM_SELECT_LASSO) {
            sm = new LassoSelectSM(ed, sp);
        } else if (smmode == SM_DELETE) {
            sm = new RubberSM(ed, sp, getSketchPanel().getCanvas());
        } else if (smmode == SM_ATOM) {
            sm = new AtomSM(ed, sp, new MolAtom(flags));
        } else if (smmode == SM_BOND) {
            sm = new BondSM(ed, sp, BondSM.createBond(flags));
        } else {
            throw new IllegalArgumentException("invalid sketch mode " + smmode);
        }
        // A fresh tool is created on every call; the previous tool is not reused.
        sp.setSketchMode(sm, false, false, false, true);
    }

    /**
     * Get the sketching mode.
     * @see #setSketchMode
     * @see beldetia.marvin.beans.MSketchPane.SM_SELECT
     * @see beldetia.marvin.beans.MSketchPane.SM_DELETE
     * @see beldetia.marvin.beans.MSketchPane.SM_ATOM
     * @see beldetia.marvin.beans.MSketchPane.SM_BOND
     * @see beldetia.marvin.beans.MSketchPane.SM_MASK
     * @see beldetia.marvin.beans.MSketchPane.SM_FLAGS_OFF
     */
    public int getSketchMode() {
        EditorTool sm = getSketchPanel().getTool();
        if (sm != null) {
            // LassoSelectSM is tested before AbstractSelectSM on purpose, since a lasso tool would
            // otherwise be reported as SM_SELECT by the broader check.
            if (sm instanceof LassoSelectSM) {
                return SM_SELECT_LASSO;
            } else if (sm instanceof AbstractSelectSM) {
                return SM_SELECT;
            } else if (sm instanceof RubberSM) {
                return SM_DELETE;
            } else if (sm instanceof AtomSM) {
                MolAtom a = ((AtomSM)sm).getAtom();
                // This packs the atom number the same way setSketchMode unpacks it, so passing the
                // result back to setSketchMode recreates an equivalent atom tool.
                return SM_ATOM | (a.getAtno() << SM_FLAGS_OFF);
            } else if (sm instanceof BondSM) {
                int f = ((BondSM)sm).getType();
                return SM_BOND | (f << SM_FLAGS_OFF);
            }
        }
        // -1 means there is no tool, or the tool is not one of the five kinds this bean can
        // report.
        return -1;
    }

    /**
     * Whether a connected bond is dragged along or not.
     * @return 0 if bonds are dragged along
     */
    @Deprecated
    public int getSimpView() {
        // 0 means bonds are dragged along and 1 means they are not, the inverse of the boolean.
        return isBondDraggedAlong() ? 0 : 1;
    }
    
    /**
     * Turns on-off whether connected bonds are dragged along.
     * If simpView is set to 0, connected bonds are dragged as well;
     * if it is set to any other value, they are not.
     * @param v 0 if bonds are dragged along
     */
    @Deprecated
    public void setSimpView(int v) {
    	// Any nonzero value turns dragging along off.
    	setBondDraggedAlong(v == 0);
    }

    /**
     * Get the scale, which is the magnification of the image displayed.
     * See the getImage() method for more information.
     * @return double the scale in real.
     * @deprecated use getScale() instead
     */
    @Deprecated
    public double getMag() {
    	return getScale();
    }

    /**
     * Set the scale, which is the magnification of the image displayed.
     * See the getImage() method for more information.
     * @param m the scale in real.
     * @deprecated use setScale() instead
     */
    @Deprecated
    public synchronized void setMag(double m) {
    	setScale(m);
    }

    /**
     * Returns the underlying sketch component.
     */
    private SketchPanel getSketchPanel() {
    	// Every public accessor that goes through here fails with LicenseException when the
    	// license check fails, not just construction.
    	if (!LicenseHandler.getInstance().isLicensed("Marvin Beans")) {
    		throw new LicenseException("No valid license found for Marvin Beans integration.");
    	}
    	return getMolPanel(); 
    }

    /**
     * Serializes this bean.
     * This method always writes the most recent serialization version.
     * @param	out	the ObjectOutput stream.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        mrvSerialize(out);
    }


    /**
     * Import values of this JavaBean according to the serialized input.
     * This method supports both old (version<2) and new (version=2) serialization format.
     * @param	in	the ObjectInput stream.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException {
    	// The first int in the stream picks the format: below 2 is the old field-by-field layout,
    	// 2 and above is the MRV-based layout.
    	int version = in.readInt();
        if (version < 2) {
            readExternal0(in, version);
        } else {
            mrvDeserialize(in, version);
        }
    }


    /**
     * Import values of this JavaBean according to the serialized input.
     * This method reads only old format serialization version (version<2).
     * @param	in	the ObjectInput stream.
     */
     private void readExternal0(ObjectInput in, int version) throws IOException {
        // This only guards direct calls, since readExternal already sends versions of 2 and above
        // elsewhere.
        if (version > 1) {
            throw new IOException("Cannot deserialize MSketchPane with future version (" + version + ")");
        }

        // The field order here must match the old writer exactly: superclass state, scale,
        // stickdst, mergedst, a flags int and then the document.
        super.readExternal(in);
        setScale(in.readDouble());
        setStickdst(in.readDouble());
        setMergedst(in.readDouble());
    	int flags = in.readInt();
    	// Bit 1 of the old flags word stores reaction support.
    	setReactionSupport((flags & 1) != 0);
        setDocument(readDoc(in));
    }


    /**
     * Export the values of this JavaBean into the serialized output.
     * This method writes only new format serialization version (version=2).
     * @param	out	the ObjectOutput stream.
     */
    private void mrvSerialize(ObjectOutput out) throws IOException {
        // The settings are stored in the document properties before the molecule is written, so
        // they travel inside the MRV data. getMol returns a clone, so the live document is not
        // changed.
        Molecule m = getMol();
        // An empty canvas is written as an empty molecule in its own document.
        if (m == null) {
            m = new Molecule();
            new MDocument(m);
        }
        // This fails with a NullPointerException when the molecule has no document.
        writeProperties(m.getDocument().properties());
    	// The version number 2 is written immediately before the molecule, matching what
    	// readExternal reads first.
    	out.writeInt(2);
    	writeMol(out, m);
    }


    /**
     * Import values of this JavaBean according to the serialized input.
     * This method reads only new format serialization version (version=2).
     * @param	in	the ObjectInput stream.
     */
    private void mrvDeserialize(ObjectInput in, int version) throws IOException {
        // Any version above 2 is refused instead of being read as version 2.
        if (version > 2) {
            throw new IOException("Cannot deserialize MSketchPane with future version (" + version + ")");
        }

        MDocument doc = readDoc(in);
    	// The document has to be installed before the properties are read, because readProperties
    	// applies scale and transform to the canvas that now holds it.
    	setDocument(doc);
        readProperties(doc.properties());
    }


    /**
     * Exports important properties into the MPropertyContainer.
     * The appearance representative properties are saved according to the current view transformation.
     */
     void writeProperties(MPropertyContainer ppc) {
        // Numbers are stored as strings under typed key names; readProperties parses them back
        // with the matching parse method.
        ppc.setString("beldetia.double.scale"    , Double.toString(getScale()));
        ppc.setString("beldetia.double.stickdst" , Double.toString(getStickdst()));
        ppc.setString("beldetia.double.mergedst" , Double.toString(getMergedst()));

    	int flags = 0;
    	// Bit 1 is reaction support, the same bit layout the old binary format used.
    	if (getReactionSupport()) flags |= 1;
        ppc.setString("beldetia.int.reactionsupport", Integer.toString(flags));

        // The common settings go in before the view transform, though their order in the container
        // does not affect reading.
        writeCommonProperties(ppc);

        // exporting transform3D, position of molecule in canvas
        MolPainter painter = getSketchPanel().getCanvas().getPainter();
        // The inverse view transform is stored; readProperties sets it back through setRTransform.
        CTransform3D t = painter.getTransformations().getInvViewTransform();
        // The matrix is stored as text. readProperties expects one row per line, each row enclosed
        // in square brackets with comma or space separated values.
        ppc.setString("beldetia.string.ctransform3d", t.toString());
    }


    /*
     * Exports the common properties into the MPropertyContainer.
     */
    private void writeCommonProperties(MPropertyContainer ppc) {
        UserSettings settings = molPanel.getUserSettings();

        //writing boolean properties in bitmap
        int flags = 0;
    	// Bit layout of beldetia.int.flags: 1 popup menus, 2 set coloring, 4 atom symbols, 16 atom
    	// mapping, 32 graph invariants, 256 E/Z, 512 bond length, 1024 bond drag along, 2048
    	// valence errors and 8192 valence errors in the viewer. readCommonProperties tests the
    	// same bits, so the two must be kept in step.
    	if (arePopupMenusEnabled()) flags |= 1;
    	if (isSetColoringEnabled()) flags |= 2;
     	if (isAtomSymbolsVisible()) flags |= 4;
   		if (isAtomMappingVisible()) flags |= 16;
        if (isGrinvVisible())       flags |= 32;
        if (isEzVisible())          flags |= 256;
        if (isBondLengthVisible())  flags |= 512;
        if(settings.isBondDraggedAlong()) flags |= 1024;
		if (settings.isValenceErrorVisible()) flags |= 2048;
		if (settings.isValenceErrorVisibleInView()) flags |= 8192;
		ppc.setString("beldetia.int.flags", Integer.toString(flags));

        //exporting color background of sketcher component
        ppc.setString("beldetia.int.background", Integer.toString(getBackground().getRGB()));
        ppc.setString("beldetia.int.molbg", Integer.toString(getMolbg().getRGB()));
        ppc.setString("beldetia.int.sketchMolbg2d", Integer.toString(settings.getSketchMolbg2d().getRGB()));
        ppc.setString("beldetia.int.sketchMolbg3d", Integer.toString(settings.getSketchMolbg3d().getRGB()));
        ppc.setString("beldetia.int.viewMolbg2d", Integer.toString(settings.getViewMolbg2d().getRGB()));
        ppc.setString("beldetia.int.viewMolbg3d", Integer.toString(settings.getViewMolbg3d().getRGB()));

        ppc.setString("beldetia.int.cleanDim" , Integer.toString(getCleanDim()));

        int chir = getChiralitySupport();
        // Any chirality value other than 1 or 2 is stored as 0, which keeps the value a valid
        // index for the lookup table used on reading.
        ppc.setString("beldetia.short.chiralitySupport",
        	Integer.toString(
        		chir == 1 ? 1 :
        		chir == 2 ? 2 : 0
        	)
        );
		ppc.setString("beldetia.long.invisibleSets", Long.toString(getInvisibleSets()));

        ppc.setString("beldetia.double.atomsize", Double.toString(getAtomsize()));
		ppc.setString("beldetia.double.bondSpacing", Double.toString(getBondSpacing()));
		ppc.setString("beldetia.double.wireThickness", Double.toString(getWireThickness()));
		ppc.setString("beldetia.double.stickThickness", Double.toString(getStickThickness()));
		ppc.setString("beldetia.double.ballRadius", Double.toString(getBallRadius()));
		ppc.setString("beldetia.double.sketchArrowHeadLength", Double.toString(settings.getSketchArrowHeadLength()));
		ppc.setString("beldetia.double.sketchArrowHeadWidth", Double.toString(settings.getSketchArrowHeadWidth()));
		ppc.setString("beldetia.double.sketchArrowTailLength", Double.toString(settings.getSketchArrowTailLength()));
		ppc.setString("beldetia.double.sketchArrowTailWidth", Double.toString(settings.getSketchArrowTailWidth()));
    
		ppc.setString("beldetia.string.colorScheme", molPanel.getColorScheme());
		ppc.setString("beldetia.string.sketchColorScheme", settings.getSketchColorScheme());
		ppc.setString("beldetia.string.viewColorScheme", settings.getViewColorScheme());
		ppc.setString("beldetia.string.rendering", molPanel.getRendering());
		ppc.setString("beldetia.string.sketchRendering2d", settings.getSketchRendering2d());
		ppc.setString("beldetia.string.sketchRendering3d", settings.getSketchRendering3d());
		ppc.setString("beldetia.string.viewRendering2d", settings.getViewRendering2d());
		ppc.setString("beldetia.string.viewRendering3d", settings.getViewRendering3d());
		ppc.setString("beldetia.string.navmode", molPanel.getNavmode());
		ppc.setString("beldetia.string.viewNavmode2d", settings.getViewNavmode2d());
		ppc.setString("beldetia.string.viewNavmode3d", settings.getViewNavmode3d());
		ppc.setString("beldetia.string.downWedge", getDownWedge());
		ppc.setString("beldetia.string.implicitH", molPanel.getImplicitH());
		ppc.setString("beldetia.string.sketchImplicitH", settings.getSketchImplicitH());
		ppc.setString("beldetia.string.viewImplicitH", settings.getViewImplicitH());
		ppc.setString("beldetia.string.anyBond", molPanel.getAnyBond());
		ppc.setString("beldetia.string.sketchAnyBond", settings.getSketchAnyBond());
		ppc.setString("beldetia.string.viewAnyBond", settings.getViewAnyBond());
		ppc.setString("beldetia.string.format", getFormat());
        
		ppc.setString("beldetia.string.clean2dOpts", settings.getClean2dOpts());
		ppc.setString("beldetia.string.clean3dOpts", settings.getClean3dOpts());
    }


    //searches specified key within MPropertyContainer object and returns
    //value of it
    private String readStringProperty(final MPropertyContainer container, final String propertyName) {
        return MPropHandler.convertToString(container, propertyName);
    }


    /**
     * Imports important properties from MPropertyContainer.
     * The method sets scale, stickdst and mergedst properties,
     * then sets 3D transformation which drives how the molecule
     * will appear on the canvas.
     */
    void readProperties(final MPropertyContainer ppc) {
        String value = null;

        // An empty container, for example from a document saved without settings, leaves every
        // current setting and the view transform untouched.
        if (ppc.size() == 0) {
        	return;
        }

        // Each key is optional; a missing key keeps the current value. A present but malformed
        // number throws NumberFormatException.
        if ((value = readStringProperty(ppc, "beldetia.double.scale")) != null) {
            setScale(Double.parseDouble(value));
        }
        if ((value = readStringProperty(ppc, "beldetia.double.stickdst")) != null) {
            setStickdst(Double.parseDouble(value));
        }
        if ((value = readStringProperty(ppc, "beldetia.double.mergedst")) != null) {
            setMergedst(Double.parseDouble(value));
        }
        if ((value = readStringProperty(ppc, "beldetia.int.reactionsupport")) != null) {
			int flags = Integer.parseInt(value);
        	setReactionSupport((flags & 1) != 0);
		}

        //setting boolean properties
        readCommonProperties(ppc);

        // Without a stored transform, t stays a fresh CTransform3D and is still applied below, so
        // the view is reset rather than kept.
        CTransform3D t = new CTransform3D();
        double[][] matrix = new double[4][4];

        // reading matrix values from the properties object
        String arraystr = readStringProperty(ppc, "beldetia.string.ctransform3d");

        if (arraystr != null) {

            StringTokenizer rowstkn = new StringTokenizer(arraystr, "\n");

            int rowi = 0;

            while (rowstkn.hasMoreTokens()) {
                String token = rowstkn.nextToken();
                // Only the text after the last '[' and before the first ']' on each line is read,
                // which removes the brackets around the row.
                String row = token.substring(token.lastIndexOf('[') + 1, token.indexOf(']'));
                StringTokenizer elemtkn = new StringTokenizer(row, ", ");

                int coli = 0;
                while (elemtkn.hasMoreTokens()) {
                    // The stored text must have at most 4 rows of 4 values each; more causes
                    // ArrayIndexOutOfBoundsException, while missing entries stay 0.
                    matrix[rowi][coli] = Double.parseDouble(elemtkn.nextToken());
                    coli++;
                }
                rowi++;
            }

            //setting values to the CTransform3D
            t.m00 = matrix[0][0];
            t.m01 = matrix[0][1];
            t.m02 = matrix[0][2];
            t.m03 = matrix[0][3];
            t.m10 = matrix[1][0];
            t.m11 = matrix[1][1];
            t.m12 = matrix[1][2];
            t.m13 = matrix[1][3];
            t.m20 = matrix[2][0];
            t.m21 = matrix[2][1];
            t.m22 = matrix[2][2];
            t.m23 = matrix[2][3];
            t.m30 = matrix[3][0];
            t.m31 = matrix[3][1];
            t.m32 = matrix[3][2];
            t.m33 = matrix[3][3];

        }

        // putting back the values to the canvas
        MolPainter p = getSketchPanel().getCanvas().getPainter();
        // The transform is applied last, after scale and the common settings have been set.
        p.setRTransform(t);
    }


    private void readCommonProperties(final MPropertyContainer ppc) {
        String value = null;
        UserSettings settings = getUserSettings();

        //reading boolean properties
        if ((value=readStringProperty(ppc, "beldetia.int.flags")) != null) {
            // The same bits as in writeCommonProperties; the string is parsed again for each test,
            // with the same result each time.
            setPopupMenusEnabled((Integer.parseInt(value) & 1) != 0);
            setSetColoringEnabled((Integer.parseInt(value) & 2) != 0);
            setAtomSymbolsVisible((Integer.parseInt(value) & 4) != 0);
            setAtomMappingVisible((Integer.parseInt(value) & 16) != 0);
            setGrinvVisible((Integer.parseInt(value) & 32) != 0);
            setEzVisible((Integer.parseInt(value) & 256) != 0);
            setBondLengthVisible((Integer.parseInt(value) & 512) != 0);
            molPanel.setBondDraggedAlong((Integer.parseInt(value) & 1024) != 0);
			molPanel.setValenceErrorVisible((Integer.parseInt(value) & 2048) != 0);
            molPanel.setValenceErrorVisibleInView((Integer.parseInt(value) & 8192) != 0);
        }

        //reading molbg value (background of molecule)
        if ((value = readStringProperty(ppc, "beldetia.int.molbg")) != null) {
            molPanel.setMolbg(new Color(Integer.parseInt(value)));
        }
        
          //reading molbg value (background of molecule)
        if ((value = readStringProperty(ppc, "beldetia.int.sketchMolbg2d")) != null) {
            settings.setSketchMolbg2d(new Color(Integer.parseInt(value)));
        }
        
        //reading molbg value (background of molecule)
        if ((value = readStringProperty(ppc, "beldetia.int.sketchMolbg3d")) != null) {
            settings.setSketchMolbg3d(new Color(Integer.parseInt(value)));
        }
        
        //reading molbg value (background of molecule)
        if ((value = readStringProperty(ppc, "beldetia.int.viewMolbg2d")) != null) {
            settings.setViewMolbg2d(new Color(Integer.parseInt(value)));
        }
        
          //reading molbg value (background of molecule)
        if ((value = readStringProperty(ppc, "beldetia.int.viewMolbg3d")) != null) {
            settings.setViewMolbg3d(new Color(Integer.parseInt(value)));
        }

		//reading cleandim value
        if ((value = readStringProperty(ppc, "beldetia.int.cleanDim")) != null) {
        	setCleanDim(Integer.parseInt(value));
        }

		//reading chirality support value
        if ((value = readStringProperty(ppc, "beldetia.short.chiralitySupport")) != null) {
			int chirsupsi = Short.parseShort(value);
			int[] chirsups = { 0, 1, 2 };
			// The stored value is used as an index, so only 0, 1 or 2 can be read; anything else
			// throws ArrayIndexOutOfBoundsException.
			setChiralitySupport(chirsups[chirsupsi]);
        }

		//reading invisibleSets value
        if ((value = readStringProperty(ppc, "beldetia.long.invisibleSets")) != null) {
			setInvisibleSets(Long.parseLong(value));
        }

        //reading atomSize value
        if ((value = readStringProperty(ppc, "beldetia.double.atomsize")) != null) {
            setAtomsize(Double.parseDouble(value));
        }

        //reading bondSpacing value
        if ((value = readStringProperty(ppc, "beldetia.double.bondSpacing")) != null) {
            setBondSpacing(Double.parseDouble(value));
        }

        //reading wireThickness value
        if ((value = readStringProperty(ppc, "beldetia.double.wireThickness")) != null) {
        	setWireThickness(Double.parseDouble(value));
        }
        
        if ((value = readStringProperty(ppc, "beldetia.double.stickThickness")) != null) {
        	setStickThickness(Double.parseDouble(value));
        }
        
        if ((value = readStringProperty(ppc, "beldetia.double.ballRadius")) != null) {
        	setBallRadius(Double.parseDouble(value));
        }
        
        if ((value = readStringProperty(ppc, "beldetia.double.sketchArrowHeadLength")) != null) {
        	settings.setSketchArrowHeadLength(Double.parseDouble(value));
        }
        
        if ((value = readStringProperty(ppc, "beldetia.double.sketchArrowHeadWidth")) != null) {
        	settings.setSketchArrowHeadWidth(Double.parseDouble(value));
        }
        if ((value = readStringProperty(ppc, "beldetia.double.sketchArrowTailLength")) != null) {
        	settings.setSketchArrowTailLength(Double.parseDouble(value));
        }
        if ((value = readStringProperty(ppc, "beldetia.double.sketchArrowTailWidth")) != null) {
        	settings.setSketchArrowTailWidth(Double.parseDouble(value));
        }

        //reading color scheme and rendering values
        if ((value = readStringProperty(ppc, "beldetia.string.colorScheme")) != null) {
        	molPanel.setColorScheme(value);
        }
        if ((value = readStringProperty(ppc, "beldetia.string.sketchColorScheme")) != null) {
        	settings.setSketchColorScheme(value);
        }
        if ((value = readStringProperty(ppc, "beldetia.string.viewColorScheme")) != null) {
        	settings.setViewColorScheme(value);
        }
        if ((value = readStringProperty(ppc, "beldetia.string.rendering")) != null) {
        	molPanel.setRendering(value);
        }

        if ((value = readStringProperty(ppc, "beldetia.string.sketchRendering2d")) != null) {
            settings.setSketchRendering2d(value);
        }

        if ((value = readStringProperty(ppc, "beldetia.string.sketchRendering3d")) != null) {
            settings.setSketchRendering3d(value);
        }

        if ((value = readStringProperty(ppc, "beldetia.string.viewRendering2d")) != null) {
            settings.setViewRendering2d(value);
        }

        if ((value = readStringProperty(ppc, "beldetia.string.viewRendering3d")) != null) {
            settings.setViewRendering3d(value);
        }

        if ((value = readStringProperty(ppc, "beldetia.string.navmode")) != null) {
        	molPanel.setNavmode(value);
        }

        if ((value = readStringProperty(ppc, "beldetia.string.viewNavmode2d")) != null) {
            settings.setViewNavmode2d(value);
        }

        if ((value = readStringProperty(ppc, "beldetia.string.viewNavmode3d")) != null) {
            settings.setViewNavmode3d(value);
        }
        if ((value=readStringProperty(ppc, "beldetia.string.downWedge")) != null) {
	        setDownWedge(value);
        }
        if ((value=readStringProperty(ppc, "beldetia.string.implicitH")) != null) {
	        molPanel.setImplicitH(value);
        }

        if ((value=readStringProperty(ppc, "beldetia.string.sketchImplicitH")) != null) {
            settings.setSketchImplicitH(value);
        }

        if ((value=readStringProperty(ppc, "beldetia.string.viewImplicitH")) != null) {
            settings.setViewImplicitH(value);
        }

        if ((value=readStringProperty(ppc, "beldetia.string.anyBond")) != null) {
	        molPanel.setAnyBond(value);
        }

        if ((value=readStringProperty(ppc, "beldetia.string.sketchAnyBond")) != null) {
            settings.setSketchAnyBond(value);
        }

        if ((value=readStringProperty(ppc, "beldetia.string.viewAnyBond")) != null) {
            settings.setViewAnyBond(value);
        }

        if ((value = readStringProperty(ppc, "beldetia.string.format")) != null) {
        	setFormat(value);
        }
 
        if ((value = readStringProperty(ppc, "beldetia.string.clean2dOpts")) != null) {
        	settings.setClean2dOpts(value);
        }  
        
        if ((value = readStringProperty(ppc, "beldetia.string.clean3dOpts")) != null) {
        	settings.setClean3dOpts(value);
        }
    }

    /**
     * Returns the MRV representation of the current document with the settings.
     * @return MRV representation of the current molecule stack.
     * @deprecated Use polymorphic getMol method instead
     */
    @Deprecated
    public String getMrvWithSettings() {
    	MDocument d = getDocument();
        // This writes the settings straight into the live document, unlike mrvSerialize, which
        // works on a copy. It fails with a NullPointerException when the canvas is empty.
        writeProperties(d.properties());

        // getting the GUIProperties to add the width and height parameters
        MPropertyContainer guiProperties = getGUIProperties();
        // The window size goes in as GUI properties, which setMrvWithSettings later reads through
        // the importer's global properties.
        d.setGUIPropertyContainer(guiProperties);		

        Molecule m = (Molecule) d.getMainMoleculeGraph();
        try {
            return MolExporter.exportToFormat(m, "mrv");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Loads MRV representation of a molecule onto the current molecule stack.
     * @param mrvsource holding MRV representation.
     * @deprecated Use polymorphic setMol method instead
     */
    @Deprecated
	public void setMrvWithSettings(String mrvsource) {
        // A null source is ignored and leaves the canvas unchanged.
        if (mrvsource == null) {
        	return;
        }

        MolImporter mi = null;
        try {
	        // getBytes uses the platform default charset, so non-ASCII MRV content depends on the
	        // platform encoding.
	        ByteArrayInputStream datain = new ByteArrayInputStream(mrvsource.getBytes());
	        mi = new MolImporter(datain, "mrv");
	        MDocument doc = mi.nextDoc();
	        MPropertyContainer gProperties = null;
	        gProperties = mi.getGlobalProperties(); // setting GUIProperties...
	        // The window size is applied before the document, and the settings are read only after
	        // the document is installed.
	        setGUIProperties(gProperties);
	        setDocument(doc);
	        readProperties(doc.properties());
        } catch (IOException ioe) {
			// A read failure is only reported on stderr, and whatever was applied before the
			// failure stays in place.
			System.err.println("MRV import is failed.");
        } finally {
        	// The importer is closed on every path, and an error during close is ignored.
        	if (mi != null) try { mi.close(); } catch (IOException ignored) {}
        }
    }


    /**
     * Whether Close item is enabled in File menu on the top order container.
     * @return whether the sketch panel is enabled; false if there is no sketch panel
     */
    public boolean isCloseEnabled() {
    	// Returns false for any panel that is not a SketchPanel, including null.
    	if (molPanel instanceof SketchPanel) {
    		return getMolPanel().isEnabled();
    	}
    	return false;
    }

    /**
     * Enable/disable closing item on the top order container.
     */
    public void setCloseEnabled(boolean b) {
    	if (molPanel instanceof SketchPanel) {
    		getMolPanel().setCloseEnabled(b);
    	}
    }


    /**
     * Returns the width and height of the top level container as a MPropertyContainer.
     */
    private MPropertyContainer getGUIProperties() {
    	MPropertyContainer guiProperties = new MPropertyContainer();
    	// Without a top-level container the returned container stays empty.
    	if (topLevelContainer == null) {
    		return guiProperties;
    	}
    	Rectangle bRect = topLevelContainer.getBounds();
    	MIntegerProp width = new MIntegerProp((int)bRect.getWidth());
    	MIntegerProp height = new MIntegerProp((int)bRect.getHeight());
    	guiProperties.set("windowwidth",width);
    	guiProperties.set("windowheight",height);
    	return guiProperties;
    }


    /**
     * Sets the window size of this bean from an MPropertyContainer.
     * @param gp the MPropertyContainer that saved from this bean or similar one before.
     */
    private void setGUIProperties(MPropertyContainer gp) {
    	if (gp != null && gp.size() > 0) {
	    	// The bean's current size is the fallback for any dimension that is not stored.
	    	Rectangle bRect = getBounds();
	    	int width = (int) bRect.getWidth();
	    	int height = (int) bRect.getHeight();
	    	String value;
	    	if ((value = readStringProperty(gp, "windowwidth")) != null) {
	    		width = Integer.parseInt(value);
	    	}
	    	if ((value = readStringProperty(gp, "windowheight")) != null) {
	    		height = Integer.parseInt(value);
	    	}
	    	Dimension d = new Dimension(width, height);
	    	// The size is applied only when a top-level container exists; otherwise the values are
	    	// read and dropped.
	    	if (topLevelContainer != null) {
	    		topLevelContainer.setSize(d);
	    		topLevelContainer.validate();
	    	}
	    }
    }


    /**
     * Undo last action, which is kept in the action history of undo mechanism.
     * @see #getUndo
     * @see #setUndo
     * @see #redo
     * @see #clearHistory
     */
    public void undo() {
        getMolPanel().undo();
    }


    /**
     * Redo last undo action, which is kept in the action history
     * of undo mechanism.
     * @see #getUndo
     * @see #setUndo
     * @see #undo
     */
    public void redo() {
        getMolPanel().redo();
    }


    /**
    * Set whether confirm the remove action in case of a modified structure.
    * @param b the boolean variable
    */
    public void setConfirmExit(boolean b) {
        getMolPanel().setConfirmExit(b);
    }
    
    public boolean isConfirmExit() {
        return getMolPanel().isConfirmExit();
    }
    
    public boolean isLoadedMolModified() {
    	// A document counts as modified only if it was edited and is not empty, so an edited
    	// canvas that has been cleared reports false.
    	return getSketchPanel().getEditor().isDocumentEdited() && !getSketchPanel().getEditor().isEmpty();
    }


    /**
     * Paste the substructure from clipboard onto the canvas.
     */
    @Override
    public void doPaste() {
     	molPanel.doPaste();
    }


    /**
     * Clear the action history of the undo mechanism.
     * @see #getUndo
     * @see #setUndo
     * @see #undo
     * @see #redo
     */
    public void clearHistory() {
        getMolPanel().clearHistory();
    }


    /**
     * Get the common actions belonging to the drawing canvas component.
     * The instance is created on first call.
     * @return the common actions.
     */
    @Override
    @Deprecated
    public CommonActions getCommonActions() {
		if (commonActions == null) {
			// Built lazily with an empty id array, and the same instance is returned on every
			// later call.
			commonActions = new CommonActions(molPanel, new int[0], null);
		}
		return commonActions;
    }

    /**
     * Moves the molecule in the coordinate system to place it in 
     * center of visible area.
     */
    public void centralizeMoleculeDisplay() {
    	getMolPanel().centralizeMoleculeDisplay();
    }

    /**
     * Sets the group types which are not painted.
     * It affects how contracted sections (groups) are displayed on the canvas
     * @param disabledGroupTypes a list of group types which should be 
     * displayed in expanded form
     */
    public void setDisabledGroupTypes(List<String> disabledGroupTypes) {
    	getMolPanel().setDisabledGroupTypes(disabledGroupTypes);
    }

    /**
     * Gets the group types which are not painted.
     * It affects how contracted sections (groups) are displayed on the canvas
     * @return list of group types which should be displayed in expanded form on the canvas
     */
    public List<String> getDisabledGroupTypes() {
    	return getMolPanel().getDisabledGroupTypes();
    }

    /**
     * Shows the startup selector window.
     */
    public void showStartupSelector() {
    	getMolPanel().showStartupSelector();
    }

    /**
     * Returns the underlying component of this pane.
     */
	@Override
	public SketchPanel getMolPanel() {
		return (SketchPanel) super.getMolPanel();
	}
}
