/*
 * Modal dialog wrapping a ValidatedComponent with Ok and Cancel buttons, recording which one
 * closed it. Ok is enabled or disabled whenever the component fires PROPERTY_KEY_VALID. getResult,
 * read after setVisible(true) returns, gives OK_OPTION only when Ok was pressed.
 */
package beldetia.calculations.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class ValidatedInputDialog extends JDialog {

	private final ValidatedComponent inputComponent;
	private JButton okButton;
	private JButton cancelButton;
	private JPanel buttonPanel;
	private int result;
	
	public ValidatedInputDialog(JFrame frame, ValidatedComponent inputComponent) {
		// Modal, so setVisible(true) blocks until a button or the window close hides the dialog.
		super(frame, true);
		setSize(800, 600);
		this.inputComponent = inputComponent;
		setLayout(new BorderLayout());
		add(inputComponent, BorderLayout.CENTER);
		add(getButtonPanel(), BorderLayout.SOUTH);
		setTitle("Select tautomers");
		// Closing through the window frame leaves this value in place, so that counts as a cancel.
		result = JOptionPane.CANCEL_OPTION;
	}
	
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
			
			buttonPanel.add(Box.createHorizontalGlue());
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
			buttonPanel.add(Box.createHorizontalGlue());
		}
		return buttonPanel;
	}
	
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					result = JOptionPane.CANCEL_OPTION;
					setVisible(false);
				}
			});
		}
		return cancelButton;
	}
	
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton("Ok");
			okButton.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent evt) {
					result = JOptionPane.OK_OPTION;
					setVisible(false);
				}
			});
			// Registered here because the Ok button must exist first; until the first valid event
			// arrives, Ok stays enabled whatever isValidContent says.
			inputComponent.addPropertyChangeListener(new PropertyChangeListener() {		
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals(ValidatedComponent.PROPERTY_KEY_VALID)) {
						okButton.setEnabled(inputComponent.isValidContent());
					}
				}
			});
		}
		return okButton;
	}	
	
	public int getResult() {
		return this.result;
	}
	
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Reset on each showing so a result from an earlier Ok press is not reported again.
			result = JOptionPane.CANCEL_OPTION;
		}
		super.setVisible(visible);
	}
}
