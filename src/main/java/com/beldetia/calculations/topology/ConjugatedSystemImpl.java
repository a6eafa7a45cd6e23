/*
 * Holds a fixed set of a molecule's atom indexes as one conjugated system and estimates its pi
 * electron pairs from the bonds of a dearomatized copy.
 */
package com.beldetia.calculations.topology;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ConjugatedSystemImpl implements ConjugatedSystem {

    private static final Log LOG = LogFactory.getLog(ConjugatedSystemImpl.class);

    private final Molecule mol;
    private final Set<Integer> indexes;

    /**
     * The set is stored and returned by reference, so changes made through atomIndexes() alter
     * this system.
     */
    public ConjugatedSystemImpl(Molecule mol, Set<Integer> indexes) {
        this.mol = mol;
        this.indexes = indexes;
    }

    @Override
    public Set<Integer> atomIndexes() {
        return indexes;
    }

    @Override
    public int atomCount() {
        return indexes.size();
    }

    @Override
    public int piElectronPairs() {
        // Dearomatizing a clone turns aromatic bonds into explicit double bonds without changing
        // mol. The indexes are then read in the clone at the same positions.
        Molecule m = mol.clone();
        m.dearomatize();
        int piElectronCount = 0;
        for (int index : indexes) {
            // An atom with a double or triple bond gives one electron and any other atom gives a
            // lone pair of two. For pyrrole, the four carbons give 4 and the nitrogen gives 2, so
            // there are 6 electrons and 3 pairs.
            piElectronCount+=hasBondTypes(m.getAtom(index), EnumSet.of(BondType.DOUBLE, BondType.TRIPLE)) ? 1 : 2;
        }
        if ((piElectronCount&1) != 0) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Pi electron count must be even: " + piElectronCount + "; molecule: " + mol.toFormat("smiles"));
            }
            return -1;
        }
        return piElectronCount / 2;
    }

    private static boolean hasBondTypes(MolAtom atom, EnumSet<BondType> types) {
        for (MolBond bond : atom.getBondArray()) {
            if (types.contains(bond.getBondType())) {
                return true;
            }
        }
        return false;
    }

}
