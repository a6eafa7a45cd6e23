package beldetia.marvin.sketch.swing.modules.attachmentpointchooser;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseListener;

/**
 * Factory implementation for centralizing the creation of the ViewPanel which contain the viewer, the user will see
 * while choosing an AttachmentPoint in the given amino acid (SGroup). The inner views association to special subcomponents
 * of the dialog, is further configutered here. This class is not responsible to prepare a specified amino acid but the 
 * displayed SGropup should have well positioned slice SGroup atoms. 
 */
public class DefaultAminoAcidViewCreator implements AminoAcidViewCreator {
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ViewPanel createViewPanel(Component parent, SuperatomSgroup aminoAcid, MouseListener doubleClickListner) {
		
		//outsource this part to MRV options on 2D view will be better.
		UserSettings us = new UserSettings();
		us.setViewNavmode2d("rotZ");
		// Slot 0 holds the molecule, and the dialog assumes it is the only canvas it uses.
		ViewPanel viewPanel = new ViewPanel(parent, 2, us);
		viewPanel.setBackground(new Color(0x0ffffff));
		viewPanel.init();
		Molecule mol = aminoAcid.createMolecule();
		// Expands sgroups so that single atoms can be marked and their indexes match the sgroup's
		// atoms.
		mol.expandSgroups();
		viewPanel.setM(0, mol);
		viewPanel.setDetachable(false);
		//Adds an inner MouseListener to pickup the double click
        viewPanel.getCanvas(0).addMouseListener(doubleClickListner);
		return viewPanel;
	}
}
