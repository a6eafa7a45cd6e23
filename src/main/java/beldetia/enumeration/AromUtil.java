package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Markers of ambiguous aromatic rings: the atoms of a ring whose aromaticity depends on the
 * choices of a Markush structure carry the marker of its ring system ("ambigArom" followed by the
 * system's index) in a set under the {@link #MARKERS} atom property.
 */
public class AromUtil {

    /** The atom property holding the set of ambiguous aromatic ring markers of the atom. */
    public static final String MARKERS = "ambigAromRingMarkers";

    private static final String PREFIX = "ambigArom";

    private AromUtil() {
    }

    /** Adds the marker of a ring system to an atom. */
    @SuppressWarnings("unchecked")
    public static void addMarker(MolAtom atom, int index) {
        // The set is created on first use and kept on the atom, so later calls add to the same
        // set. A repeated index is stored once.
        Set<String> markers = (Set<String>) atom.getProperty(MARKERS);
        if (markers == null) {
            markers = new LinkedHashSet<String>();
            atom.putProperty(MARKERS, markers);
        }
        markers.add(PREFIX + index);
    }

    /**
     * @return the markers of the ambiguous aromatic ring systems both atoms belong to
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getCommonAmbigAromRingMarkers(MolAtom atom1, MolAtom atom2) {
        Object m1 = atom1.getProperty(MARKERS);
        Object m2 = atom2.getProperty(MARKERS);
        // The empty set returned here cannot be changed, unlike the copy returned below.
        if (m1 == null || m2 == null) {
            return Collections.emptySet();
        }
        // Copies the first set so neither atom's markers change; the order follows atom1's
        // markers.
        Set<String> common = new LinkedHashSet<String>((Set<String>) m1);
        common.retainAll((Set<String>) m2);
        return common;
    }

    /**
     * @param marker a marker
     * @return the index of its ring system
     */
    public static int getAmbigAromRingMarkerIndex(String marker) {
        // Only strips the prefix length: "ambigArom3" gives 3, and a non-numeric tail throws
        // NumberFormatException.
        return Integer.parseInt(marker.substring(PREFIX.length()));
    }

    /** Removes the markers from all atoms of the molecule. */
    public static void clearAmbigAromRingMarkers(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).removeProperty(MARKERS);
        }
    }
}
