package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.sketch.swing.templates.TemplateDisplayOption;
import beldetia.marvin.sketch.swing.templates.TemplateIconFactory;
import beldetia.marvin.sketch.swing.templates.TemplateLibraryManager;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.swing.templates.TemplateSelection;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.uif.util.FormFactory;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * <p>
 * A dialog which displays the available templates and their cleaning behavior.
 * Lets you load ("Add Library") or unload ("Remove Library") libraries, reload
 * a library ("Reload Template Set"), alter the behaviour of templates ("As
 * Defined", "2D Clean", "3D Clean"). You can choose a behavior for all
 * libraries by selecting the root before selecting a behavior.
 */
public class TemplateLibraryManagerDialogImpl extends AbstractDialog implements
		PropertyChangeListener, TemplateLibraryManager {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The key to the dialog title in the properties file.
	 */
	private static final String TITLE_KEY = "TemplateLibaryManagerDialog.title";

	/** The key to the Templates tab title in the properties file. */
	private static final String TEMPLATES_TAB_TITLE = "Templates.tabTitle";

	/** The key to the Properties tab title in the properties file. */
	private static final String PROPERTIES_TAB_TITLE = "Properties.tabTitle";

	/** A light gray background. */
	private static final Color SELECTED_TEMPLATE_BACKGROUND = new Color(0xdd, 0xdd, 0xdd);

	/** The sketch panel for which this dialog is associated with. */
	private SketchPanel sketchPanel;

	/** Splitting the dialog in two parts: tree and template panel. */
	private JSplitPane splitPane;

	/** A render options for template display configuration. */
	private TemplateDisplayOption displayOptions;

	/** A tree to display the template sets. */
	private JTree templateTree;

	/** A resource bundle for strings. */
	private ResourceBundle RESOURCES;

	/**
	 * The previously selected template component, do not clear manually!
	 */
	private JComponent selectedTemplate = null;

	/** Action to handle the template selection. */
	private TemplateAction selectedTemplateAction = null;

	/** A collection of actions (SwingSelectedKey true/false) */
	private List<AbstractAction> cleaningActions = null;
	
	/** Move a library upwards. */
	private JButton moveLibraryUp;

	/** Move a library downwards. */
	private JButton moveLibraryDown;

	/** The previously selected template, to restore. */
	private TemplateSelection lastSelection;

	/** A panel which contains the templates. */
	private JPanel templatePanel;

	/** Updates the cleaning status buttons based on the selected tree node. */
	private transient TreeSelectionListener buttonUpdater = new TreeSelectionListener() {

		public void valueChanged(TreeSelectionEvent e) {
			updateToolbarButtons();
			updateLastTemplateSelection();
		}
	};

	/**
	 * Enables or disables cleaning mode buttons based on the current selection
	 * source.
	 */
	private void updateToolbarButtons() {
		// Does nothing when the selection is cleared, so the buttons keep their previous state.
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) templateTree
				.getLastSelectedPathComponent();
		
		if (node != null) {
			final int behavior = getSelectedCleaningBehavior(node);
			updateCleaningButtons(behavior);

			// Only leaves (libraries) can be moved; the root and any inner node disable the move
			// buttons.
			enableMoveLibraryButtons(node.isLeaf());
		}
	}

	/**
	 * A method to determine the cleaning behavior based on the current selection.
	 * @param node 
	 *         The non-null tree node of the library.
	 * @return an int representing the cleaning behavior, 0/1/2
	 */
	private int getSelectedCleaningBehavior(final DefaultMutableTreeNode node) {
		final int selectedBehavior;
		
		// The root stands for all libraries, so it shows and sets the handler's default behaviour
		// instead of a set's.
		if (node.isRoot()) {
			selectedBehavior = sketchPanel.getTemplateHandler().getDefaultTemplateBehavior();
		} else {
			final TemplateSet set = (TemplateSet) node.getUserObject();
			selectedBehavior = set.getBehaviour();
		}
		
		return selectedBehavior;
	}

	/** Mark the library within which this template was selected */
	private void updateLastTemplateSelection() {
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) templateTree
				.getLastSelectedPathComponent();
		
		if (node != null) {
			
			if (node.isRoot()) {
				// Selecting the root forgets both the library and template to restore.
				lastSelection.clear();
			} else {
				final TemplateSet set = (TemplateSet) node.getUserObject();
				lastSelection.setLibraryName(set.getName());
			}
		}
	}

	/**
	 * Enables or disables the two buttons responsible for changing the order of
	 * library items.
	 * 
	 * @param enable
	 *        true or false
	 */
	private void enableMoveLibraryButtons(final boolean enable) {
		moveLibraryUp.setEnabled(enable);
		moveLibraryDown.setEnabled(enable);
	}

	/** Creates a dialog for the given frame. */
	TemplateLibraryManagerDialogImpl(final Frame frame,
	                              final SketchPanel sketchPanel,
	                              final TemplateSelection lastSelection) {
		super(frame, "", false);
		this.lastSelection = lastSelection;
		init(sketchPanel);
	}

	/** Creates a dialog for the given dialog. */
	TemplateLibraryManagerDialogImpl(final Dialog dialog,
	                              final SketchPanel sketchPanel,
	                              final TemplateSelection lastSelection) {
		super(dialog, "", false);
		this.lastSelection = lastSelection;
		init(sketchPanel);
	}

	/**
	 * Initialises the template manager dialog. Should only be called from the
	 * constructor.
	 * 
	 * @param p
	 *        The parent panel.
	 */
	private void init(final SketchPanel p) {
		addMouseListener(createFocusGainer());

		// Three possible actions, one for each cleaning behavior
		cleaningActions = new ArrayList<AbstractAction>(3);
		// Indices 0/1/2 must match the behaviour codes passed to handleCleaningAction and returned
		// by getSelectedCleaningBehavior, since updateCleaningButtons and the options dialog look
		// actions up by that code.
		cleaningActions.add(0, new PerformAsDefinedAction());
		cleaningActions.add(1, new Perform2DCleanAction());
		cleaningActions.add(2, new Perform3DCleanAction());

		sketchPanel = p;

		displayOptions = new TemplateDisplayOption(100);
		displayOptions.setDisplayMode(1);
		displayOptions.setBackground(Color.white);
		displayOptions.setSimpleMoleculeScale(18.0d);

		RESOURCES = MolPanel.getResourceBundle(TemplateLibraryManagerDialogImpl.class.getName());

		setTitle(RESOURCES.getString(TITLE_KEY));
		setResizable(true);
	}

	/**
	 * Gets the focus when the mouse enters the dialog.
	 * 
	 * @return mouse listener.
	 */
	private MouseListener createFocusGainer() {
		return new MouseAdapter() {

			public void mouseEntered(MouseEvent e) {
				toFront();
				getRootPane().requestFocusInWindow();
			}
		};
	}

	/**
	 * Updates the states of cleaning actions.
	 * 
	 * @param selectedCleaningBehavior Which action is now active.
	 */
	private void updateCleaningButtons(final int selectedCleaningBehavior) {
		// Enable all cleaning actions
		if (!cleaningActions.get(0).isEnabled()) {
			for (Action action : cleaningActions) {
				action.setEnabled(true);
			}
		}

		// Select one with the default behavior
		cleaningActions.get(selectedCleaningBehavior).putValue("SwingSelectedKey", true);
	}

	/** Selects the first library of the tree. */
	private void selectFirstLibrary() {
		final int rowCount = templateTree.getRowCount();
		
		if (rowCount > 0) {
			// Row 0 is the root, so row 1 is the first library; with only the root showing this
			// selects nothing.
			templateTree.setSelectionRow(1);
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if ("templateActions".equals(evt
				.getPropertyName())) {
			createTabbedTemplatePanel();
			// Revalidation is deferred to the event queue so it runs after the new right component
			// has been installed.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					splitPane.revalidate();
					splitPane.repaint();
				}
			});
		} else if ("templateStructure"
				.equals(evt.getPropertyName())) {
			// Row indexes are collected from the selected node up to the root before the model is
			// replaced, because the new model has new node objects and the old paths would no
			// longer resolve.
			final ArrayList<Integer> selectedRowIndexes = getRowIndexes(templateTree
					.getSelectionPath());
			templateTree.setModel(sketchPanel.getTemplatePresentationModel()
					.getTemplateSetTreeModel());
			// Expanding from the root end downwards (last index first) makes each child row
			// visible before it is expanded; index 0 is the formerly selected node.
			for (int i = selectedRowIndexes.size() - 1; i >= 0; i--) {
				templateTree.expandRow(selectedRowIndexes.get(i));
			}
			// Reselects by row index, so if the structure changed the selection lands on whatever
			// now occupies that row.
			if (selectedRowIndexes.size() > 0) {
				templateTree.setSelectionPath(templateTree
						.getPathForRow(selectedRowIndexes.get(0)));
			}
		} else if ("treeSelectionStarted".equals(evt.getPropertyName())) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		} else if ("treeSelectionFinished".equals(evt.getPropertyName())) {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Returns the row indexes along the treePath, from the given node up to
	 * the root.
	 * 
	 * @param treePath
	 *            The treePath to determine the indexes of the items
	 * @return A list of indexes.
	 */
	private ArrayList<Integer> getRowIndexes(final TreePath treePath) {
		final ArrayList<Integer> rows = new ArrayList<Integer>();
		for (TreePath path = treePath; path != null; path = path.getParentPath()) {
			rows.add(templateTree.getRowForPath(path));
		}
		return rows;
	}

	/** Creates a JTabbedPane with the templates and their properties. */
	private void createTabbedTemplatePanel() {
		final TemplatePresentationModel tpm =
			sketchPanel.getTemplatePresentationModel();

		// Templates list
		final JScrollPane templateScrollPane = createScrollPane();
		templatePanel = createTemplatePanel(tpm.getSelectedTemplateActions(),
				templateScrollPane);
		templateScrollPane.setViewportView(templatePanel);

		// Properties panel
		final JPanel propertiesPanel = createPropertiesPanel(
		                                tpm.getSelectedTemplateSet());

		// A fresh drop target is created on every rebuild; the constructor is relied on to
		// register itself, as its result is not kept.
		new TemplateLibraryManagerDropTarget(this,
		                                     sketchPanel.getTemplateHandler());

		// Put the two components into a tab
		final JTabbedPane tabbedPane = new JTabbedPane();

		tabbedPane.setTabPlacement(SwingConstants.BOTTOM);
		tabbedPane.addTab(RESOURCES.getString(TEMPLATES_TAB_TITLE), templateScrollPane);
		tabbedPane.addTab(RESOURCES.getString(PROPERTIES_TAB_TITLE), propertiesPanel);

		// Replace the previous component preserving its divider position
		final int oldLoc = splitPane.getDividerLocation();
		final Component rightComponent = splitPane.getRightComponent();

		// Keeps the user on the same tab (Templates or Properties) across rebuilds.
		if (rightComponent instanceof JTabbedPane) {
			tabbedPane.setSelectedIndex(((JTabbedPane)rightComponent).getSelectedIndex());
		}

		splitPane.setRightComponent(tabbedPane);

		if (oldLoc != -1) {
			splitPane.setDividerLocation(oldLoc);
		}
	}

	private JScrollPane createScrollPane() {
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(
		                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		return scrollPane;
	}

	private JPanel createTemplatePanel(List<TemplateAction> templates,
			                               JScrollPane templateScrollPane) {
		final JPanel templatePanel = new JPanel();
		templatePanel.setBackground(Color.white);
		templatePanel.setOpaque(true);
		templatePanel.setBorder(Borders.TABBED_DIALOG);
		if (templates == null) {
			return templatePanel;
		}
		templatePanel.setLayout(new FlowScrollLayout(templateScrollPane));
		// Sequence numbers start at 1 and follow list order; they are shown in the name label and
		// stored in lastSelection to find the tile again after a rebuild.
		int i = 1;
		for (TemplateAction action : templates) {
			JPanel tile = createTemplateTile(action, i);
			templatePanel.add(tile);
			i++;
		}
		return templatePanel;
	}

	private JPanel createTemplateTile(TemplateAction action, int seqNumber) {
		final JPanel result = new JPanel();
		result.setBackground(Color.white);
		result.setOpaque(true);
		result.setLayout(new BorderLayout());

		// Molecule icon
		final Icon molIcon = createIcon(action);
		// Assumes every template action carries a short description; a null one would throw here.
		final String tooltip = action.getValue(Action.SHORT_DESCRIPTION).toString();
		final IndexLabel iconLabel = new IndexLabel(seqNumber);
		iconLabel.setBorder(new LineBorder(Color.lightGray));
		iconLabel.setToolTipText(tooltip);
		iconLabel.setIcon(molIcon);
		iconLabel.addMouseListener(createMouseListener(iconLabel, action));
		result.add(iconLabel, BorderLayout.CENTER);

		// Label
		JLabel nameLabel = new JLabel();
		nameLabel.setText(seqNumber + ": " + tooltip);
		nameLabel.setToolTipText(tooltip);
		nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// The name label is as wide as the icon so long names are cut instead of widening the
		// tile.
		final Dimension prefSize = new Dimension(displayOptions.getSize(), nameLabel.getPreferredSize().height);
		nameLabel.setPreferredSize(prefSize);
		result.add(nameLabel, BorderLayout.SOUTH);

		// Only editable templates get a context menu; mouseReleased skips popup triggers so
		// opening it does not also select the tile.
		if (action.getTemplate().isEditable()) {
			sketchPanel.getTemplatePresentationModel().addPopupMenu(		
				iconLabel, action);
		}
		return result;
	}

	private Icon createIcon(final TemplateAction action) {
		return new Icon() {
			Icon image = null;

			public void paintIcon(Component c, Graphics g, int x, int y) {
				// The molecule image is rendered lazily on first paint and cached per icon, so
				// tiles that are never scrolled into view cost no rendering.
				if (image == null) {
					image = TemplateIconFactory.getInstance().getLibraryIcon(
					                action.getTemplate(), displayOptions);
				}
				image.paintIcon(c, g, x, y);
			}

			// Width and height come from the live display size, not the cached image, so size
			// changes need a rebuild to take effect in the image.
			public int getIconWidth() {
				return displayOptions.getSize();
			}

			public int getIconHeight() {
				return displayOptions.getSize();
			}
		};
	}

	private JPanel createPropertiesPanel(final TemplateSet selectedTemplateSet) {
		// With no selected set, both fields show empty text and the toolbar checkbox is disabled.
		final String name = (selectedTemplateSet == null) ? "" : selectedTemplateSet.getName();
		final String location = (selectedTemplateSet == null) ? "" : selectedTemplateSet.getLocation();
		final JPanel propertiesPanel = new JPanel();
		propertiesPanel.setBorder(Borders.TABBED_DIALOG);
		propertiesPanel.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("max(default;80px)") },
				new RowSpec[] { FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.UNRELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1),
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC }));

		// Create common components
		final DefaultComponentFactory compFactory = DefaultComponentFactory
				.getInstance();
		final CellConstraints cc = new CellConstraints();

		final JLabel templateSetTitle = compFactory.createTitle(RESOURCES
				.getString("Properties.TemplateSet")
				+ ":");
		final JLabel nameLabel = compFactory.createLabel(RESOURCES
				.getString("Properties.Name")
				+ ":");
		final JLabel locationLabel = compFactory.createLabel(RESOURCES
				.getString("Properties.Location")
				+ ":");
		final JTextField locationField = new JTextField();
		final JTextField nameField = new JTextField();
		final JLabel settingsTitle = compFactory.createTitle(RESOURCES
				.getString("Properties.Settings")
				+ ":");
		final JCheckBox toolbarCheckBox = new JCheckBox();
		final JCheckBox clean2DCheckBox = new JCheckBox();

		// === Content ===
		// Template set
		propertiesPanel.add(templateSetTitle, cc.xy(1, 1));

		propertiesPanel.add(nameLabel, cc.xy(1, 3));
		nameField.setText(name);
		nameField.setEditable(false);
		propertiesPanel.add(nameField, cc.xywh(3, 3, 3, 1));
		propertiesPanel.add(locationLabel, cc.xy(1, 5));
		locationField.setText(location);
		locationField.setEditable(false);
		propertiesPanel.add(locationField, cc.xywh(3, 5, 3, 1));

		// Settings
		propertiesPanel.add(settingsTitle, cc.xy(1, 7));

		toolbarCheckBox.setText(RESOURCES.getString("Properties.DisplayOnToolBar"));
		toolbarCheckBox.setSelected(sketchPanel.getTemplateHandler().
			  isTemplateSetVisibleOnToolbar(selectedTemplateSet));
		// Toolbar visibility can only be toggled when customization is allowed and the set
		// actually contains templates.
		final boolean enabled = sketchPanel.getTemplateHandler()
		 	.isToolBarCustomizationEnabled() && selectedTemplateSet != null && selectedTemplateSet.isContainsTemplates();
		toolbarCheckBox.setEnabled(enabled);
		toolbarCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
				sketchPanel.getTemplateHandler().setTemplateSetVisibleOnToolbar(
							selectedTemplateSet, selected, true);
				// The tree renderer draws badges from the handler's state, so a repaint shows the
				// change at once.
				templateTree.repaint();  // Repaints the icon
			}
		});
		propertiesPanel.add(toolbarCheckBox, cc.xywh(3, 7, 3, 1));

		clean2DCheckBox.setText(RESOURCES.getString("Properties.Clean2DTemplate"));
		// When the root is selected the checkbox stays enabled but unselected; only an empty
		// selection disables it.
		if (templateTree.getLastSelectedPathComponent() != null
				&& getSelectedTemplateSet() != null) {
			clean2DCheckBox
					.setSelected(sketchPanel.getTemplateHandler()
							.isClean2DTemplates(selectedTemplateSet));
		} else if (templateTree.getLastSelectedPathComponent() == null) {
			clean2DCheckBox.setEnabled(false);
		}
		clean2DCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
				sketchPanel.getTemplateHandler().setClean2DTemplates(
						selectedTemplateSet, selected);
				// Re-runs the currently selected template so its cleaning follows the new setting.
				performSelectedTemplateAction("clean_type_of_template_changed");
				templateTree.repaint();  // Repaints the icon
			}
		});
		propertiesPanel.add(clean2DCheckBox, cc.xywh(3, 9, 3, 1));

		final JButton reloadButton = new JButton(RESOURCES
				.getString("Properties.Reload"));
		reloadButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				sketchPanel.getTemplateHandler().reloadTemplateSet(
						selectedTemplateSet);
			}
		});
		propertiesPanel.add(reloadButton, cc.xy(5, 11));

		return propertiesPanel;
	}

	private MouseListener createMouseListener(final JComponent component,
			final TemplateAction action) {
		return new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				component.setBorder(new LineBorder(Color.black));
			}

			public void mouseExited(MouseEvent e) {
				component.setBorder(new LineBorder(Color.lightGray));
			}

			public void mouseReleased(MouseEvent e) {
				// Do not do anything on mouse release if this is a popup
				// trigger
				if (e.isPopupTrigger()) {
					return;
				}

				// De-select previous selection
				if (selectedTemplate != null) {
					// The previous tile's highlight is cleared before the new one is set;
					// selectedTemplate must never be reset elsewhere or the old highlight would
					// remain.
					selectedTemplate.setOpaque(false);
					selectedTemplate.setBackground(null);
				}

				// Change current selection
				selectedTemplate = component;
				selectedTemplate.setOpaque(true);
				selectedTemplate.setBackground(SELECTED_TEMPLATE_BACKGROUND);
				selectedTemplateAction = action;

				// Record
				final int sequenceNumber = ((IndexLabel)component).getSequenceNumber();
				storeSelectedTemplateSequenceNumber(sequenceNumber);

				// Perform action
				performSelectedTemplateAction("template_selected");
			}

			/**
			 * Flags the currently selected position to restore it later.
			 * @param sequenceNumber The position of the template selection.
			 */
			private void storeSelectedTemplateSequenceNumber(final int sequenceNumber) {
				lastSelection.setSequenceNumber(sequenceNumber);
			}
		};
	}

	/** Opens the dialog and restores the last selected library and template. */
	@Override
	public void open() {
		super.open();

		// Deferred so the restore runs after the dialog has been laid out and shown; scrolling and
		// row lookups need realised components.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				restoreTemplateSelection();
			}
		});
	}

	private void restoreTemplateSelection() {
		// Restore library position
		if (lastSelection.hasNoLibrary()) {
			selectFirstLibrary();
			return;
		}

		// Restore template location
		final TreePath selectionPath = findLibraryNode();
		
		if (selectionPath == null) {
			return;
		}
		
		templateTree.setSelectionPath(selectionPath);
		// Called directly so the toolbar reflects the restored library even if the selection
		// listener ran before the tree changed.
		updateToolbarButtons();
		// May return null when the recorded number exceeds the tiles of the library, e.g. after
		// templates were removed.
		final JPanel tile = findTemplateBySequenceNumber();
		final boolean lastSelectedTemplateWasFound = (tile != null);

		// Visually select the last selected component
		if (lastSelectedTemplateWasFound) {
			final JLabel iconLabel = (JLabel)tile.getComponent(0);
			clickTemplateComponent(iconLabel);
			final JLabel nameLabel = (JLabel)tile.getComponent(1);
			scrollToTemplateSelection(nameLabel);
		}
	}

	/**
	 * Based on the name of the library recorded in {@link #lastSelection}
	 * looks up the corresponding utility tree's node.
	 * 
	 * @return TreePath to the node.
	 */
	private TreePath findLibraryNode() {
		if (templateTree == null) {
			return null;
		}
		
		final DefaultMutableTreeNode root = (DefaultMutableTreeNode)
			templateTree.getModel().getRoot();
		
		final String libraryName = lastSelection.getLibraryName();

		// Depth-first search returns the first TemplateSet node with the recorded name; if two
		// libraries share a name only one can be restored.
		Enumeration<TreeNode> e = root.depthFirstEnumeration();
	
		while (e.hasMoreElements())	{
			final TreeNode treeNode = e.nextElement();
			
			if (treeNode instanceof DefaultMutableTreeNode) {
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode)treeNode;				
				final Object userObject = node.getUserObject();

				if (userObject instanceof TemplateSet
						&& (((TemplateSet)userObject).getName()
								.equals(libraryName))) {
					return new TreePath(node.getPath());
				}
			}
		}				
		return null;
	}

	/**
	 * Finds the template tile whose sequence number was recorded in
	 * {@link #lastSelection}.
	 * 
	 * @return The tile of the template-to-be-highlighted, or null.
	 */
	private JPanel findTemplateBySequenceNumber() {
		// Holding the tree lock keeps the component list stable while tiles are counted and read
		// by index.
		synchronized (templatePanel.getTreeLock()) {
			final int count = templatePanel.getComponentCount();
			for (int i = 0; i < count; ++i) {
				// Every child of templatePanel is a tile built by createTemplateTile, whose first
				// child is the IndexLabel and second the name label; the casts here and in
				// restoreTemplateSelection rely on that order.
				final JPanel tile = (JPanel)templatePanel.getComponent(i);
				final IndexLabel iconLabel = (IndexLabel)tile.getComponent(0);
				if (lastSelection.getSequenceNumber() == iconLabel.getSequenceNumber()) {
					return tile;
				}				
			}
		}
		return null;
	}

	private void clickTemplateComponent(final JLabel label) {
		// A synthetic release event with click count 1 and no popup trigger, so the tile's own
		// listener runs the full selection path (highlight, record sequence number, perform
		// action) as if the user had clicked.
		final MouseEvent fakeMouseClick = new MouseEvent(label, 0, 0, 0, 0, 0, 1, false);
		
		for (MouseListener ml : label.getMouseListeners()) {
			ml.mouseReleased(fakeMouseClick);
		}
	}

	private void scrollToTemplateSelection(final JLabel l) {
		final Rectangle r = l.getBounds();
		l.scrollRectToVisible(r);
	}
	
	/**
	 * Builds up the actions and buttons for the icons and returns the toolbar.
	 * 
	 * @param templateModel
	 *        The model to listen to. (Tree must be set up before calling this
	 *        method.)
	 * @return toolbar
	 */
	private JToolBar createToolBar(final TemplatePresentationModel templateModel) {
		return new TemplateLibraryManagerToolbar(templateModel);
	}

	/**
	 * Toolbar for Template Library Manager
	 * <ul>
	 * Contains the following components
	 * <li>Add, Remove Library</li>
	 * <li>Move Library Up, Down</li>
	 * <li>Templates' Cleaning Behaviour on loading (As Defined, 2D, 3D).</li>
	 * </ul>
	 */
	private class TemplateLibraryManagerToolbar extends JToolBar {
		private static final long serialVersionUID = 1L;

		/**
		 * Builds up the actions and buttons for the icons and adds them to
		 * the toolbar.
		 */
		TemplateLibraryManagerToolbar(final TemplatePresentationModel templateModel) {
			setRollover(true);

			final JButton addLibraryButton = createAddLibraryButton();
			add(addLibraryButton);

			final JButton removeLibraryButton = createRemoveLibraryButton();
			PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
					String property = propertyChangeEvent.getPropertyName();
					if ("removeTemplateSetEnabled".equals(property)) {
						removeLibraryButton.setEnabled((Boolean) propertyChangeEvent.getNewValue());
					}
				}
			};
			templateModel.addListener(propertyChangeListener);
			add(removeLibraryButton);

			addSeparator();
			
			moveLibraryUp = createMoveLibraryUpButton();
			add(moveLibraryUp);

			moveLibraryDown = createMoveLibraryDownButton();
			add(moveLibraryDown);
			
			enableMoveLibraryButtons(false);

			addSeparator();

			final JButton optionsButton = createTemplateOptionsButton();
			add(optionsButton);

			addSeparator();
			
			// Three cleaning options -----------------------------------------
			final ButtonGroup group = new ButtonGroup();
			
			// As Defined
			add(createToggleButton(
					cleaningActions.get(0),
					KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_MASK),
					"NoClean", "AsDefined", group)
			);

			// 2D Clean
			add(createToggleButton(
					cleaningActions.get(1),
					KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_MASK),
					"2D", "2DClean", group)
			);

			// 3D Clean
			add(createToggleButton(
					cleaningActions.get(2),
					KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_MASK),
					"3D", "3DClean", group)
			);
		}

		private JButton createTemplateOptionsButton() {
			templateOptionsAction.putValue(
					Action.LARGE_ICON_KEY,
					new ImageIcon(getClass().getResource("/com/beldetia/icons/common/options24.png"))
			);
			templateOptionsAction.putValue(Action.SHORT_DESCRIPTION,
					TemplateLibraryManagerDialogImpl.this.RESOURCES.getString("Options"));
			
			final JButton optionsButton = new JButton(templateOptionsAction);
			return optionsButton;
		}

		/** @return a button for adding a new library */
		private JButton createAddLibraryButton() {
			final JButton addLibraryButton = new JButton();
			addLibraryButton.setIcon(new ImageIcon(
					getClass().getResource("/com/beldetia/icons/templates/templates_add24.png")));
			addLibraryButton.setToolTipText(
					RESOURCES.getString("AddLibrary"));
			addLibraryButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					final AddTemplateSetDialogImpl content = 
						new AddTemplateSetDialogImpl(
												TemplateLibraryManagerDialogImpl.this,
												sketchPanel);
					content.open();
				}
			});
			return addLibraryButton;
		}
		
		/** @return a button for removing the library */
		private JButton createRemoveLibraryButton() {
			final JButton removeLibraryButton = new JButton();
			removeLibraryButton.setIcon(new ImageIcon(
					getClass().getResource("/com/beldetia/icons/templates/templates_remove24.png")));
			removeLibraryButton.setToolTipText(
					RESOURCES.getString("RemoveLibrary"));
			removeLibraryButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					final DefaultMutableTreeNode node =
						(DefaultMutableTreeNode)
							templateTree.getSelectionPath().getLastPathComponent();
					final Object userObject = node.getUserObject();
					if (userObject instanceof TemplateSet) {
						final String name = ((TemplateSet)userObject).getName();
						int answer = JOptionPane.showConfirmDialog(
								TemplateLibraryManagerDialogImpl.this,
								"Remove the Template Set '" + name + "' from the Library?\n"
								+ "No files will be deleted on disk.",
								"Remove Template Set",
								JOptionPane.OK_CANCEL_OPTION);
						if (answer == JOptionPane.OK_OPTION) {
							sketchPanel.getTemplateHandler().removeTemplateSet(
									(TemplateSet) userObject);
						}
					}
				}

			});
			return removeLibraryButton;
		}
		
		/** @return a button for moving the library upwards */
		private JButton createMoveLibraryUpButton() {
			final JButton moveLibraryUpButton = new JButton();
			moveLibraryUpButton.setIcon(new ImageIcon(
					getClass().getResource("/com/beldetia/icons/common/up_arrow24.png")));
			moveLibraryUpButton.setToolTipText(
					RESOURCES.getString("MoveLibraryUp"));
			moveLibraryUpButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					if (sketchPanel.getTemplateHandler().moveTemplateSetUp(
					    sketchPanel.getTemplatePresentationModel()
					        .getSelectedTemplateSet())) {
						// After a successful move the selection follows the library; row 0 is the
						// root, so it is never moved onto.
						int row = templateTree.getRowForPath(templateTree.getSelectionPath());
						if (row > 0) {
							templateTree.setSelectionPath(templateTree.getPathForRow(row - 1));
						}
					}
				}
			});
			return moveLibraryUpButton;
		}
		
		/** @return a button for moving the library downwards */
		private JButton createMoveLibraryDownButton() {
			final JButton moveLibraryDownButton = new JButton();
			moveLibraryDownButton.setIcon(new ImageIcon(
					getClass().getResource("/com/beldetia/icons/common/down_arrow24.png")));
			moveLibraryDownButton.setToolTipText(
					RESOURCES.getString("MoveLibraryDown"));
			moveLibraryDownButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					if (sketchPanel.getTemplateHandler().moveTemplateSetDown(
					    sketchPanel.getTemplatePresentationModel()
					        .getSelectedTemplateSet())) {
						int row = templateTree.getRowForPath(templateTree.getSelectionPath());
						// Stops at the last row so the selection never runs past the end of the
						// tree.
						if (row < templateTree.getRowCount() - 1) {
							templateTree.setSelectionPath(templateTree.getPathForRow(row + 1));
						}
					}
				}
			});
			return moveLibraryDownButton;
		}		
	}

	private class CustomTreeRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;
		Icon customToolBarIcon = null;
		Icon customClean2DIcon = null;
		Icon customToolBarClean2DIcon = null;

		public CustomTreeRenderer() {
			customToolBarIcon = createCustomIcon(true, false);
			customClean2DIcon = createCustomIcon(false, true);
			customToolBarClean2DIcon = createCustomIcon(true, true);
		}

		private Icon createCustomIcon(final boolean paintToolBar, final boolean paintClean2D) {
			final Icon icon = getLeafIcon();
			// Badged icons are drawn onto a 16x16 transparent copy of the default leaf icon, so
			// the badge coordinates assume that size.
			final BufferedImage result = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
			final Graphics2D g = result.createGraphics();
			icon.paintIcon(this, g, 0, 0);
			if (paintToolBar) {
				paintToolBarBadget(g);
			}
			if (paintClean2D) {
				paintClean2DBadget(g);
			}
			return new ImageIcon(result);
		}

		/**
		 * Paints a small "toolbar" icon in the bottom left corner.
		 */
		private void paintToolBarBadget(final Graphics2D g) {
			g.setColor(Color.white);
			// A 3px white stroke is drawn first as an outline, then the same lines in 1px blue on
			// top.
			g.setStroke(new BasicStroke(3));
			g.drawLine(3, 13, 3, 8);
			g.drawLine(0, 8, 5, 8);
			g.setColor(Color.blue);
			g.setStroke(new BasicStroke(1));
			g.drawLine(3, 13, 3, 8);
			g.drawLine(0, 8, 5, 8);
		}

		/**
		 * Paints a small "magic wand" icon in the bottom right corner.
		 */
		private void paintClean2DBadget(final Graphics2D g) {
			g.setColor(new Color(8, 118, 147));
			// The badge is a 7x7 square spanning x 8..14 and y 7..13, inside the 16x16 icon.
			int basey = 7;
			g.fillRect(8, basey, 7, 7);
			g.setColor(Color.white);
			g.drawLine(9, basey + 4, 13, basey + 4);
			g.drawLine(10, basey + 3, 12, basey + 3);
			g.drawLine(11, basey + 2, 11, basey + 2);
		}

		/**
		 * Sets the value of the current tree cell to value.
		 * 
		 * @param tree
		 *            the JTree that is asking the renderer to draw; can be null.
		 * @param value
		 *            the value of the cell to be rendered. It is up to the
		 *            specific renderer to interpret and draw the value. For
		 *            example, if value is the string "true", it could be rendered
		 *            as a string or it could be rendered as a check box that is
		 *            checked. null is a valid value.
		 * @param sel
		 *            true if the cell is to be rendered with the selection
		 *            highlighted; otherwise, false.
		 * @param expanded
		 *            true if the cell is expanded; otherwise, false
		 * @param leaf
		 *            true if the cell is a leaf node; otherwise, false
		 * @param row
		 *            an integer specifying the display row, where 0 is the first
		 *            row in the display
		 * @param hasfocus
		 *            true if the cell has the focus; otherwise, false
		 */
		public Component getTreeCellRendererComponent(final JTree tree,
				final Object value, final boolean sel, final boolean expanded,
				final boolean leaf, final int row, final boolean hasfocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
					row, hasfocus);
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			// Leaves with neither flag keep the default leaf icon set by the superclass call.
			if (leaf && (node.getUserObject() instanceof TemplateSet)) {
				final TemplateSet set = ((TemplateSet) node.getUserObject());
				final boolean toolbar = sketchPanel.getTemplateHandler()
						.isTemplateSetVisibleOnToolbar(set);
				final boolean clean = sketchPanel.getTemplateHandler()
						.isClean2DTemplates(set);
				// Three icons cover the flag combinations; the combined one must be checked first.
				if (toolbar && clean) {
					setIcon(customToolBarClean2DIcon);
				} else if (toolbar) {
					setIcon(customToolBarIcon);
				} else if (clean) {
					setIcon(customClean2DIcon);
				}
			}
			return this;
		}
	}

	/**
	 * <p>
	 * Returns the actually selected {@link TemplateSet} in the
	 * <code>templateTree</code>.
	 * </p>
	 * 
	 * @return Actually selected {@link TemplateSet}. Returns
	 *         <code>null</code> if nothing or the root of
	 *         <code>templateTree</code> is selected.
	 */
	private TemplateSet getSelectedTemplateSet() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) templateTree
				.getLastSelectedPathComponent();
		if (node != null && !node.isRoot()) {
			return (TemplateSet) node.getUserObject();
		}
		return null;
	}
	
	protected JComponent buildContentPanel() {
		final JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());

		final JScrollPane templateSetScrollPane = new JScrollPane();
		final TemplatePresentationModel templateModel = sketchPanel.getTemplatePresentationModel();
		templateModel.addListener(this);
		// The tree shares the model's selection model, so selection in this tree drives the
		// model's selected set and template actions.
		templateTree = new JTree(templateModel.getTemplateSetTreeModel());
		templateTree.setSelectionModel(templateModel.getTemplateTreeSelectionModel());
		templateTree.setShowsRootHandles(true);
		templateTree.setToggleClickCount(2);
		templateTree.setCellRenderer(new CustomTreeRenderer());

		templateSetScrollPane.setViewportView(templateTree);
		templateSetScrollPane.setMinimumSize(new Dimension(150, 150));

		splitPane = new JSplitPane();
		splitPane.setLeftComponent(templateSetScrollPane);
		splitPane.setPreferredSize(new Dimension(650, 300));

		// Needs templateTree and splitPane to exist, and must come before createToolBar, which
		// needs the tree.
		createTabbedTemplatePanel();

		contentPanel.add(splitPane, BorderLayout.CENTER);
		contentPanel.add(createToolBar(templateModel), BorderLayout.NORTH);

		// Added last so building the panels does not fire toolbar updates before the move buttons
		// exist.
		templateTree.addTreeSelectionListener(buttonUpdater);

		return contentPanel;
	}
	
	protected JComponent buildButtonBar() {
		return buildCloseButtonBar();
	}
	
	/** 
	 * Sets the template label size and rebuilds the template panel.
	 */
	public void setTemplateLabelSize(final int templateLabelSize) {
		// The rebuild is deferred; tiles read the new size when recreated.
		displayOptions.setSize(templateLabelSize);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createTabbedTemplatePanel();
			}
		});
	}
	
	private JToggleButton createToggleButton(final AbstractAction action, 
	 final KeyStroke key, final String name, final String command, final ButtonGroup group) {
	 	
		action.putValue(Action.ACCELERATOR_KEY, key);
		action.putValue(Action.ACTION_COMMAND_KEY, command);
		action.putValue(Action.NAME, name);
		// Starts disabled until a tree node is selected (see updateCleaningButtons).
		action.setEnabled(false);
		
		// Registered on the root pane under the button name so Ctrl+1/2/3 works anywhere in the
		// window.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, name);
		getRootPane().getActionMap().put(name, action);
		
		final JToggleButton button = new JToggleButton(action);
		group.add(button);
		return button;
	}

	private class Perform3DCleanAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(final ActionEvent e) {
			handleCleaningAction(this, 2);
		}
	}

	private class Perform2DCleanAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(final ActionEvent e) {
			handleCleaningAction(this, 1);
		}
	}

	private class PerformAsDefinedAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(final ActionEvent e) {
			handleCleaningAction(this, 0);
		}
	}

	private void handleCleaningAction(final Action action, final int behaviour) {
		// The root has no TemplateSet, so selecting it changes the handler's default behaviour
		// instead.
		action.putValue("SwingSelectedKey", true);
		if (getSelectedTemplateSet() != null) {
			// Calls getSelectedTemplateSet again each time; the set is changed locally and then
			// stored by name in the handler.
			getSelectedTemplateSet().setBehaviour(behaviour);
			sketchPanel
					.getTemplateHandler()
					.setTemplateSetBehaviour(getSelectedTemplateSet().getName(),
							behaviour);
		} else {
			sketchPanel.getTemplateHandler().setDefaultTemplateBehavior(behaviour);
		}
		performSelectedTemplateAction("clean_type_of_template_changed");
	}

	private void performSelectedTemplateAction(final String cmdStr) {
		if (selectedTemplateAction != null) {
			// The action is unregistered and rebound to this sketch panel before it runs, so it
			// acts on the panel this dialog belongs to.
			selectedTemplateAction.unregister();
			selectedTemplateAction.setSketchPanel(sketchPanel);
			selectedTemplateAction.actionPerformed(new ActionEvent(
					TemplateLibraryManagerDialogImpl.this,
					ActionEvent.ACTION_PERFORMED, cmdStr));
		}
	}

	private AbstractAction templateOptionsAction = new AbstractAction() {
		private static final long serialVersionUID = 1L;
		
		public void actionPerformed(final ActionEvent e) {
			final int behaviour = getSelectedTemplateSet() == null ?
					sketchPanel.getTemplateHandler().getDefaultTemplateBehavior()
					: getSelectedTemplateSet().getBehaviour();
			final TemplateOptionsDialogImpl dialog = new TemplateOptionsDialogImpl(
					TemplateLibraryManagerDialogImpl.this, sketchPanel,
					behaviour,
					(templateTree.getLastSelectedPathComponent() != null));

			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosed(final WindowEvent we) {
					if (dialog.getSelectedBehaviour() >= 0 &&
							dialog.getSelectedBehaviour() <= 2 &&
							!dialog.isCanceled()) {
						// The options dialog reports a behaviour code; the 0..2 range check above
						// guards the list lookup, and a null event is passed because the cleaning
						// actions ignore it.
						cleaningActions.get(dialog.getSelectedBehaviour()).actionPerformed(null);
					}
				}
			});
			dialog.open();
		}
	};
	
	private static class IndexLabel extends JLabel {
		private final int sequenceNumber;
		
	    IndexLabel(final int sequenceNumber) {
	    	this.sequenceNumber = sequenceNumber;
	    }
	
	    int getSequenceNumber() {
	    	return sequenceNumber;
	    }
	}
}
