/*
 * Panel that lets the user pick a report page size and whether to keep view settings. Both
 * controls report changes as property changes on this panel. PROPERTY_KEY_PAGE_SIZE carries the
 * chosen PageInfo and PROPERTY_KEY_KEEP_VIEW carries the checkbox state, so a listener registered
 * on the panel reads the choices from those events.
 */
package beldetia.calculations.ui;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Configures some attributes of the report
 * 
 */
public class ReportPageFormatAccessory extends JPanel {

	public static final String PROPERTY_KEY_PAGE_SIZE = "pageSize";
	public static final String PROPERTY_KEY_KEEP_VIEW = "keepView";
	private final JComboBox pageSizeBox;
	private final JCheckBox keepViewSettingsBox;
	
	/**
	 * Entries in combo order; each label is what the box shows, and each rectangle is the matching
	 * page dimension from PageSize.
	 */
	private static final PageInfo[] PAGE_SIZES = new PageInfo[] {
			new PageInfo("11 X 17", PageSize._11X17),
			new PageInfo("A0", PageSize.A0),
			new PageInfo("A1", PageSize.A1),
			new PageInfo("A2", PageSize.A2),
			new PageInfo("A3", PageSize.A3),
			new PageInfo("A4", PageSize.A4),
			new PageInfo("A5", PageSize.A5),
			new PageInfo("B0", PageSize.B0),
			new PageInfo("B1", PageSize.B1),
			new PageInfo("B2", PageSize.B2),
			new PageInfo("B3", PageSize.B3),
			new PageInfo("B4", PageSize.B4),
			new PageInfo("B5", PageSize.B5),
			new PageInfo("B6", PageSize.B6),
			new PageInfo("Executive", PageSize.EXECUTIVE),
			new PageInfo("Half letter", PageSize.HALFLETTER),
			new PageInfo("Ledger", PageSize.LEDGER),
			new PageInfo("Legal", PageSize.LEGAL),
			new PageInfo("Letter", PageSize.LETTER),
			new PageInfo("Postcard", PageSize.POSTCARD),
			new PageInfo("Tabloid", PageSize.TABLOID)};
	
	public ReportPageFormatAccessory(JFileChooser chooser) {
		
		@SuppressWarnings("all")
		DefaultComboBoxModel model = new DefaultComboBoxModel(PAGE_SIZES);
		pageSizeBox = new JComboBox(model);
		pageSizeBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// An old value of null means the event always fires. The box notifies item
				// listeners for both the deselected and the selected item, so one change can reach
				// listeners twice, each time with the current selection.
				firePropertyChange(PROPERTY_KEY_PAGE_SIZE, null, 
						pageSizeBox.getSelectedItem());
			}						
		});

		keepViewSettingsBox = new JCheckBox("Keep view settings");
		keepViewSettingsBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The old value is the negation of the new one, so every toggle produces an event.
				firePropertyChange(PROPERTY_KEY_KEEP_VIEW, 
						!keepViewSettingsBox.isSelected(), 
						keepViewSettingsBox.isSelected());
			}
		});
		
		initialize();
	}
	
	private void initialize() {
		// Index 5 is A4, the default. It is set inside the constructor, before any outside
		// listener can be attached, so no page size event reports it.
		pageSizeBox.setSelectedItem(PAGE_SIZES[5]);
		setLayout(new BorderLayout());
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JLabel label = new JLabel("Page Size:");
		label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		content.add(label, BorderLayout.NORTH);
		content.add(pageSizeBox, BorderLayout.CENTER);
		content.add(keepViewSettingsBox, BorderLayout.SOUTH);
		// Placed at NORTH so the controls stay at the top when the panel is taller.
		add(content, BorderLayout.NORTH);
	}
	

	/**
	 * Combo box item pairing a display label with its page rectangle; toString supplies the label
	 * shown.
	 */
	static public class PageInfo {

		private final String text;
		private final Rectangle size;
		
		public PageInfo(String text, Rectangle size) {
			this.text = text;
			this.size = size;
		}
		
		@Override
		public String toString() {
			return text;
		}
		
		public Rectangle getSize() {
			return size;
		}
	}
}
