/*
 * Option group for 3D clean options whose values and labels are both obtained through
 * MStringTokenizer from bundle keys "clean3dOpts" and "clean3dOptLabels". Each selection passes
 * the chosen value, cast to String, to setClean3dOpts.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class Clean3dOptsActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

    private static final long serialVersionUID = -2356888257766863791L;

    private MolPanel molPanel;

    public Clean3dOptsActions(ResourceBundle rc, MolPanel p) {
        // The value strings live in the bundle, so changing "clean3dOpts" changes what the panel
        // receives.
        super("clean3dOpts", MStringTokenizer.getStringArrayRC("clean3dOpts", rc), MStringTokenizer.getStringArrayRC("clean3dOptLabels", rc));
        molPanel = p;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        molPanel.setClean3dOpts((String) getValue());
    }
}
