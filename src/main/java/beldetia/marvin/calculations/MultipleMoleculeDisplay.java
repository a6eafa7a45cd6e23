package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MolsFrame;
import beldetia.marvin.view.swing.modules.MolsView;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Display of the plugins whose result is a set of structures (conformers, tautomers, resonance
 * structures, dynamics frames): the structures of the plugin's result source are shown in a
 * table window with their labels, or in one cell as an animation.
 */
public class MultipleMoleculeDisplay extends CalculatorPluginDisplay {

    /**
     * The same size is used for the view cells and for the frame.
     */
    private static final int CELL_SIZE = 250;

    /**
     * 2: the structures are shown in 2D.
     */
    protected int getViewDim() {
        return 2;
    }

    /**
     * False: the structures are shown in a table, not as the frames of an animation.
     */
    protected boolean isAnimated() {
        return false;
    }

    /**
     * False: each calculation gets a window of its own.
     */
    public boolean isMultipleDisplay() {
        return false;
    }

    /**
     * Stores the result source of the last calculation.
     */
    public void store() throws PluginException {
        PluginMDocSource source = getPlugin().getResultSource();
        if (source != null) {
            if (resultMolList == null) {
                resultMolList = new ArrayList();
            }
            resultMolList.add(source);
        }
    }

    /**
     * A window with the structures of the last stored result.
     */
    public Component getResultComponent() throws PluginException {
        if (resultMolList == null || resultMolList.isEmpty()) {
            return null;
        }
        // Only the last stored result is shown. Earlier ones stay in the list.
        PluginMDocSource source = (PluginMDocSource) resultMolList.get(resultMolList.size() - 1);
        MolsView mv = new MolsView();
        MolsFrame frame = new MolsFrame();
        if (isAnimated()) {
            List<Molecule> frames = new ArrayList<Molecule>();
            // The animation reads the source to its end and keeps only the primary molecule of
            // each document.
            for (MDocument doc; (doc = source.nextDoc()) != null; ) {
                frames.add(doc.getPrimaryMolecule());
            }
            mv.setAnimation(true);
            mv.setMols(frames.toArray(new Molecule[frames.size()]));
        } else {
            // In table mode the frame reads the documents from the source itself. The cell count
            // is the source's maximum record count.
            mv.setCells(source.getRecordCountMax());
            frame.setDocSource(source);
        }
        mv.setDim(getViewDim());
        mv.setSize(CELL_SIZE);
        ViewPanel vp = mv.createViewPanel();
        // Without a view panel the frame is not built and null is returned.
        if (vp == null) {
            return null;
        }
        frame.setViewPanel(vp);
        frame.setSize(CELL_SIZE);
        frame.setTitle(getTitle());
        // The parent is passed only when it is a MolPanel.
        if (parent instanceof MolPanel) {
            frame.setParent((MolPanel) parent);
        }
        // Built last, after panel, size, title and parent are set.
        frame.build();
        return frame;
    }
}
