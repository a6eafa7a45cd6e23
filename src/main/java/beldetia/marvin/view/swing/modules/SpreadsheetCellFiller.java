/*
 * Fills one view cell. If both the document and the inherited SDFColoring exist, the coloring is
 * applied to the document first. Then the document's main molecule, or null when there is no
 * document, is passed to the view panel at index i.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.SDFColoring;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

public class SpreadsheetCellFiller extends CellFiller
{
    private ViewPanel vpan;

    public SpreadsheetCellFiller(ViewPanel p)
    {
	vpan = p;
    }

    public void fillCellInViewApp
			  (int i, MDocument doc, String label, int n)
    {
	if (doc != null)
	{
	    SDFColoring sc = getSDFColoring();
	    if (sc != null)
	    {
		sc.perform(doc);
	    }
	}

	Molecule m = null;
	if (doc != null)
	{
	    m = (Molecule)doc.getMainMoleculeGraph();
	}
	vpan.setM(i, m);
    }
}
