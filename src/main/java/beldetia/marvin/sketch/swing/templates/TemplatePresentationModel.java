/*
 * Keeps the Swing-side state for the template browser: a lazily built tree of the library's
 * template sets, a single-selection model that turns the chosen set into a list of TemplateAction
 * objects, and a separate capped list of toolbar actions built from registered toolbar templates.
 * As a TemplateLibrary listener, it rebuilds the tree on structure changes and re-runs the current
 * selection when a set changes. Each state change is announced to registered
 * PropertyChangeListeners under one of the public property-name constants, and the action-list
 * getters hand out copies. Until setTemplateLibrary is called, the tree model getter returns null.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateDialogFactory;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.marvin.sketch.templates.TemplateLibraryListener;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.util.MarvinModule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TemplatePresentationModel implements TemplateLibraryListener {

	/**
	 * Property names sent to listeners; apart from the structure event (new tree model) and the
	 * remove-enabled event (booleans), these events carry null old and new values, so listeners
	 * re-read state through the getters.
	 */
	public static final String TEMPLATE_ACTIONS_CHANGED = "templateActions";
	public static final String TEMPLATE_TOOLBAR_ACTIONS_CHANGED = "templateToolBarActions";
	public static final String TEMPLATE_STRUCTURE_CHANGED = "templateStructure";
	public static final String TREE_SELECTION_STARTED = "treeSelectionStarted";
	public static final String TREE_SELECTION_FINISHED = "treeSelectionFinished";
	public static final String REMOVE_TEMPLATE_SET_ENABLED = "removeTemplateSetEnabled";
	private DefaultTreeModel templateSetTreeModel = null;
	private TemplateLibrary library = null;
	private TemplateSet selectedTemplateSet = null;
	/**
	 * Rebuilt from scratch on each tree selection that resolves to a real set; copied under the
	 * instance lock by its getter.
	 */
	private ArrayList<TemplateAction> selectedTemplateActions = new ArrayList<TemplateAction>();
	private DefaultTreeSelectionModel templateSetTreeSelectionModel = null;
	private EventListenerList listenerList;
	/**
	 * Holds every toolbar template added, uncapped. toolbarTemplateActions holds at most
	 * maxToolBarActionCount actions built from the front of this list, so raising the cap later
	 * can bring back templates that were cut off.
	 */
	private ArrayList<Template> toolbarTemplates = new ArrayList<Template>();
	private ArrayList<TemplateAction> toolbarTemplateActions = new ArrayList<TemplateAction>();
	/**
	 * Caps toolbar buttons; maxTemplateCount instead caps how many templates are requested from a
	 * template set.
	 */
	private int maxToolBarActionCount = 30;
	private int maxTemplateCount = 100;
	private SketchPanel sketchPanel;

	public TemplatePresentationModel(SketchPanel sketchPanel) {
		this.sketchPanel = sketchPanel;
		listenerList = new EventListenerList();
	}

	/**
	 * Subscribes this model to the library's structure and set-change events.
	 */
	public void setTemplateLibrary(TemplateLibrary library) {
		this.library = library;
		library.addTemplateLibraryListener(this);
	}

	/**
	 * Returns the maximum number of displayed templates.
	 * 
	 * @return the max number of displayed templates.
	 */
	public int getMaxTemplateCount() {
		return maxTemplateCount;
	}

	/**
	 * Sets the maximum number of displayed templates.
	 * 
	 * @param maxTemplateCount the maximum number of displayed templates
	 */
	public void setMaxTemplateCount(int maxTemplateCount) {
		this.maxTemplateCount = maxTemplateCount;
	}

	/**
	 * Returns the maximum number of displayed toolbar actions.
	 * 
	 * @return the maximum number of displayed toolbar actions
	 */
	public int getMaxToolBarActionCount() {
		return maxToolBarActionCount;
	}

	/**
	 * Sets the maximum number of displayed toolbar actions.
	 * 
	 * @param maxToolBarActionCount the maximum number of displayed toolbar actions
	 */
	public void setMaxToolBarActionCount(int maxToolBarActionCount) {
		this.maxToolBarActionCount = maxToolBarActionCount;
		// Rebuilds at once so the new cap applies to the current toolbar templates, firing a
		// toolbar event.
		createToolbarTemplateActions();
	}

	/**
	 * Returns the selected template set.
	 * 
	 * @return the selected template set
	 */
	public TemplateSet getSelectedTemplateSet() {
		return selectedTemplateSet;
	}

	/**
	 * Returns the current template actions.
	 * 
	 * @return the current template actions
	 */
	public synchronized List<TemplateAction> getSelectedTemplateActions() {
		// A copy, so callers can iterate while a new selection rebuilds the list.
		return new ArrayList<TemplateAction>(selectedTemplateActions);
	}

	/**
	 * Returns the current toolbar template actions.
	 * 
	 * @return the current toolbar template actions
	 */
	public synchronized ArrayList<TemplateAction> getToolbarTemplateActions() {
		return new ArrayList<TemplateAction>(toolbarTemplateActions);
	}

	/**
	 * Returns the template set tree model of the library.
	 * 
	 * @return the template set tree model of the library
	 */
	public DefaultTreeModel getTemplateSetTreeModel() {
		// Without a library there is nothing to show. The tree is built once, on first request,
		// and afterwards is replaced only by templateSetStructureChanged.
		if (library == null) return null;
		if (templateSetTreeModel == null) createTemplateSetTreeModel();
		return templateSetTreeModel;
	}

	/**
	 * Returns a template tree selection model.
	 * 
	 * @return the template tree seletion model
	 */
	public TreeSelectionModel getTemplateTreeSelectionModel() {
		if (templateSetTreeSelectionModel == null) {
			templateSetTreeSelectionModel = new DefaultTreeSelectionModel();
			// Single selection keeps one current set; the listener forwards only the new lead
			// path, which is null when the selection is cleared.
			templateSetTreeSelectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			templateSetTreeSelectionModel.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					treeSelectionValueChanged(e.getNewLeadSelectionPath());
				}
			});
		}
		return templateSetTreeSelectionModel;
	}

	/**
	 * Fires no event itself; setToolbarTemplates relies on addToolbarTemplates to announce the
	 * change, so a null or empty argument there empties the toolbar without notifying listeners.
	 */
	public void clearToolbarTemplates() {
		toolbarTemplateActions.clear();
		toolbarTemplates.clear();
	}

	/**
	 * Adds the templates to the toolbar.
	 * @param templates the toolbar templates
	 */
	public void addToolbarTemplates(ArrayList<Template> templates) {
		// Templates are appended, so repeated calls keep duplicates; a null or empty list changes
		// nothing and fires nothing.
		if (templates != null && templates.size() > 0) {
			toolbarTemplates.addAll(templates);
			createToolbarTemplateActions();
		}
	}

	/**
	 * Example: with 45 toolbar templates and a cap of 30, all 45 are visited but only the first 30
	 * get actions. The toolbar event fires even when the result is unchanged.
	 */
	private synchronized void createToolbarTemplateActions() {
		toolbarTemplateActions.clear();
		for (Template template : toolbarTemplates) {
			if (toolbarTemplateActions.size() < maxToolBarActionCount) {
				TemplateAction action = new TemplateAction(sketchPanel, template);
				toolbarTemplateActions.add(action);
			}
		}
		fireTemplateToolBarActionsChanged();
	}

	/**
	 * Sets the toolbar templates.
	 * 
	 * @param templates the toolbar templates
	 */
	public void setToolbarTemplates(ArrayList<Template> templates) {
		clearToolbarTemplates();
		addToolbarTemplates(templates);
	}

	/**
	 * Each tree node holds a TemplateSet except the root, whose user object is a label string, so
	 * selecting the root yields null.
	 */
	private TemplateSet convertNode(TreePath path) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		Object userObject = node.getUserObject();
		if (userObject instanceof TemplateSet) {
			return (TemplateSet) userObject;
		}
		return null;
	}

	/**
	 * Brackets the work with started and finished events; every return path fires the finished
	 * event.
	 */
	public void treeSelectionValueChanged(TreePath selectionPath) {
		firePropertyChange(TREE_SELECTION_STARTED, null, null);
		if (selectionPath == null) {
			selectedTemplateSet = null;
			firePropertyChange(TREE_SELECTION_FINISHED, null, null);
			return;
		}
		// The previously selected set is unloaded before the new one replaces it.
		if (selectedTemplateSet != null) {
			selectedTemplateSet.unload();
		}
		selectedTemplateSet = convertNode(selectionPath);
		// True only when the library's location for the set refers back to that same set object;
		// this value goes out as the event's new value and its opposite as the old one.
		boolean isLibraryTemplateSet = selectedTemplateSet != null && library.getTemplateSetLocation(selectedTemplateSet).getTemplateSet() == selectedTemplateSet;
		firePropertyChange(REMOVE_TEMPLATE_SET_ENABLED, !isLibraryTemplateSet, isLibraryTemplateSet);
		if (selectedTemplateSet == null) {
			firePropertyChange(TREE_SELECTION_FINISHED, null, null);
			return;
		}
		// Reached only when the path resolved to a set, so the list is cleared and refilled only
		// for real sets.
		selectedTemplateActions.clear();
		// The set returns at most maxTemplateCount templates, and one action is created per
		// template.
		ArrayList<Template> templates = selectedTemplateSet.getTemplates(maxTemplateCount);
		for (Template template : templates) {
			TemplateAction action = new TemplateAction(sketchPanel, template);
			selectedTemplateActions.add(action);
		}
		fireTemplateActionsChanged();
		firePropertyChange(TREE_SELECTION_FINISHED, null, null);
	}

	/**
	 * Some platforms report the popup trigger on press and others on release, so both handlers
	 * check isPopupTrigger. The sketch panel can switch off all popups.
	 */
	public void addPopupMenu(final JComponent component, final TemplateAction action) {
		component.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
					JPopupMenu popup = createPopup(component, action);
					popup.show(component, e.getX(), e.getY());
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
					JPopupMenu popup = createPopup(component, action);
					popup.show(component, e.getX(), e.getY());
				}
			}

		});
	}

	/**
	 * A new menu is built on each trigger, and its items capture the clicked component and action.
	 */
	private JPopupMenu createPopup(final JComponent component, final TemplateAction action) {
		JPopupMenu popup = new JPopupMenu();

		JMenuItem renameMI = new JMenuItem("Properties");
		renameMI.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog factory is loaded as a module by name; when loading yields null, the
				// Properties item does nothing.
				TemplateDialogFactory dialogFactory = (TemplateDialogFactory) MarvinModule.load("sketch.swing.TemplateDialogFactoryImpl", sketchPanel);
				if (dialogFactory != null) {
					dialogFactory.setSketchPanel(sketchPanel);
					dialogFactory.showTemplatePropertiesDialog(component, action);
				}
			}
		});

		JMenuItem removeMI = new JMenuItem("Remove");
		removeMI.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Removal is delegated to the sketch panel with this action's template.
				sketchPanel.removeMyTemplate(action.getTemplate());
			}
		});

		popup.add(renameMI);
		popup.addSeparator();
		popup.add(removeMI);

		return popup;
	}

	public void addListener(PropertyChangeListener listener) {
		listenerList.add(PropertyChangeListener.class, listener);
	}

	/**
	 * EventListenerList stores flat class/listener pairs, and walking them from the end notifies
	 * listeners in reverse order of registration. A new event object is built for each listener.
	 */
	private void firePropertyChange(String propertyName, Object oldValue, Object newValue) {

		Object[] listeners = listenerList.getListenerList();
		PropertyChangeEvent event = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == PropertyChangeListener.class) {
				event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
			}
			((PropertyChangeListener) listeners[i + 1]).propertyChange(event);
		}
	}

	private void fireTemplateActionsChanged() {
		firePropertyChange(TEMPLATE_ACTIONS_CHANGED, null, null);
	}

	private void fireTemplateToolBarActionsChanged() {
		firePropertyChange(TEMPLATE_TOOLBAR_ACTIONS_CHANGED, null, null);
	}

	@Override
	public void templateSetStructureChanged() {
		// Builds a fresh tree model and passes it as the event's new value so that views can
		// install it directly.
		createTemplateSetTreeModel();
		firePropertyChange(TEMPLATE_STRUCTURE_CHANGED, null, templateSetTreeModel);
	}

	@Override
	public void templateSetChanged(int index) {
		// Re-running the current lead selection rebuilds the selected actions from the changed
		// set; the index is unused. The toolbar event then fires without rebuilding the toolbar
		// actions.
		if (templateSetTreeSelectionModel != null && templateSetTreeSelectionModel.getLeadSelectionPath() != null) {
			treeSelectionValueChanged(templateSetTreeSelectionModel.getLeadSelectionPath());
		}
		fireTemplateToolBarActionsChanged();
	}

	private void createTemplateSetTreeModel() {
		// The root's user object is a plain string, which convertNode maps to null.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Template categories");
		addTemplateSets(root, library.getTemplateSets());
		templateSetTreeModel = new DefaultTreeModel(root);
	}

	/**
	 * Recurses depth-first so each set's subsets become its child nodes, in the order the library
	 * and the sets return them.
	 */
	private void addTemplateSets(DefaultMutableTreeNode parent, ArrayList<TemplateSet> templateSets) {
		for (TemplateSet set : templateSets) {
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(set);
			parent.add(child);
			addTemplateSets(child, set.getTemplateSets());
		}
	}
}
