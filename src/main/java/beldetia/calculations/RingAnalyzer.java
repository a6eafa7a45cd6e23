/*
 * Answers ring questions about a private copy of a molecule: which atoms are aromatic, which atoms
 * lie in non-aromatic rings, and which ring of a given size contains an atom. Aromatic and
 * non-aromatic ring lists are fetched lazily from the molecule and cached, with aromatic rings
 * sorted by ascending size. getAraRing and isTheSameAraRing read the aromatic cache directly, and
 * getAliphaticRing and isTheSameAliphaticRing read the non-aromatic one. A method that fills the
 * matching cache must therefore run before them.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;

import java.util.ArrayList;

public class RingAnalyzer {

    private Molecule molecule;
    private boolean[] isArom;
    private int arCount = -1;
    private int[][] nonAring;
    private boolean[] isInRing;
    private int[][] aAtoms;

    /**
     * A value of -1 selects ring-detection type 1 for the molecule call; any other value selects
     * type 2.
     */
    private int aromatizationType;
    /**
     * Set only by getSmallestRingIndex and read by getMultiRingCount.
     */
    private int multiRing;

    public RingAnalyzer(Molecule molecule, int aromatizationType) {
        this.molecule = molecule.cloneMoleculeWithDocument();
        this.aromatizationType = aromatizationType;
    }

    /**
     * arCount counts distinct atoms, so an atom shared by fused rings counts once: two
     * six-membered rings sharing two atoms give 10.
     */
    private void setIsArom() {
        isArom = new boolean[molecule.getAtomCount()];
        int[][] aatoms = this.getAromaticRings();
        arCount = 0;
        for (int i = 0; i < aatoms.length; i++) {
            for (int j = 0; j < aatoms[i].length; j++) {
                if (!isArom[aatoms[i][j]]) {
                    arCount++;
                }
                isArom[aatoms[i][j]] = true;
            }
        }
    }

    public boolean isAra(int atomIndex) {
        if (atomIndex < 0 || atomIndex >= molecule.getAtomCount()) {
            return false;
        }
        if (isArom == null) {
            setIsArom();
        }
        return isArom[atomIndex];
    }

    public int getAromaticAtomCount() {

        if (arCount == -1) {
            setIsArom();
        }
        return arCount;
    }

    public int[][] getNonAromaticRings() {
        if (nonAring == null) {
            int at = aromatizationType == -1 ? 1 : 2;
            nonAring = molecule.getAromaticAndAliphaticRings(at, false, false, 18, 1000)[1];
        }
        return nonAring;
    }

    /**
     * Marks only atoms of the non-aromatic ring list; atoms found only in aromatic rings stay
     * false.
     */
    public boolean[] isInRing() {
        if (isInRing == null) {
            isInRing = new boolean[molecule.getAtomCount()];
            for (int i = 0; i < this.getNonAromaticRings().length; i++) {
                for (int j = 0; j < this.getNonAromaticRings()[i].length; j++) {
                    isInRing[this.getNonAromaticRings()[i][j]] = true;
                }
            }
        }
        return isInRing;
    }

    public boolean isTheSameAraRing(int ri, int ai) {
        if (ri == -1) return false;
        for (int i = 0; i < aAtoms[ri].length; i++) {
            if (aAtoms[ri][i] == ai) return true;
        }
        return false;
    }

    public boolean isTheSameAliphaticRing(int ri, int ai) {
        if (ri == -1) return false;
        for (int i = 0; i < nonAring[ri].length; i++) {
            if (nonAring[ri][i] == ai) return true;
        }
        return false;
    }

    public int[] getAraRing(int rIndex) {
        return aAtoms[rIndex];
    }

    public int[] getAliphaticRing(int rIndex) {
        return nonAring[rIndex];
    }

    /**
     * Ties keep the earlier ring because the size test is strict; the result is -1 when the atom
     * is in no non-aromatic ring.
     */
    public int getLargestRingIndex(int atomIndex) {
        int size = 0;
        int rInd = -1;
        for (int i = 0; i < this.getNonAromaticRings().length; i++) {
            for (int j = 0; j < nonAring[i].length; j++) {
                int ra = nonAring[i][j];
                if (ra == atomIndex) if (nonAring[i].length > size) {
                    size = nonAring[i].length;
                    rInd = i;
                }
            }
        }
        return rInd;
    }

    public int getSmallestRingIndex(int atomIndex) {
        int size = 1000;
        int rInd = -1;
        // multiRing counts how often a strictly smaller ring replaced the current best, not how
        // many rings hold the atom: sizes 6 then 5 give 2, while 5 then 6 give 1. The starting
        // size of 1000 assumes every ring is smaller.
        multiRing = 0;
        for (int i = 0; i < this.getNonAromaticRings().length; i++) {
            for (int j = 0; j < nonAring[i].length; j++) {
                int ra = nonAring[i][j];
                if (ra == atomIndex) {
                    if (nonAring[i].length < size) {
                        size = nonAring[i].length;
                        rInd = i;
                        multiRing++;
                    }
                }
            }
        }
        return rInd;
    }

    /**
     * Same search but skipping ring number index, so passing the smallest ring yields the next
     * candidate; multiRing is left untouched.
     */
    public int getSmallestExclusiveRingIndex(int atomIndex, int index) {
        int size = 1000;
        int rInd = -1;
        for (int i = 0; i < this.getNonAromaticRings().length; i++) {
            for (int j = 0; j < nonAring[i].length; j++) {
                int ra = nonAring[i][j];
                if (ra == atomIndex) {
                    if (i != index) {
                        if (nonAring[i].length < size) {
                            size = nonAring[i].length;
                            rInd = i;
                        }
                    }
                }
            }
        }
        return rInd;
    }

    public int getMultiRingCount() {
        return multiRing;
    }

    /**
     * Because aromatic rings are stored smallest first, the first ring holding the atom is a
     * smallest one; getLargestAraRingIndex scans from the end to get a largest one.
     */
    public int findSmallestAraRing(int atom) {
        for (int i = 0; i < this.getAromaticRings().length; i++) {
            for (int j = 0; j < aAtoms[i].length; j++) {
                if (aAtoms[i][j] == atom) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int getLargestAraRingIndex(int atom) {
        for (int i = this.getAromaticRings().length - 1; i >= 0; i--) {
            for (int j = 0; j < aAtoms[i].length; j++) {
                if (aAtoms[i][j] == atom) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int[][] getAromaticRings() {
        if (aAtoms == null) {
            int at, s = 18;
            at = aromatizationType == -1 ? 1 : 2;
            if (at == 2) {
                s = 36;
            }
            int[][] aring = molecule.getAromaticAndAliphaticRings(at, true, false, 18, 1000)[0];
            int aRingNumber = aring.length;
            aAtoms = new int[aRingNumber][];
            // bucket the rings by size so that they are stored in ascending size order
            ArrayList<int[]>[] rings = new ArrayList[molecule.getAtomCount() + 1];
            for (int i = 0; i < aring.length; i++) {
                int ringLen = aring[i].length;
                if (rings[ringLen] == null) {
                    rings[ringLen] = new ArrayList<int[]>();
                }
                rings[ringLen].add(aring[i]);
            }
            int index = 0;
            for (int i = 0; i < rings.length; i++) {
                if (rings[i] != null) {
                    while (!rings[i].isEmpty()) {
                        aAtoms[index++] = rings[i].remove(0);
                    }
                }
            }
        }
        return aAtoms;
    }


}
