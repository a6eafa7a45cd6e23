/*
 * Flags solvent fragments in multi-fragment molecules by substructure search against a bundled
 * list of solvent structures. The constructor loads that list once from a SMILES resource and
 * configures an aromatized searcher. check1 reuses that single searcher, setting the target and
 * then each solvent query in turn, which is why it is synchronized. Every matched atom is
 * collected, and the number of solvent kinds found drives the error message.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@CheckerInfo(name = "Solvent Checker",
             localMenuName = "Solvent",
             description = "Detects solvent moieties",
             noErrorMessage = "No solvent found",
             oneErrorMessage = "solvent found",
             moreErrorMessage = "solvents found",
             actionStringToken = "solvent",
             helpText = "Checker searches for fragments in the molecule file defined as solvent molecules if more than one " +
                        "fragment is present")
@PublicAPI
public final class SolventChecker extends AbstractStructureChecker {
    /**
     * Filled once in the constructor and only read afterwards; empty when loading failed.
     */
    private final List<Molecule> solventMolecules = new ArrayList<Molecule>();
    private SimpleSearcher searcher;
    private static final Logger logger = Logger.getLogger(SolventChecker.class.getName());

    /**
     * Creates a new instance of SolventChecker.
     */
    public SolventChecker() {
        super(StructureCheckerErrorType.SOLVENT);

        try {
            final MolImporter importer = new MolImporter(SolventChecker.class.getResourceAsStream("/beldetia/checkers/resource/solvents.smiles"));
            Molecule mol;
            while ((mol = importer.read()) != null) {
                solventMolecules.add(mol);
            }
            importer.close();
        } catch (IOException e) {
            // Discards solvents read before the failure, so a partly loaded list is never used and
            // the checker then finds nothing.
            solventMolecules.clear();
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Solvent checker: cannot load solvents!", e);
            }
        }

        final MolSearchOptions searchOptions = new MolSearchOptions(7);
        searchOptions.setChargeMatching(1);
        searcher = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, searchOptions);
    }

    /**
     * Checks if the molecule contains solvents.
     * @param molecule the molecule object to check.
     * @return result of all solvents found.
     */
    @Override
    protected synchronized StructureCheckerResult check1(final Molecule molecule) {
        // Only molecules whose fragment count is not 1 and that are not reactions are searched;
        // anything else yields no result.
        if ((molecule.getFragCount(1) != 1) && !(molecule instanceof RxnMolecule)) {
            searcher.setTarget(molecule);
            int solventCount = 0;
            final List<MolAtom> atoms = new ArrayList<MolAtom>();
            try {
                SearchHit hit;
                for (final Molecule solvent : solventMolecules) {
                    // The searcher receives a copy, so the loaded solvent entries are never handed
                    // to it.
                    searcher.setQuery(solvent.clone());
                    final int atomCountBefore = atoms.size();
                    // Hits are drained until null, so every occurrence of this solvent adds its
                    // matched target atoms.
                    while ((hit = searcher.findNextHit()) != null) {
                        for (final int i : hit.getSingleHit()) {
                            atoms.add(molecule.getAtom(i));
                        }
                    }
                    // count only the solvents actually present in the molecule
                    if (atoms.size() > atomCountBefore) {
                        // Counts solvent kinds rather than hits: two separate copies of the same
                        // solvent add 1, not 2.
                        solventCount++;
                    }
                }
            } catch (SearchException e) {
                // A failed search is only logged; atoms gathered before it are still reported.
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Solvent checker: solvent search failed!", e);
                }
            }

            final boolean noError = atoms.isEmpty();
            // When the matched atoms are as many as the molecule's atoms, the whole structure
            // looks like solvent, so the ambiguous error type is used.
            final boolean isAmbigous = atoms.size() == molecule.getAtomCount();
            final StructureCheckerErrorType errorType = isAmbigous ? StructureCheckerErrorType.SOLVENT_AMBIGOUS : StructureCheckerErrorType.SOLVENT;
            return noError ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList(), errorType, molecule,
                    getErrorDescription(solventCount), getName(), getLocalMenuName(), getHelpText(), getIcon(), solventCount);
        } else {
            return null;
        }
    }
}
