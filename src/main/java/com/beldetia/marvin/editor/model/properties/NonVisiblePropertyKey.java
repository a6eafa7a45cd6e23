package com.beldetia.marvin.editor.model.properties;

/**
 * Keys of the properties that the editor and the painter keep on atoms, bonds and molecules for
 * their own use. They are never listed among the properties a user sees or edits.
 */
public enum NonVisiblePropertyKey {
    /** Alignment (a {@code DoubleBondAlignment.Value} name) chosen for a double bond. */
    GRAPHICAL_PROPERTY_BOND_ALIGNMENT,
    /** Whether a bond is part of an aromatic ring drawn with a circle. */
    GRAPHICAL_PROPERTY_AROMATIC_RING_BOND,
    /** Formatted (TeX) label of an atom or group. */
    GRAPHICAL_PROPERTY_FORMATTED_LABEL,
    /** Formatted label of a group read from the left. */
    GRAPHICAL_PROPERTY_FORMATTED_LEFT_LABEL,
    /** Formatted label of a group read from the right. */
    GRAPHICAL_PROPERTY_FORMATTED_RIGHT_LABEL,
    /** Position (a {@code LabelPosition} name) of an atom label. */
    GRAPHICAL_PROPERTY_LABEL_ALIGNMENT,
    /** Comma separated ids of the R-groups whose ligand order is always shown. */
    GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER,
    /** Identifier of a molecule followed by an analysis box. */
    GRAPHICAL_PROPERTY_MOLECULE_ID;

    /**
     * @return whether the property key is one of these
     */
    public static boolean isNonVisiblePropertyKey(String key) {
        // Compares against the constant names, which other classes pass via toString() as property
        // keys. A null or unknown key matches none and gives false.
        for (NonVisiblePropertyKey k : values()) {
            if (k.toString().equals(key)) {
                return true;
            }
        }
        return false;
    }
}
