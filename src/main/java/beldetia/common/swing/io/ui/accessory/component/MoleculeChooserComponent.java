/*
 * Lets the user type which molecules of a multi-molecule file to load, as a comma list with
 * ranges, and turns that text into sorted zero-based indices. Selected-file events from a file
 * chooser clear the text and, when the file changes, drop the cached molecule count. The count
 * comes from setMaxMolecules while the preview flag is on. Otherwise it is read from the selected
 * file record by record and cached until the file or the maximum changes. With checkLimit set,
 * asking for more than MOLECULE_READ_LIMIT molecules throws IllegalArgumentException.
 */
package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;
import beldetia.common.util.IntRange;
import beldetia.formats.MolImporter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * <p>To get a choice from the accessory component just call 
 * a {@link #getSelectedStructureIndicies()} method. It returns 
 * with a null if there is no selection is given. To catch the 
 * selection change you should plug this {@link PropertyChangeListener} 
 * on the ({@link JFileChooser}), note that only "SelectedFileChangedProperty" 
 * property change is implemented.</p>
 */
public class MoleculeChooserComponent extends JPanel implements
		MoleculeFileChooserInputAccessory {
	/**
     * This constant is used to limit the number of molecules to read.
     */
    final static private int MOLECULE_READ_LIMIT = 100;
    
    /**
     * Defines if the limit should be applied.
     *  
     */
    private final boolean checkLimit;

	
	private static final long serialVersionUID = 5126739916920208611L;
	private JTextField textField = new JTextField(10);
	private JButton helpButton = new JButton();
	private JLabel label = new JLabel("Select:");
	private boolean previewIsOn = true;
	/**
	 * Count supplied from outside through setMaxMolecules; it is only consulted while previewIsOn
	 * is true and stays 0 until set.
	 */
	private int maxMolecules = 0;

	private File lastSelection = null;
	/**
	 * countPerformed and counted cache the result of reading the file; a file change or
	 * setMaxMolecules resets both together.
	 */
	private boolean countPerformed = false;
	private int counted = -1;


	public MoleculeChooserComponent(boolean checkLimit) {
        this.checkLimit = checkLimit;
	    helpButton.setIcon(
		        new ImageIcon(getClass().
		        getResource("/com/beldetia/icons/common/info16.png")));
		helpButton.setToolTipText("Molecules separated by commas or/and specify range (eg., 1,2,3, 5-8).");
		helpButton.setPreferredSize(new Dimension(helpButton.getIcon()
				.getIconWidth(), helpButton.getIcon().getIconHeight()));
		addclickTip();

        setLayout(new GroupLayout(this));
        GroupLayout layout = (GroupLayout) getLayout();
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                    .addComponent(label)
                    .addComponent(textField)
                    .addComponent(helpButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(label)
                    .addComponent(textField)
                    .addComponent(helpButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
        );
    }
	
	/* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
            File selection = (File) evt.getNewValue();
            textField.setText("");
            // The cache survives the first selection and a reselection of the same file, so the
            // same file is not read twice in a row.
            if (null != lastSelection && !lastSelection.equals(selection)) {
                countPerformed = false;
                counted = -1;
            }
            lastSelection = selection;
        }
    }
    
    private int getMaximumNumberOfMolecules() {
		// With the preview off the count is read from the file, otherwise the stored maxMolecules
		// is returned as is.
		if (!previewIsOn) {
			maxMolecules = countMolecules();
		}
		return maxMolecules;
	}

	/**
	 * Returns the indexes selected in the preview component. The indexes start from 0.
	 * @return - returns null when there is nothing selected in the preview component.
	 * @throws IllegalArgumentException Given range is wrong.
	 */
	public int[] getSelectedStructureIndicies() throws IllegalArgumentException {
		int[] indicies = null;
		// A blank field means all molecules: only the limit is checked and null is returned. For
		// example, with checkLimit on and a maximum of 150, a blank field throws, while "1-5"
		// returns [0, 1, 2, 3, 4].
		if ("".equals(textField.getText())) {
			indicies = fitsLimit(getMaximumNumberOfMolecules(), null);
		} else {
			IntRange range = new IntRange(textField.getText());
			chillRange(range);
			indicies = fitsLimit(range.size(), getSortedRange(range));
		}
		return indicies;
	}

	private int[] fitsLimit(final int numberOfMolecules, final int[] rangeToReturn) {
        // The check uses the requested count, not the returned array, which is how a blank field
        // is checked against the whole file.
        if (checkLimit && numberOfMolecules > MOLECULE_READ_LIMIT){
            throw new IllegalArgumentException("We can not import more than " + Integer.toString(MoleculeChooserComponent.MOLECULE_READ_LIMIT) + " molecules");
        }
        return rangeToReturn;
    }

    private void chillRange(IntRange range) {
		int[][] intervals = range.getIntervals();
		for (int[] i:intervals) {
			// An interval whose upper end equals Integer.MAX_VALUE is treated as open-ended and
			// gets the maximum molecule count instead; the interval arrays are changed in place.
			if (i[1] == Integer.MAX_VALUE) {
				i[1] = getMaximumNumberOfMolecules();
			}
		}
	}
	
	private int countMolecules() {
		if (countPerformed) {
			return counted;
		}
		int result;
		// A missing or unselected file yields Integer.MAX_VALUE without caching, so the file is
		// checked again on the next call.
		if (lastSelection != null && lastSelection.exists()) {
			result = -1;
			MolImporter importer = null;

			try {
				importer = new MolImporter(lastSelection.getAbsolutePath());
				// Records are skipped rather than parsed; the result starts at -1 and grows by one
				// per skipped record.
				while (!importer.isEndReached()) {
					importer.skipRecord();
					result ++;
				}
			} catch (Exception e) {
			} finally {
			    try {
                    if (null != importer) {
                        importer.close();
                    }
                } catch (IOException e) {
                }
			}
			// Whatever was reached is cached, including a partial count when reading stopped on an
			// exception.
			counted = result;
			countPerformed = true;
		} else {
			result = Integer.MAX_VALUE;
		}
		return result;
	}
	
    private int[] getSortedRange(IntRange range) throws IllegalArgumentException {
        int[] result = range.toArray();
        Arrays.sort(result);
        // Turns the one-based numbers the user typed into zero-based indices: "5, 2-3" sorts to
        // [2, 3, 5] and becomes [1, 2, 4].
        decreaseArray(result);
        return result;
    }
    
    private void decreaseArray(int[] array) throws IllegalArgumentException {
        for (int i = 0; i < array.length; i++) {
            --array[i];
            // An entry of 0 or below throws, and the increment inside the message restores the
            // one-based number the user typed.
            if (array[i] < 0) {
                throw new IllegalArgumentException("Wrong range! There is no molecule with id of: " + (++array[i]));
            }
        }
    }
	
	private void addclickTip() {
		helpButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(MoleculeChooserComponent.this, 
					"<html>Use this function to open a file containing multiple molecules.<br />For example: <br /><table><tr><td>3, 6</td><td>loads molecules # 3 and 6</td></tr><tr><td>3-6, 8</td><td>loads molecules #3, 4, 5, 6 and 8</td></tr><tr><td>3-5, 8, 14-16</td><td>loads molecules #3, 4, 5, 8, 14, 15 and 16</td></tr><tr><td></td><td>Note: If the field is left blank, all molecules will be loaded.</td></tr></table></html>");
				
			}
			
		});
	}

	public void setPreviewIsOn(final boolean available) {
		this.previewIsOn = available;
		
	}

	public void setMaxMolecules(final int maxMolecules) {
		this.maxMolecules = maxMolecules;
		// A new maximum also discards the cached file count so both sources start fresh.
		countPerformed = false;
		counted = -1;
	}

	@Override
	public void setAllMoleculeSelected() {
		// If no existing file is selected, countMolecules gives Integer.MAX_VALUE and the text
		// becomes "1-" followed by that number.
		textField.setText("1-" + countMolecules());
		textField.selectAll();
	}

	@Override
	public boolean isSelected() {
		final String text = textField.getText().trim();
		// True only when the trimmed field is empty, which is the case
		// getSelectedStructureIndicies treats as all molecules.
		return null == text || text.equals("");
	}

	@Override
	public int getNumberOfMolecules() {
		return countMolecules();
	}

	@Override
	public void setVisible(boolean aFlag) {
		// The child components are hidden and shown explicitly along with the panel.
		super.setVisible(aFlag);
		textField.setVisible(aFlag);
		helpButton.setVisible(aFlag);
		label.setVisible(aFlag);
	}
	
	
	
}
