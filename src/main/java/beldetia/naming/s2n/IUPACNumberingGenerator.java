package beldetia.naming.s2n;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The IUPAC locants of the atoms of the parents of a molecule (the chains and rings its name is
 * built on), as shown by the atom numbering display.
 */
public abstract class IUPACNumberingGenerator {

    /**
     * Sets the locants of the parent atoms as atom aliases (or extra labels); true if any atom
     * was numbered.
     */
    public static boolean numberMolecule(Molecule mol, boolean asAlias) {
        // Atoms outside every parent come back null and keep whatever alias or extra label they
        // already had.
        String[] locants = computeIUPACNumbering(mol);
        boolean res = false;
        for (int i = 0; i < locants.length; i++) {
            // Any parent atom numbered makes the result true, even if the rest of the molecule has
            // no locants.
            if (locants[i] == null) {
                continue;
            }
            MolAtom a = mol.getAtom(i);
            if (asAlias) {
                a.setAliasstr(locants[i]);
            } else {
                a.setExtraLabel(locants[i]);
            }
            res = true;
        }
        return res;
    }

    /** The locant of each atom of the molecule in the parent it belongs to, null for the others. */
    public static String[] computeIUPACNumbering(Molecule mol) {
        String[] res = new String[mol.getAtomCount()];
        // The analysis below runs with the state installed here; plain-text locants (unicode off)
        // fit in an alias or extra label.
        S2NOptions options = S2NOptions.IUPAC();
        options.unicode = false;
        State state = new State(options);
        state.numberingOnly = true;
        State.setState(state);
        try {
            // Dearomatization is applied to m, not to the caller's mol; the indexes still line up,
            // which is what the indexOf below relies on.
            Molecule m = mol.clone();
            m.dearomatize();
            for (Part p : StructureToName.analyse(m)) {
                if (!(p instanceof SimplePart)) {
                    continue;
                }
                SimplePart sp = (SimplePart) p;
                int[][][] numberings = sp.bestNumberings(true);
                // Parts without a numbering are skipped. Of the equally good numberings only the
                // first is used.
                if (numberings == null || numberings.length == 0 || numberings[0][1] == null) {
                    continue;
                }
                int[] numbering = numberings[0][1];
                // Bounded by both lengths, so a numbering shorter or longer than the part does no
                // harm.
                for (int i = 0; i < numbering.length && i < sp.getAtomCount(); i++) {
                    int index = m.indexOf(SubmoleculeBuilder.originalAtom(sp.getAtom(i)));
                    // An index of -1 means the atom is not one of m's atoms. A locant of 0 or less
                    // is left unprinted.
                    if (index >= 0 && numbering[i] > 0) {
                        res[index] = Util.locant(numbering[i]);
                    }
                }
            }
        } catch (RuntimeException e) {
            // a structure the namer cannot analyse has no locants
        }
        // A failure part-way keeps the locants already set for earlier parts.
        return res;
    }
}
