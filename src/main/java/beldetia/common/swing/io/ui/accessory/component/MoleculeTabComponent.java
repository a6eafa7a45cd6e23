/*
 * Hosts components in scrolling tabs and relays property changes in both directions. An event
 * coming from one of its tab components is fired again from this panel, while any other event it
 * receives is passed to every tab component. addTab both shows a component and registers this
 * panel as its listener, so components must be added through it and must implement
 * PropertyChangeListener.
 */
package beldetia.common.swing.io.ui.accessory.component;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Container Component for different Components. Each can stored under a specific Tab.
 * Each added component is a PropertyChangeListener that listens to broadcast messages.
 */
public class MoleculeTabComponent extends JPanel implements PropertyChangeListener{

    private static final long serialVersionUID = 3313727508519712955L;
    private JTabbedPane tabbedPane = new JTabbedPane();
    private HashMap<String ,Component> tabComponents= new HashMap<String, Component>(); 
    
    public MoleculeTabComponent() {
        setLayout(new GroupLayout(this));
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        
        GroupLayout layout = (GroupLayout)getLayout();
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        
        layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(tabbedPane));
        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(tabbedPane));
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    	if(tabComponents.containsValue(evt.getSource())){
    		firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    	}
    	else{
    		// The cast expects every added component to implement PropertyChangeListener; if one
    		// does not, the broadcast throws ClassCastException.
    		for (Component c :tabComponents.values()){
    			((PropertyChangeListener)c).propertyChange(evt);
    		}
    	}
        
    }
    
    public void addTab(String title, Component component) {
        tabbedPane.addTab(title, component);
        // The map is keyed by title, so a repeated title replaces the earlier component in the map
        // while the pane keeps both tabs, and the replaced component no longer gets broadcasts.
        tabComponents.put(title, component);
        registerListenersToTabComponents(component);
    }
    
    /**
     * Returns the component JTabbedPane uses to render the tab's title, not the content component
     * added by addTab.
     */
    public Component getTabComponentAt(int index) {
        return tabbedPane.getTabComponentAt(index);
    }

    public int getTabCount() {
        return tabbedPane.getTabCount();
    }
    
    public String getTitleAt(int index){
        return tabbedPane.getTitleAt(index);
    }
    
    public Component getComponentByTitle(String title){
        return tabComponents.get(title);
    }

    private void registerListenersToTabComponents(Component component) {
        component.addPropertyChangeListener(this);
    }

}
