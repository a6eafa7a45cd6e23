/*
 * A Swing change event fired from a SketchPanel that carries an int kind, one of the constants
 * below, defaulting to GLOBAL when none is given.
 */
package beldetia.marvin.sketch.swing;

import javax.swing.event.ChangeEvent;

public class SketchChangeEvent extends ChangeEvent {
    private static final long serialVersionUID = 629073908154537227L;

    public static final int GLOBAL = 0;    
    public static final int PAGES = 1;
    public static final int TEMPLATES = 2;
    public static final int ABBREVGROUP = 3;
    public static final int SELECTION_TRANSFROMATION_MODE = 4;
    public static final int SKETCH_MODE = 5;
    public static final int SELECTION_TRANSFROMATION_ROTATE3D_MODE = 6;
    public static final int LONE_PAIR_DISPLAY_STATE_CHANGED = 7;
    private final int type;

    public SketchChangeEvent(SketchPanel source) {
        this(source, GLOBAL);
    }

    public SketchChangeEvent(SketchPanel source, int type) {
        super(source);
        this.type = type;
    }

    /**
     * The cast holds because both constructors accept only a SketchPanel as the source.
     */
    public SketchPanel getPanel() {
        return (SketchPanel) getSource();
    }

    public int getType() {
        return type;
    }
    
}
