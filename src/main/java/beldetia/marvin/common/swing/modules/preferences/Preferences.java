/*
 * Builds and runs the modal preferences dialog for a MolPanel. The constructor creates shared OK,
 * Cancel, Restore Defaults and Help actions, then init builds a JDialog owned by the panel's
 * parent dialog or frame. The dialog holds four built-in tabs, service-loaded ConfigurationPanel
 * tabs, and an Addons tab when addons exist. Every tab gets a map holding these same action
 * objects, so panels react to the buttons through their own handlers, while this class handles OK
 * and Cancel only by hiding the dialog. pluggedPanelMapping, keyed by tab title, lets a change
 * listener deactivate the tab being left and activate the one selected.
 */
package beldetia.marvin.common.swing.modules.preferences;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.help.CommonHelpAction;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.spi.addon.MarvinAddon;
import beldetia.marvin.spi.ui.ConfigurationPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.spi.MarvinServiceLoader;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Preferences implements ActionListener, DispOptConsts
{    
    private static final Logger LOG = LoggerFactory.getLogger(Preferences.class);
    
    /**
     * These strings are both the resource keys for the button labels in createAction and the
     * action commands compared in handleActionCommands.
     */
    private static final String CANCEL_COMMAND = "cancel";
    private static final String OK_COMMAND = "ok";

    private static final ResourceBundle RESOURCES;
    
    static
    {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(Preferences.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Preferences.properties not found");
        }
        RESOURCES = rc;
    }

    
    private MolPanel molPanel;
    
    /**
     * Built by init, which the constructor calls, so show() works right after construction.
     */
    private JDialog dialog = null;
    private JTabbedPane tabbedPane;
    
    private DelegatingAction okAction;
    private DelegatingAction cancelAction;
    private DelegatingAction restoreDefaultsAction;
    private DelegatingAction helpAction;
    
    /**
     * Visible tab title to panel. If two panels share a title, the later put replaces the earlier,
     * and only that panel gets activate and deactivate calls.
     */
    private Map<String, ConfigurationPanel> pluggedPanelMapping = new HashMap<String,ConfigurationPanel>();
    /**
     * Title of the tab currently activated, kept so the change listener can deactivate it before
     * switching.
     */
    private String activeTabName = null;
    
    
    /**
     * Captures the look and feel in use when this class is initialized.
     */
    public static final LookAndFeel DEFAULT_LOOKANDFEEL = UIManager.getLookAndFeel();
    
    public Preferences(MolPanel pMolPanel)
    {
        this.molPanel = pMolPanel;
        okAction = createAction(OK_COMMAND);
        cancelAction = createAction(CANCEL_COMMAND);
        restoreDefaultsAction = createAction("restoreDefaults");
        // The help action is not made by createAction, so this class is not added as its listener.
        helpAction = new CommonHelpAction(molPanel);
        init();
    }

    /**
     * The label is looked up in GRESOURCES under the command key, and this object is added as a
     * listener so actionPerformed receives the action's events.
     */
    private DelegatingAction createAction(String command)
    {
        String label = MolPanel.GRESOURCES.getString(command);
        DelegatingAction result = new DelegatingAction(command, label);
        result.addActionListener(this);
        return result;
    }
    
    public void show()
    {
        // The dialog is modal, so this call blocks until OK, Cancel or Escape hides it.
        dialog.setVisible(true);
    }
    
    /**
     * Set the MolPanel component in which user can set graphic parameters.
     * 
     * @param pMolPanel
     *            MolPanel for which the graphic parameters are set.
     */
    public void setPreferencesFor(MolPanel pMolPanel)
    {
        // Only the reference changes; the already built dialog and tabs keep the MolPanel they
        // were created with.
        this.molPanel = pMolPanel;
    }

    /**
     * Sets up the UI with basic tabs and addon tabs. The MolPanel the
     * Preferences window is associated is required for the initialization.
     * 
     */
    private void init()
    {
        Window parent;
        // The dialog is modal and owned by whichever window holds the MolPanel, and it is later
        // centered on that same window.
        if (molPanel.isParentWindowDialog())
        {
            dialog = new JDialog(molPanel.getParentDialog(), true);
            parent = molPanel.getParentDialog();
        }
        else
        {
            dialog = new JDialog(molPanel.getParentFrame(), true);
            parent = molPanel.getParentFrame();
        }
        
        // add esc listener
        handleEsc(cancelAction);

        dialog.setTitle(RESOURCES.getString("Preferences"));
        dialog.getContentPane().setLayout(new BorderLayout());
        JPanel dialogPane = new JPanel();
        dialogPane.setLayout(new BorderLayout());
        dialogPane.setBorder(Borders.TABBED_DIALOG);
        // This single CellConstraints is reused only for placing the button bar cells.
        CellConstraints cc = new CellConstraints();

        Container contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout());
        tabbedPane = new JTabbedPane();

        // The built-in tabs are added in a fixed order, each with its own map from
        // getDialogActions that holds the same four actions.
        BondsPanel bondsPanel = new BondsPanel(molPanel);
        tabbedPane.add(bondsPanel.getVisibleName(), bondsPanel.createAndInitializeComponent(molPanel.getUserSettings(), getDialogActions()));

        StructurePanel structurePanel = new StructurePanel(molPanel);
        tabbedPane.add(structurePanel.getVisibleName(), structurePanel.createAndInitializeComponent(molPanel.getUserSettings(), getDialogActions()));

        SaveLoadPanel saveLoadPanel = new SaveLoadPanel(molPanel);
        tabbedPane.add(saveLoadPanel.getVisibleName(), saveLoadPanel.createAndInitializeComponent(molPanel.getUserSettings(), getDialogActions()));

        Options3DPanel options3DPanel = new Options3DPanel(molPanel);
        tabbedPane.add(options3DPanel.getVisibleName(), options3DPanel.createAndInitializeComponent(molPanel.getUserSettings(), getDialogActions()));
        
        // Registered by visible title, matching the tab titles used above, so the change listener
        // can find each panel.
        pluggedPanelMapping.put(bondsPanel.getVisibleName(), bondsPanel);
        pluggedPanelMapping.put(structurePanel.getVisibleName(), structurePanel);
        pluggedPanelMapping.put(saveLoadPanel.getVisibleName(), saveLoadPanel);
        pluggedPanelMapping.put(options3DPanel.getVisibleName(), options3DPanel);
        
        // Service panels may be inserted among or before the built-in tabs, according to their
        // order; the Addons tab is always appended after them.
        registerServiceBasedTabs(tabbedPane);
        
        addAddonsTab();
        contentPane.add(tabbedPane, BorderLayout.NORTH);
        dialogPane.add(contentPane, BorderLayout.CENTER);
        dialogPane.add(addOkCancelPanel(cc), BorderLayout.SOUTH);
        dialog.getContentPane().add(dialogPane, BorderLayout.CENTER);
        // The dialog cannot be resized, and pack sizes it to the preferred size of the tabs and
        // button bar.
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        
        // Whichever tab is selected once building finishes is activated here directly, because the
        // change listener is added only afterwards.
        activeTabName = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
        if(pluggedPanelMapping.containsKey(activeTabName))
        {
            pluggedPanelMapping.get(activeTabName).activate();
        }
        
        // On each selection change, the previous tab is deactivated by its stored title before the
        // new one is activated. Titles with no panel, such as "Addons", are skipped.
        tabbedPane.addChangeListener(new ChangeListener()
        {     
            public void stateChanged(ChangeEvent e)
            {
                if(pluggedPanelMapping.containsKey(activeTabName))
                {
                    pluggedPanelMapping.get(activeTabName).deactivate();
                }
                activeTabName = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
                if(pluggedPanelMapping.containsKey(activeTabName))
                {
                    pluggedPanelMapping.get(activeTabName).activate();
                }
                
            }
        });
    }

    /**
     * Adds nothing when no addons are registered. Each addon panel is built inside a try block, so
     * one that throws (or raises AbstractMethodError, which is an Error, not an Exception) is
     * logged and skipped, as is a null panel.
     */
    private void addAddonsTab()
    {
        Collection<MarvinAddon> addons = molPanel.getRegisteredAddons();
        if (addons.isEmpty())
        {
            return;
        }
        JScrollPane mainAddonPanel = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JPanel containerPanel = new JPanel();        
        mainAddonPanel.setPreferredSize(new Dimension(400,300));
        
        Map<Integer,DelegatingAction> dialogActions = getDialogActions();
        List<JPanel> addonPanels = new ArrayList<JPanel>();
        for (MarvinAddon addon : addons)
        {
            try
            {
                JPanel addonPanel = addon.createPreferencesAddonPanel(molPanel, dialogActions);
                if (addonPanel != null)
                {
                    addonPanels.add(addonPanel);
                }
            }
            catch (AbstractMethodError e)
            {
                LOG.error("AbstractMethodError", e);
            }
            catch (Exception cnfe)
            {
                LOG.error("Exception", cnfe);
            }
        }
        
        //align
        GroupLayout gl = new GroupLayout(containerPanel);
        // Panels are stacked vertically with a 10 pixel gap after each, and share one parallel
        // horizontal group so they line up at the left edge.
        GroupLayout.Group verticalGroup = gl.createSequentialGroup();
        for(JPanel jp: addonPanels)
        {
            verticalGroup.addComponent(jp);
            verticalGroup.addGap(10);
        }
        GroupLayout.Group horizontalGroup = gl.createParallelGroup();
        for(JPanel jp: addonPanels)
        {
            horizontalGroup.addComponent(jp);
        }
        
        gl.setVerticalGroup(verticalGroup);
        gl.setHorizontalGroup(horizontalGroup);
        
        containerPanel.setLayout(gl);
        
        //add to tab
        mainAddonPanel.getViewport().add(containerPanel);
        
        // The title "Addons" is a literal, not a resource lookup, and is never put in
        // pluggedPanelMapping.
        tabbedPane.addTab("Addons", mainAddonPanel);
    }

    /**
     * Escape is bound on the root pane for any focused descendant, and it runs the same cancel
     * action object the Cancel button uses.
     */
    private void handleEsc(final Action cancel)
    {
        JRootPane rootPane = dialog.getRootPane();
        InputMap iMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        ActionMap aMap = rootPane.getActionMap();
        aMap.put("escape", cancel);
    }


    private JPanel addOkCancelPanel(CellConstraints cc)
    {
        JPanel buttonBar = new JPanel();
        buttonBar.setBorder(Borders.BUTTON_BAR_PAD);
        // The first column grows and pushes the buttons right. Help, Restore Defaults, OK and
        // Cancel go in the even columns 2, 4, 6 and 8, with the default-width columns between them
        // as spacing.
        buttonBar.setLayout(new FormLayout("pref:grow, pref, default, "
            + " pref, default, pref, default, pref", "pref"));

        JButton helpButton = new JButton(helpAction);
        buttonBar.add(helpButton, cc.xy(2, 1));
        
        buttonBar.add(new JButton(restoreDefaultsAction), cc.xy(4, 1));
        buttonBar.add(new JButton(okAction), cc.xy(6, 1));
        buttonBar.add(new JButton(cancelAction), cc.xy(8, 1));

        return buttonBar;
    }
    
    private void registerServiceBasedTabs(JTabbedPane pane)
    {
        Map<Integer,DelegatingAction> dialogActions = getDialogActions();
        // The experimental-features flag from user settings is passed to the service loader, which
        // returns the panels to add.
        List<ConfigurationPanel> panelProviders = MarvinServiceLoader.loadService(ConfigurationPanel.class,
            molPanel.getUserSettings().isExperimentalFeaturesAreAllowed());
        Collections.sort(panelProviders, new Comparator<ConfigurationPanel>()
        {
            public int compare(ConfigurationPanel o1, ConfigurationPanel o2)
            {
                // Sorts ascending by getOrder, so lower orders are inserted first.
                return (Integer.valueOf(o1.getOrder())).compareTo(Integer.valueOf(o2.getOrder()));
            }
        });
        for (ConfigurationPanel panel : panelProviders)
        {
            int order = panel.getOrder();
            // An order larger than the current tab count becomes -1, which appends the tab. For
            // example, with four tabs present, order 2 is inserted at index 2, while order 7 is
            // appended at the end.
            if (pane.getComponentCount() < order)
            {
                order = -1;
            }
            JComponent component = panel.createAndInitializeComponent(molPanel.getUserSettings(), dialogActions);
            pane.add(component, panel.getVisibleName(), order);
            pluggedPanelMapping.put(panel.getVisibleName(), panel);
        }
    }
    
    private Map<Integer, DelegatingAction> getDialogActions()
    {
        // A new map each call, holding the four shared actions under the ConfigurationPanel action
        // ids.
        Map<Integer, DelegatingAction> retval = new HashMap<Integer, DelegatingAction>(4);
        retval.put(ConfigurationPanel.ACTION_ID_OK, okAction);
        retval.put(ConfigurationPanel.ACTION_ID_CANCEL, cancelAction);
        retval.put(ConfigurationPanel.ACTION_ID_RESTOREDEFAULTS, restoreDefaultsAction);
        retval.put(ConfigurationPanel.ACTION_ID_HELP, helpAction);
        return retval;
    }

// Event handling for Dialog ---------------------------------------------------------------------

    public void actionPerformed(ActionEvent ev)
    {
        // Events whose source is not an Action are ignored.
        if (ev.getSource() instanceof Action)
        {
            handleActionCommands(ev);
        }
    }

    /**
     * OK and Cancel only hide the dialog here; applying or reverting values is left to the tab
     * panels. Other commands, such as restoreDefaults, do nothing in this method.
     */
    private void handleActionCommands(ActionEvent ev)
    {
        String command = ev.getActionCommand();
        if (command.equals(OK_COMMAND))
        {
            dialog.setVisible(false);
        }
        else if (command.equals(CANCEL_COMMAND))
        {
            dialog.setVisible(false);
        }
   }
}
