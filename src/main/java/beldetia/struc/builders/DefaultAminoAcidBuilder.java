/*
 * Reuses the abbreviation building steps, but replaces the group with an AminoAcidSgroup and adds
 * one- and three-letter names. Every cast to AminoAcidSgroup relies on both constructors having
 * replaced the group this way. construct() repeats the parent's single-use check with amino acid
 * wording and returns the narrower type.
 */
package beldetia.struc.builders;

import beldetia.core.builders.AminoAcidBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.sgroup.AminoAcidSgroup;

public class DefaultAminoAcidBuilder extends DefaultAbbreviationBuilder implements AminoAcidBuilder<Integer, Integer> {

    public DefaultAminoAcidBuilder() {
        super();
        // Replaces the SuperatomSgroup created by super(), so build() fills the amino acid group.
        group = new AminoAcidSgroup(null, false);
    }
    
    public DefaultAminoAcidBuilder(MDocument document) {
        this();
        this.document = document;
    }
    
    @Override
    public void setLabel(String label) {
        if (isConstructed) {
            throw new IllegalStateException("Amino acid is constructed, it can not be modified.");
        }
        group.setSubscript(label);
    }

    @Override
    public void setOneLetterName(String name) {
        if (isConstructed) {
            throw new IllegalStateException("Amino acid is constructed, it can not be modified.");
        }
        ((AminoAcidSgroup) group).setOneLetterName(name);
    }

    @Override
    public void setThreeLetterName(String name) {
        if (isConstructed) {
            throw new IllegalStateException("Amino acid is constructed, it can not be modified.");
        }
        ((AminoAcidSgroup) group).setThreeLetterName(name);
    }

    @Override
    public AminoAcidSgroup construct() {
        if (isConstructed) {
            throw new IllegalStateException("The amino acid was constructed already." +
                    " It is not possible to construct it again.");
        }
        // build() is the inherited routine, so atoms and root sgroups move into the amino acid
        // group exactly as for an abbreviation.
        build();
        isConstructed = true;
        return (AminoAcidSgroup) group;
    }
}
