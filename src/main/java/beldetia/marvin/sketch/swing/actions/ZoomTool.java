/*
 * Builds an editable zoom combo box for a sketch panel and keeps it in step with the panel's scale
 * in both directions. Scale changes arrive through a property listener on the panel and rewrite
 * the selected text. User choices arrive through an item listener and go to
 * ZoomModel.setSelectedItem. The list entries are rebuilt from ZoomModel.getItems whenever the
 * combo box counts its items. An updating flag in the combo box model marks programmatic changes
 * so they are not treated as user choices and cannot loop.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class ZoomTool {
	
	private static final String TOOLTIP = "Zoom Level";
	private static final String PROTOTYPE_VALUE = "9999%";
	
	private SketchPanel panel;
	private ZoomModel zoomModel;
	private JComboBox comboBox;
	private Model comboBoxModel;
	
	public ZoomTool(SketchPanel panel) {
		super();
		this.panel = panel;
		this.zoomModel = new ZoomModel(panel, MolPainterCommon.DEFAULT_PAINT_SCALE);
		this.comboBoxModel = new Model(zoomModel);
	}
	
	public JComponent getTool() {
		if (comboBox == null) {
			comboBox = createTool();
			// The scale listener and the first sync are set up only when the combo box is first
			// built.
			panel.addPropertyChangeListener(new ScaleHandler(this, panel));
			scaleChanged();
		}
		return comboBox;
	}
	
	private JComboBox createTool() {
		JComboBox result = new JComboBox(comboBoxModel) {
			private static final long serialVersionUID = -380021299015679438L;
			@Override
			public Dimension getMaximumSize() {
				// Capped at the preferred size so a toolbar layout cannot stretch the box.
				return super.getPreferredSize(); 
			}
			@Override
			public int getItemCount() {
				if (dataModel instanceof Model) {
					Model dm = (Model) dataModel;
					// Rebuilds the choices each time Swing counts them, but skips this while a
					// rebuild or sync is already running, because rebuilding calls back into this
					// method.
					if (!dm.isUpdating()) {
						dm.update();
					}
				}
				return super.getItemCount();
			}
		};
		result.setToolTipText(TOOLTIP);
		result.setAlignmentX(0f);
		result.setAlignmentY(0.5f);
		result.setPrototypeDisplayValue(PROTOTYPE_VALUE);
		// Reapplies editor settings whenever the combo box receives a new editor, for example
		// after a look-and-feel change.
		result.addPropertyChangeListener("editor", new PropertyChangeListener() { //$NON-NLS-1$
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				JComboBox box = (JComboBox) evt.getSource();
				configureEditor(box);
			}
		});
		result.setEditable(true);
		result.addItemListener(new ItemHandler());
		
		// The combo box keeps a reference to this tool under its own key, so the tool stays
		// reachable for as long as the box does.
		result.putClientProperty(this, this);
		
		configureEditor(result);
		return result;
	}
	
	private void scaleChanged() {
		if (comboBoxModel.isUpdating()) {
			return;
		}
		// Set so that the item event caused by the programmatic selection is not fed back into a
		// zoom.
		comboBoxModel.setUpdating(true);
		try {
			comboBox.setSelectedItem(zoomModel.getSelectedItem());
		} finally {
			comboBoxModel.setUpdating(false);
		}
	}
	
	private void selectedItemChanged() {
		if (comboBoxModel.isUpdating()) {
			return;
		}
		// An empty selection resets the text to the current scale instead of zooming.
		if (comboBox.getSelectedItem() == null) {
			scaleChanged();
			return;
		}
		zoomModel.setSelectedItem(comboBox.getSelectedItem().toString());
	}
	
	
	private static class Model extends DefaultComboBoxModel {
		
		private static final long serialVersionUID = 8939780888920555380L;
		
		private boolean updating;
		private ZoomModel zoomModel;
		
		public Model(ZoomModel zoomModel) {
			super();
			this.zoomModel = zoomModel;
		}
		
		public boolean isUpdating() {
			return updating;
		}
		
		public void setUpdating(boolean b) {
			this.updating = b;
		}
		
		public void update() {
			updating = true;
			try {
				// Saved and restored because removing all elements clears the selection.
				Object selected = getSelectedItem();
				removeAllElements();
				String[] values = zoomModel.getItems();
				for (int i = 0; i < values.length; i++) {
					addElement(values[i]);
				}
				setSelectedItem(selected);
			} finally {
				updating = false;
			}
		}
		
	}
	
	private static void configureEditor(JComboBox box) {
		if (box.getEditor() != null && box.getEditor().getEditorComponent() instanceof JTextField) {
			JTextField field = (JTextField) box.getEditor().getEditorComponent();
			// Five columns, the width of the prototype text "9999%".
			field.setColumns(PROTOTYPE_VALUE.length());
			field.setToolTipText(TOOLTIP);
		}
	}
	
	private class ItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				selectedItemChanged();
			}
		}
	}

	private static class ScaleHandler extends WeakPropertyChangeListener {
		
		private static final long serialVersionUID = 607422175565117887L;
		
		public ScaleHandler(ZoomTool target, SketchPanel source) {
			super(target, source);
		}
		
		@Override
		protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
			// A null property name means any property may have changed, so it also triggers a
			// sync.
			if (evt.getPropertyName() == null || "scale".equals(evt.getPropertyName())) {
				((ZoomTool) target).scaleChanged();
			}
		}
		
	}
	
}
