/*
 * Shows the model's toolbar template actions as icon-only toggle buttons, rebuilding them on a
 * toolbar-actions event from a TemplatePresentationModel or on a useLargeIcons change. All actions
 * share one TemplateDisplayOption, so a size change reaches every button on the next rebuild.
 * Rebuilds are queued on the Swing event thread.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchComponentFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.marvin.uif.util.swing.ExtendedToolBar;

import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class TemplateToolBar extends ExtendedToolBar implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	private SketchPanel sketchPanel;
	private TemplateDisplayOption displayOptions;
	private static final int TOOLTIP_MARGIN = 20;

	public TemplateToolBar(SketchPanel sketchPanel) {
		this.sketchPanel = sketchPanel;
		// Starts at size 24, the same value the useLargeIcons handler uses for large icons (16
		// otherwise).
		displayOptions = new TemplateDisplayOption(24);
		displayOptions.setDisplayMode(0);
		displayOptions.setBackground(getBackground());
		displayOptions.setAtomSize(0.6);
		displayOptions.setSimpleMoleculeScale(15.0);
		setMargin(new Insets(0, 0, 0, 0));
		setRollover(true);
	}

    public TemplateDisplayOption getDisplayOptions() {
        return displayOptions;
    }

    private void templateToolBarActionsChanged(final List<TemplateAction> actions) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				// Removes all existing buttons first so no stale ones remain. Clearing the text
				// after each add keeps the buttons icon-only.
				TemplateToolBar.this.removeAll();
				SketchComponentFactory componentFactory = new SketchComponentFactory(sketchPanel.getCanvas());
				for (int i = 0; i < actions.size(); i++) {
					TemplateAction action = actions.get(i);
					action.setDisplayOptions(displayOptions);
					JToggleButton tb = componentFactory.createTemplateButton(action);
					tb.setFocusable(false);
					ToggleButtonBinding.bind(tb, action);
					// Only editable templates get the Properties/Remove popup.
					if (action.getTemplate().isEditable()) {
						sketchPanel.getTemplatePresentationModel().addPopupMenu(tb, action);
					}
					TemplateToolBar.this.add(tb);
					tb.setText(null);
				}
				TemplateToolBar.this.revalidate();
				TemplateToolBar.this.repaint();
			}
		});
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("useLargeIcons")) {
			boolean useLargeIcons = (Boolean) evt.getNewValue();
			displayOptions.setSize(useLargeIcons ? 24 : 16);
			TemplatePresentationModel presentationModel = sketchPanel.getTemplatePresentationModel();
			List<TemplateAction> actions = presentationModel.getToolbarTemplateActions();
			templateToolBarActionsChanged(actions);
			repaint();

		} else if (TemplatePresentationModel.TEMPLATE_TOOLBAR_ACTIONS_CHANGED.equals(evt.getPropertyName())) {
			// Events whose source is not a TemplatePresentationModel throw a ClassCastException,
			// which is swallowed, so those events are ignored.
			try {
				ArrayList<TemplateAction> templates = ((TemplatePresentationModel) evt.getSource()).getToolbarTemplateActions();
				templateToolBarActionsChanged(templates);
			} catch (ClassCastException e) {

			}
		}
	}
}
