/*
 * Radio actions for the implicit hydrogen display levels. Each one holds a level string and sets
 * it on the panel when clicked. Its check state compares that level with the panel's value,
 * adjusted for carbon visibility. It is enabled only when the panel allows implicit H, and
 * subclasses can also ask to be disabled depending on carbon visibility. Changes to rendering,
 * implicit H or carbon visibility refresh it.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Default values for radio buttons used in implicit H menu.
 */
public abstract class AbstractImplicitHAction extends AbstractPropertyAction {
    private static final String RENDERING = "rendering";
    private static final String IMPLICIT_H = "sketchImplicitH";
    private static final String CARBON_VISIBILITY = "carbonVisibility";

    private static final String[] PROPERTIES = {RENDERING, IMPLICIT_H, CARBON_VISIBILITY};

    private String level;

    public AbstractImplicitHAction(String level){
        super(PROPERTIES);
        init(level);
    }

    public AbstractImplicitHAction(SketchPanel panel, String level){
        super(panel, PROPERTIES);
        init(level);
        propertyChanged();
    }

    private void init(String level){
        this.level = level;
        AbstractExtendedAction.setRadio(this, true);
    }

    /**
     * Subclasses returning true are disabled whenever isCarbonVisible reports true.
     */
    protected boolean needVisibleCarbon() {
        return false;
    }

    private boolean isSelected(){
        return level.equals(getImplicitH());
    }

    private String getImplicitH() {
        final String implicitH = getPanel().getImplicitH();

        // Here "all" and "heteroterm" are shown as "hetero". For example, a panel value of "all"
        // with isCarbonVisible true checks the "hetero" radio instead.
        if (isCarbonVisible() && ("all".equals(implicitH)
                || "heteroterm".equals(implicitH))) {
            return "hetero";
        }

        return implicitH;
    }

    @Override
    protected void propertyChanged() {
        // Both conditions must hold, so a panel with implicit H disabled turns every radio off
        // whatever its level.
        setEnabled(getPanel().isImplicitHEnabled() &&
                        (!needVisibleCarbon() || !isCarbonVisible()));
        // Tying the check to isEnabled means a disabled radio is never shown as checked.
        AbstractExtendedAction.setSelected(this, isEnabled() && isSelected());
    }

    private boolean isCarbonVisible() {
        // This is true when the panel's carbon visibility string equals "off".
        return "off".equals(getPanel().getCarbonVisibility());
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setImplicitH(level);
    }
}
