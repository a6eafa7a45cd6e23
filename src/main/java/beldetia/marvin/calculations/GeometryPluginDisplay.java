/*
 * Stores the Geometry plugin's result molecules for display and draws each found H bond into the
 * first molecule's document as a coloured line between its two atoms. It also supplies a progress
 * dialog that pops up almost immediately.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

public class GeometryPluginDisplay extends MultipleDataDisplay {
    private static final Color HBOND_COLOR = Color.cyan.darker();
    
    public GeometryPluginDisplay() {
        setCellSize(400,400);
  }
    
    public void store() throws PluginException {
        GeometryPlugin plugin = (GeometryPlugin)getPlugin();
        // Requires getResultMolecules to return at least one molecule, since element 0 is used
        // without a null check.
        Molecule[] mols = getPlugin().getResultMolecules(); 
        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }
        Molecule mol0 = mols[0];
        // The property exists only when "hbondcount" is among the plugin's result types, because
        // getResultMolecule names its properties after the types.
        if (mol0.getProperty("hbondcount") != null) {
            MDocument doc = mol0.getDocument();
            if (doc == null) {
                doc = new MDocument(mol0);
            }
            for (int j=0; j<plugin.getHBondCount(); j++){
                int[] hb = plugin.getHBond(j);
                // The H bond index pairs refer to the same 3D molecule that getResultMolecule
                // returns, so they index mol0 directly.
                MolAtom atom1 = mol0.getAtom(hb[0]);
                MolAtom atom2 = mol0.getAtom(hb[1]);
                MPolyline line = new MPolyline(new MAtomSetPoint(new MolAtom[]{atom1}), new MAtomSetPoint(new MolAtom[]{atom2}));
                line.setColor(HBOND_COLOR);
                line.setThickness(0.04D);
                doc.addObject(line);
            }
            mols[0] = mol0;
        }
        resultMolList.add(mols);
    }

    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        // Both delays are 5 ms, so the dialog appears almost at once.
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
}
