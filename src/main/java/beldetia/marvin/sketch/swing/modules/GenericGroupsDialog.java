/*
 * A resizable dialog for generic groups, built on AbstractDialog and attached to a Dialog or Frame
 * owner. Both constructors pass an empty title, which init then replaces with the localized one.
 * The content comes from a GenericsBoxedLayout that is filled by a GenericsActionFactory bound to
 * the current sketch panel, and the button bar has a close button only.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class GenericGroupsDialog extends AbstractDialog {

    private static final String TITLE_KEY = "genericGroupsDialog.title";
    private SketchPanel panel;

    DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();

    public GenericGroupsDialog(Dialog dialog, SketchPanel panel){
    	super(dialog, "", false);
    	init(panel);
    }
    public GenericGroupsDialog(Frame frame, SketchPanel panel){
    	super(frame, "", false);
    	init(panel);
    }
    
    private void init(SketchPanel panel){
        this.panel = panel;
        // The bundle is looked up on every construction and used only for the title.
        ResourceBundle RESOURCES = MolPanel.getResourceBundle(GenericGroupsDialog.class.getName());
        setTitle(RESOURCES.getString(TITLE_KEY));
        setResizable(true);
    }

    protected JComponent buildContentPanel() {
        GenericsBoxedLayout view = new GenericsBoxedLayout();
        // panel is read when this runs, so the action factory is bound to whichever sketch panel
        // is set at that moment.
        return view.createPanel(new GenericsActionFactory(panel));
    }
    
    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    /**
     * Only content built after this call uses the new panel.
     */
    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public void showDialog() {
        open();
    }
}
