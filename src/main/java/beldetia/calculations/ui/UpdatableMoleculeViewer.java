/*
 * Base view that places a subclass-supplied molecule view above a bar with an Update button and an
 * automatic-calculation checkbox. Both controls fire the same PROPERTY_KEY_MOLECULE_UPDATE
 * property change, so a listener on this component learns that a recalculation was asked for and
 * can read isAutomaticUpdateSelected. setMolecule passes a new structure to the view and enables
 * Update.
 */
package beldetia.calculations.ui;

import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class UpdatableMoleculeViewer extends JComponent implements Drawable {

	public static final String PROPERTY_KEY_MOLECULE_UPDATE = "moleculeUpdatePropertyKey";
	
	private JPanel updatePanel;
	private JButton updateButton;
	
	public UpdatableMoleculeViewer() {
		super();
		
		setLayout(new BorderLayout());
		// getMoleculeViewer is called here, before any subclass field initializer or constructor
		// body has run, so an implementation must be able to create its view at this point.
		add(getMoleculeViewer(), BorderLayout.CENTER);
        add(getUpdatePanel(), BorderLayout.SOUTH);
	}
	
	/**
     * This method initializes updatePanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getUpdatePanel() {
    	// Built once and cached; later calls return the same panel.
    	if (updatePanel == null) {
            updatePanel = new JPanel();
            updatePanel.setBackground(Color.white);
            updatePanel.setLayout(new BoxLayout(updatePanel, BoxLayout.LINE_AXIS));
            updatePanel.add(Box.createHorizontalGlue());
            updatePanel.add(getUpdateButton());
            updatePanel.add(getAutoCallCheck());
            updatePanel.add(Box.createHorizontalGlue());
            
        }
        return updatePanel;
    }
    
    private JButton getUpdateButton() {
        if (updateButton == null) {
        	updateButton = new JButton("Update");
        	updateButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Old false and new true always differ, so every click fires the event.
					firePropertyChange(PROPERTY_KEY_MOLECULE_UPDATE, false, true);
				}
        		
        	});
        }
        return updateButton;
    }
    
    private JCheckBox autoCallCheck = null;
    
    /**
     * This method initializes autoCallCheck
     * 
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getAutoCallCheck() {
        if (autoCallCheck == null) {
            autoCallCheck = new JCheckBox("Calculate automatically");
            autoCallCheck.setToolTipText("Calculate automatically on structure change");
            autoCallCheck.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 5));
            autoCallCheck.setBackground(Color.WHITE);
    		autoCallCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Fires on both checking and unchecking, with the same values as Update;
					// listeners must read isAutomaticUpdateSelected to know which happened.
					firePropertyChange(PROPERTY_KEY_MOLECULE_UPDATE, false, true);
				}
			});
        }
        return autoCallCheck;
    }
    
    public boolean isAutomaticUpdateSelected() {
	    return getAutoCallCheck().isSelected();
    }
	
	/**
	 * Must return the same view on every call, since both the constructor and setMolecule fetch it
	 * through here.
	 */
	protected abstract MoleculeViewComponent getMoleculeViewer();
	
	public void setMolecule(Molecule molecule) {
		getUpdateButton().setEnabled(true);
		getMoleculeViewer().setMolecule(molecule);
		repaint();
	}
}
