/*
 * Handles the "ylene" ending: on a "phen" parent it puts two numbered attachment points on the
 * ring instead of connecting in the usual way, and on any other parent it falls back to
 * Suffix.connect.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.Locant;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;

class YleneSuffix extends Suffix {

    YleneSuffix(String name, String value, LocantList locants, int multiplier) {
        // Type -1 is NOT_SET.
        super(name, value, locants, multiplier, -1);
    }

    private boolean isPhenylene(Str parent) {
        return parent.is("phen");
    }

    @Override
    public boolean connect(Str parent) {
        if (isPhenylene(parent)) {
            phenylene(parent);
            // Returns false after placing the attachment points directly.
            return false;
        } else {
            return super.connect(parent);
        }
    }

    private void phenylene(Str phen) {
        // The locants must expand to exactly two; any other count throws.
        this.locant = this.locant.expandOMP(2);
        if (this.locant.size() != 2) {
            throw new RuntimeException("Two locants expected for phenylene, got " + this.locant.size() + ": " + this.locant);
        }
        int order = 0;
        for (Locant l : locant.getLocantsList()) {
            MolAtom a = phen.getAtom(l);
            order++;
            // The two locant atoms get attachment points numbered 1 and 2, in locant order, and
            // each is marked with radical 1.
            MolAtom attach = a.addRgroupAttachmentPoint(order, 1);
            phen.setRadical(attach, 1);
        }
    }

    @Override
    public boolean wantsLocants(Str parent, LocantList locants) {
        // Claims locants only when the parent is "phen", has one suffix, and the list expands to
        // exactly two.
        if (isPhenylene(parent) && parent.suffixCount() == 1) {
            return locants.expandOMP(2).size() == 2;
        } else {
            return false;
        }
    }

}
