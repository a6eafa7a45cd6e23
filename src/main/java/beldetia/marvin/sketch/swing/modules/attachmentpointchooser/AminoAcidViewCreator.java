package beldetia.marvin.sketch.swing.modules.attachmentpointchooser;

import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Component;
import java.awt.event.MouseListener;

/**
 * Factory interface for centralizing the creation of the ViewPanel which contain the viewer, the user will see
 * while choosing an AttachmentPoint in the given amino acid (SGroup). The inner views association to special subcomponents
 * of the dialog, can be further configutered here.
 */
public interface AminoAcidViewCreator {
	
	/**
	 * Returns a viewpanel which contains the 2D view of the given amino acid, with a double click 
	 *  listener to press OK.
	 * @param parent the parent Component the view shall be initializd with.
	 * @param aminoAcid the SuperAtomSgroup object representing the amino acid.
	 * @param doubleClickListener the mouse listener which purpose to press OK on double click on any
	 * resoure (for example the ASMolecule) of the view.
	 *
	 */		
	public ViewPanel createViewPanel(Component parent, SuperatomSgroup aminoAcid, MouseListener doubleClickListener);

}
