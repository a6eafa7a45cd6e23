package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.module.Configurer;

/**
 * Sets {@link SketchPanel} for configured beans.
 */
public class SketchPanelSetter implements Configurer {

    private SketchPanel panel;

    /**
     * Creates a new instance of SketchPanelSetter.
     *
     * @param panel Sketch Panel.
     */
    public SketchPanelSetter(SketchPanel panel) {
        // The same panel is handed to every bean this setter configures.
        this.panel = panel;
    }

    /**
     * Calls <code>setSketchPanel</code> if parameter implements {@link SketchPanelAware}.
     * <code>null</code> values are ignored.
     *
     * @param bean parameter for configuration.
     */
    @Override
    public void configure(Object bean) {
        // A null bean fails the instanceof test, so it is ignored; beans not implementing
        // SketchPanelAware are left untouched.
        if (bean instanceof SketchPanelAware) {
            ((SketchPanelAware) bean).setSketchPanel(panel);
        }
    }

}
