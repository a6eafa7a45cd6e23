package beldetia.calculations.training;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.Molecule;

/**
 * Preprocesses molecule before prediction is carried out. Works on a clone, the given molecule is not altered.
 * 
 * 
 */
public class AtomicContributionBasedPreProcessor implements Preprocessor<Molecule> {

    public Molecule preprocess(final Molecule data) {
        // Works on a clone, so the caller's molecule keeps its hydrogens and aromaticity. The
        // clone also carries the document.
        final Molecule cloneMol = data.cloneMoleculeWithDocument();
        Hydrogenize.removeHAtoms(cloneMol, 49151);
        cloneMol.aromatize(1);
        return cloneMol;
    }

}
