package beldetia.enumeration.homology;

import java.util.Locale;

/**
 * The homology groups: pseudo atoms that stand for a whole class of substituents or atoms
 * (alkyl, aryl, metal, ...), each with the labels it is written with.
 */
public enum HomologyGroup {
    /**
     * Labels are matched ignoring case, so each must stay unique across all groups. get returns
     * the first match in this order.
     */
    ALKYL(Kind.ACYCLIC, true, "CHK", "Alkyl", "Alk"),
    ALKENYL(Kind.ACYCLIC, true, "CHE", "Alkenyl"),
    ALKYNYL(Kind.ACYCLIC, true, "CHY", "Alkynyl"),
    CARBON_TREE(Kind.ACYCLIC, true, "carbonTree"),
    CYCLOALKYL(Kind.CYCLIC, true, "CYC", "Cycloalkyl"),
    ARYL(Kind.CYCLIC, true, "ARY", "Aryl"),
    CARBOCYCLE(Kind.CYCLIC, true, "CBC", "Carbocyclyl"),
    HETEROCYCLE(Kind.CYCLIC, false, "HET", "Heterocyclyl"),
    HETEROARYL(Kind.CYCLIC, false, "HEA", "Heteroaryl"),
    RING_SEGMENT(Kind.CYCLIC, false, "ringSegment"),
    METAL(Kind.METALLIC, false, "Metal"),
    ALKALI_METAL(Kind.METALLIC, false, "AlkaliMetal"),
    TRANSITION_METAL(Kind.METALLIC, false, "TransitionMetal"),
    LANTHANIDE(Kind.METALLIC, false, "Lanthanide"),
    ACTINIDE(Kind.METALLIC, false, "Actinide"),
    OTHER_METAL(Kind.METALLIC, false, "OtherMetal"),
    ANY_ATOM(Kind.OTHER, false, "AnyAtom"),
    UNKNOWN(Kind.OTHER, false, "unknown", "Unk");

    /**
     * Kind drives isAcyclic, isCyclic and isMetallic; OTHER answers false to all three.
     */
    private enum Kind { ACYCLIC, CYCLIC, METALLIC, OTHER }

    private final Kind kind;
    private final boolean carbonic;
    private final String[] labels;

    HomologyGroup(Kind kind, boolean carbonic, String... labels) {
        this.kind = kind;
        this.carbonic = carbonic;
        this.labels = labels;
    }

    /**
     * @param label a pseudo atom label
     * @return the group written with the label (case is ignored), or null
     */
    public static HomologyGroup get(String label) {
        for (HomologyGroup g : values()) {
            if (g.is(label)) {
                return g;
            }
        }
        return null;
    }

    /** @return whether the label is one of this group's */
    public boolean is(String label) {
        if (label == null) {
            return false;
        }
        // Only the given label is trimmed. The ENGLISH locale keeps lower-casing the same whatever
        // the default locale is.
        String l = label.trim().toLowerCase(Locale.ENGLISH);
        for (String s : labels) {
            if (s.toLowerCase(Locale.ENGLISH).equals(l)) {
                return true;
            }
        }
        return false;
    }

    /** @return whether the group's members hold carbon and hydrogen only */
    public boolean isCarbonic() {
        return carbonic;
    }

    /** @return whether the group stands for chains */
    public boolean isAcyclic() {
        return kind == Kind.ACYCLIC;
    }

    /** @return whether the group stands for rings or ring systems */
    public boolean isCyclic() {
        return kind == Kind.CYCLIC;
    }

    /** @return whether the group stands for metal atoms */
    public boolean isMetallic() {
        return kind == Kind.METALLIC;
    }
}
