package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Atom numbering by the IUPAC name of a molecule; implemented by the name format module.
 */
public interface IUPACNumberingIFace {

    /**
     * Numbers the atoms (as atom aliases if asAlias, else as labels). Returns false if the
     * molecule cannot be numbered.
     */
    boolean numberMolecule(Molecule mol, boolean asAlias);

    /**
     * The IUPAC locant of each atom, or null where there is none.
     */
    String[] numberMolecule(Molecule m);
}
