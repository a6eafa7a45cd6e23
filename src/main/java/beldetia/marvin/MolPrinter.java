package beldetia.marvin;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.util.ImportUtil;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.GUIContracter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * <p>This class provides interface to the beldetia molecule image generator. To do this,
 * the molecule must be converted to a specialized molecule type called MoleculeGraph
 * and  one can call the "{@link #paint(Graphics, Rectangle)}" method. The <code>MolPrinter</code>
 * is a rendering engine for molecule display.  It can separate
 * the graphics from anything that looks like MarvinView.
 * 
 * 
 */

@PublicAPI
public class MolPrinter {
    
    private MolPainter painter;
    private MDocument document = new MDocument(new RgMolecule());

    /**
      * Constructor of MolPrinter.
      */
    public MolPrinter() {
        this((MDocument) null);
    }    

    /**
      * Constructor of MolPrinter.
      * @param m molecule to be drawn
      */
    public MolPrinter(MoleculeGraph m) {
        // A molecule without its own document is wrapped in a fresh one, and null is passed on so
        // the main constructor falls back to an empty R-group molecule.
        this(m != null ? m.getDocument() != null ? m.getDocument() : new MDocument(m) : null);
    }
    
    /**
     * Constructor of MolPrinter.
     * @param d document to be drawn
     */
    public MolPrinter(MDocument d) {
        // The painter must exist before setDocument, because setDispopts and the bounds calls
        // below go through it.
        this.painter = new MolPainter(new MolPainterCommon());
        // Centralized painting positions the structure relative to the screen size given to paint
        // rather than to its own coordinates.
        this.painter.setCentralized(true);
        if (d == null) {
            // The empty-document branch skips initMol and bounds, so an empty printer has no
            // bounds until a molecule is set.
            setDocument(new MDocument(new RgMolecule()));
        } else {
            // The document is cloned, so later changes to the caller's document never show up in
            // this printer, and initMol's cleaning and contraction never touch the caller's copy.
            setDocument(d.cloneDocument());
            initMol();
            // Bounds are computed after initMol, since cleaning a 0D molecule gives it the
            // coordinates the bounds depend on.
            painter.setBoundsFor(getDocument());          
        }
    }

    /**
      * Returns display options flag.
      */
    public int getDispopts() {
        return painter.getCommon().getDispopts();
    }

    /**
      * Sets display options.
      * The display options are combination of following values:
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_NUMBER}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_VALENCE}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_CHARGE}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_MASS}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_RADICAL}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_ALIAS}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_SYMBOL}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_STEREO}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_DATA}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_BOND_MARK}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_STRUCTURE_DIAGRAM}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_NEGATIVE_VALENCE}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_ATOMMAPPING}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_VALENCE_ERROR}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_VALENCE_DEGREES}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_LIGAND_ERROR}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_RLOGIC}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ATOM_MP_LABEL}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ALL_DOUBLE_BONDS_CIS}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ALL_DOUBLE_BONDS_TRANS}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ALL_BONDS_CIS}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ALL_BONDS_TRANS}
      *
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_SILENT_CHIRALITY_ERROR}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_I_CHIRALITY_ERROR}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_GROUP_CHIRALITY_ERROR}
      * @param f display option flag
      */
    public void setDispopts(int f) {
        // Display options can change which labels are drawn, so the cached bounds are recomputed
        // right after every change.
        painter.getCommon().setDispopts(f);
        if (getDocument() != null) {
            painter.setBoundsFor(getDocument());
        }
    }


    /**
     * Changes the specified bits of the molecule display options
     * according to the corresponding value of <code>displayOpts</code> flag.
     * The other bits remain unchanged.
     *
     * @param displayOpts bits of this flag determines the affected bit's state in the molecule display options<br>
     *                    See {@link #setDispopts} for specific bit flags.
     * @param mask determines which bits of the molecule display options can be changed by this operation.<br>
     *                    If a specific bit of this flag is 0 the corresponding bit of the molecule display options
     *                    remains unchanged.
     */
    public void setDispopts(int displayOpts, int mask) {
        int opts = painter.getCommon().getDispopts();
        // Keeps the bits outside the mask and takes the masked bits from displayOpts; for example,
        // opts 0b1010, displayOpts 0b0101 and mask 0b0011 give 0b1001.
        setDispopts((opts & ~mask) | (displayOpts & mask));
    }

    /**
      * Returns display options extended flag.
      */
    public int getDispoptsExt() {
        return painter.getCommon().getDispoptsExt();
    }

    /**
      * Sets display options extended.
      * The display options extended are combination of following values:
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_LIGANDORDER_ALLLIGANDS}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_LIGANDORDER_NONE}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_STARBOND_ISPRESENT}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_STARBOND_ALLOWED}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ANYBOND_ISPRESENT}
      *   {@link beldetia.marvin.paint.PaintDefs#SHOW_ANYBOND_ALLOWED}
      * @param f display options extended flag
      */
    public void setDispoptsExt(int f) {
        painter.getCommon().setDispoptsExt(f);
        if (getDocument() != null) {
            painter.setBoundsFor(getDocument());
        }
    }


    /**
     * Changes the specified bits of the molecule display options extended
     * according to the corresponding value of <code>displayOpts</code> flag.
     * The other bits remain unchanged.
     *
     * @param displayOpts bits of this flag determines the affected bit's state in the molecule display options extended<br>
     *                    See {@link #setDispoptsExt} for specific bit flags.
     * @param mask determines which bits of the molecule display options can be changed by this operation.<br>
     *                    If a specific bit of this flag is 0 the corresponding bit of the molecule display options extended
     *                    remains unchanged.
     */
    public void setDispoptsExt(int displayOpts, int mask) {
        int opts = painter.getCommon().getDispoptsExt();
        // Same masked merge as setDispopts(int, int), applied to the extended flag; it goes
        // through setDispoptsExt so the bounds are refreshed too.
        setDispoptsExt((opts & ~mask) | (displayOpts & mask));
    }

    
    /**
      * Returns scale of molecule and used by the image generator.
      */
    
    public double getScale() {
        return painter.getScale();
    }

    /**
      * Sets scale of molecule.
      * @param m scale of molecule
      */
    public void setScale(double m) {
        painter.setScale(m);
    }


    /**
      * Returns the maximum possible scale for current molecule to fit to rectangle.
      * @param r dimension of the rectangle
      */
    public double maxScale(Rectangle r) {
        // Only the size of the rectangle matters, so its x and y are ignored.
        return painter.maxScale(new Dimension(r.width, r.height));
    }

    /**
      * Returns the maximum possible scale for current molecule to fit to dimension.
      * @param d dimension of the dim
      */
    public double maxScale(Dimension d) {
        return painter.maxScale(d);
    }


    /**
      * Returns bounding rectangle for a given molecule.
      * The bounding rectangle does not depend on
      * the current scale and position.
      * @param mols molecules
      */
    public Rectangle getBoundingRectangle(MoleculeGraph[] mols) {
        // The result is the union of each molecule's bounds; the first molecule seeds the
        // rectangle, so nothing is widened toward the origin.
        Rectangle2D rectangle = null;
        for (MoleculeGraph mg : mols) {
        	if (rectangle == null) {
        		rectangle = painter.getBoundsFor(mg);
        	} else {
        		rectangle.add(painter.getBoundsFor(mg));
            }
        }
        if (rectangle != null) {
        	return rectangle.getBounds();
        }
        // An empty array gives a zero-size rectangle at the origin, not null.
        return new Rectangle(0, 0);
    }


    /**
      * Returns the size of atoms.
      * @deprecated Use {@link #getAtomSize()} instead.
      */
    @Deprecated
    public double getAtomsize() {
          return getAtomSize();
    }

    /**
      * Returns the size of atoms.
      */
    public double getAtomSize() {
        return painter.getAtomSize();
    }
    
    /**
      * Sets the size of atoms.
      * @param l size of atom in logical value
      * @deprecated
      */
    @Deprecated
    public synchronized void setAtomsize(double l) {
        setAtomSize(l);
    }

    /**
      * Sets the size of atoms.
      * @param s size of atom in logical value
           */
    public synchronized void setAtomSize(double s) {
        painter.setAtomSize(s);
    }

    /*------------------------------------
      Property of bonds
    ------------------------------------*/

   /**
      * Returns distance between double and triple bond.
      */
    public double getBondSpacing() {
        return painter.getCommon().getBondSpacing();
    }

    /**
      * Returns distance between hash lines.
      */
    public double getBondHashSpacing() {
        return painter.getCommon().getBondHashSpacing();
    }

    /**
     * Gets the radius of balls in ball-and-stick rendering mode.
     * @return radius of ball
     */
    public double getBallRadius() {
        return painter.getCommon().getBallRadius();
    }

    /**
     * Sets the radius of balls in ball-and-stick rendering mode.
     * @param r radius of ball in pixels
     */
    public void setBallRadius(double r) {
        painter.getCommon().setBallRadius(r);
    }

    /**
     * Gets stick thickness in ball-and-stick rendering mode.
     * @return stick thickness in pixels
     */
    public double getStickThickness() {
        return painter.getCommon().getStickThickness();
    }

    /**
     * Sets stick thickness in ball-and-stick rendering mode.
     * @param w stick width in pixels
     */
    public void setStickThickness(double w) {
        painter.getCommon().setStickThickness(w);
    }

    /**
     * Checks whether bond coloring of peptides.
     * @return <code>true</code> is peptides are colored, <code>false</code> otherwise
     */
    public boolean isAminoAcidBondColoringEnabled() {
        return painter.getCommon().isAminoAcidBondColoringEnabled();
    }

    /**
     * Sets bond coloring of peptides.
     * @param v true is peptide bond coloring is enabled, false otherwise
     */
    public void setAminoAcidBondColoringEnabled(boolean v) {
        painter.getCommon().setAminoAcidBondColoringEnabled(v);
    }

    /**
     * Checks is absolute label of peptides is visible or not.
     * @return <code>true</code> if absolute label of peptides. is visible, <code>false</code> otherwise
     */
    public boolean isAbsoluteLabelsVisible() {
        return painter.getCommon().isAbsLabelVisible();
    }

    /**
     * Sets visibility of absolute label of  peptide.
     * @param v <code>true</code> if absolute label of peptide. is visible, <code>false</code> otherwise
     */
    public void setAbsoluteLabelsVisible(boolean v) {
        painter.getCommon().setAbsLabelVisible(v);
    }

    /**
     * Sets one or three letter display for peptides.
     * @param type one letter set for one letter representation and three letter set for three letter representation.
     */
    public void setPeptideDisplay(String type) {
        painter.getCommon().setPeptideDisplaySettings(type);
    }



    /**
     * Checks whether peptides are displayed with one letter codes.
     * @return <code>true</code> if peptides are displayed with one letter codes, <code>false</code> otherwise.
     */
    public boolean isOneLetterPeptideDisplay() {
        return painter.getCommon().isOneLetterPeptideDisplay();
    }


    /**
     * Checks whether peptides are displayed with three letter codes.
     * @return <code>true</code> if peptides are displayed with three letter codes, <code>false</code> otherwise.
     */
    public boolean isThreeLetterPeptideDisplay() {
        return painter.getCommon().isThreeLetterPeptideDisplay();
    }


    /**
     * Sets visibility of R-groups.
     * @param v <code>true</code> R-groups are visible, <code>false</code> otherwise.
     */
    public void setRgroupsVisible(boolean v) {
        painter.getCommon().setRgDefinitionVisible(v);
    }


    /**
     * Checks whether R-groups are visible or not.
     * @return <code>true</code> if R-groups are visible, <code>false</code> otherwise.
     */
    public boolean isRgroupsVisible() {
        return painter.getCommon().isRgDefinitionVisible();
    }


    /**
     * Sets the way any bond is displayed.
     * @param s segmented, dotted
     */
    public void setAnyBondStyles(String s) {
        painter.getCommon().setAnyBond(s);
    }


    /**
     * Returns the way any bond displayed on the screen
     * @return segmented, dotted
     */
    public String getAnyBondStyles() {
        return painter.getCommon().getAnyBond();
    }


    /**
     * Sets whether lone pairs are represented by line pairs.
     * @param v <code>true</code> if lone pairs are represented by line pairs,
     * <code>false</code> otherwise.
     */
    public void setLonePairAsLine(boolean v) {
        painter.getCommon().setLonePairsAsLine(v);
    }


    /**
     * Checks whether lone pairs are represented by line pairs.
     * @return <code>true</code> if lone pairs are represented by line pairs,
     * <code>false</code> otherwise.
     */
    public boolean isLonePairAsLine() {
        return painter.getCommon().isLonePairsAsLine();
    }


    /**
     * Sets whether charges are represented by traditional '+' or '–' signs or by
     * circles containing the '+' or '–' sign and sized to occupy the whole atom, respectively
     * @param v <code>true</code> if charges are represented by circles<code>false</code>
     * if charges are represented by traditional '+' or '–' signs.
     */
    public void setChargeWithCircle(boolean v) {
        painter.getCommon().setChargeWithCircle(v);
    }


    /**
     * Checks whether charges are represented by circles containing the '+'
     * or '–' sign and sized to occupy the whole atom or by traditional '+' or '–' signs.
     * @return <code>true</code> if charges are represented by circles<code>false</code>
     * if charges are represented by traditional '+' or '–' signs.
     */
    public boolean isChargeWithCircle() {
        return painter.getCommon().isChargeWithCircle();
    }


    /**
     * Returns the current font used to display the charges.
     * @return current charge font
     */
    public Font getChargeFont() {
        return painter.getCommon().getBaseFontSettings().getFont();
    }

    /**
     * Sets the font used to display charges.
     * @param f font for charges
     */
    @Deprecated
    public void setChargeFont(Font f) {
        painter.getCommon().setChargeFont(f, null);
    }

    /**
     * Returns current font size for charge.
     * @return font size of charges
     */
    public double getChargeFontSize() {
        return painter.getCommon().getChargeFontSize();
    }


    /**
     * Return the width of the wedge-shaped bonds.
     * @return wedge width in pixels
     */
    public double getWireThickness() {
        return painter.getCommon().getWireThickness();
    }

    /**
     * Sets the width of the wedge-shaped bonds.
     */
    public void setWireThickness(double w) {
        painter.getCommon().setWireThickness(w);
    }


    /**
      * Sets distance between double or triple bond.
      * @param s distance between double or triple bond
      */
    public void setBondSpacing(double s) {
        painter.getCommon().setBondSpacing(s);
    }

    /**
      * Sets distance between hash lines.
      * @param s distance between hash lines.
      */
    public void setBondHashSpacing(double s) {
        painter.getCommon().setBondHashSpacing(s);
    }



    /**
      * Returns which hydrogens are shown by the renderer if option is applicable.
      */
    public String getImplicitH() {
        return painter.getCommon().getImplicitH();
    }

    /**
      * Sets which hydrogens are shown by the renderer if option is applicable.
      */
    public void setImplicitH(String s) {
        painter.getCommon().setImplicitH(s);
    }




    /**
      * Returns the color scheme used by renderer.
      */
    public String getColorScheme() {
          return painter.getCommon().getColorScheme();
    }

    /**
      * Sets the color scheme used by renderer.
      */
    public void setColorScheme(String s) {
        painter.getCommon().setColorScheme(s);
    }



    /**
     * Checks whether set coloring is enabled.
     * @return <code>true</code> if set coloring is enabled, <code>false</code> otherwise.
     */
    public boolean isSetColoringEnabled() {
        return painter.getCommon().isSetColoringEnabled();
    }

    
    /**
     * Sets set coloring.
     * @param v <code>true</code> if set coloring is enabled, <code>false</code> otherwise.
     */
    public void setSetColoringEnabled(boolean v) {
        painter.getCommon().setSetColoringEnabled(v);
    }

    /**
      * Returns the way of structure rendered.
      */
    public String getRendering() {
        return painter.getCommon().getRenderingStyle().toString();
    }

     /**
      * Sets the way of structure rendered.
      */
    public void setRendering(String s) {
        painter.getCommon().setRenderingStyle(RenderingStyle.toRenderingStyle(s));
    }


    /**
      * Returns color of background.
      */
    public Color getBackgroundColor() {
        return painter.getBackground();
    }

    /**
      * Sets color of background.
      * @param color new background color
      */
    public void setBackgroundColor(Color color) {
        painter.setBackground(color);
    }


    /**
      * Checks whether the symbols of atoms are shown on the screen.
      * @return <code>true</code> if atom symbol are shown, <code>false</code> otherwise.
      */
    public boolean isAtomSymbolsVisible() {
        // Bit 0x400 of the display options holds atom symbol visibility.
        return (getDispopts() & 0x400) != 0;
    }


    /**
      * Sets whether atom symbols are visible.
      * @param v <code>true</code> if atom symbols are visible, <code>false</code> otherwise.
      */
    public void setAtomSymbolsVisible(boolean v) {
        int h = v ? 0x400 : 0;
        // Clears bit 0x400 and then sets it only when v is true; going through setDispopts also
        // refreshes the bounds.
        setDispopts((getDispopts() & ~0x400) | h);
    }


    /**
      * Sets whether atom numbers are visible or not.
      * @param v <code>true</code> if atom numbers are visible,
      * <code>false</code> otherwise.
      */
    @Deprecated
    public void setAtomNumbersVisible(boolean v) {
        // Maps the boolean onto numbering type 1 or 0; isAtomNumbersVisible treats any type above
        // 0 as visible.
        painter.getCommon().setAtomNumberingType(v ? 1 : 0);
    }


    /**
      * Checks whether atom numbers are visible or not.
      * @return <code>true</code> if atom numbers are visible, <code>false</code> otherwise.
      */
    @Deprecated
    public boolean isAtomNumbersVisible() {
        return painter.getCommon().getAtomNumberingType() > 0;
    }


    /**
     * Sets atom numbers visibility behavior to the parameter specified one.
     *
     * @param t atom numbering behavior to set
     */
    public void setAtomNumberingType(int t) {
        painter.getCommon().setAtomNumberingType(t);
    }


    /**
     * @return how atom numbers are displayed
     */
    public int getAtomNumberingType() {
        return painter.getCommon().getAtomNumberingType();
    }


    /**
     * Sets whether atom mapping is visible or not.
     * @param v <code>true</code> makes atom mapping visible, <code>false</code> otherwise.
     */
    public void setAtomMappingVisible(boolean v) {
        painter.getCommon().setAtomMappingVisible(v);
    }


    /**
     * Checks whether atom mapping is visible or not.
     * @return <code>true</code> if atom mapping is visible, <code>false</code> otherwise.
     */
    public boolean isAtomMappingVisible() {
        return painter.getCommon().isAtomMappingVisible();
    }



    /**
     * Returns the way chirality displayed on the screen
     */
    public int getChiralitySupport() {
        return painter.getCommon().getChiralitySupport();
    }


    /**
     * Sets the way chirality displayed on the screen
     */
    public synchronized void setChiralitySupport(int l) {
        // chirality support is stored in bits 14-15 of the display options
        setDispopts((getDispopts() & ~0xc000)
              | (l << 14));
    }

    /**
      * Checks whether EZ chirality labels are visible.
      * @return <code>true</code> if EZ chiralities labels are visible,
      * <code>false</code> otherwise.
      * @deprecated
      */
    @Deprecated
    public boolean isEzVisible() {
        return isEZLabelsVisible();
    }


    /**
      * Sets whether EZ chiralities labels are visible.
      * @deprecated
      */
    @Deprecated
    public void setEzVisible(boolean v) {
        setEZLabelsVisible(v);
    }

    /**
      * Checks whether EZ chiralities labels are visible.
      * @return <code>true</code> if EZ chiralities labels are visible
      * <code>false</code> otherwise.
      */
    public boolean isEZLabelsVisible() {
        // Bit 0x10000 of the display options holds EZ label visibility, the bit just above the
        // chirality field.
        return (getDispopts() & 0x10000) != 0;
    }


    /**
      * Sets whether EZ chiralities labels are visible.
      * @param v <code>true</code> if EZ chiralities labels are visible
      * <code>false</code> otherwise.
      */
    public void setEZLabelsVisible(boolean v) {
        int h = v ? 0x10000 : 0;
        setDispopts((getDispopts() & ~0x10000) | h);
    }

    /**
      * Checks whether MP label are visible.
      * @return <code>true</code> if MP labels are visible
      * <code>false</code> otherwise.
      */
    public boolean isMPLabelsVisible() {
        return painter.getCommon().isMPVisible();
    }


    /**
      * Sets whether MP labels are visible.
      * @param v <code>true</code> if MP labels are visible
      * <code>false</code> otherwise.
      */
    public void setMPLabelsVisible(boolean v) {
        painter.getCommon().setMPVisible(v);
    }




    /**
     * Checks whether lone pairs are visible.
     * @return <code>true</code> if lone pairs are visible,
     * <code>false</code> otherwise.
     */
    public boolean isLonePairsVisible() {
        return painter.getCommon().areLonePairsVisible();
    }


    /**
     * Sets whether lone pairs are visible.
     * @param v <code>true</code> if lone pairs are visible,
     * <code>false</code> otherwise.
     */
    public void setLonePairsVisible(boolean v) {
        painter.getCommon().setLonePairsVisible(v);
    }


    /**
     * @deprecated
     */
    public boolean isLonePairsAutoCalculated() {
        return painter.getCommon().areLonePairsAutoCalc();
    }


    /**
     * Sets whether lone pairs are calculated or displayed what is in the molecule
     * @deprecated
     */
    public synchronized void setLonePairsAutoCalculated(boolean v) {
        painter.getCommon().setLonePairsAutoCalc(v);
    }




    /**
     * Returns which carbon are visible.
     * @return "none", "terminal" or "all"
     */
    public String getCarbonVisibility() {
        return painter.getCommon().getCarbonVisibility();
    }


    /**
     * Sets carbon visibility
     * @param s "none", "terminal" or "all"
     */
    public void setCarbonVisibility(String s) {
        painter.getCommon().setCarbonVisibility(s);
    }

    
    /**
     * Returns the status of current background transparency.
     * @return <code>true</code> if the background color is transparent,
     * <code>false</code> otherwise.
     */
    public boolean isTransparent() {
        return painter.isTransparent();
    }


    /**
     * Makes background color transparent or sets on.
     */
    public void setTransparent(boolean transparency) {
        painter.setTransparent(transparency);
    }
    
    /**
      * Checks valence error is <code>true</code> if displayed,
      * <code>false</code> otherwise.
      */
    public boolean isValenceErrorvisible() {
        return painter.getCommon().isValenceErrorVisible();
    }

    /**
      * Sets valence error.
      * @param b <code>true</code> if shown, <code>false</code> otherwise.
      */
    public void setValenceErrorVisible(boolean b) {
        painter.getCommon().setValenceErrorVisible(b);
        // The general error flag is switched together with the valence error flag, so one call
        // controls both.
        painter.getCommon().setErrorVisible(b);
    }

   /**
     * Returns which ligand order is visible.
     */
    public String getLigandOrderVisibility() {
        return painter.getCommon().getLigandOrderVisibility();
    }

    /**
     * Sets visibility of ligand orders.
     */
    public void setLigandOrderVisibility(String s) {
        painter.getCommon().setLigandOrderVisibility(s);
    }

    /**
     * Checks whether atom properties are visible or not.
     * @return <code>true</code> if atom properties are visible, <code>false</code> otherwise.
     */
    public boolean isAtomPropertiesVisible() {
        return painter.getCommon().isAtomPropertiesVisible();
    }


    /**
     * Sets atom properties visible.
     * @param v <code>true</code> if atom properties are visible, <code>false</code> otherwise.
     */
    public synchronized void setAtomPropertiesVisible(boolean v) {
        painter.getCommon().setAtomPropertiesVisible(v);
    }

    /**
     * Checks whether R logics are visible or not.
     * @return <code>true</code> if R logics are visible, <code>false</code> otherwise.
     */
    public boolean isRLogicVisible() {
        return painter.getCommon().isRLogicVisible();
    }

    /**
     * Sets R logics visible.
     * @param v <code>true</code> if R logics are visible, <code>false</code> otherwise.
     */
    public synchronized void setRLogicVisible(boolean v) {
        painter.getCommon().setRLogicVisible(v);
    }

    /**
     * Checks whether valence properties are visible or not.
     * @return <code>true</code> if valence properties are visible, <code>false</code> otherwise.
     */
    public boolean isValencePropertyVisible() {
        return painter.getCommon().isValencePropertyVisible();
    }

   /**
     * Sets valence properties visible.
     * @param v <code>true</code> if valence properties are visible, <code>false</code> otherwise.
     */
    public synchronized void setValencePropertyVisible(boolean v) {
        painter.getCommon().setValencePropertyVisible(v);
    }


    /**
     * Checks whether atom attachment points are visible or not.
     * @return <code>true</code> if atom attachment points are visible, <code>false</code> otherwise.
     */
    public boolean areAttachmentPointsVisible() {
        return painter.getCommon().areAttachmentPointsVisible();
    }


    /**
     * Sets atom attachment points visible.
     * @param v <code>true</code> if atom attachment points are visible, <code>false</code> otherwise.
     */
    public void setAttachmentPointsVisible(boolean v) {
        painter.getCommon().setAttachmentPointsVisible(v);
    }


     /**
     * Checks whether ligand errors are visible or not.
     * @return <code>true</code> if ligand errors are visible, <code>false</code> otherwise.
     */
    public boolean isLigandErrorVisible() {
         return painter.getCommon().isLigandErrorVisible();
    }


    /**
     * Sets ligand errors visible.
     * @param v <code>true</code> if ligand errors are visible, <code>false</code> otherwise.
     */
    public synchronized void setLigandErrorVisible(boolean v) {
        painter.getCommon().setLigandErrorVisible(v);
    }


    /**
     * Returns style of coordinate bonds.
     * @return <code>SEGMENTED</code>, <code>DOTTED</code> or <code>SEGMENTED_DOTTED</code>
     */
    public synchronized String getCoordinateBondStyle() {
         return painter.getCommon().getCoordinateBondStyle();
    }


    /**
     * Sets the style of coordinate bonds.
     * @param s <code>SEGMENTED</code>, <code>DOTTED</code> or <code>SEGMENTED_DOTTED</code>
     */
    public synchronized void setCoordinateBondStyle(String s) {
        painter.getCommon().setCoordinateBondStyle(s);
    }


    /**
     * Returns style of coordinate bonds attached to at multicenter.
     * @return <code>SEGMENTED</code>, <code>DOTTED</code> or <code>SEGMENTED_DOTTED</code>
     */
    public synchronized String getCoordinateBondStyleAtMulticenter() {
         return painter.getCommon().getCoordinateBondStyleAtMulticenter();
    }


    /**
     * Sets the style of coordinate bonds attached to at multicenter.
     * @param s <code>SEGMENTED</code>, <code>DOTTED</code> or <code>SEGMENTED_DOTTED</code>
     */
    public synchronized void setCoordinateBondStyleAtMulticenter(String s) {
        painter.getCommon().setCoordinateBondStyleAtMulticenter(s);
    }

    /**
     * Sets the molecule to be drawn.
     * If the argument is null then the <code>MolPrinter</code>
     * will show an empty molecule.
     * The molecule is cloned by this method.
     * @param m molecule its reference is copied
     */
    public void setMol(Molecule m) {
        // Null clears the printer to an empty R-group molecule.
        if (m == null) {
            setDocument(new MDocument(new RgMolecule()));
        } else if (m.getDocument() != null) {
           // A molecule that belongs to a document is drawn with that whole document, cloned by
           // setDoc, so other molecules in the same document are drawn too.
           setDoc(m.getDocument());
        } else {
            // A standalone molecule is cloned before it is wrapped, so the caller's molecule is
            // left unchanged.
            Molecule clone = m.clone();
            setDocument(new MDocument(clone));
            initMol();
            painter.setBoundsFor(getDocument());
        }
    }

    /**
     * Sets the molecule as an invisible template to be drawn.
     * If the argument is null then the <code>MolPrinter</code>
     * will show an empty molecule.
     * The molecule is cloned by this method.
     * @param m molecule its reference is copied
     */
    public void setMolTemplate(Molecule m) {
        setMol(m);
        // Replaces the bounds from setMol with ones computed from the argument itself, using a
        // false flag; for null this passes null to the painter.
        painter.setBoundsFor(m, false);
    }


  /**
   * Sets the molecule using a file string.
   *
   * @param s molecule string
   * @exception MolFormatException the string cannot be parsed
   *
   */
    public void setMol(String s) throws MolFormatException {
	// This tests whether the import produced a document and falls back to an empty one if not.
	// Bytes use the platform default charset.
	MDocument imported = MolImporter.importDoc(s.getBytes());
	if(imported == null) {
		setDocument(new MDocument(new RgMolecule()));
	} else {
		setDocument(imported);
	}

    if (getDocument().getMainMoleculeGraph() instanceof Molecule) { 
        Molecule mol = (Molecule)(getDocument().getMainMoleculeGraph());
         // This path does not run initMol, so an input without coordinates is not cleaned here;
         // Sgroups are contracted only when none are contracted yet.
         if (mol != null && !mol.hasContractedSgroup()) {
            mol.contractSgroups();
        }
    }

        painter.setBoundsFor(getDocument());
    }


  /**
   * Sets document to be drawn. It is
   * similar to set molecule method but it can
   * handle Reaction with several reactants and products.
   * @param d document to be set
   */
    public void setDoc(MDocument d) {
        if (d == null) {
            setDocument(new MDocument(new RgMolecule()));
        } else {
            setDocument(d.cloneDocument());
            initMol();
            painter.setBoundsFor(getDocument());
        }
    }


    /**
     * Initializes molecule: cleaning and contracting groups.
     */
    private void initMol() {
        // Only the main molecule graph is prepared; any other molecules in the document are left
        // as they are.
        MoleculeGraph mg = getDocument().getMainMoleculeGraph();
        if (mg instanceof Molecule) {
            Molecule m = (Molecule)mg;
            if(m.getSgroupCount() != 0) {
                // Sgroups are shown contracted by default, and only when the molecule has any.
                GUIContracter.setContracted(m); 
            }
        }
        // A molecule without coordinates (dimension 0) gets 2D coordinates, so it can be drawn and
        // measured.
        if (mg.getDim() == 0) {
            Cleaner.clean(mg, 2);
        }
    }


    /**
     * Gets the document to be rendered.
     * @return document
     */
    private MDocument getDocument() {
        return document;
    }



    /**
     * Sets the document to be rendered. The method does not clone the document.
     * @param document document to be set
     * @return the given document
     */
    private MDocument setDocument(MDocument document) {
    	// fixReaction runs on the primary molecule before the document is stored, so a null
    	// document fails here with no change to the current one.
    	ReactionEditUtils.fixReaction(document.getPrimaryMolecule(), true);
        this.document = document;
        // Abbreviation attributes are fixed on every molecule of the stored document, not just the
        // main one.
        repairSgroups(document);
        return document;
    }

    /**
     * Set beldetia specific sgroups attributes.
     * @param doc
     */
    private void repairSgroups(MDocument doc) {
        if (doc != null && doc.getAllMolecules() != null) {
            for (Molecule mol : doc.getAllMolecules()) {
                ImportUtil.fixAbbreviation(mol);
            }
        }
    }


    /**
      * The method draws the molecule.
      * The parameter g must be an instance of
      * Grahics2D, otherwise the method will
      * do nothing.
      */
    public void paint(Graphics g, Rectangle r) {
        // Any other Graphics type is silently ignored.
        if (g instanceof Graphics2D) {
            paint((Graphics2D) g, r);
        }
    }


    /**
     * The method draws the molecule. The molecule is adjusted
     * to the rectangle defined by the rectangle <code>r</code>.
     * @param g graphic context
     * @param r rectangle whose position is not changed by the method
     */
    public void paint(Graphics2D g, Rectangle r) {
        // A child graphics is translated to r's origin, so the painter draws in local coordinates
        // and r's position on the caller's context stays unchanged.
        Graphics2D g2 = (Graphics2D)g.create(r.x, r.y, r.width, r.height);
        // The screen size drives centering and scaling for this one call, so each paint may use a
        // different size.
        painter.setScreen(new Dimension(r.width, r.height));
        painter.paintDocument(g2, getDocument());
        // Only the child context is disposed; the caller's graphics state is untouched.
        g2.dispose();
    }

    /**
     * The method draws the molecule. The molecule is adjusted
     * to a rectangle with origin (0, 0) and size defined by
     * the <code>d</code>.
     * @param g graphic context
     * @param d dimension of the rectangle
     */
    public void paint(Graphics2D g, Dimension d) {
        paint(g, new Rectangle(0, 0, d.width, d.height));
    }

    /**
      * Gets the thickness of bonds.
      * @deprecated
      */
    @Deprecated
    public double getBondWidth() {
        return getBondSpacing();
    }


    /**
      * Sets the thickness of bonds.
      * @deprecated
      */
    @Deprecated
    public void setBondWidth(double w) {
        setBondSpacing(w);
    }


    /**
      * Computes graphical position of a given molecule position.
      */
    public void molToScreenCoords(DPoint3 molcoords, Point2D scrcoords) {
        // A copy is transformed, so molcoords keeps its value; only the x and y of the result are
        // used.
        DPoint3 p = new DPoint3(molcoords);
        painter.calcGP(p);
        scrcoords.setLocation(p.x, p.y);
    }

    /**
     * Shows explicit hydrogens.
     * @param show  show explicit hydrogens
     * @deprecated The method has no result.<br>Use {@link #setImplicitH(String)} instead.
     */
    @Deprecated
    public void setExplicitH(boolean show) {
    }

    /**
      * Checks whether explicit hydrogens are visible.
      * @return <code>true</code> if explicit H is shown,
      * <code>false</code> otherwise.
      * @deprecated This method always returns with true.
      */
    @Deprecated
    public boolean isExplicitHVisible() {
        return true;
    }

    /**
      * Sets the visibility of explicit hydrogens.
      * @deprecated This method has no effect.
      */
    @Deprecated
    public void setExplicitHVisible(boolean b) {
    }


    /**
      * Returns the value indicating the display quality of molecules.
      * @return always an integer, 1.
      * @deprecated This method always returns the constant 1, regardless of any call to {@link #setDisplayQuality(int)}.
      */
    @Deprecated
    public int getDisplayQuality() {
        return 1;
   }

    /**
      * Sets the display quality.
      * @deprecated This method has no effect.
      */
    @Deprecated
    public void setDisplayQuality(int q) {
    }

    public boolean isBondLengthVisible() {
        return painter.getCommon().isBondLengthVisible();
    }

    public void setBondLengthVisible(boolean v) {
        painter.getCommon().setBondLengthVisible(v);
    }


    public boolean isGraphInvariantVisible() {
    	return painter.getCommon().isGrinvVisible();
    }

    public void setGraphInvariantVisible(boolean v) {
        painter.getCommon().setGrinvVisible(v);
    }

     /**
      * Returns the current down wedge orientation used to display the molecules.
      * @return orientation of down wedge, it can be "hashed" or "wedge"
      */
    public String getDownWedge() {
        return painter.getCommon().getDownWedge();
    }

    /**
     * Sets the down wedge orientation.
     * @param orientation orientation of down wedge, it can be "hashed" or "wedge"
     */
    public void setDownWedge(String orientation) {        
        painter.getCommon().setDownWedge(orientation);
    }

    /**
     * Sets the bond length of the images. This value is always in pixels. This
     * method is adjusting the value which is got by {@link #getBondLength()}
     * method.
     * @param bondLength bond length in pixels.
     */
    public void setBondLength(double bondLength)
    {
        painter.setBondLength(bondLength);
    }
    
    /**
     * Get the bond length of the images. 
     * @return bond length in pixels
     */
    public double getBondLength()
    {
        return painter.getCommon().getBondLength();
    }


    /**
     * Set bond width for bold bond style.
     * @param width bond width
     */
    public void setBoldBondWidth(double width) {
        painter.getCommon().setBoldBondWidth(width);;
    }


    /**
     * Set the image margin.
     * @param marginPt margin value in point.
     */
    public void setMarginInPt(double marginPt) {
        painter.getCommon().setMarginSize(marginPt);
    }
    
    /**
     * Sets the size of labels with respect to the size of text.
     * @param stereoFontRatio a value specifying the size of font used for 
     * displaying stereo labels as a factor of the size set for other texts 
     * (e.g. atom labels). For example, if its value is two, the stereo labels
     * are two times bigger if the labels are bold or if the labels are italic 
     * and the font might be bigger or smaller if the labels are merely plain.
     */
    public void setStereoFontRatio(float stereoFontRatio) {
        painter.getCommon().setStereoFontRatio(stereoFontRatio);
    }
    
    /**
     * Returns a value specifying the size of font used for displaying stereo labels as a factor of the size 
     * set for other texts (e.g. atom labels). For example, if its value is two, the stereo labels are 
     * two times bigger if the labels are bold or if the labels are italic 
     * and the font might be bigger or smaller if the labels are merely plain.
     * @return a value specifying the size of labels with respect to the size of text.
     */     
    public float getStereoFontRatio() {
        return painter.getCommon().getStereoFontRatio();
    }
 }
