/*
 * Amino-acid form of the expanded abbreviation builder: it swaps the superatom sgroup for an
 * AminoAcidSgroup and adds setters for the one-letter and three-letter names, which, like the
 * inherited setters, throw once add() has run.
 */
package beldetia.struc.builders;

import beldetia.core.builders.ExpandedAminoAcidBuilder;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;

public class DefaultExpandedAminoAcidBuilder extends DefaultExpandedAbbreviationBuilder implements
                                                                                                                                                                              ExpandedAminoAcidBuilder<Integer, Integer> {

    public DefaultExpandedAminoAcidBuilder(Molecule molecule) {
        super(molecule);
        // Replaces the SuperatomSgroup made by the superclass constructor before any atom is
        // added; the casts in the name setters depend on this.
        superatomSgroup = new AminoAcidSgroup(molecule);
    }

    public void setOneLetterName(String name) {
        if (added) {
            throw new IllegalStateException("The amino acid was added to the molecule "
                                             + "already. It is not possible to change it.");
         }
        ((AminoAcidSgroup)superatomSgroup).setOneLetterName(name);
    }

    public void setThreeLetterName(String name) {
        if (added) {
            throw new IllegalStateException("The amino acid was added to the molecule "
                                             + "already. It is not possible to change it.");
         }
        ((AminoAcidSgroup)superatomSgroup).setThreeLetterName(name);
    }

    /**
     * Only delegates, so labels behave exactly as in the superclass.
     */
    public void setLabel(String label) {
        super.setLabel(label);
    }
    
}
