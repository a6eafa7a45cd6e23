package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.uif.util.FormFactory;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog for editing the name and left abbreviation of one template.
 */
public class TemplatePropertiesDialogImpl extends AbstractDialog {

    private static final String TITLE = "Template Properties";

    private TemplateAction templateAction;

    private JTextField name;
    private JTextField leftAbbreviation;

    private SketchPanel sketchPanel;

    /**
     * Creates a TemplatePropertiesDialog with the given Frame as its owner.
     * @param frame owner frame
     * @param panel sketch panel where the buttons are to be added to
     * @param action current template action
     * @pre panel is not null
     */
    public TemplatePropertiesDialogImpl(Frame frame, SketchPanel panel, TemplateAction action) {
        super(frame, TITLE, true);
        sketchPanel = panel;
        this.templateAction = action;
    }

    /**
     * Creates a TemplatePropertiesDialog with the given Dialog as its owner.
     * @param dialog owner dialog
     * @param panel sketch panel where the buttons are to be added to
     * @param action current template action
     * @pre panel is not null
     */
    public TemplatePropertiesDialogImpl(Dialog dialog, SketchPanel panel, TemplateAction action) {
        super(dialog, TITLE, true);
        sketchPanel = panel;
        this.templateAction = action;
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    protected JComponent buildContentPanel() {
        JPanel panel = new JPanel();
        CellConstraints cc = new CellConstraints();
        panel.setLayout(new FormLayout(
                new ColumnSpec[] {
                        FormFactory.DEFAULT_COLSPEC,
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0) },
                new RowSpec[] {
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC }));
        JLabel nameL = new JLabel("Name:");
        panel.add(nameL, cc.xy(1, 1));
        name = new JTextField();
        // templateAction and its template are dereferenced here, so the action passed to the
        // constructor must not be null.
        name.setText(templateAction.getTemplate().getLongName());
        panel.add(name, cc.xy(3, 1));
        JLabel abbrevL = new JLabel("Abbreviation:");
        panel.add(abbrevL, cc.xy(1, 3));
        leftAbbreviation = new JTextField();
        leftAbbreviation.setText(templateAction.getTemplate().getLeftAbbreviation());
        panel.add(leftAbbreviation, cc.xy(3, 3));
        return panel;
    }

    public void apply() {
        templateAction.setName(name.getText());
        templateAction.getTemplate().setLeftAbbreviation(leftAbbreviation.getText());
        // Rebuilds the user's templates after the edit so the new name and abbreviation are shown.
        sketchPanel.getTemplateHandler().resetMyTemplates();
    }
}
