/*
 * Builds an Sgroup of a requested SgroupType for a parent molecule. Superatom, amino acid,
 * multiple, multicenter and data types get their own subclasses and are returned as constructed.
 * The other listed types get either a RepeatingUnitSgroup built with a type-specific integer or a
 * plain Sgroup carrying the type, and those groups then take the parent's dimension through
 * setDimension.
 */
package beldetia.struc;

import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

public class SgroupFactory {

    /**
     * Returns a new group on every call. The parent may be null, in which case the graph dimension
     * stays as the constructor left it. A null type fails at the switch with NullPointerException.
     */
    public static Sgroup createSgroup(Molecule parent, SgroupType type) {
        Sgroup newSgroup = null;
        switch (type) {
            case SUPERATOM:
                return new SuperatomSgroup(parent);
            case AMINOACID:
                return new AminoAcidSgroup(parent);
            case MULTIPLE:
                return new MultipleSgroup(parent, false);
            case MULTICENTER:
                return new MulticenterSgroup(parent);
            case DATA:
                return new DataSgroup(parent);
            case SRU:
                newSgroup = new RepeatingUnitSgroup(parent, 2);
                setDimension(parent, newSgroup);
                return newSgroup;
            case ANY:
                newSgroup = new RepeatingUnitSgroup(parent, 11);
                setDimension(parent, newSgroup);
                return newSgroup;
            case COPOLYMER:
                newSgroup = new RepeatingUnitSgroup(parent, 5);
                setDimension(parent, newSgroup);
                return newSgroup;
            // The three copolymer variants use the same constructor value as COPOLYMER. They
            // differ only in the subtype, which is set before the dimension is copied: 1 here, 3
            // for BLK and 2 for RAN.
            case COPOLYMER_ALT:
                newSgroup = new RepeatingUnitSgroup(parent, 5);
                newSgroup.setSubType(1);
                setDimension(parent, newSgroup);
                return newSgroup;
            case COPOLYMER_BLK:
                newSgroup = new RepeatingUnitSgroup(parent, 5);
                newSgroup.setSubType(3);
                setDimension(parent, newSgroup);
                return newSgroup;
            case COPOLYMER_RAN:
                newSgroup = new RepeatingUnitSgroup(parent, 5);
                newSgroup.setSubType(2);
                setDimension(parent, newSgroup);
                return newSgroup;
            case CROSSLINK:
                newSgroup = new RepeatingUnitSgroup(parent, 6);
                setDimension(parent, newSgroup);
                return newSgroup;
            case MODIFICATION:
                newSgroup = new RepeatingUnitSgroup(parent, 7);
                setDimension(parent, newSgroup);
                return newSgroup;
            case GRAFT:
                newSgroup = new RepeatingUnitSgroup(parent, 15);
                setDimension(parent, newSgroup);
                return newSgroup;
            // These types share one branch: a plain Sgroup that keeps the type itself, with no
            // dedicated subclass.
            case MONOMER:
            case MER:
            case MIXTURE:
            case FORMULATION:
            case GENERIC:
            case COMPONENT:
                newSgroup = new Sgroup(parent, type);
                setDimension(parent, newSgroup);
                return newSgroup;
            // Every current constant has a case above, so this is reached only by a constant added
            // to SgroupType without a branch here.
            default:
                throw new UnsupportedOperationException("This type of Sgroup,"
                        + type + ", cannot be built by CxnSgroupBuilder currently.");
        }

    }

    /**
     * Writes the parent's dimension straight into the group's sgroupGraph field, and skips this
     * when there is no parent.
     */
    private static void setDimension(Molecule parent, Sgroup sgroup) {
        if (parent != null) {
            sgroup.sgroupGraph.setDim(parent.getDim());
        }
    }


}
