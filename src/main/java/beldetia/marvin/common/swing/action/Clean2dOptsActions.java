/*
 * Option group for 2D clean options whose values and labels are both obtained through
 * MStringTokenizer from bundle keys "clean2dOpts" and "clean2dOptLabels". On each selection it
 * passes the chosen value, cast to String, to doSetClean2dOpts.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class Clean2dOptsActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

    private static final long serialVersionUID = -5772449732041706593L;

    private MolPanel molPanel;

    public Clean2dOptsActions(ResourceBundle rc, MolPanel p) {
        // The option values come from the bundle rather than from constants, so editing the
        // "clean2dOpts" entry changes what the panel receives.
        super("clean2dOpts", MStringTokenizer.getStringArrayRC("clean2dOpts", rc), MStringTokenizer.getStringArrayRC("clean2dOptLabels", rc));
        molPanel = p;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        molPanel.doSetClean2dOpts((String) getValue());
    }
}
