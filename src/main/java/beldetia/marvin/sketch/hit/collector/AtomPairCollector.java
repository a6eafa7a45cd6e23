package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.chemical.ChemicalTargets;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.util.EFlowPlacementValidators;

import java.util.ArrayList;
import java.util.Collection;

/**
 *
 * Depending on number of {@link MolAtom} this collector can find atom pairs for
 *  <ul>
 *      <li>empty: All possible eflow source atoms.</li>
 *      <li>1: All possible eflow sink atoms for a given source atom.</li>
 *      <li>2: All possible eflow sink atoms for a given source bond.</li>
 *      <li>otherwise: empty.</li>
 * </ul>
 *
 */

public class AtomPairCollector implements TargetCollector {

    /**
     * Zero, one or two atoms select the search mode; null or longer arrays give no targets.
     */
    private MolAtom[] source;

    /**
     * Passed unchanged to every atom pair target this collector creates.
     */
    private double[] weights;

    /**
     * Creates the TargetCollector.
     *
     * @param weights numbers used to weight up atom pairs
     * @param source [optional] atom pair source.
     */
    AtomPairCollector(double[] weights, MolAtom... source) {
        this.weights = weights;
        this.source = source;
    }

    @Override
    public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations transformations) {
        // The cast assumes the main molecule graph is a Molecule; any other graph type throws
        // ClassCastException here.
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        MolAtom[][] validPairs;
        if (source != null) {
            switch (source.length) {
                case 0:
                    validPairs = EFlowPlacementValidators.getValidSourceAtomPairs(mol);
                    break;

                case 1:
                    validPairs = EFlowPlacementValidators.getValidSinkAtomPairs(mol, source[0]);
                    break;

                case 2:
                    // The two atoms stand for the bond between them, so they must be bonded; what
                    // a missing bond yields depends on getBondTo and the validator.
                    validPairs = EFlowPlacementValidators.getValidSinkAtomPairs(mol, source[0].getBondTo(source[1]));
                    break;

                default:
                    // should not happen
                    validPairs = new MolAtom[0][];
            }

        } else {
            // A null source gives an empty result rather than an error.
            validPairs = new MolAtom[0][];
        }

        return asHitables(validPairs, transformations);
    }

    private Collection<Hitable> asHitables(MolAtom[][] validPairs, MolPainterTransformations transformations) {
        Collection<Hitable> result = new ArrayList<>();
        for (MolAtom[] pair : validPairs) {
            // Each pair is expected to hold at least two atoms; the first is used as source and
            // the second as sink.
            Hitable h = ChemicalTargets.atomPairTarget(pair[0], pair[1], transformations, weights);
            result.add(h);
        }
        return result;
    }

}
