/*
 * A radio action for one named color scheme. The name is resolved to its index in
 * DispOptConsts.COLOR_SCHEMES when the action is built. Selection is judged by comparing the name
 * with the panel's current scheme, but clicking applies the numeric index. Changes to any of three
 * scheme properties refresh the check state.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractColorSchemeAction extends AbstractPropertyAction {
    private static final String COLOR_SCHEME = "colorScheme";
    private static final String SKETCH_COLOR_SCHEME = "sketchColorScheme";
    private static final String VIEW_COLOR_SCHEME = "viewColorScheme";

    /**
     * Listening to all three names makes a change to the general, sketch or view scheme property
     * update the radio.
     */
    private static final String[] PROPERTIES = {COLOR_SCHEME, SKETCH_COLOR_SCHEME, VIEW_COLOR_SCHEME};

    private String scheme;
    private int schemeID;

    public AbstractColorSchemeAction(SketchPanel panel, String scheme) {
        super(panel, PROPERTIES);
        init(scheme);
        propertyChanged();
    }

    public AbstractColorSchemeAction(String scheme) {
        super(PROPERTIES);
        init(scheme);
    }

    private void init(String scheme) {
        this.scheme = scheme;
        // The ID is resolved once here, so an unknown name makes the constructor throw
        // IllegalArgumentException.
        this.schemeID = getSchemeID(scheme);
        AbstractExtendedAction.setRadio(this, true);
    }

    private static int getSchemeID(String scheme) {
        // A linear scan where the first equal entry gives the ID; for example, a name stored at
        // position 2 yields 2.
        for (int i = 0; i < DispOptConsts.COLOR_SCHEMES.length; i++) {
            if (DispOptConsts.COLOR_SCHEMES[i].equals(scheme)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown color scheme: " + scheme);
    }

    @Override
    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSchemeSelected());
    }

    private boolean isSchemeSelected() {
        // This compares names while doSetColorScheme takes an index, so both forms are kept in
        // fields.
        return scheme.equals(getPanel().getColorScheme());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Clicking the scheme that is already active does nothing.
        if(!isSchemeSelected()){
            getPanel().doSetColorScheme(schemeID);
        }
    }

}
