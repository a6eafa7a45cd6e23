/*
 * Radio-style group offering three aromatization methods with labels from "aromatizeMethodLabels".
 * The group registers itself as its own listener and, on each selection, maps the chosen position
 * to a method code and hands it to the panel's doAromatizeMethod.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class AromatizeMethodActions extends ToggleButtonActionGroup
		implements ActionListener {

	private static final long serialVersionUID = -5117278811811554386L;
	private static final Integer[] OPTS;
	/**
	 * Maps the selected index to a method code (0 to 1, 1 to 2, 2 to 3) and needs one entry per
	 * option in OPTS.
	 */
	private static final int[] METHOD = new int[3];

	static {
		METHOD[0] = 1;
		METHOD[1] = 2;
		METHOD[2] = 3;

		OPTS = new Integer[] { 1, 2, 3 };
	}
	private MolPanel molPanel;

	public AromatizeMethodActions(ResourceBundle rc, MolPanel p) {
		super("aromatize", OPTS, MStringTokenizer.getStringArrayRC(
				"aromatizeMethodLabels", rc));
		molPanel = p;
		addActionListener(this);
	}

	/**
	 * Requires molPanel to be a ViewPanel, since the cast fails otherwise.
	 */
	public void actionPerformed(ActionEvent ev) {
		((ViewPanel) molPanel).doAromatizeMethod(METHOD[getSelectedIndex()]);
	}

}
