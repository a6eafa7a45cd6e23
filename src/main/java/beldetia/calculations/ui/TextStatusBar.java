package beldetia.calculations.ui;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * Status bar showing text labels separated by rigid or filling dividers.
 * 
 */
@SuppressWarnings("serial")
public class TextStatusBar extends JPanel {

	/**
	 * Holds dividerSizes.length - 1 labels; the divider at index i is placed before label i, and
	 * the last divider after all labels.
	 */
	private final JLabel[] components; // the real components
	/**
	 * A value of zero adds no divider at all.
	 */
	private final int[] dividerSizes; // negative dividers are for filling in space (between components)

	/**
	 * Create a status bar with size specifiers at the given positions
	 * @param dividerSizes Positive integer is the size of rigid space between components. Negative values specify filling space (like glue). Length of this array must be +1 compared to the number of components.
	 */
	public TextStatusBar(int[] dividerSizes) {
		this.dividerSizes = dividerSizes;
		this.components = new JLabel[dividerSizes.length - 1];
		// A height of 25 is the fixed preferred bar height; the width of 100 is just a starting
		// value.
		super.setPreferredSize(new Dimension(100, 25));
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		for (int i = 0; i < dividerSizes.length - 1; i++) {
			components[i] = new JLabel();
		}
		updateComponents();
		setComponentAt(0, "Ready");
	}
	
	/**
	 * Rebuilds the whole row, so replacing a label shows up only after this call.
	 */
	private void updateComponents() {
		removeAll();
		for (int i = 0; i < this.components.length; i++) {
			addDivider(dividerSizes[i]);
			add(components[i]);
		}
		addDivider(dividerSizes[dividerSizes.length-1]);
		revalidate();
	}
	
	private void addDivider(final int size) {
		if (size > 0) {
			add(Box.createRigidArea(new Dimension(size, 0)));
		}
		if (size < 0) {
			add(Box.createHorizontalGlue());
		}
	}
	
	/**
	 * Set the status bar value.
	 * 
	 * @param componentIndex  0-based index, less than the ones specified at the constructor
	 * @param message Text to show (unlimited)
	 */
	public final void setComponentAt(final int componentIndex, final String message) {
		// Negative indexes are not checked and throw.
		if (componentIndex < this.components.length) {
			components[componentIndex].setText(message);
		}
	}
	
	/**
	 * Set the status bar value by replacing the label at the given index.
	 * 
	 * @param componentIndex  0-based index, less than the ones specified at the constructor
	 * @param message Text to show (unlimited)
	 * @param isHTML not used
	 */
	public final void setComponentAt(final int componentIndex, final String message, final boolean isHTML) {
		if (componentIndex < this.components.length) {
			components[componentIndex] = new JLabel(message);
			updateComponents();
		}
	}

		
	
}
