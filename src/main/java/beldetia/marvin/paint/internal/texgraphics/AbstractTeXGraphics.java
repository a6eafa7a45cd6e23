package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.text.GlyphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.freehep.graphicsio.pdf.PDFGraphics2D;

/**
 * A helper class for drawing TeX strings as atom labels on the screen and other
 * outputs.
 *
 */
abstract class AbstractTeXGraphics implements TeXGraphics {

    /** The smallest significant value of area size. */
    static final double MIN_AREA_SIZE = 0.001;

    /** The content name of the <code>Element</code>s. */
    static final String ELEMENT_NAME_CONTENT = "content";

    /** The origin point. */
    private static final Point2D ZERO_POINT = new Point2D.Double();


    /** The source document. */
    protected StyledDocument document;

    /** The font setting to use. */
    protected FontSettings fontSettings;

    /** The bounds of this rendered object. */
    private Rectangle2D bounds;

    /** The patch of this TeX string when seen as a label. */
    private Area patches;

    /** The last color the document used. */
    private Color lastColor;

    /** The source of the constructed document. */
    private String source;

    /** Indicates whether requests were made for printing graphics. */
    private boolean isPrinting;

    /** The list of <code>ElementData</code> for the object. */
    private List<ElementData> elementList = new ArrayList<ElementData>();

    /** Patch & element list data re-calculation lock of write-prioritized. */
    private ReadWriteLock patchLock = new ReentrantReadWriteLock(true);

    /** Element list data re-calculation lock of write-prioritized. */
    private ReadWriteLock elementLock = new ReentrantReadWriteLock(true);

    /**
     * Creates a new instance of the AbstractTeXGraphics helper class.
     *
     * @param fontSettings the font settings to use in rendering
     * @param source the TeX source of the object
     * @param position the position of the label, where it is attached to the
     * atom
     */
    public AbstractTeXGraphics(
            StyledDocument document,
            FontSettings fontSettings,
            MolAtom atom,
            String source,
            LabelPosition position) {

        // The document is kept and painted later, so setStyle below rewrites its font sizes and
        // family in place before any bounds are measured.
        this.document = document;
        this.fontSettings = fontSettings;
        this.source = source;

        StyleDocumentUtils.setStyle(fontSettings, document);
        // Bounds are computed once here, relative to the label center, and getBounds2D only shifts
        // them, so later font or document changes are not reflected.
        this.bounds = calcBounds(fontSettings, atom, source, position);
    }

    /** Determines the bounds of the rendered object. */
    private Rectangle2D calcBounds(
            FontSettings fontSettings,
            MolAtom atom,
            String source,
            LabelPosition position) {

        Area labelBounds = new Area();
        // Lines are laid out from the origin with no painting; the union of all line areas gives
        // the label extent before centering.
        calculateBounds(ZERO_POINT, null).forEach(labelBounds::add);

        TexGraphicsCenterDeltaCalculator calculator = new TexGraphicsCenterDeltaCalculator(source, fontSettings, atom, position);
        Point2D centerDelta = calculator.getCenterDelta();
        // Shifting by the negative center delta moves the atom's anchor point to the origin, so
        // adding a center later places the label around the atom.
        labelBounds.transform(AffineTransform.getTranslateInstance(-centerDelta.getX(), -centerDelta.getY()));

        Rectangle2D bounds = labelBounds.getBounds2D();
        return bounds;
    }

    /**
     * Calculates and returns the height of a line in the TeX expression.
     *
     * @return the calculated height of a single line in the document
     */
    private double calcLineHeight() {
        // Line spacing is one font size, not a measured line height, so a line holding only larger
        // or smaller glyphs still advances by the base font size.
        return fontSettings.getFont().getSize2D();
    }

    @Override
    public Rectangle2D getBounds2D(Point2D center) {
        return new Rectangle2D.Double(bounds.getX() + center.getX(), bounds.getY() + center.getY(), bounds.getWidth(), bounds.getHeight());
    }

    /**
     * Returns the top left point of a rectangle that encapsulates the text
     * representation.
     */
    public Point2D getTopLeft() {
        // This overload ignores the bounds and always returns the origin; the private overload
        // below is the one used for painting.
        return new Point2D.Double();
    }

    /** Returns the top left point of a given rectangle. */
    private Point2D getTopLeft(Point2D center) {

        Rectangle2D bounds = getBounds2D(center);
        return new Point2D.Double(bounds.getMinX(), bounds.getMinY());
    }

    @Override
    public Rectangle getBounds(Point2D center) {
        return getBounds2D(center).getBounds();
    }

    @Override
    public void paintComponent(Point2D center, Graphics2D g, Color color) {
        paintComponent(center, g, color, null);
    }

    @Override
    public void paintComponent(
            Point2D location, Graphics2D g, Color color, Color bgColor) {

        // The printing flag must be set before calculateBounds, because prepareElements uses it to
        // drop tiny elements on printer devices.
        preparePrinting(g);

        // Recolors the whole document only when the color differs from the last call, since
        // setCharacterAttributes over the full length is costly.
        setDocumentColor(color);

        if (bgColor != null) {
            Area patch = getPatch(location);
            paintPatch(g, patch, bgColor, color);
        }

        // Each element translates g, so the transform is restored per element and again after the
        // loop, leaving the caller's context unchanged.
        final AffineTransform originalTransform = g.getTransform();

        Point2D topLeft = getTopLeft(location);
        calculateBounds(topLeft, new ElementProcessor(g) {
            @Override
            void processElement(ElementData elementData, Area elementArea) {
                Rectangle2D elementBounds = elementArea.getBounds2D();
                // Subtracting the corrections centers the GlyphView's own span over the measured
                // glyph area, e.g. a GlyphView two units wider than the outline is shifted one
                // unit left.
                double dx = elementBounds.getX() - elementData.getWidthCorrection();
                double dy = elementBounds.getY() - elementData.getHeightCorrection();

                final AffineTransform old = g.getTransform();

                g.translate(dx, dy);

                Shape toPaint = createRectangle(elementArea);

                // GlyphView use is serialized across threads
                synchronized(GlyphView.class) {
                    new GlyphView(elementData.getElement()).paint(g, toPaint);
                }

                // PDF output gets the translation undone explicitly before the transform is restored
                if (g instanceof PDFGraphics2D) {
                    g.translate(-dx, -dy);
                }

                g.setTransform(old);
            }
        });

        // resetPrinting runs last so the printing flag does not leak into a later screen paint or
        // getPatch call on this shared object.
        g.setTransform(originalTransform);

        resetPrinting();
    }

    private void debug(Graphics2D g, Point2D location, Color c) {
        Graphics2D g2d = (Graphics2D) g.create();

        g2d.setColor(c);

        int r = 4;
        g2d.fillOval((int) (location.getX() - r / 2), (int) (location.getY() - r / 2), r, r);

        g2d.dispose();
    }

    private void debugBounds(Graphics2D g, Point2D location) {
        g.draw(getBounds2D(location));
    }

    private void preparePrinting(Graphics2D g) {
        // A graphics context without a device configuration leaves the previous flag value, which
        // is false after every completed paint.
        if (g.getDeviceConfiguration() != null) {
            isPrinting = g.getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_PRINTER;
        }
    }

    /** Resets data used for a given <code>Graphics2D</code> device. */
    private void resetPrinting() {
        isPrinting = false;
    }

    /**
     * Creates and returns a minimum sized rectangular area on a xy-coordinate
     * system.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     *
     * @return a new area
     */
    private Area createLineStartMarker(double x, double y) {
        // A near-zero rectangle fixes the line's start point and y for the first element without
        // adding visible area.
        return new Area(new Rectangle2D.Double(x, y, MIN_AREA_SIZE, MIN_AREA_SIZE));
    }

    /** Gets the area of a given <code>Area</code> as a rectangle. */
    private Rectangle2D createRectangle(Area area) {
        Rectangle2D r = area.getBounds2D();
        // The origin is dropped because the element is painted after g is already translated to
        // its position.
        return new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight());
    }

    /**
     * Paints the background patch on a graphics context.
     *
     * @param g the graphics context
     * @param patch the patch Area to use as background
     * @param backgroundCol the Color to use as background of the patch Area
     * @param documentCol the Color of the document following the patch
     */
    private void paintPatch(
            Graphics2D g, Area patch, Color backgroundCol, Color documentCol) {
        g.setColor(backgroundCol);
        g.fill(patch);
        g.setColor(documentCol);
    }

    /** Sets the color of this document to the given color. */
    private void setDocumentColor(Color c) {
        if (lastColor == null || !lastColor.equals(c)) {
            lastColor = c;
            SimpleAttributeSet colorSet = new SimpleAttributeSet();
            StyleConstants.setForeground(colorSet, c);
            document.setCharacterAttributes(
                    0, document.getLength(), colorSet, false);
        }
    }

    /** Returns the elementarea as a patch. */
    private Area getElementPatch(Area elementBounds) {
        Rectangle2D elementBounds2D = elementBounds.getBounds2D();
        // Corner arc equals half the height, so each patch has fully rounded ends.
        return new Area(new RoundRectangle2D.Double(
                elementBounds2D.getX(),
                elementBounds2D.getY(),
                elementBounds2D.getWidth(),
                elementBounds2D.getHeight(),
                elementBounds2D.getHeight() / 2,
                elementBounds2D.getHeight() / 2
                ));
    }

    /** Gathers the <code>ElementData</code> of the current document. */
    private void prepareElements() {
        // Every call rebuilds the list, so concurrent layout passes are serialized by the write
        // lock; it is not released if iteration throws.
        elementLock.writeLock().lock();

        elementList.clear();

        DocumentIterator docIt = new DocumentIterator(document);
        while(docIt.hasNext()) {
            ElementData elementData = new ElementData(fontSettings, document, docIt.getElement());
            if(elementData.calculateBoundsIfValid(isPrinting)) {
                elementList.add(elementData);
            }
            docIt.next();
        }

        elementLock.writeLock().unlock();
    }

    /**
     * Calculates bounds for all lines of text in the document. It calculates
     * the bounds for each individual element first, then combines the elements
     * together to recreate the given text.
     *
     * @return a list of areas representing the individual lines of the document
     */
    private List<Area> calculateBounds(Point2D topLeft, ElementProcessor processor) {

        List<Area> lineBounds = new LinkedList<Area>();
        Area lastBounds = createLineStartMarker(topLeft.getX(), topLeft.getY());
        lineBounds.add(lastBounds);

        // prepare data
        prepareElements();

        elementLock.readLock().lock();

        // Elements are appended left to right onto lastBounds; a line feed starts a new marker one
        // line height below the current line's top.
        for (ElementData elementData : elementList) {
            // A pure LF or CR element adds no area but may still end the line below.
            if (!elementData.isLF()) {
                Area elementArea = getElementArea(elementData, lastBounds);
                lastBounds.add(elementArea);

                if(processor != null) {
                    processor.processElement(elementData, elementArea);
                }
            }

            if (elementData.endsWithLF()) {
                lastBounds = createLineStartMarker(
                        topLeft.getX(),
                        lastBounds.getBounds2D().getY() + calcLineHeight());

                lineBounds.add(lastBounds);
            }
        }

        elementLock.readLock().unlock();

        return lineBounds;
    }

    /**
     * Gets the bounds of the element by translating it based on the given
     * lastBound.
     * @param elementData the current elementData
     * @param lastBounds the last bounding area
     * @return the current area
     */
    private Area getElementArea(ElementData elementData, Area lastBounds) {
        Area elementArea = new Area(elementData.getBounds());
        Rectangle2D lastBounds2D = lastBounds.getBounds2D();
        // The element is placed at the right edge and top of everything laid out so far on its
        // line.
        elementArea.transform(AffineTransform.getTranslateInstance(
                lastBounds2D.getMaxX(),
                lastBounds2D.getY()));
        return elementArea;
    }

    @Override
    public Area getPatch(Point2D center) {

        // Double-checked lazy build: the read lock is dropped for the write lock, and patches is
        // tested again because another thread may have built it in between.
        patchLock.readLock().lock();

        if(patches == null) {

            patchLock.readLock().unlock();
            patchLock.writeLock().lock();
            if(patches == null) {
                final Area patch = new Area();

                // The patch is built once at the origin and cached; each call clones it and
                // translates it to center, so callers may modify the result.
                calculateBounds(getTopLeft(ZERO_POINT), new ElementProcessor() {
                    @Override
                    void processElement(ElementData elementData, Area elementArea) {
                        // Moves each element patch down by half its glyph top, setting the
                        // background's vertical offset from the text.
                        elementArea.transform(AffineTransform.getTranslateInstance(0, elementData.getPatchCorrection()));
                        patch.add(getElementPatch(elementArea));
                    }
                });

                patches = patch;
            }

            // Taking the read lock before releasing the write lock downgrades without a gap in
            // which patches could change.
            patchLock.readLock().lock();
            patchLock.writeLock().unlock();
        }

        Area ret =  (Area) patches.clone();
        patchLock.readLock().unlock();
        ret.transform(AffineTransform.getTranslateInstance(center.getX(), center.getY()));

        return ret;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("::").append(source).append("::");
        sb.append(document.toString()).append("::").append(fontSettings);
        // Appends the identity hash part of Object.toString, starting at the at sign, to tell
        // instances apart.
        sb.append(super.toString().substring(super.toString().indexOf("@")));
        return sb.toString();
    }
}
