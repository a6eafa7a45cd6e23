/*
 * Lists the Sgroup kinds, each tied to a short name string, with a reverse lookup from name to
 * constant.
 */
package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public enum SgroupType {

    SUPERATOM("sup"),
    MULTIPLE("mul"),
    SRU("n"),
    MONOMER("mon"),
    MER("mer"),
    COPOLYMER("co"),
    CROSSLINK("xl"),
    MODIFICATION("mod"),
    MIXTURE("mix"),
    FORMULATION("f"),
    DATA("dat"),
    ANY("any"),
    GENERIC("gen"),
    COMPONENT("c"),
    MULTICENTER("mc"),
    GRAFT("grf"),
    AMINOACID("aa"),
    COPOLYMER_ALT("alt"),
    COPOLYMER_RAN("ran"),
    COPOLYMER_BLK("blk");

    private final String name;

    private SgroupType(String name) {
        this.name = name;
    }

    /**
     * Returns the short name of this type.
     *
     * @return short name
     */
    public String getShortName() {
        return this.name;
    }

    /**
     * Scans values() in declaration order and returns the constant whose short name matches
     * exactly, including case. A null or unknown name matches nothing and raises
     * IllegalArgumentException.
     */
    public static SgroupType getType(String name) throws IllegalArgumentException {
        for (SgroupType t : values()) {
            if (t.getShortName().equals(name)) {
                return t;
            }
        }
        throw new IllegalArgumentException(name + " is not a valid short name");
    }

}
