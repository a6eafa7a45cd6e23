/*
 * Paints template molecules into square, transparent icon images using one painter shared through
 * a lazily created singleton. Each public call rebuilds the painter from a named document style
 * and loads the template molecule into it through preparePainter. createIcon then fits the drawing
 * into the requested square and adds a blue bracket mark for templates that have a left
 * abbreviation. getIcon uses the "Small" style at the options' size, getTooltipIcon uses
 * "BeldeTia" at a fixed 240 pixels, and getLibraryIcon uses "BeldeTia" at the options' size.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyle;
import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyleRepository;
import beldetia.marvin.sketch.templates.Template;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 *  Creates icons from molecules of the templates.
 */
public class TemplateIconFactory {
    /**
     * A single painter is shared by all calls and rebuilt on each one, so all painting has to go
     * through synchronized methods. getIcon, getTooltipIcon and getLibraryIcon are all
     * synchronized on this instance.
     */
    private MolPrinter painter = null;
    /**
     * Edge length in pixels of every tooltip icon, whatever size the display options give.
     */
    public static final int DEFAULT_TOOLTIP_IMAGE_SIZE = 240;

    private TemplateIconFactory() {
        createPainter("Small");
    }
    
    /**
     * A new painter is built on every call, so no setting from an earlier call survives. Styling
     * is applied last and sets the size and spacing values.
     */
    private void createPainter(String documentStyleName) {
        painter = new MolPrinter();
        painter.setTransparent(true);
        painter.setImplicitH("off");
        painter.setAtomMappingVisible(false);
        painter.setAtomPropertiesVisible(false);
        painter.setAttachmentPointsVisible(false);
        painter.setLonePairsVisible(false);
        painter.setAtomNumberingType(0);
        painter.setGraphInvariantVisible(false);
        stylePainter(painter, documentStyleName);
    }
    
    private void stylePainter(MolPrinter painter, String documentStyleName) {
        DocumentStyleRepository styles = new DocumentStyleRepository();
        DocumentStyle style = styles.getDocumentStyle(documentStyleName);
        // The style's string properties are parsed as doubles, so a missing or non-numeric
        // property ends the call with an exception.
        painter.setAtomSize(Double.valueOf(style.getProperty("atomsize")));
        painter.setBoldBondWidth(Double.parseDouble(style.getProperty("boldBondWidth")));
        painter.setMarginInPt(style.getDoubleProperty("marginSize"));
        painter.setBondSpacing(Double.parseDouble(style.getProperty("bondSpacing")));
        painter.setWireThickness(Double.parseDouble(style.getProperty("wireThickness")));
        painter.setBondHashSpacing(Double.parseDouble(style.getProperty("bondHashSpacing")));
        painter.setBondLength(Double.parseDouble(style.getProperty("bondLength")));
        
    }
    
    
    /**
     * Rebuilds the painter with the "Small" style, because an earlier tooltip or library call may
     * have left the "BeldeTia" style in place.
     */
    public synchronized Icon getIcon(Template template, TemplateDisplayOption options) {
        createPainter("Small");
        preparePainter(template, options);
        return createIcon(options.getSize(), isGroup(template));
    }


    /**
     * The scale is chosen before the display mode is applied, so it depends on the molecule as
     * fetched, cleaned and expanded to level 2. Sizes under 30 pixels load the molecule as a
     * template; larger sizes load it as an ordinary molecule.
     */
    private void preparePainter(Template template, TemplateDisplayOption options) {
        Molecule mol = template.getMolecule();
        mol = fixMolecule(mol);
        mol.expandSgroups(2);
        painter.setScale(getSimpleMoleculeScale(options, mol));
        if (options.getDisplayMode() == TemplateDisplayOption.DISPLAY_EXPANDED) {
            mol.setProperty("sgroupState", "expand");
            mol.expandSgroups();
        } else if (options.getDisplayMode() == TemplateDisplayOption.DISPLAY_CONTRACTED) {
            mol.setProperty("sgroupState", "contract");
            mol.contractSgroups();
        }
        if (options.getSize() < 30) {
            painter.setMolTemplate(mol);
        } else {
            painter.setMol(mol);
        }
    }
    
    private Molecule fixMolecule(Molecule mol) {
        // Only a zero-dimensional molecule is cleaned, and the cleaning is done to 2D on a clone.
        // A null molecule is returned as it came.
        if (mol != null && mol.getDim() == 0) {
            Molecule cloneMol = mol.clone();
            Cleaner.clean(cloneMol, 2);
            return cloneMol;
        }
        return mol;
    }

    private double getSimpleMoleculeScale(TemplateDisplayOption options, Molecule m) {
        // A single atom or a single bond gets the fixed scale from the options; anything else gets
        // -1.
        if (MoleculeDrawingUtil.isAtom(m) || MoleculeDrawingUtil.isBond(m)) {
            return options.getSimpleMoleculeScale();
        } else {
            return -1;
        }
    }

    private Icon createIcon(int size, boolean showGroupMark) {
        BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = result.createGraphics();
        g.setClip(0, 0, size, size);
        Dimension dim = new Dimension(size, size);
        // The largest scale that fits the square is capped at the default paint scale. Small
        // molecules are therefore not enlarged beyond normal size, while large ones still shrink
        // to fit.
        double scale = painter.maxScale(dim);

        if (scale > MolPainterCommon.DEFAULT_PAINT_SCALE)
            scale = MolPainterCommon.DEFAULT_PAINT_SCALE;

        painter.setScale(scale);
        painter.paint(g, dim);
        if (showGroupMark) {
            markAsGroup(g, size);
        }
        g.dispose();
        return new ImageIcon(result);
    }

    /**
     * A template counts as a group exactly when it has a left abbreviation, the same test that
     * adds the suffix to an action's tooltip.
     */
    private boolean isGroup(Template t) {
        return t.getLeftAbbreviation() != null;
    }

    /**
     * Mark as group template.
     * 
     * For this we draw a small pair of brackets, five pixels high,
     * into the bottom left corner of the icon.
     */
    private void markAsGroup(Graphics2D g, int size) {
        g.setColor(Color.blue);
        final int x1 = 0;
        final int x2 = 1;
        final int x3 = 3;
        final int x4 = 4;
        // For a 24-pixel icon the brackets span rows 19 to 23, with the left bracket on columns 0
        // to 1 and the right on columns 3 to 4.
        final int y1 = size - 1;
        final int y2 = size - 5;
        
        g.drawLine(x2, y2, x1, y2);
        g.drawLine(x1, y2, x1, y1);
        g.drawLine(x1, y1, x2, y1);

        g.drawLine(x3, y1, x4, y1);
        g.drawLine(x4, y1, x4, y2);
        g.drawLine(x4, y2, x3, y2);
    }
    
    /**
     * The holder class delays construction until the first getInstance call, and the JVM runs that
     * construction only once, even when first calls arrive at the same time.
     */
    private static class SingletonHolder {
        private static final TemplateIconFactory INSTANCE = new TemplateIconFactory();
    }
    
    public static TemplateIconFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    public synchronized Icon getTooltipIcon(Template template, TemplateDisplayOption displayOptions) {
        // Switches the shared painter to the BeldeTia style; the next getIcon call switches it
        // back to Small.
        createPainter("BeldeTia");
        preparePainter(template, displayOptions);
        return createIcon(DEFAULT_TOOLTIP_IMAGE_SIZE, isGroup(template));
    }

    public synchronized Icon getLibraryIcon(Template template, TemplateDisplayOption displayOptions) {
        createPainter("BeldeTia");
        preparePainter(template, displayOptions);
        return createIcon(displayOptions.getSize(), isGroup(template));
    }
}
