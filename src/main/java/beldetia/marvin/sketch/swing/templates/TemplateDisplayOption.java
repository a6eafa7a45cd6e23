package beldetia.marvin.sketch.swing.templates;

import java.awt.Color;

/**
 * Encapsulates display options for templates.
 */
public class TemplateDisplayOption {

    /** Don't modify the template's display mode */
    public static final int DISPLAY_AS_IS = 0;
    /** Expand the template in display */
    public static final int DISPLAY_EXPANDED = 1;
    /** Contract the template in display */
    public static final int DISPLAY_CONTRACTED = 2;

    private int size;
    /**
     * This works out to about 0.357.
     */
    private double atomSize = 0.25/0.7;
    /**
     * -1 is the default; TemplateIconFactory passes this value to the painter only for molecules
     * that are a single atom or a single bond, and uses -1 for everything else.
     */
    private double simpleMoleculeScale = -1;
    private boolean fixZoom = false;
    private int downWedge;
    private Color background = Color.WHITE;
    /**
     * DISPLAY_AS_IS leaves the molecule's s-groups as they are; only the two other modes expand or
     * contract them.
     */
    private int displayMode = DISPLAY_AS_IS;

    /**
     * Constructor.
     * @param size The displayed template is a square of this size.
     */
     public TemplateDisplayOption(int size) {
         this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public double getAtomSize() {
        return atomSize;
    }

    public void setAtomSize(double atomSize) {
        this.atomSize = atomSize;
    }

    public double getSimpleMoleculeScale() {
        return simpleMoleculeScale;
    }

    public void setSimpleMoleculeScale(double simpleMoleculeScale) {
        this.simpleMoleculeScale = simpleMoleculeScale;
    }

    public boolean isFixZoom() {
        return fixZoom;
    }

    public void setFixZoom(boolean fixZoom) {
        this.fixZoom = fixZoom;
    }

    public int getDownWedge() {
        return downWedge;
    }

    public void setDownWedge(int downWedge) {
        this.downWedge = downWedge;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    /**
     * Returns the display mode of the templates.
     *
     * @return The display mode.
     */
    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Sets the display mode of the templates. Can be one of the following values:
     * <ul>
     * <li>{@link #DISPLAY_AS_IS}: Don't modify the template's display mode.
     * <li>{@link #DISPLAY_EXPANDED}: Expand the template in display.
     * <li>{@link #DISPLAY_CONTRACTED}: Contract the template in display.
     * </ul>
     *
     * @param displayMode The new display mode.
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }
}
