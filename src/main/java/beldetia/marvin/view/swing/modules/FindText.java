/*
 * Find dialog that either jumps to a record number typed into its field or searches the records'
 * text field values for a word, scrolling the view handler so that the matching row becomes the
 * top row. show builds the dialog, and its text field, buttons and key handling lead to doGoTo or
 * doFindFromCurrentRecord. The search runs as a task on the view handler's scheduler and posts
 * view changes back through EventQueue. The word and case setting outlive the dialog, so findAgain
 * can repeat a search later. setViewHandler and setParent are needed before show.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

/**
 * Search a text in the data fields. Display the record found.
 */
public class FindText implements FindInfo, KeyListener {
	
	private static final ResourceBundle RESOURCES = MolPanel.getResourceBundle(FindText.class.getName());

	private static final String EOFREACHED_TITLE = RESOURCES.getString("eofReachedTitle");
	private static final String EOFREACHED_MESSAGE = RESOURCES.getString("eofReachedMessage");
	
	private ViewHandler viewHandler; // passed to FindText from outside
	private String theWord = "";
	/**
	 * Zero-based record to jump to, or -1 when the field holds no positive integer; it decides
	 * whether Enter in the field goes to a record or searches.
	 */
	private int theIndexToGo = -1;
	private boolean caseSensitive = false;
	private JTextField textField;
	private JDialog dialog;
	private JButton gotoButton;
	private JButton findNextButton;
	private JCheckBox matchCaseCB;
	private JButton closeButton;
	private Window parent;
	private Action gotoAction;
	private Action findNextAction;
	private Action closeAction;
	private PropertyChangeSupport changeListeners = new PropertyChangeSupport(this);


	public void addPropertyChangeListener(PropertyChangeListener l) {
	    changeListeners.addPropertyChangeListener(l);
	}

	/**
	 * Repeats the search with the stored word and case setting, starting from the row after the
	 * current top row; no open dialog is needed.
	 */
	public void findAgain() {
		findFromCurrentRecord();
	}

	/**
	 * Returns the word to find.
	 */
	public String getWord() {
		return theWord;
	}

	public void setWord(String word) {
		String old = this.theWord;
		this.theWord = word;
		changeListeners.firePropertyChange("word", old, word);
	}

	/**
	 * Return the case sensitivity of the find operation.
	 */
	public boolean getMatchCase() {
		return caseSensitive;
	}

	/**
	 * Sets a panel in which the record found will be displayed.
	 */
	public void setViewHandler(ViewHandler vh) {
		viewHandler = vh;
	}
	
	public void setParent(Window parent) {
		this.parent = parent;
	}

	/**
	 * Shows a Dialog window for searching.
	 */
	public void show() {
		// The owner's type decides which JDialog constructor is used.
		if (parent instanceof Dialog) {
			dialog = new JDialog((Dialog)parent);
		}
		if (parent instanceof Frame) {
			dialog = new JDialog((Frame)parent);
		}

		gotoAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doGoTo();
			}
		};
		SwingUtil.initAction(gotoAction, RESOURCES, "goto", null);
		// Goto starts disabled; keyReleased enables it once the field holds a positive integer.
		gotoAction.setEnabled(false);

		findNextAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doFindFromCurrentRecord();
			}
		};
		SwingUtil.initAction(findNextAction, RESOURCES, "findNext", null);

		closeAction = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				doClose();
			}
		};
		SwingUtil.initAction(closeAction, RESOURCES, "close", null);

		// The actions must exist before initComponents, because createButtonBar builds its buttons
		// from them.
		initComponents();

		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}

	private void initComponents() {
		dialog.setTitle("Find");
		dialog.setResizable(false);

		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(createFindPanel(), BorderLayout.CENTER);
		contentPane.add(createButtonBar(), BorderLayout.SOUTH);

		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	public void keyPressed(KeyEvent ev) {
		Object src = ev.getSource();

		if (src instanceof AbstractButton) {
			int keyChar = ev.getKeyChar();
			// The typed character is compared with key codes; this works because Escape and Enter
			// have the same values as their characters, 27 and 10.
			if (keyChar == KeyEvent.VK_ESCAPE) {
				doClose();
			} else if (keyChar == KeyEvent.VK_ENTER) {
				doFindFromCurrentRecord();
			}
		}
	}

	public void keyReleased(KeyEvent ev) {
		if (ev.getSource() instanceof JTextComponent) {
			String text = textField.getText();
			int i = -1;
			try {
				i = Integer.parseInt(text);
			} catch(NumberFormatException e) {
				// do nothing
			}
			// A positive number is read as a one-based record number, so typing 5 sets
			// theIndexToGo to 4, clears the stored word and enables goto; anything else, such as 0
			// or "abc", disables goto.
			if (i>=1) {
				setWord("");
				gotoAction.setEnabled(true);
				theIndexToGo = i-1;
			} else {
				theIndexToGo = -1;
				gotoAction.setEnabled(false);
			}

			// Find next is enabled for any non-empty text, numbers included.
			findNextAction.setEnabled(text.length() != 0);
		}
	}

	public void keyTyped(KeyEvent ev) {
		if (ev.getSource() instanceof JTextComponent &&
				ev.getKeyChar() == KeyEvent.VK_ESCAPE) {
			doClose();
		}
	}

	private JPanel createFindPanel() {
		textField = new JTextField(40);
		theIndexToGo = -1;
		// With no stored word, the field is prefilled with the one-based number of the record in
		// the top-left cell, and that record becomes the goto target, so pressing Enter keeps the
		// current position.
		if (!theWord.equals("")) {
			textField.setText(theWord);
		} else {
			int topLeft = viewHandler.getTopLeft();
			int irec = viewHandler.recordIndexFromCellIndex(topLeft);
			textField.setText(String.valueOf(irec+1));
			theIndexToGo = irec;
		}
		textField.select(0, textField.getText().length());
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Enter in the field goes to the record when a number is pending and searches
				// otherwise; the dialog closes in both cases.
				if (theIndexToGo >= 0)
					doGoTo();
				else
					doFindFromCurrentRecord();
				doClose();
			}
		});
		textField.addKeyListener(this);

		JPanel p = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		p.setLayout(gbl);

		gbc.gridx = 0; gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(p.add(textField), gbc);

		return p;
	}

	private JPanel createButtonBar() {
		gotoButton = new JButton(gotoAction);
		findNextButton = new JButton(findNextAction);
		matchCaseCB = new JCheckBox("Match Case");
		matchCaseCB.setSelected(caseSensitive);
		closeButton = new JButton(closeAction);

		JPanel p = new JPanel();
		p.add(gotoButton);
		p.add(findNextButton);
		p.add(matchCaseCB);
		p.add(closeButton);
		// Every component added above is a button or a check box, so the cast holds; the listener
		// lets Escape and Enter work while a button has focus.
		for (int i=0; i<p.getComponentCount(); i++) {
			AbstractButton b = (AbstractButton)p.getComponent(i);
			b.addKeyListener(this);
		}

		return p;
	}

	private void doFindFromCurrentRecord() {
		setWord(textField.getText());
		// The field text and case setting are stored before searching so that findAgain reuses
		// them.
		caseSensitive = matchCaseCB.isSelected();
		if (!theWord.equals(""))
			findFromCurrentRecord();
	}

	private void doGoTo() {
		ViewHandler vh = viewHandler;
		int ncols = vh.getColumnCount();
		int nrecs = vh.getNumRecordsInARow();
		// Scales the record index by columns per record: with 4 columns and 2 records per row,
		// record 7 gives 7*4/2 = 14 as the new top-left cell.
		vh.setTopLeft(theIndexToGo*ncols/nrecs);
	}

	private void findFromCurrentRecord() {
		ViewHandler vh = viewHandler;
		int topLeft = vh.getTopLeft();
		int irec = vh.recordIndexFromCellIndex(topLeft);

		// move to the first record of the next row
		int row0 = vh.rowFromRecordIndex(irec);
		do {
			// Stepping until the row changes skips the records of the current top row, so a match
			// already shown at the top is passed over and the search moves on.
			irec++;
		} while (vh.rowFromRecordIndex(irec) == row0);

		findFromRecord(irec);
	}

	private void findFromRecord(final int firstRecordIndex) {
		Runnable run = new Runnable() {
			public void run() {
				final int rrecs = viewHandler.getNumRecordsInARow();
				final int vrecs = rrecs*viewHandler.getVisibleRows();
				final int nrecs = viewHandler.getNumRecords();

				int irec = firstRecordIndex;
				String[] text = null;
				// stop before the last visible page; if a row holds several records,
				// one more row is searched
				int max = rrecs == 1 ? nrecs-vrecs
				        : nrecs-vrecs + rrecs;
				for(;irec < max;irec++) {
					text = viewHandler.readTextFieldValues(irec, text);
					// The array from the previous record is passed back in on each call; a null
					// result ends the scan.
					if (text == null)
						break;
					if (matches(text, theWord, caseSensitive)) {
						int row = viewHandler.rowFromRecordIndex(irec);
						int ncols = viewHandler.getColumnCount();
						// The match's row times the column count is the first cell of that row,
						// which becomes the new top-left cell.
						final int icell = row*ncols;

						// The view change is posted with EventQueue.invokeLater so that the view
						// handler is changed on the event dispatch thread.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								viewHandler.setTopLeft(icell);
							}
						});
						return;
					}
				}

				// if no match is found, offer to continue from the beginning
				if (irec >= nrecs-vrecs) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							int r = JOptionPane.showConfirmDialog(
									parent,
									EOFREACHED_MESSAGE,
									EOFREACHED_TITLE,
									JOptionPane.YES_NO_OPTION,
									JOptionPane.INFORMATION_MESSAGE);
							if (r == JOptionPane.YES_OPTION)
								findFromRecord(0);
							else
								doClose();
						}
					});
				}

			}
		};
		viewHandler.getScheduler().invokeLater(run, firstRecordIndex);
	}

	/**
	 * Returns true if the array contains the given word.
	 * @param text array
	 * @param word the word to find
	 */
	private static boolean matches(String[] text, String word,
			boolean matchCase) {
		if (matchCase) {
			for (int i=0; i<text.length; i++) {
				// With matchCase each value is searched as it is; otherwise both sides are
				// lowercased, and the word only once, before the loop.
				if (text[i].indexOf(word) >= 0)
					return true;
			}
		} else {
			String strLower = StringUtil.toLowerCase(word); // to accelerate
			for (int i=0; i<text.length; i++) {
				if (StringUtil.toLowerCase(text[i]).indexOf(strLower) >= 0)
					return true;
			}
		}
		return false;
	}

	private void doClose() {
		if (dialog != null && dialog.isVisible()) {
			// The field text is kept as the word only when no goto number is pending, so a typed
			// record number is not searched as text later.
			setWord(theIndexToGo < 0 ? textField.getText() : "");
			caseSensitive = matchCaseCB.isSelected();
			dialog.setVisible(false);
			dialog.dispose();
			// Clearing dialog makes any later doClose do nothing, for example when Escape is
			// followed by closing the window.
			dialog = null;
		}
	}

}
