/*
 * Shows items as a horizontally scrolling row of mutually exclusive toggle buttons and tracks the
 * selected index. setContents rebuilds the buttons and selects the first one. Clicks, select(E),
 * selectNext and selectPrevious all end in select(int), which moves the button selection and fires
 * the index change under PROPERTY_KEY_SELECTED_INDEX.
 */
package beldetia.calculations.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

@SuppressWarnings("serial")
public class ButtonBar<E> extends JPanel {
	
	
	/**
	 * Old and new values are int indices; no event fires when the index stays the same.
	 */
	public static final String PROPERTY_KEY_SELECTED_INDEX = "selectionChanges";
	protected List<E> contents;
	protected List<JToggleButton> contentButtons;
	protected int selected = -1;
	private final JPanel contentPanel = new JPanel();
	private Color buttonColor;
	
	public ButtonBar() {
		super(new BorderLayout());
		BoxLayout layout = new BoxLayout(contentPanel, BoxLayout.LINE_AXIS);
		contentPanel.setLayout(layout);
		JScrollPane pane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pane.setViewportView(contentPanel);
		this.add(pane, BorderLayout.CENTER);
	}
	
	public void setContents(List<E> contents) {
		this.contents = contents;
		contentPanel.removeAll();
		contentButtons = new ArrayList<JToggleButton>();
		final ButtonGroup group = new ButtonGroup();
		// Glue at both ends centers the buttons; empty contents get only this one.
		contentPanel.add(Box.createHorizontalGlue());
		if (contents == null || contents.isEmpty()) {
			selected = -1;
		} else {
			for (final E content : contents) {
				JToggleButton contentButton = new JToggleButton(content.toString());
				// The click resolves its item by indexOf, so among equal items the first index
				// wins.
				contentButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						select(content);
					}
				});
				if (buttonColor != null) {
					contentButton.setBackground(buttonColor);
				}
				contentPanel.add(contentButton);
				contentButtons.add(contentButton);
				group.add(contentButton);
			}
			contentPanel.add(Box.createHorizontalGlue());
			// Set directly, so no change event fires for this initial selection.
			selected = 0;
			contentButtons.get(0).setSelected(true);
		}
		contentPanel.revalidate();
		contentPanel.repaint();
	}
	
	public E getSelected() {
		return selected >= 0 ? contents.get(selected) : null;
	}
	
	public void select(E target) {
		if (target != null) {
			select(contents.indexOf(target));
		}
	}
	
	public void select(int index) {
		if (index >= 0 && contents != null && !(contents.isEmpty()) && contents.size() > index) {
			// setSelected does not fire the button's action listener, so this cannot loop back
			// through select(E).
			contentButtons.get(index).setSelected(true);
			int oldValue = selected;
			selected = index;
			firePropertyChange(PROPERTY_KEY_SELECTED_INDEX, oldValue, selected);
		}
	}
	
	public void selectNext() {
		if (contents == null || contents.isEmpty()) {
			return;
		}
		// Wraps around: with 3 items, index 2 moves to 0; with no selection it starts at the last
		// item.
		if (selected >= 0) {
			if (selected < contents.size() - 1) {
				select(selected + 1);
			} else {
				select(0);
			}
		} else {
			select(contents.size() - 1);
		}
	}
	
	public void selectPrevious() {
		if (contents == null || contents.isEmpty()) {
			return;
		}
		if (selected >= 0) {
			if (selected != 0) {
				select(selected - 1);
			} else {
				select(contents.size() - 1);
			}
		} else {
			select(0);
		}
	}
	
	/**
	 * Only buttons made by later setContents calls take this color; existing buttons keep theirs.
	 */
	public void setButtonColor(Color background) {
		this.buttonColor = background;
		contentPanel.setBackground(background);
	}
}
