package beldetia.marvin.spi.addon;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.DelegatingAction;

import java.util.Map;

import javax.swing.JPanel;

/**
 * MarvinAddon is an extension for reacting to MolPanel related changes and to create components on the 
 * preference panel. The MarvinAddon implementations are loaded through the MarvinServiceLoader.
 */
public interface MarvinAddon{

    /**
     * Constructs a JPanel for the preference panel with all the required components initialized
     * along with its behaviour.
     * @param molPanel MolPanel object connected to the specific preferences
     * @param uiActions Predefined actions for the buttons, under the keys defined in the
     * ConfigurationPanel interface.
     * @return the panel to add to the preference panel
     */
    public JPanel createPreferencesAddonPanel(MolPanel molPanel, 
            Map<Integer, DelegatingAction> uiActions);
    
    /**
     * Sets up the addon's behaviour on the given MolPanel.
     * @param molPanel the molPanel which gets set up
     */
    public void setUpPanel(MolPanel molPanel);
    
    /**
     * Sets up the addon from the saved properties.
     * @param usr the userSettings storing the properties of the addon
     */
    public void setUpAddon(final UserSettings usr);
}
