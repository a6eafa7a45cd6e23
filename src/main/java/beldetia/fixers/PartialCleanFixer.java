/*
 * Runs Cleaner.partialClean on a molecule whose reported bonds have bad angles, lengths or
 * overlaps, passing the atom indexes of the largest fragment left when those bonds are ignored.
 * Fragments come from a breadth-first colouring of the connection table that skips given bonds.
 * fix first requires that each side fragment hangs on the main one by a single reported bond. It
 * also requires that a trial clean on a clone, rechecked by the three matching checkers, no longer
 * flags any reported bond. Only then are atom parities and bond stereo written into flags and the
 * real molecule cleaned.
 */
package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@Fixes({
        StructureCheckerErrorType.BOND_ANGLE,
        StructureCheckerErrorType.BOND_LENGTH,
        StructureCheckerErrorType.OVERLAPPING_BONDS
})
@FixerInfo(
        name = "Partial Clean",
        description = "Recalculates some of the atom coordinates for two dimensional layout. " +
                "Only available for the simplest cases.",
        actionStringToken = "partialclean",
        priority = 25
)
@PublicAPI
public class PartialCleanFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(final StructureCheckerResult result) {
        // A missing result or bond list counts as nothing to fix and returns true before any work.
        if (result == null || result.getBonds() == null) {
            return true;
        }

        // Both guards run before the molecule is touched; checkFixResult cleans a clone rather
        // than this molecule.
        if (!fixable(result) || !checkFixResult(result)) {
            return false;
        }

        Molecule mol = result.getMolecule();

        // Each atom's local parity is stored in its flags, with 7 passed as the mask argument, and
        // this happens before the clean below runs.
        if (mol.getDim() > 0) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom atom = mol.getAtom(i);
                int parity = mol.getLocalParity(i);
                atom.setFlags(parity, 7);
            }
        }

        if (mol.getDim() > 0) {
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond bond = mol.getBond(i);

                MolAtom ligand1 = bond.getCTAtom1();
                MolAtom ligand4 = bond.getCTAtom4();

                // Only bonds for which both getCTAtom1 and getCTAtom4 return an atom get a stereo
                // value, stored in the flags with 448 as the mask argument.
                if (ligand1 != null && ligand4 != null) {
                    final int stereo = mol.getStereo2(bond, ligand1, ligand4);
                    bond.setFlags(stereo, 448);
                }
            }
        }

        // The largest fragment is computed on the real molecule with the reported bonds skipped,
        // the same way checkFixResult did for the clone; partialClean's return value becomes the
        // fix result.
        int[] fixed = getMaxSizedComponent(result.getMolecule(), result.getBonds());
        return Cleaner.partialClean(mol, 2, fixed, null);
    }

    // Returns false when two reported bonds link the main fragment to the same other fragment.
    // Example: atoms 0-1-2 form the main fragment, and bonds 2-3 and 1-4 are reported while 3-4 is
    // not. Skipping only those two bridging bonds leaves fragments {0,1,2} and {3,4}, and both
    // bonds map to {3,4}. The second one therefore finds found already set, and the method returns
    // false.
    public boolean fixable(StructureCheckerResult result) {
        int[] mainComponent = getMaxSizedComponent(result.getMolecule(), result.getBonds());
        Arrays.sort(mainComponent);

        // Only reported bonds with exactly one end in the main fragment are kept, and fragments
        // are recomputed with just those skipped, so a reported bond inside a side fragment no
        // longer splits it.
        List<MolBond> bonds = filterBonds(result.getMolecule(), mainComponent, result.getBonds());
        int[][] newComponents = calculateFragments(result.getMolecule(), bonds);

        boolean[] found = new boolean[bonds.size()];
        Arrays.fill(found, false);

        for (MolBond bond : bonds) {
            // find the indexes of the components to which each bond is linked to main component.
            int atom1 = result.getMolecule().indexOf(bond.getAtom1());
            int atom2 = result.getMolecule().indexOf(bond.getAtom2());

            int index = -1;
            if (Arrays.binarySearch(mainComponent, atom1) >= 0) {
                // atom1 is in mainComponent so atom2 is in a different component
                index = findIndex(newComponents, atom2);
            } else {
                index = findIndex(newComponents, atom1);
            }

            if (found[index]) {
                return false;
            }

            found[index] = true;
        }

        return true;
    }

    // Linear search for the fragment that contains the atom index; gives -1 when no fragment holds
    // it.
    private int findIndex(int[][] components, int index) {
        for (int i = 0; i < components.length; i++) {
            for (int j = 0; j < components[i].length; j++) {
                if (components[i][j] == index) {
                    return i;
                }
            }
        }

        return -1;
    }

    // Trial run: cleans a clone with its largest fragment found the same way, reruns the bond
    // angle, bond length and overlapping bond checkers, and approves the fix only if none of the
    // reported bonds is flagged again.
    private boolean checkFixResult(StructureCheckerResult result) {
        Molecule target = result.getMolecule().clone();
        List<MolBond> targetBonds = cloneBonds(result.getMolecule(), target, result.getBonds());

        Cleaner.partialClean(target, 2, getMaxSizedComponent(target, targetBonds), null);
        List<StructureCheckerResult> checkResult = runChecker(target);
        boolean contains = contains(checkResult, targetBonds);

        return !contains;
    }

    // True as soon as any bond from any checker result equals one of the target bonds; null lists
    // or results without bonds give no match.
    private boolean contains(List<StructureCheckerResult> results, List<MolBond> targetBonds) {
        if (results == null || targetBonds == null) {
            return false;
        }

        for (StructureCheckerResult result : results) {
            if (result.getBonds() != null) {
                for (MolBond faultyBond : result.getBonds()) {
                    for (MolBond targetBond : targetBonds) {
                        if (((Object) targetBond).equals(faultyBond)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private List<StructureCheckerResult> runChecker(Molecule target) {
        // The action string selects the three checkers that match the error types this fixer
        // handles.
        ConfigurationReader reader = new ActionStringBasedConfigurationReader("bondangle..bondlength..overlappingbonds");
        BasicCheckerRunner runner = new BasicCheckerRunner(reader);
        runner.setMolecule(target);
        return runner.checkAndWait();
    }

    // Maps each original bond to the clone bonds joining the same pair of atom indexes, in either
    // direction, so the match depends on the clone having the same atom indexes; a bond with no
    // match adds nothing.
    private List<MolBond> cloneBonds(Molecule base, Molecule clone, List<MolBond> bonds) {
        if (base == null || clone == null || bonds == null) {
            return null;
        }

        List<MolBond> result = new ArrayList<MolBond>();
        for (MolBond bond : bonds) {
            int atom1 = base.indexOf(bond.getAtom1());
            int atom2 = base.indexOf(bond.getAtom2());

            for (int i = 0; i < clone.getBondCount(); i++) {
                int cloneAtom1 = clone.indexOf(clone.getBond(i).getAtom1());
                int cloneAtom2 = clone.indexOf(clone.getBond(i).getAtom2());

                if ((atom1 == cloneAtom1 && atom2 == cloneAtom2) ||
                        (atom1 == cloneAtom2 && atom2 == cloneAtom1)) {
                    result.add(clone.getBond(i));
                }
            }
        }
        return result;
    }

    // Keeps only bonds whose two ends fall on different sides of the main fragment; the binary
    // searches need mainComponent sorted ascending, which fixable does first.
    private List<MolBond> filterBonds(Molecule molecule, int[] mainComponent, List<MolBond> bonds) {
        List<MolBond> result = new ArrayList<MolBond>();
        for (MolBond bond : bonds) {
            int atom1 = molecule.indexOf(bond.getAtom1());
            int atom2 = molecule.indexOf(bond.getAtom2());

            boolean inMain1 = Arrays.binarySearch(mainComponent, atom1) >= 0;
            boolean inMain2 = Arrays.binarySearch(mainComponent, atom2) >= 0;
            if (inMain1 != inMain2) {
                result.add(bond);
            }
        }

        return result;
    }

    // Picks the fragment with the most atoms; the strict comparison keeps the first one on ties.
    private static int[] getMaxSizedComponent(Molecule molecule, List<MolBond> skippedBonds) {
        int[][] fragments = calculateFragments(molecule, skippedBonds);

        int[] result = null;
        int maxLength = 0;
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i].length > maxLength) {
                maxLength = fragments[i].length;
                result = fragments[i];
            }
        }

        return result;
    }

    // Breadth-first search that gives each fragment a colour number from 1 up and never crosses an
    // edge listed in skippedBonds. Example: five atoms bonded 0-1, 1-2 and 3-4, with none skipped,
    // give colours [1,1,1,2,2] and fragments {0,1,2} and {3,4}. Skipping 1-2 gives [1,1,2,3,3].
    private static int[][] calculateFragments(Molecule molecule, List<MolBond> skippedBonds) {
        if (molecule == null) {
            return null;
        }

        int[][] connectionTable = molecule.getCtab();

        if (connectionTable == null || connectionTable.length == 0) {
            return null;
        }

        int currentNodeColor = 1;
        int[] nodeColors = new int[connectionTable.length];

        LinkedList<Integer> foundNodes = new LinkedList<Integer>();
        int foundNodeCount = 0;
        int firstNodeToProcess = 0;

        // Each pass of the outer loop starts a new fragment at the lowest uncoloured atom.
        while (foundNodeCount != connectionTable.length) {
            while (nodeColors[firstNodeToProcess] != 0) {
                firstNodeToProcess++;
            }

            nodeColors[firstNodeToProcess] = currentNodeColor;
            foundNodes.add(Integer.valueOf(firstNodeToProcess));
            foundNodeCount++;

            // Stops early once every atom is coloured, even if queued atoms remain unexplored.
            while (!foundNodes.isEmpty() && foundNodeCount != connectionTable.length) {
                int currentIndex = foundNodes.getFirst().intValue();

                for (int i = 0; i < connectionTable[currentIndex].length; i++) {
                    if (nodeColors[connectionTable[currentIndex][i]] == 0 &&
                            !contains(molecule, skippedBonds, currentIndex, connectionTable[currentIndex][i])) {
                        foundNodes.add(Integer.valueOf(connectionTable[currentIndex][i]));
                        foundNodeCount++;
                        nodeColors[connectionTable[currentIndex][i]] = currentNodeColor;
                    }
                }

                foundNodes.removeFirst();
            }

            currentNodeColor++;
        }

        // The outer loop increments once past the last fragment, so this turns the colour into the
        // fragment count.
        currentNodeColor--;

        return generateFragmentArray(currentNodeColor, nodeColors);
    }

    private static boolean contains(Molecule molecule, List<MolBond> skippedBonds, int index1, int index2) {
        for (MolBond bond : skippedBonds) {
            int atom1 = molecule.indexOf(bond.getAtom1());
            int atom2 = molecule.indexOf(bond.getAtom2());

            if ((atom1 == index1 && atom2 == index2) ||
                    (atom2 == index1 && atom1 == index2)) {
                return true;
            }
        }
        return false;
    }

    // Counting sort: first counts the atoms per colour, then sizes each row and reuses counter as
    // a fill position, so atom indexes in each fragment come out ascending. Every colour must lie
    // in 1..componentCount.
    private static int[][] generateFragmentArray(int componentCount, int[] nodeColors) {
        int[][] result = new int[componentCount][];

        int[] counter = new int[componentCount];

        for (int i = 0; i < nodeColors.length; i++) {
            counter[nodeColors[i] - 1]++;
        }

        for (int i = 0; i < componentCount; i++) {
            result[i] = new int[counter[i]];
            counter[i] = 0;
        }

        for (int i = 0; i < nodeColors.length; i++) {
            result[nodeColors[i] - 1][counter[nodeColors[i] - 1]] = i;
            counter[nodeColors[i] - 1]++;
        }

        return result;
    }
}
