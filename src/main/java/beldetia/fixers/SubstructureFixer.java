/*
 * Applies a reaction SMARTS carried by a substructure checker result to the result's molecule. The
 * string is imported, converted to a reaction, wrapped in a Transformer, and run on the molecule.
 * The fix counts as done only when at least one atom changes. Other result types, import failures
 * and transform errors all return false.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.SubstructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.result.SubstructureCheckerResult;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.transformer.Transformer;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Modifies substructures.
 */
@Fixes(StructureCheckerErrorType.SUBSTRUCTURE)
@FixerInfo(
        name = "Transform",
        description = "Modifies substructures.",
        actionStringToken = "transform"
)
@PublicAPI
public class SubstructureFixer extends AbstractStructureFixer {

    /**
     * The logger is keyed to the checker's class name, so warnings from this fixer appear under
     * that logger.
     */
    private static final Logger LOGGER = Logger.getLogger(SubstructureChecker.class.getName());


    @Override
    public boolean fix(StructureCheckerResult result) {
        if (result instanceof SubstructureCheckerResult) {
            String smarts = ((SubstructureCheckerResult) result).getReactionSmarts();
            Molecule molecule;
            try {
                molecule = MolImporter.importMol(smarts, "smarts");
            } catch (MolFormatException e) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "Cannot import SMARTS: " + smarts, e);
                }
                // An unparsable SMARTS is logged at warning level and reported as not fixed before
                // the molecule is touched.
                return false;
            }
            RxnMolecule reaction = RxnMolecule.getReaction(molecule);
            // When no reaction is obtained from the import, the molecule is left as it was and
            // false is returned.
            if (reaction == null) {
                return false;
            }
            try {
                Set<MolAtom> changedAtoms =  createTransformer(reaction).transform(result.getMolecule());
                // An empty changed-atom set returns false even though no exception occurred.
                return !changedAtoms.isEmpty();
            } catch (Exception e) {
                // Any exception from building or running the transformer is swallowed without
                // logging and reported as not fixed.
                return false;
            }
        }
        return false;
    }

    private Transformer createTransformer(RxnMolecule transform) {
        MolSearchOptions options = new MolSearchOptions(2);
        return new Transformer(transform, options);
    }

}
