/*
 * Builds a modeless dialog that asks the sketch panel to zoom onto the current selection, the
 * scaffold (root graph) of an R-group molecule, or the members of one chosen R-group. Three radio
 * buttons pick the target and enable the R-group list only for the last choice. The list holds
 * display labels read from the editor's main molecule graph and is refilled by show() and whenever
 * the mouse enters the dialog. Apply reads the radio state and list selection and calls
 * fitFragment; Close only hides the dialog, so the same instance can be shown again.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.MAction;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog used for 'fitting' selections.
 */
public class Fit implements ActionListener, ListSelectionListener, MouseListener{
    private final JDialog dialog;
    private final SketchPanel sketchPanel;
    private final MAction applyAction;    
    private final MAction closeAction;
    
    private JRadioButton selectionButton;
    private JRadioButton scaffoldButton;
    private JRadioButton rgroupDefinitionButton;
    private JList list;
    /**
     * Rows are R-group display labels in R-group index order; Apply turns the selected label back
     * into an id.
     */
    private final DefaultListModel listModel; 
    /**
     * Loaded once for the class; stays null when the bundle cannot be found, in which case only an
     * error line is printed.
     */
    private static final ResourceBundle RESOURCES;
    public static final LookAndFeel DEFAULT_LOANDFEEL = UIManager.getLookAndFeel();

    static {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(Fit.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Fit.properties not found");
        }
        RESOURCES = rc;
    }

    public Fit(SketchPanel sketchPanel) {
        this.sketchPanel = sketchPanel;
        // Created as APPLICATION_MODAL, but setModal(false) below makes it modeless, so
        // setVisible(true) in show() returns at once.
        dialog = new JDialog(SwingUtilities.getWindowAncestor(sketchPanel), 
                Dialog.ModalityType.APPLICATION_MODAL);
        ResourceBundle rc = RESOURCES;

        dialog.setTitle(rc.getString("marvinSketch")
                + ": " + rc.getString("fit"));

        dialog.setModal(false);        
        // The dialog itself listens for mouse entry so the R-group list can be refreshed while it
        // is open.
        dialog.addMouseListener(this);
        
        listModel = new DefaultListModel();
        
        applyAction = new MAction("apply", RESOURCES.getString("apply"));
        applyAction.addActionListener(this);

        closeAction = new MAction("close", RESOURCES.getString("close"));
        closeAction.addActionListener(this);

        // the panel needs the list model and the actions
        this.addMainPanel();
    }

    /**
     * Packs the dialog, fills the R-group list and shows the dialog.
     */
    public void show() {
        // Packed before the list is filled, so the size comes from the layout and the scroller's
        // fixed preferred size, not from the number of labels.
        dialog.pack();
        if(sketchPanel != null) {
            MolEditor editor = sketchPanel.getEditor();
            if (editor != null) {
                rgroupList(editor.getDocument());
            }
        }
        dialog.setVisible(true);
        // setSelected fires no action event, so the list is disabled here explicitly to match
        // Selection; each show resets any earlier choice.
        selectionButton.setSelected(true);
        list.setEnabled(false);
    }

    private Component addMainPanel() {
        // main-panel a dialog tartalmaba:
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.setLayout(new GridBagLayout());
        // One constraints object is reused for every add and keeps each field's last value, e.g.
        // weightx and weighty of 0.5 set for the label apply to all later components, and
        // gridwidth 3 set for Selection also spans Scaffold.
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.fill = GridBagConstraints.NONE;
        
        //zoom to label
        JLabel label = new JLabel(RESOURCES.getString("zoomTo"));
        gbc.weightx = 0.5;
        gbc.weighty = 0.5;
        gbc.gridx=0;
        gbc.gridy=0;
        gbc.insets = new Insets(12, 12, 6, 6);
        panel.add(label, gbc);
        
        //selection button
        selectionButton = new JRadioButton(RESOURCES.getString("selection"));
        selectionButton.setActionCommand("selection");
        selectionButton.addActionListener(this);
        gbc.gridx=1;
        gbc.gridy=0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(12, 5, 4, 6);
        gbc.gridwidth = 3;
        panel.add(selectionButton, gbc);
        
        //Scaffold button
        scaffoldButton = new JRadioButton(RESOURCES.getString("scaffold"));
        scaffoldButton.setActionCommand("scaffold");
        scaffoldButton.addActionListener(this);
        gbc.gridx=1;
        gbc.gridy=1;
        gbc.insets = new Insets(0, 5, 4, 6);
        panel.add(scaffoldButton, gbc);
        
        //Definition of R-group button
        rgroupDefinitionButton = new JRadioButton(RESOURCES.getString("rgroupDefinition"));
        rgroupDefinitionButton.setActionCommand("rgroupDefinition");
        rgroupDefinitionButton.addActionListener(this);
        gbc.gridx=1;
        gbc.gridy=2;
        gbc.insets = new Insets(0, 5, 4, 6);
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add(rgroupDefinitionButton, gbc);
        
        // Grouping makes the three choices exclusive; none is selected until show() selects
        // Selection.
        ButtonGroup group = new ButtonGroup();
        group.add(selectionButton);
        group.add(scaffoldButton);
        group.add(rgroupDefinitionButton);

        //R-group definitiontol
        list = new JList(listModel);
        // Single selection because Apply resolves exactly one R-group from getSelectedIndex().
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(5);
        
        list.addListSelectionListener(this);
        
        JScrollPane listScroller = new JScrollPane(list);
        listScroller.setPreferredSize(new Dimension(80,80));
        
        gbc.gridx=4;
        gbc.gridy=2;
        gbc.insets = new Insets(6,6,0, 11);
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        gbc.gridwidth = 1;
        panel.add(listScroller, gbc);

        // apply button:
        ActionButton applyButton = new ActionButton(applyAction);
        // The apply button's natural height is reused so both buttons share it along with a fixed
        // 80-pixel width.
        int height = applyButton.getPreferredSize().height;
        
        applyButton.setPreferredSize(new Dimension(80, height));

        gbc.gridx = 3;
        gbc.gridy = 3;
        gbc.insets = new Insets(17, 5, 11, 0);
        gbc.gridwidth = 1;
        gbc.weightx = 0.5;
        gbc.weighty = 0.5;
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        panel.add(applyButton, gbc);       
        
        // close button:
        ActionButton closeButton = new ActionButton(closeAction);
        gbc.gridx = 4;
        gbc.gridy = 3;
        gbc.insets = new Insets(17, 5, 11, 11);
        gbc.weightx = 0.5;
        gbc.weighty = 0.5;
        closeButton.setPreferredSize(new Dimension(80, height));
        panel.add(closeButton, gbc);


        // The constructor ignores the returned panel; it is already in the content pane.
        return panel;
    }

    /**
     * Listens to events
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        // Events from the two MActions carry apply or close commands; radio button events only
        // toggle whether the list is enabled.
        Object eventSource = ev.getSource();
        if (eventSource instanceof MAction) {
            String cmd = ev.getActionCommand();
            if (cmd.equals("apply")) {
                // molg stays null without a sketch panel, which makes the scaffold and R-group
                // branches do nothing.
                MoleculeGraph molg = null;
                if (this.sketchPanel != null) {
                    MolEditor editor = sketchPanel.getEditor();
                    molg = editor.getDocument().getMainMoleculeGraph();
                }
                // Selection passes no graphs and 0 with the flag true; the other two choices pass
                // explicit graphs with the flag false.
                if (selectionButton.isSelected()) {
                    if(this.sketchPanel != null) {
                        this.sketchPanel.fitFragment(true, null, 0);
                    }
                }
                // Scaffold fits the root graph; a main graph that is not an RgMoleculeGraphIface
                // does nothing.
                if (scaffoldButton.isSelected()) {
                    if(molg != null) {
                        if (molg instanceof RgMoleculeGraphIface) {
                            MoleculeGraph[] mg = new MoleculeGraph[1];

                            RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) molg;
                            mg[0] = rgmol.getRootG();
                            if(this.sketchPanel != null) {
                                this.sketchPanel.fitFragment(false, mg,0);
                            }
                        }
                    }            
                }
                else if (rgroupDefinitionButton.isSelected()) {
                    if (molg != null) {
                        if (molg instanceof RgMoleculeGraphIface) {
                            RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) molg;

                            if (!listModel.isEmpty()) {
                                String rs = (String) listModel.get(list.getSelectedIndex());
                                // The first character is dropped and the rest parsed as the
                                // R-group id, e.g. a label whose remainder is "2" gives id 2; any
                                // other remainder makes parseLong throw NumberFormatException.
                                rs = rs.substring(1);
                                final long id = Long.parseLong(rs);
                                // The id is mapped back to an index, each member graph of that
                                // R-group is collected, and the id, narrowed to int, goes to
                                // fitFragment with them.
                                final int index = this.getRgroupIndex(rgmol, id);
                                final int m = rgmol.getRgroupMemberCount(index);
                                final MoleculeGraph[] mg = new MoleculeGraph[m];
                                for (int j = 0; j < m; j++) {
                                    mg[j] = rgmol.getRgroupMemberG(index, j);
                                }
                                if (this.sketchPanel != null) {
                                    this.sketchPanel.fitFragment(false, mg, (int) id);
                                }
                            }
                        }
                    }

                }
            } else if (cmd.equals("close")) {
                // Hides rather than disposes, so show() can reopen the same dialog.
                dialog.setVisible(false);
            }
        }
        else if(eventSource instanceof JRadioButton) {
            // These commands match the setActionCommand values from addMainPanel; only the R-group
            // choice enables the list.
            String cmd = ev.getActionCommand();
            if (cmd.equals("selection")) {
                list.setEnabled(false);
            }
            else if(cmd.equals("scaffold")) {
                list.setEnabled(false);
            }
            else if(cmd.equals("rgroupDefinition")) {
                list.setEnabled(true);
            }
        }
        
    }

    /**
     * Linear search over R-group indices for the first whose id equals id; returns -1 when none
     * matches.
     */
    private int getRgroupIndex(RgMoleculeGraphIface rgmol, long id) {
        final int k = rgmol.getRgroupCount();
        for(int i = 0; i < k; i++) {
            if(rgmol.getRgroupId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Listens to events of the list of R-group definitions
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
    }

    private void rgroupList(MDocument document) {
        // The old selection is read before the model is cleared so it can be restored by index
        // after refilling.
        int selection = list.getSelectedIndex();
        MoleculeGraph molg = null;
        if(document != null) {
            molg = document.getMainMoleculeGraph();
        }

        // With no document or main graph, or a graph that is not an RgMoleculeGraphIface, the list
        // keeps its old contents.
        if(molg == null) {
            return;
        }

        if(molg instanceof RgMoleculeGraphIface) {
            RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) molg;

            int rgNumber = rgmol.getRgroupCount();

            // Cleared and refilled in index order, so list row i is R-group i.
            if(!listModel.isEmpty()) {
                listModel.clear();
            }

            for(int i = 0; i < rgNumber; i++) {
                String rgLabel = rgmol.getRgroupDisplayLabel(i);
                listModel.addElement(rgLabel);
            }
            // The old index is restored when it still fits; otherwise, including when nothing was
            // selected, row 0 is chosen, e.g. index 3 with only 2 R-groups selects row 0. An empty
            // model leaves nothing selected.
            if(!listModel.isEmpty()) {
                if(selection != -1 && selection < listModel.getSize()) {
                    if(selection >= 0 && selection < listModel.getSize()) {
                        list.setSelectedIndex(selection);
                    }
                }
                else {
                    list.setSelectedIndex(0);
                }
            }
        }
    }

    /**
     * Reloads the list from the editor's current document; does nothing without a sketch panel or
     * editor.
     */
    private void refreshRGroupDefinitionList() {
        if(this.sketchPanel != null) {
            MolEditor editor = this.sketchPanel.getEditor();
            if(editor != null) {
                rgroupList(editor.getDocument());
            }
        }

    }

    /**
     * Listens to mouseEvents
     */
    @Override
    public void mouseClicked(MouseEvent e) {

    }

    /**
     * Listens to mouseEvents
     */
    @Override
    public void mouseEntered(MouseEvent e) {

        // Entering the dialog rebuilds the list, so R-groups edited in the sketch since show()
        // appear before the user picks one.
        refreshRGroupDefinitionList();
    }

    /**
     * Listens to mouseEvents
     */
    @Override
    public void mouseExited(MouseEvent e) {

    }

    /**
     * Listens to mouseEvents
     */
    @Override
    public void mousePressed(MouseEvent e) {

    }

    /**
     * Listens to mouseEvents
     */
    @Override
    public void mouseReleased(MouseEvent e) {
    }
}
