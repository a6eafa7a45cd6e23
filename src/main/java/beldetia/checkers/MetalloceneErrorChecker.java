/*
 * Detects metallocene-like patterns: two or more five-membered carbon rings around one of a fixed
 * set of metals. check1 first collects the metal atoms. It then takes qualifying five-rings
 * directly from the SSSR and rebuilds further five-rings from fused three-membered rings. Metals
 * whose bonding does not fit a sandwich pattern are dropped. The surviving metals, ring atoms and
 * metal–ring bonds go into a MetalloceneCheckerResult when at least two rings are counted. The
 * helpers are static and stateless; the only shared state is the metal list, which is filled once
 * and only read after that.
 */
package beldetia.checkers;

import beldetia.checkers.result.MetalloceneCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@CheckerInfo(name = "Metallocene Error Checker",
             localMenuName = "Metallocene",
             description = "Detects Metallocene",
             noErrorMessage = "No metallocene found",
             oneErrorMessage = "metallocene found",
             moreErrorMessage = "metallocenes found",
             severity = CheckerSeverity.ERROR,
             actionStringToken = "metallocene",
             helpText = "Checker detects incorrect metallocene representations"
)
@PublicAPI
public class MetalloceneErrorChecker extends AbstractStructureChecker {
    
    /**
     * Atomic numbers that isMetal accepts; the initial capacity of 11 matches the number of
     * entries added below.
     */
    private static List<Integer> metallicAtomNumbers;
    
    static {
        metallicAtomNumbers = new ArrayList<Integer>(11);
        metallicAtomNumbers.add(22);  // Ti
        metallicAtomNumbers.add(23);  // V
        metallicAtomNumbers.add(24);  // Cr
        metallicAtomNumbers.add(26);  // Fe
        metallicAtomNumbers.add(27);  // Co
        metallicAtomNumbers.add(28);  // Ni
        metallicAtomNumbers.add(30);  // Zn
        metallicAtomNumbers.add(40);  // Zr
        metallicAtomNumbers.add(42);  // Mo
        metallicAtomNumbers.add(44);  // Ru
        metallicAtomNumbers.add(74);  // W
    }
    
    public MetalloceneErrorChecker() {
        super(StructureCheckerErrorType.METALLOCENE);
    }
    
    /**
     * Returns null when there is no metal, when no metal survives filtering, or when fewer than
     * two rings are counted. Otherwise the reported count is ringErrorCount/2, so 2 or 3 rings
     * report 1 and 4 rings report 2.
     */
    protected StructureCheckerResult check1(Molecule mol) {
        
        int ringErrorCount = 0;
        List<MolAtom> metalAtoms = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) { // Collect all metal atom
            MolAtom atom = mol.getAtom(i);
            if (isMetal(atom)) {
                metalAtoms.add(atom);
            }
        }
        if (metalAtoms.isEmpty()) {
            return null;
        }
        List<List<MolAtom>> fiveLongRings = new ArrayList<List<MolAtom>>();
        List<Integer> fiveLongRingIndices = new ArrayList<Integer>();
        List<MolAtom> ringAtoms = new ArrayList<MolAtom>();
        List<MolBond> mergedThreeRingBonds = new ArrayList<MolBond>();
        int[][] sssr = mol.getSSSR();
        // Five-membered rings are kept only if they are all carbon and are aromatic,
        // cyclopentadiene-like, or have every bond of type 0. Their atoms go both into ringAtoms,
        // which the metal filter uses later, and into fiveLongRings, which goes into the result.
        for (int i = 0; i < sssr.length; i++) {
            int[] currentRingIndices = sssr[i];
            if (currentRingIndices.length == 5) {
                if (containsOnlyCarbon(currentRingIndices, mol) && 
                    (StructureCheckerHelper.isAromatic(currentRingIndices, mol)  || isCyclopentadien(currentRingIndices, mol) || isAnyBondSystem(currentRingIndices, mol))
                   ) {
                    fiveLongRingIndices.add(i);
                    List<MolAtom> atoms = new ArrayList<MolAtom>();
                    for (int j = 0; j < currentRingIndices.length; j++) {
                        MolAtom atom = mol.getAtom(currentRingIndices[j]);
                        ringAtoms.add(atom);
                        atoms.add(atom);
                    }
                    fiveLongRings.add(atoms);
                }
            } else if (currentRingIndices.length == 3){
                // Each bond of a three-ring is toggled: added the first time it is seen and
                // removed the second time. Bonds shared by two triangles cancel out, and only the
                // outer edges remain. If a metal is bonded to all five carbons of a ring, the SSSR
                // can hold five metal–Ci–Ci+1 triangles; each spoke appears twice and cancels,
                // which leaves the five rim bonds.
                for (int j = 0; j < currentRingIndices.length; j++) {
                    MolBond bond = mol.getAtom(currentRingIndices[j]).getBondTo(mol.getAtom(currentRingIndices[(j+1)%currentRingIndices.length]));
                    if (mergedThreeRingBonds.contains(bond)) {
                        mergedThreeRingBonds.remove(bond);
                    } else {
                        mergedThreeRingBonds.add(bond);
                    }
                }
            }
        }
        // Chose out the five long rings from merged three long rings
        List<MolAtom> mergedFiveLongRingAtoms = new ArrayList<MolAtom>();
        List<MolBond> mergedFiveLongRingBonds = new ArrayList<MolBond>();
        int mergedFiveLongRingCount = 0;
        // Each pass starts a chain from the first remaining bond and walks atom to atom until it
        // returns to its start atom, runs out of bonds, or finds no bond touching the current end.
        // A bond taken by a walk that fails is not put back into the pool.
        while (!mergedThreeRingBonds.isEmpty()) {
            MolBond bond = mergedThreeRingBonds.remove(0);
            List<MolBond> bondList = new ArrayList<MolBond>();
            bondList.add(bond);
            MolAtom startAtom = bond.getAtom1();
            MolAtom otherAtom = bond.getOtherAtom(startAtom);
            boolean ringFound = false;
            boolean hasNeighbour = true;
            while (!mergedThreeRingBonds.isEmpty() && !ringFound && hasNeighbour) {
                bond = removeBondWithAtom(mergedThreeRingBonds, otherAtom);
                hasNeighbour = bond != null;
                if (hasNeighbour) {
                    // The bond has already been removed by removeBondWithAtom. Skipping it
                    // therefore leaves otherAtom unchanged, and the next iteration looks for
                    // another bond at the same end.
                    if ((metalAtoms.contains(bond.getAtom1()) && bond.getAtom1().getBondCount() >= 4) ||
                            (metalAtoms.contains(bond.getAtom2()) && bond.getAtom2().getBondCount() >= 4)) {
                        continue; // skip merged ring to skip ambiguous groups
                    }
                    bondList.add(bond);
                    otherAtom = bond.getOtherAtom(otherAtom);
                    ringFound = startAtom.equals(otherAtom);
                }
            }
            // Only a closed chain of exactly five bonds counts as a ring. Its atoms are added
            // without duplicates to the merged list, to ringAtoms and to this ring's own atom
            // list.
            if (ringFound && bondList.size() == 5) {
                mergedFiveLongRingCount++;
                List<MolAtom> fiveLongRing = new ArrayList<MolAtom>();
                for (MolBond molBond : bondList) {
                    if (!mergedFiveLongRingBonds.contains(molBond)) {  
                        mergedFiveLongRingBonds.add(molBond);
                    }
                    if (!mergedFiveLongRingAtoms.contains(molBond.getAtom1())) {
                        mergedFiveLongRingAtoms.add(molBond.getAtom1());
                    }
                    if (!mergedFiveLongRingAtoms.contains(molBond.getAtom2())) {
                        mergedFiveLongRingAtoms.add(molBond.getAtom2());
                    }
                    if (!ringAtoms.contains(molBond.getAtom1())) {
                        ringAtoms.add(molBond.getAtom1());
                    }
                    if (!ringAtoms.contains(molBond.getAtom2())) {
                        ringAtoms.add(molBond.getAtom2());
                    }
                    if (!fiveLongRing.contains(molBond.getAtom1())) {
                        fiveLongRing.add(molBond.getAtom1());
                    }
                    if (!fiveLongRing.contains(molBond.getAtom2())) {
                        fiveLongRing.add(molBond.getAtom2());
                    }
                }
                fiveLongRings.add(fiveLongRing);
            }
        }
        // Remove metal atoms from metal atoms which a surrended by merged multicentr rings.
        Set<MolAtom> removableMetallicAtoms = new HashSet<MolAtom>();
        // A metal is dropped in three cases: all its off-ring neighbours have atomic number 137
        // and it has no ring neighbour; it bonds to both ring and non-ring atoms; or it is itself
        // a ring atom. A neighbour with atomic number 137 that is not in a ring is caught by the
        // first branch, so it never sets hasNonRingConnection.
        for (MolAtom metalAtom : metalAtoms) {
            boolean hasMulticenterConnection = false;
            boolean hasNonRingConnection  = false;
            boolean hasRingConnection = false;
            for (int i = 0; i < metalAtom.getBondCount(); i++) {
                MolAtom otherAtom = metalAtom.getBond(i).getOtherAtom(metalAtom);
                if (!ringAtoms.contains(otherAtom) && otherAtom.getAtno() == 137) {
                    hasMulticenterConnection = true;
                } else if (!ringAtoms.contains(otherAtom)) {
                    hasNonRingConnection = true;
                } else {
                    hasRingConnection = true;
                }
            }
            if ((hasMulticenterConnection && !hasRingConnection) || 
                (hasNonRingConnection && hasRingConnection)) {
                removableMetallicAtoms.add(metalAtom);
            } else if (ringAtoms.contains(metalAtom)) {
                removableMetallicAtoms.add(metalAtom);
            }
        }
        metalAtoms.removeAll(removableMetallicAtoms);
        // list atoms of the five long rings and add the metal atom if a bond can be made between the atoms.
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        List<MolBond> bonds = new ArrayList<MolBond>();
        // For each surviving metal, the atoms of every SSSR five-ring are appended again, so with
        // two metals they appear twice. Bonds are collected from ring atoms and merged-ring atoms
        // to that metal only where such a bond exists.
        for (MolAtom atom : metalAtoms) {
            if (!atoms.contains(atom)) {
                atoms.add(atom);
            }
            for (Integer idx : fiveLongRingIndices) {
                addAtoms(mol, sssr, atoms, idx);
                addBonds(mol, sssr, bonds, atom, idx);
            }
            for (MolAtom mergedAtom : mergedFiveLongRingAtoms) {
                MolBond bondTo = mergedAtom.getBondTo(atom);
                if (bondTo != null) {
                    bonds.add(bondTo);
                }
            }
        }
        // If every metal was removed, ringErrorCount stays 0 and no result is returned, even when
        // rings were found.
        if(!metalAtoms.isEmpty()) {
            atoms.addAll(mergedFiveLongRingAtoms);
            ringErrorCount = mergedFiveLongRingCount + fiveLongRingIndices.size();
        }
        StructureCheckerErrorType errorType = calcErrorType(ringErrorCount);
        // The error type comes from the undivided count: exactly 2 rings gives METALLOCENE, and 3
        // or more gives METALLOCENE_AMBIGUOUS.
        return ringErrorCount< 2 ? null : new MetalloceneCheckerResult(this, atoms, bonds, errorType, mol, getErrorDescription(ringErrorCount/2), getName(), getLocalMenuName(), getHelpText(), getIcon(), fiveLongRings, metalAtoms, ringErrorCount/2);
    }
    
    private static boolean isMetal(MolAtom atom) {
        return metallicAtomNumbers.contains(atom.getAtno());
    }
    
    /**
     * Finds the first bond with otherAtom as either end (compared by identity), removes it from
     * the list passed in, and returns it. Returns null when no bond touches the atom.
     */
    private static MolBond removeBondWithAtom(final List<MolBond> bonds, MolAtom otherAtom) {
        for (int i = 0; i < bonds.size(); i++) {
            MolBond bond = bonds.get(i);
            if (bond.getAtom1() == otherAtom || bond.getAtom2() == otherAtom) {
                bonds.remove(bond);
                return bond;
            }
        }
        return null;
    }
    
    private static boolean containsOnlyCarbon(int[] currentRingIndices, Molecule mol) {
        for (int i = 0; i < currentRingIndices.length; i++) {
            if (mol.getAtom(currentRingIndices[i]).getAtno() != 6) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The index (i+1)%5 closes the ring, so the method relies on a five-atom ring listed in bond
     * order. It returns true when exactly two ring bonds have type 2 and no two of those are
     * consecutive in walk order.
     */
    private static boolean isCyclopentadien(int[] currentRingIndices, Molecule mol) {
        int doubleBondCount = 0;
        boolean containsOnlyCarbon = true;
        boolean twoNeighbourDoubleBond = false;
        boolean lastWasDouble = false;
        for (int i = 0; i <= currentRingIndices.length-1; i++) {
            MolAtom atom = mol.getAtom(currentRingIndices[i]);
            containsOnlyCarbon = atom.getAtno() == 6;
            if (atom.getBondTo(mol.getAtom(currentRingIndices[(i+1)%5])).getType() == 2) {
                doubleBondCount++;
                if (lastWasDouble) {
                    twoNeighbourDoubleBond = true;
                }
                lastWasDouble = true;
            } else {
                lastWasDouble = false;
            }
        }
        return containsOnlyCarbon && doubleBondCount == 2 && !twoNeighbourDoubleBond;
    }
    
    /**
     * True only if every bond around the five-ring has type 0; the first other type ends the scan
     * with false.
     */
    private static boolean isAnyBondSystem(final int[] currentRingIndices, final Molecule mol) {
        for (int i = 0; i <= currentRingIndices.length-1; i++) {
            MolAtom atom = mol.getAtom(currentRingIndices[i]);
            if (atom.getBondTo(mol.getAtom(currentRingIndices[(i+1)%5])).getType() != 0) {
                return false;
            }
        }
        return true;
        
    }
    
    private static StructureCheckerErrorType calcErrorType(int ringErrorCount) {
        if (ringErrorCount == 2) {
            return StructureCheckerErrorType.METALLOCENE;
        }
        return StructureCheckerErrorType.METALLOCENE_AMBIGUOUS;
    }
    
    /**
     * Adds the bond from each atom of SSSR ring idx to the given metal, and skips ring atoms that
     * are not bonded to it.
     */
    private static void addBonds(Molecule mol, final int[][] sssr, List<MolBond> bonds, final MolAtom atom, final Integer idx) {     
        final int[] indices = sssr[idx];
        for (int i = 0; i < indices.length; i++) {
            final MolBond bond = mol.getAtom(indices[i]).getBondTo(atom);
            if (bond != null) {
                bonds.add(bond);
            }
        }        
    }
    
    /**
     * Appends every atom of SSSR ring idx with no duplicate check.
     */
    private static void addAtoms(Molecule mol, final int[][] sssr, final List<MolAtom> atoms, final Integer idx) {     
        for (int i = 0; i < sssr[idx].length; i++) {
            atoms.add(mol.getAtom(sssr[idx][i]));
        }
    }
    
    
}
