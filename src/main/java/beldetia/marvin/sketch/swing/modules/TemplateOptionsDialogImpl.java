/*
 * Builds and applies a modal-style options dialog for the template settings of a SketchPanel. The
 * constructors only store the panel, the starting cleaning behaviour and whether that behaviour
 * may be edited. buildContentPanel creates the controls, seeding them from the panel's template
 * presentation model and template handler, so it must run before apply or getSelectedBehaviour,
 * which read those controls. apply writes the three spinner values back to the template handler,
 * while the chosen cleaning behaviour is not stored here but read by the caller through
 * getSelectedBehaviour.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.FormFactory;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class TemplateOptionsDialogImpl extends AbstractDialog {

    private static final String TITLE = "Template Options";

    private SketchPanel sketchPanel;
    private JSpinner maxTemplateCountSpinner;
    private JSpinner maxToolbarTemplateCountSpinner;
    private JSpinner templateSizeSpinner;

    private JComboBox behaviorComboBox;
    /**
     * Index into the three combo options in their listed order: 0 keeps original coordinates, 1
     * runs Clean2D, 2 runs Clean3D.
     */
    private int behaviour = 0;
    /**
     * Decides both whether the combo box can be edited and whether getSelectedBehaviour reports
     * its selection.
     */
    private boolean isCleaningBehaviourSettingEnabled;


    /**
     * Creates a TemplateOptionsDialog with the given Frame as its owner.
     * @param frame owner frame
     * @param panel sketch panel where the buttons are to be added to
     * @param behaviour Structure cleaning behavior at template loading.
     * @pre panel is not null
     * @param isCleaningBehaviourSettingEnabled determines if the "Behavior of coordinates:" setting is enabled
     */
    public TemplateOptionsDialogImpl(Frame frame, SketchPanel panel, int behaviour, boolean isCleaningBehaviourSettingEnabled) {
        super(frame, TITLE, true);
        sketchPanel = panel;
        this.behaviour = behaviour;
        this.isCleaningBehaviourSettingEnabled = isCleaningBehaviourSettingEnabled;
    }

    /**
     * Creates a TemplateOptionsDialog with the given Dialog as its owner.
     * @param dialog owner dialog
     * @param panel sketch panel where the buttons are to be added to
     * @param behaviour Structure cleaning behavior at template loading.
     * @pre panel is not null
     * @param isCleaningBehaviourSettingEnabled determines if the "Behavior of coordinates:" setting is enabled
     */
    public TemplateOptionsDialogImpl(Dialog dialog, SketchPanel panel, int behaviour, boolean isCleaningBehaviourSettingEnabled) {
        super(dialog, TITLE, true);
        sketchPanel = panel;
        this.behaviour = behaviour;
        this.isCleaningBehaviourSettingEnabled = isCleaningBehaviourSettingEnabled;
    }

    /**
     * Returns the combo index, 0 to 2, when the setting is enabled, and -1 otherwise so callers
     * can tell that no behaviour was chosen.
     */
    public int getSelectedBehaviour() {
        if (isCleaningBehaviourSettingEnabled) {
            return behaviorComboBox.getSelectedIndex();
        }
        return -1;
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    protected JComponent buildContentPanel() {
        JPanel contentPanel = new JPanel();
        CellConstraints cc = new CellConstraints();
        // Five columns (label, gap, control at least 30dlu wide, gap, a column that takes all
        // spare width) and seven rows where content sits in rows 1, 3, 5 and 7 with unrelated gaps
        // between.
        contentPanel.setLayout(new FormLayout(
                new ColumnSpec[]{
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    ColumnSpec.decode("max(default;30dlu)"),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0)
                },
                new RowSpec[]{
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC
                }));
        JLabel title1 = new JLabel("Maximum number of loaded molecules:");
        contentPanel.add(title1, cc.xy(1, 1));
        maxTemplateCountSpinner = new JSpinner();
        // Minimum 10, no upper bound, step 10; SpinnerNumberModel rejects a starting count below
        // 10. For example, a stored 25 steps up to 35.
        maxTemplateCountSpinner.setModel(new SpinnerNumberModel(sketchPanel.getTemplatePresentationModel().getMaxTemplateCount(), Integer.valueOf(10), null, Integer.valueOf(10)));
        contentPanel.add(maxTemplateCountSpinner, cc.xy(3, 1));

        JLabel title2 = new JLabel("Behavior of coordinates:");
        contentPanel.add(title2, cc.xy(1, 3));
        behaviorComboBox = new JComboBox();
        behaviorComboBox.setModel(new DefaultComboBoxModel(
                new String[]{"As in the original structures", "Always perform Clean2D", "Always perform Clean3D"}));
        // Only applied when enabled, since setSelectedIndex throws for an index outside -1 to 2;
        // when disabled the combo shows its first option.
        if (isCleaningBehaviourSettingEnabled) {
            behaviorComboBox.setSelectedIndex(behaviour);
        }
        behaviorComboBox.setEnabled(isCleaningBehaviourSettingEnabled);
        // Spans columns 3 to 5 so the combo box stretches into the filling column, unlike the
        // spinners, which stay in column 3.
        contentPanel.add(behaviorComboBox, cc.xywh(3, 3, 3, 1));

        JLabel title3 = new JLabel("Size of template images (pixels):");
        contentPanel.add(title3, cc.xy(1, 5));
        templateSizeSpinner = new JSpinner();
        // Allowed sizes run from 20 to 500 pixels in steps of 10; a stored size outside that range
        // makes the model constructor throw.
        templateSizeSpinner.setModel(new SpinnerNumberModel(sketchPanel.getTemplateHandler().getTemplateLabelSize(), 20, 500, 10));
        contentPanel.add(templateSizeSpinner, cc.xy(3, 5));

        JLabel title4 = new JLabel("Maximum number of buttons:");
        contentPanel.add(title4, cc.xy(1, 7));
        maxToolbarTemplateCountSpinner = new JSpinner();
        // Allowed from 1 to 50 buttons, step 1, with the same range rule for the stored value.
        maxToolbarTemplateCountSpinner.setModel(new SpinnerNumberModel(sketchPanel.getTemplatePresentationModel().getMaxToolBarActionCount(), 1, 50, 1));
        contentPanel.add(maxToolbarTemplateCountSpinner, cc.xy(3, 7));

        return contentPanel;
    }


    /**
     * Casts each spinner value to Integer and passes it to the template handler; the behaviour
     * combo is not applied here.
     */
    public void apply() {
        Integer templateCount = (Integer)maxTemplateCountSpinner.getValue();
        sketchPanel.getTemplateHandler().setMaxTemplateCount(templateCount.intValue());

        Integer toolbarTemplateCount = (Integer) maxToolbarTemplateCountSpinner.getValue();
        sketchPanel.getTemplateHandler().setMaxToolBarActionCount(toolbarTemplateCount.intValue());

        Integer templateLabelSize = (Integer) templateSizeSpinner.getValue();
        sketchPanel.getTemplateHandler().setTemplateLabelSize(templateLabelSize.intValue());
    }
}
