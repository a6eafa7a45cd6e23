/*
 * Places an analysis box by executing a PlaceAnalysisBoxCommand through the panel, built from the
 * user's stored analysis-box terms and a reference to this action. warnUserIfNeeded is public and
 * is not called inside this class. It shows a modal error dialog saying the box will not follow
 * later edits of the molecule, and it calls setAnalysisBoxWarning on the user settings when the
 * user ticks the check box.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.command.analysis.PlaceAnalysisBoxCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class InsertAnalysisBoxAction extends AbstractSketchAction {
	private static final long serialVersionUID = 4015170393565232372L;
	
	public InsertAnalysisBoxAction() {
		this(null);
	}
	
	public InsertAnalysisBoxAction(SketchPanel panel) {
		super(panel);
	}

	public void actionPerformed(ActionEvent e) {
		// The terms are read from the settings on every trigger, so a settings change applies to
		// the next placement.
		String termSettings = getTermSettings();
		getPanel().execute(new PlaceAnalysisBoxCommand(termSettings, this));
	}

	private String getTermSettings() {
		UserSettings userSettings = getPanel().getUserSettings();
		return userSettings.getAnalysisBoxTerms();
	}

	public void warnUserIfNeeded() {
		// The dialog is skipped entirely when the user settings report that no warning is needed.
		if(needsWarning()) {
			AnalysisBoxWarning analysisBoxWarning = new AnalysisBoxWarning();
			// warn blocks until the modal dialog closes, so the returned value is the final
			// check-box state.
			boolean doNotShowNext = analysisBoxWarning.warn();
			if(doNotShowNext) {
				UserSettings userSettings = getPanel().getUserSettings();
				userSettings.setAnalysisBoxWarning();
			}
		}
	}

	private boolean needsWarning() {
		UserSettings userSettings = getPanel().getUserSettings();
		return userSettings.needsAnalysisBoxWarning();
	}

	/**
	 * Inner class so it can reach getPanel for the dialog's parent window.
	 */
	private class AnalysisBoxWarning {
		boolean warn() {
			Object message = createMessage();
			JCheckBox doNotShowNextCB = new JCheckBox("Do not show this next time");
			// JOptionPane shows each array element as its own row, so the text area appears above
			// the check box.
			Object content[] = {message, doNotShowNextCB};
			// If the panel is not inside a window this is null, and JOptionPane then falls back to
			// its default frame.
			Window w = SwingUtilities.getWindowAncestor(getPanel());
			JOptionPane.showMessageDialog(w, content, "Warning", JOptionPane.ERROR_MESSAGE, null);
			return doNotShowNextCB.isSelected();
		}

		private Object createMessage() {
			String msg = "The analysis box will not be updated\nwhen you change this molecule.";
			JTextArea jta = new JTextArea();
			jta.setEditable(false);
			jta.setBorder(createBorder());
			jta.setText(msg);
			return jta;
		}

		private Border createBorder() {
			Border b1 = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
			// Inner padding of 7 top, 10 left, 30 bottom and 10 right pixels, drawn inside the
			// light gray line.
			Border b2 = BorderFactory.createEmptyBorder(7, 10, 30, 10);
			return BorderFactory.createCompoundBorder(b1, b2);
		}
	}

}
