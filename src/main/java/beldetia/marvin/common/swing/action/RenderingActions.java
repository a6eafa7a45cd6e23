/*
 * Groups the rendering styles as toggle entries labelled from the "renderingLabels" resource and
 * passes the chosen style to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class RenderingActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {
    private static final long serialVersionUID = 6312276473892498909L;

    private MolPanel molPanel;

	public RenderingActions(ResourceBundle rc, MolPanel p) {
		super("rendering", RenderingStyle.styles(), 
			  MStringTokenizer.getStringArrayRC("renderingLabels", rc));
		molPanel = p;
		// Registers itself so that each selection change reaches actionPerformed.
		addActionListener(this);
	}

	public void actionPerformed(ActionEvent ev) {
		// The selected index is used directly as an ordinal of RenderingStyle, so the group's
		// entries must follow the order of RenderingStyle.values().
		molPanel.doSetRendering(RenderingStyle.values()[getSelectedIndex()]);
	}

} // class RenderingActions
