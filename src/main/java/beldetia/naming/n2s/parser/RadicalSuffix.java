/*
 * Applies a radical suffix to the connection points of the structure it ends, either as radical
 * marks on those atoms or as added attachment atoms.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.NameToStructure;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class RadicalSuffix extends AbstractSuffix {
    public static final String explicitRadical = "explicitRadical";

    public RadicalSuffix(String name, String value, LocantList locants, int multiplier) {
        super(name, locants, multiplier, 2);
        // The value is parsed as an integer radical count; getRadicalType accepts only 1, 2 or 3
        // and throws for any other value.
        radical = Integer.parseInt(value);
    }


    private AtomProperty.Radical getRadicalType() {
        switch (radical) {
            case 1:
                return AtomProperty.Radical.MONOVALENT;
            case 2:
                return AtomProperty.Radical.DIVALENT_SINGLET;
            case 3:
                return AtomProperty.Radical.TRIVALENT;
            default:
                throw new RuntimeException();
        }
    }

    @Override
    public boolean isSubstituentEnding() {
        return true;
    }

    @Override
    public boolean connect(Str s) {
        // A structure counts as top level when it has no parent, no salt suffix and no amine
        // suffix.
        boolean atToplevel = s.getParent() == null && !s.hasSaltSuffix() && !s.hasSuffixName("amine");
        MolAtom[] radicals = s.getConnectionPoints(this);
        int order = 0;
        for (MolAtom a : radicals) {
            if (a != null) {
                // With R-group attachments on, a new atom of atomic number 138 is bonded to each
                // point with the radical value as bond order, numbered from 1 in point order;
                // otherwise the atom gets the radical type and, at top level, the explicitRadical
                // property.
                if (atToplevel && NameToStructure.getOptions().useRGroupAttachments) {
                    Molecule m = s.getMolPublic();
                    MolAtom attach = new MolAtom(138);
                    attach.setRgroupAttachmentPointOrder(++order);
                    m.add(attach);
                    m.add(new MolBond(a, attach, getRadical()));
                } else {
                    a.setRadicalValue(getRadicalType());
                    if (atToplevel) {
                        a.putProperty(explicitRadical, true);
                    }
                }
            }
        }
        return false;
    }
}
