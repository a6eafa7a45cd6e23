/*
 * Replaces a reaction in the sketch editor with a plain molecule, and rebuilds reaction structures
 * on request. Both conversion methods look for the reaction either as the contained molecule
 * itself or as the root of an RgMolecule. They then store the simplified molecule back where the
 * reaction was found: as the RgMolecule root, or as the document's main molecule graph.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

/**
 * Helper class for actions.
 * 
 */
public class RxnActions {

    /** 
     * Restores a non-reaction molecule if possible. The reaction has to contain
     * no agents, no reactants, no products and no reaction arrow.
     */
     public static void restoreNonReactionIfPossible(EditorContext context) {

        Molecule mol = context.getContainedMolecule();
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;

        // rgmol stays null when the reaction is the contained molecule itself, and that null later
        // decides where the result is stored.
        if (mol instanceof RxnMolecule) {rxmol = (RxnMolecule)mol;}
        else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule)
                rxmol = (RxnMolecule)m;
        }
        // Only a fully empty reaction is replaced; any reactant, product or agent, or an arrow,
        // leaves the document unchanged.
        if (rxmol != null && rxmol.getReactantCount() == 0 && rxmol.getProductCount() == 0 && rxmol.getAgentCount() == 0 && rxmol.getReactionArrow(false) == null) {
            
            Molecule m = rxmol.simplifyToMolecule();
            // Setting the root keeps the RgMolecule wrapper in place and swaps only its reaction.
            if (rgmol != null)
                rgmol.setRoot(m);
            else
                context.getDocument().setMainMoleculeGraph(m);
        }
    }

    /**
     * Rebuilds the structures of the reaction found for mol by RxnMolecule.getReaction; does
     * nothing when that returns null.
     */
    public static void rebuildReaction(Molecule mol) {
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        if (rxmol != null)
            rxmol.rebuildStructures();
    }

    /**
     * Converts the contained reaction into a plain molecule, keeping the
     * absolute stereo flag if any fragment had it set.
     */
    public static void simplifyToMolecule(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;

        if (mol instanceof RxnMolecule) {rxmol = (RxnMolecule)mol;}
        else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule)
                rxmol = (RxnMolecule)m;
        }
        if (rxmol != null) {

            // OR-ing over every fragment keeps the flag if at least one fragment has it, e.g.
            // false, true, false gives true; it is collected before simplifying and then set
            // explicitly on the new molecule.
            boolean isAbsolute = false;
            for (Molecule frag: rxmol.getAllFragments())
                isAbsolute |= frag.isAbsStereo();

            Molecule m = rxmol.simplifyToMolecule();
            m.setAbsStereo(isAbsolute);
            if (rgmol != null)
                rgmol.setRoot(m);
            else
                context.getDocument().setMainMoleculeGraph(m);
        }
    }
}
