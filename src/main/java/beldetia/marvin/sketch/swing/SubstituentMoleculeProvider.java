/*
 * Takes a molecule built in a second sketch panel and joins it into the original panel's
 * structure: the two are arranged together by CleanUtil, the new structure is fused into the
 * original molecule, and the source document's other objects are copied across. If the joined
 * drawing no longer fits the visible canvas, the view is scrolled once the current event is done.
 * editingFinished closes the second panel and its dialog and drops every reference, so setMolecule
 * must not be called after it.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class SubstituentMoleculeProvider implements MoleculeProvider {

	private SketchPanel origPanel;
	private SketchPanel newPanel;
	private JDialog newPanelContainer;
	
	public SubstituentMoleculeProvider(SketchPanel origPanel, SketchPanel newPanel, JDialog container) {
		this.origPanel = origPanel;
		this.newPanel = newPanel;
		newPanelContainer = container;
	}
	
	@Override
	public Molecule getMolecule() {
		return null;
	}

	@Override
	public void setMolecule(Molecule mol) {
		
		MoleculeGraph[] mols = new MoleculeGraph[2]; 
		mols[0] = origPanel.getMol(); 
		mols[1] = mol;
		CleanUtil.arrangeMolecules(mols, 2, -1);
		
		origPanel.getMol().fuse(mol);
		// Only objects besides the structure are merged, because the structure itself was already
		// joined by fuse above.
		mergeDocuments(origPanel.getMol().getDocument(), mol.getDocument());
            	origPanel.setMol(origPanel.getMol());
		
		Rectangle2D molRect = origPanel.getCanvas().getPainter().getBoundsFor(mols[0]);
		molRect.add(origPanel.getCanvas().getPainter().getBoundsFor(mols[1]));
		final Rectangle rec1 = molRect.getBounds(); // bounds of all molecules
		final Rectangle rec2 = origPanel.getCanvas().getPainter().getBoundsFor(new MDocument(mols[1])); // bounds of the substituent group
		Rectangle canvSize = origPanel.getCanvas().getVisibleRect();
		
		// Scrolls only when the combined bounds reach the visible width or height; e.g. with all
		// molecules 800 px wide and the substituent 200 px wide, the scroll x is (800 - 200) / 2 =
		// 300. invokeLater runs it on the event dispatch thread after the current event.
		if (rec1.width >= canvSize.width || rec1.height >= canvSize.height) {
		    SwingUtilities.invokeLater(new Runnable() {
		         
                            @Override
                            public void run() {
                                origPanel.scrollTo((rec1.width - rec2.width) / 2, 0); // scroll to induced scar position
                            }
		    }); 
		}
		
	}

	/**
	 * Merges the source document <code>from</code> into the 
	 * <code>to</code> document instance. 
	 * 
	 * @param to
	 * 		the destination document
	 * @param from
	 * 		the source document
	 */
	private void mergeDocuments(MDocument to, MDocument from) {
		
		if (from != null) {
			MDocumentUtil.fuseColoring(to, from);
			MDocumentUtil.fuseSets(to, from);
		
			for (MObject mo : from.getAllObjects()) {
				if (mo instanceof MChemicalStruct) {
					// skip
				} else {
					to.addObject(mo);
				}
			}
		}
		
	}
	
	@Override
	public void editingFinished() {
		origPanel = null;
		
		// The second panel is stopped and exited before its dialog is hidden and disposed.
		newPanel.startstop(true);
		newPanel.exit();
		newPanel = null;
		newPanelContainer.setVisible(false);
		newPanelContainer.dispose();
		newPanelContainer = null;
	}

}
