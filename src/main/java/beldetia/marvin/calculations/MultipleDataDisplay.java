package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * Display of the plugins that give several result molecules for one input (the molecule results
 * on one, each atom result type on another): a row of cells for each calculation.
 */
public class MultipleDataDisplay extends CalculatorPluginDisplay {

    /**
     * The default cell is 250 by 250. setCellSize changes this instance in place.
     */
    private final Dimension cellSize = new Dimension(250, 250);

    public void setCellSize(int width, int height) {
        cellSize.width = width;
        cellSize.height = height;
    }

    /**
     * Stores the result molecules of the last calculation as one entry.
     */
    public void store() throws PluginException {
        Molecule[] mols = getPlugin().getResultMolecules();
        if (mols != null) {
            if (resultMolList == null) {
                resultMolList = new ArrayList();
            }
            // Each stored array becomes one row of the result view.
            resultMolList.add(mols);
        }
    }

    /**
     * The stored results in a viewer, a row for each calculation, each molecule with its text.
     */
    public Component getResultComponent() throws PluginException {
        if (resultMolList == null || resultMolList.isEmpty()) {
            return null;
        }
        List<Molecule> cells = new ArrayList<Molecule>();
        int cols = 1;
        for (Object entry : resultMolList) {
            Molecule[] row = (Molecule[]) entry;
            // The column count is the length of the longest stored row. All cells are passed as
            // one flat list in store order.
            cols = Math.max(cols, row.length);
            for (Molecule mol : row) {
                cells.add(mol);
            }
        }
        Molecule[] mols = cells.toArray(new Molecule[cells.size()]);
        // The dimension of the first molecule is used for the whole view.
        ViewPanel vp = createViewPanel(mols, cols, 2, cellSize, mols[0].getDim());
        // If no panel is created, no texts are set and null is returned.
        for (int i = 0; vp != null && i < mols.length; i++) {
            vp.setT(i, appendpHText(getPropertyText(mols[i])));
        }
        return vp;
    }
}
