package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Atom label property for grinv indeces.
 * If this AtomLabelProp annotation is used via AbstractView#addAtomIndexInfo,
 * it replaces previously added AtomIndexInfo & AtomLabelProp annotations.
 * 
 * Usage example:
 * <pre>
 * beldetia.marvin.beans.MSketchPane sketchPane = new beldetia.marvin.beans.MSketchPane();
 * 
 * sketchPane.setCustomAtomLabelProp(new beldetia.marvin.modules.AtomGrinvLabeller());
 * </pre>
 */
public class AtomGrinvLabeller extends AtomLabelProp {

    private static final Logger LOG = LoggerFactory.getLogger(AtomGrinvLabeller.class);

    private int grinv[];

    /**
     * Store grinv indices.
     */
    @Override
    public void setMol(MoleculeGraph mol) {
        // use graph union if possible, else just use the plain MoleculeGraph
        MoleculeGraph umol = mol.getGraphUnion();
        grinv = new int[umol.getAtomCount()];
        try {
            // If getGrinv fails, the error is only logged. The array then holds zeros or partial
            // values, and labels still show.
            umol.getGrinv(grinv);
        } catch (Exception ex) {
            LOG.error("AtomGrinvLabeller.setMol", ex);
        }
    }

    @Override
    public void appendLabel(StringBuilder sb, MolAtom a, int index) {
        // index must be in the range of the array sized in setMol. setMol must be called before
        // labels are appended.
        sb.append(grinv[index]);
        sb.append(",");
    }

    @Override
    public boolean isVisible(MolAtom a) {
        return true;
    }
}
