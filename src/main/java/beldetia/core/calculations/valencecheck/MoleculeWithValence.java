package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;

import java.util.List;

/**
 * A graph interface for valence calculations.
 *
 * @param <AtomReference> type of the atom reference
 */
public interface MoleculeWithValence<AtomReference> {

    /**
     *
     * @return list of atoms
     */
    List<AtomReference> atoms();

    /**
     * Number of ligands of an atom.
     *
     * @param atom an atom
     * @return the number of ligands of an atom
     */
    int getLigandCount(AtomReference atom);

    /**
     *
     * @param atom an atom
     * @param i the serial number of the ligand
     * @return the ith ligand of an atom
     */
    AtomReference getLigand(AtomReference atom, int i);

    /**
     * The bond type of the ith ligand of an atom.
     *
     * @param atom an atom
     * @param i the serial number of the bond
     * @return the bond type of the ith ligand of an atom
     */
    BondType getLigandBondType(AtomReference atom, int i);

    /**
     * Atom number of the ith ligand of an atom.
     *
     * @param atom an atom
     * @param i the serial number of the bond
     * @return atom number of the ith ligand of an atom
     */
    int getLigandAtno(AtomReference atom, int i);

    /**
     * Charge of an atom.
     *
     * @param atom an atom
     * @return the charge of an atom
     */
    int getCharge(AtomReference atom);

    /**
     * Atom number of an atom.
     *
     * @param atom an atom
     * @return the atom number of an atom
     */
    int getAtomicNumber(AtomReference atom);

    /**
     * Number of unpaired electrons of an atom.
     *
     * @param atom an atom
     * @return the number of unpaired electrons
     */
    int getRadicalCount(AtomReference atom);

    /**
     * Valence property of an atom.
     *
     * @param atom an atom
     * @return the valence property of an atom
     */
    int getValenceProperty(AtomReference atom);

    /**
     *
     * @param atom an atom
     * @return the number of implicit hydrogens
     */
    int getImplicitHCount(AtomReference atom);

    /**
     *
     * @param atom an atom
     * @return the number of free attachment points
     */
    int getFreeAttachmentPoints(AtomReference atom);

    /**
     *
     * @param atom an atom
     * @return true for ring atoms
     */
    boolean isAtomInRing(AtomReference atom);

    
    /**
     * Tells whether the atom is an accepted special ligand, an exception
     * in checking less frequent valences.
     *
     * @param atom an atom
     * @return true if the atom is an accepted special ligand
     */
    boolean isAcceptedSpecialLigand(AtomReference atom);
}
