/*
 * Puts the periodic-system panel and the advanced panel into two tabs of a dialog with a
 * close-button bar. The title and tab labels come from the resource bundle found by this class's
 * name. Both panels are created only in buildContentPanel, so releaseAll and setMolecule need it
 * to have run first. Each panel is set as the other's toggle listener.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.PeriodicSystemDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.periodic.AdvancedPanel;
import beldetia.marvin.sketch.swing.modules.periodic.PeriodicSystemPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The dialog wrapper of PeriodicPanel and AdvancedPanel.
 *
 */
public class PeriodicSystemDialogImpl extends AbstractDialog implements PeriodicSystemDialog {

    private static final long serialVersionUID = -4816630285156046350L;

    private static final String TITLE_KEY = "Title";
    private static final String PERIODIC_TAB_KEY = "PeriodicTabTitle";
    private static final String ADVANCED_TAB_KEY = "AdvancedTabTitle";

    private SketchPanel sketchPanel;
    private PeriodicSystemPanel periodicPanel;
    private AdvancedPanel advancedPanel;

    public PeriodicSystemDialogImpl(Dialog dialog, SketchPanel sketchPanel) {
        // The title starts empty; buildContentPanel sets it from the resources.
        super(dialog, "", false);
        this.sketchPanel = sketchPanel;
    }

    public PeriodicSystemDialogImpl(Frame frame, SketchPanel sketchPanel) {
        super(frame, "", false);
        this.sketchPanel = sketchPanel;
    }

    /**
     * @see beldetia.marvin.uif.util.swing.AbstractDialog#buildButtonBar()
     */
    @Override
    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    /**
     * @see beldetia.marvin.uif.util.swing.AbstractDialog#buildContentPanel()
     */
    @Override
    protected JComponent buildContentPanel() {
        ResourceBundle resources = MolPanel.getResourceBundle(getClass().getName());
        setTitle(resources.getString(TITLE_KEY));

        periodicPanel = new PeriodicSystemPanel(sketchPanel);
        advancedPanel = new AdvancedPanel(sketchPanel);

        // Each panel gets the other as its toggle listener, so either one can call the other's
        // toggleActionPerformed.
        periodicPanel.setToggleListener(advancedPanel);
        advancedPanel.setToggleListener(periodicPanel);

        JTabbedPane tab = new JTabbedPane();
        tab.addTab(resources.getString(PERIODIC_TAB_KEY), periodicPanel);
        tab.addTab(resources.getString(ADVANCED_TAB_KEY), advancedPanel);
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(tab, BorderLayout.CENTER);

        return contentPanel;
    }

    /**
     * @see beldetia.marvin.sketch.swing.PeriodicSystemDialog#releaseAll()
     */
    public void releaseAll() {
        // Calls toggleActionPerformed directly on both panels, the same method each panel uses to
        // notify the other.
        periodicPanel.toggleActionPerformed();
        advancedPanel.toggleActionPerformed();
    }

    /**
     * @see beldetia.marvin.sketch.swing.PeriodicSystemDialog#setMolecule(Molecule)
     */
    public void setMolecule(Molecule mol) {
        // Only the periodic panel receives the molecule; the advanced panel is left unchanged.
        periodicPanel.setMolecule(mol);
    }

    /**
     * Listener interface for toggle buttons.
     *
     */
    public interface ToggleListener {

        public void toggleActionPerformed();
    }
}
