/*
 * Flags a molecule as an OCR artifact in two stages. First, its element make-up must look like a
 * doodle. Then at least one of four geometry checkers must mark too large a share of its bonds or
 * atoms. The composed checkers are held as fields and run through their public check method, and
 * getProblemPercent reduces each result to a ratio. A failing molecule yields one result with no
 * atoms or bonds marked and a count of 1; every other path returns null.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;

/**
 * Checks compounds that are probably no real chemical structure but rather the
 * wrong optical character recognition of a drawing.
 * 
 */
@CheckerInfo(
    name = "OCR Error Checker",
    localMenuName = "OCR Errors",
    description = "Detects drawings that are probably not chemical structures, often resulted from incorrect optical scanning of documents",
    noErrorMessage = "No OCR error found",
    oneErrorMessage = { "OCR error found" },
    moreErrorMessage = { "OCR errors found" },
    severity = CheckerSeverity.ERROR,
    actionStringToken = "ocr",
    helpText = "Checker detects structures imported incorrectly from optical character recognition procedure"
)
@PublicAPI
public class OCRErrorChecker extends AbstractStructureChecker {

    AliasChecker aliasChecker = new AliasChecker();
    // Unlike the other composed checkers, this one is built with an explicit argument of 0.1,
    // whose effect is defined inside BondAngleChecker.
    BondAngleChecker angleChecker = new BondAngleChecker(0.1);
    BondLengthChecker lengthChecker = new BondLengthChecker();
    OverlappingAtomsChecker overlappingAtomsChecker = new OverlappingAtomsChecker();
    OverlappingBondsChecker overlappingBondsChecker = new OverlappingBondsChecker();

    public OCRErrorChecker() {
        super(StructureCheckerErrorType.DOODLE);
        setName("OCR Error");
    }

    @Override
    protected StructureCheckerResult check1(Molecule queryMol) {
        // Molecules of dimension 0 or 3 are not examined, matching the same guard in the
        // overlapping-atom and overlapping-bond checkers.
        if (queryMol.getDim() == 0 || queryMol.getDim() == 3) {
            return null;
        }
        if (compoundsLookLikeDoodle(queryMol)) {
            // The composition test runs first, so the four geometry checkers only run for
            // molecules that already look like doodles.
            if (hasTooManyDrawingProblem(queryMol)) {
                return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), new ArrayList<MolBond>(), getErrorType(),
                                                         queryMol, getDescription(), getName(), getLocalMenuName(), getHelpText(), getIcon(), 1);
            }
        }
        return null;
    }

    private boolean hasTooManyDrawingProblem(Molecule queryMol) {
        // Length, angle and overlapping-bond hits are divided by the bond count, and
        // overlapping-atom hits by the atom count. For example, 8 of 10 bonds with length problems
        // gives 0.8 > 0.74, so the molecule fails. The || stops at the first ratio over its limit.
        return getProblemPercent(queryMol, lengthChecker, queryMol.getBondCount()) > 0.74
                || getProblemPercent(queryMol, angleChecker, queryMol.getBondCount()) > 0.89
                || getProblemPercent(queryMol, overlappingBondsChecker, queryMol.getBondCount()) > 0.49
                || getProblemPercent(queryMol, overlappingAtomsChecker, queryMol.getAtomCount()) > 0.49;
    }

    private static double getProblemPercent(final Molecule queryMol, final StructureChecker checker, final int maxCount) {
        final StructureCheckerResult result = checker.check(queryMol);
        // Marked bonds and marked atoms of the sub-result are added together before dividing, and
        // a null sub-result counts as a ratio of 0.
        return (result == null) ? 0.0d : (result.getBonds().size() + result.getAtoms().size()) / (double) maxCount;
    }

    private boolean compoundsLookLikeDoodle(Molecule queryMol) {
        int h = 0;
        int c = 0;
        int o = 0;
        int i = 0;
        int heteroAtoms = 0;
        int nonElements = 0;
        for (int j = 0; j < queryMol.getAtomCount(); j++) {
            int chemAtomicNumber = queryMol.getAtom(j).getAtno();
            if (chemAtomicNumber == 1) {
                h++;
            } else if (chemAtomicNumber == 6) {
                c++;
            } else if (chemAtomicNumber == 8) {
                o++;
            } else if (chemAtomicNumber == 53) {
                i++;
            } else if (chemAtomicNumber < 128) {
                heteroAtoms++;
            } else {
                nonElements++;
            }
        }
        int atoms = queryMol.getAtomCount() - nonElements;
        // Alias problems in more than 5% of the atoms make the molecule doodle-like on their own,
        // whatever the element counts say.
        boolean hasAliasErrors = getProblemPercent(queryMol, aliasChecker, queryMol.getAtomCount()) > 0.05;

        // Example: 8 C and 2 H give atoms = 10 and no heteroatoms, so the o and i limits, the
        // heteroatom clause and atoms < 15 all hold. 12 C and one N give 1/13 ≈ 0.077, which fails
        // both the single-heteroatom clause (atoms > 10) and the 0.015 ratio clause.
        return (
                o < 4
                && i < 4
                && (
                        heteroAtoms == 0
                        || heteroAtoms == 1 && atoms <= 10
                        || ((double) heteroAtoms) / atoms < 0.015
                )
                && (
                        (((double) h + c) / atoms > 0.9) || atoms < 15
                )
        ) || hasAliasErrors;
    }
}
