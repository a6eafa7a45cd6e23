/*
 * Opens the customize dialog or the configuration dialog for a GUIModule, with each dialog owned
 * by the window that contains the given component.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.dialog.ConfigurationDialog;
import beldetia.marvin.uif.dialog.CustomizeDialog;
import beldetia.marvin.uif.module.GUIModule;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Utility class, showing the {@link ConfigurationDialog} and {@link CustomizeDialog}.
 */
public class GUIConfigurationDialog {
	private GUIModule module = null;
	private Component component = null;
	
	
	public GUIConfigurationDialog(GUIModule module, Component comp){
		this.module = module;
		component = comp;
	}
	
	public boolean showCustomizeDialog(){
		// The owner window is looked up on each call, so it follows the component's current
		// window.
		CustomizeDialog cd = CustomizeDialog.create(SwingUtilities.getWindowAncestor(component), module);		
		cd.open();
		// The cancel state is read right after open() returns, and a cancel gives false.
		if (cd.isCanceled()){
			return false;
		}
		return true;
	}
	
	public void showGUIConfigurationDialog() {
        ConfigurationDialog.showDialog(SwingUtilities.getWindowAncestor(component), module);
	}
    
}
