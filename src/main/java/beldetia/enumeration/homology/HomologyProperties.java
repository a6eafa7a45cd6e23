package beldetia.enumeration.homology;

import beldetia.common.util.IntRange;
import beldetia.struc.MolAtom;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * The constraints the reserved properties (see {@link HomologyPropertyTypes}) put on a homology
 * pseudo atom: counts of carbons, of given heteroatoms, of other heteroatoms, of deuterium and
 * tritium, of rings and ring atoms, and the ring type. A count that is not given is null.
 */
public class HomologyProperties {

    /** The ring type: one ring, or a fused ring system. */
    public enum RingTypeType {
        MONOCYCLIC,
        FUSED
    }

    private IntRange carbons;
    private IntRange undefinedHetero;
    private IntRange rings;
    private IntRange ringAtoms;
    private IntRange deuteriums;
    private IntRange tritiums;
    private RingTypeType ringType;
    private final Map<Integer, IntRange> atomTypes = new LinkedHashMap<Integer, IntRange>();

    /**
     * @param atom the homology pseudo atom
     * @throws IllegalArgumentException if a property value is not valid
     */
    public HomologyProperties(MolAtom atom) {
        // SIZE is read before TEXTNOTES so that a C count can narrow it.
        String size = text(atom, HomologyPropertyTypes.SIZE);
        if (size != null) {
            int min = Integer.MAX_VALUE;
            int max = 0;
            for (String s : size.split(",")) {
                String v = s.trim().toLowerCase(Locale.ENGLISH);
                // low means 1-6 carbons, mid 7-10, and high 11 with no upper limit.
                int lo = v.equals("low") ? 1 : v.equals("mid") ? 7 : v.equals("high") ? 11 : -1;
                if (lo < 0) {
                    throw new IllegalArgumentException("Bad SIZE value: " + s);
                }
                // Several sizes take the lowest start and the highest end, so "low,high" gives 1
                // to MAX_VALUE and covers mid too.
                min = Math.min(min, lo);
                max = Math.max(max, lo == 1 ? 6 : lo == 7 ? 10 : Integer.MAX_VALUE);
            }
            carbons = new IntRange(min, max);
        }
        String rt = text(atom, HomologyPropertyTypes.RINGTYPE);
        if (rt != null) {
            String v = rt.trim().toLowerCase(Locale.ENGLISH);
            if (!v.equals("monocyclic") && !v.equals("multicyclic")) {
                throw new IllegalArgumentException("Bad RINGTYPE value: " + rt);
            }
            // multicyclic is stored as FUSED.
            ringType = v.equals("monocyclic") ? RingTypeType.MONOCYCLIC : RingTypeType.FUSED;
        }
        String dt = text(atom, HomologyPropertyTypes.DTCOUNT);
        if (dt != null) {
            Matcher m = HomologyPropertyTypes.DT.matcher(dt.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Bad DTCOUNT value: " + dt);
            }
            // A missing D or T part leaves that count null.
            deuteriums = m.group(1) == null ? null : HomologyPropertyTypes.range(m.group(1));
            tritiums = m.group(2) == null ? null : HomologyPropertyTypes.range(m.group(2));
        }
        String notes = text(atom, HomologyPropertyTypes.TEXTNOTES);
        if (notes != null && !notes.trim().isEmpty()) {
            for (String entry : notes.split(",")) {
                Matcher m = HomologyPropertyTypes.NOTE.matcher(entry.trim());
                if (!m.matches()) {
                    throw new IllegalArgumentException("Bad TEXTNOTES entry: " + entry);
                }
                if (m.group(1) != null) {
                    continue; // attachment atom types do not limit the counts
                }
                // An entry without a count throws here, since range refuses a null text.
                IntRange r = HomologyPropertyTypes.range(m.group(3));
                String p = m.group(2);
                if (p.equals("C")) {
                    // C narrows the SIZE range: low (1-6) with C4-9 gives 4-6.
                    carbons = carbons == null ? r : intersect(carbons, r);
                } else if (p.equals("X")) {
                    // X, NR, RA and element counts keep the last entry given.
                    undefinedHetero = r;
                } else if (p.equals("NR")) {
                    rings = r;
                } else if (p.equals("RA")) {
                    ringAtoms = r;
                } else if (!p.equals("E") && !p.equals("Y") && !p.equals("Q") && !p.equals("HAL")) {
                    int z = MolAtom.numOf(p);
                    // Hydrogen and numbers from LIST upward are refused.
                    if (z <= 1 || z >= MolAtom.LIST) {
                        throw new IllegalArgumentException("Unknown TEXTNOTES parameter: " + p);
                    }
                    atomTypes.put(z, r);
                }
            }
        }
        // Runs after TEXTNOTES so that a given NR count wins. A monocyclic ring type alone means
        // exactly one ring.
        if (rings == null && ringType == RingTypeType.MONOCYCLIC) {
            rings = new IntRange(1, 1);
        }
    }

    private static IntRange intersect(IntRange a, IntRange b) {
        int min = Math.max(a.min(), b.min());
        int max = Math.min(a.max(), b.max());
        // Disjoint counts throw rather than leaving an empty range.
        if (min > max) {
            throw new IllegalArgumentException("Contradicting carbon counts");
        }
        return new IntRange(min, max);
    }

    private static String text(MolAtom atom, String name) {
        Object v = atom.getProperty(name);
        return v == null ? null : v.toString();
    }

    public IntRange getNumberOfCarbonAtoms() {
        return carbons;
    }

    public IntRange getNumberOfUndefinedHeteroAtoms() {
        return undefinedHetero;
    }

    public IntRange getNumberOfRings() {
        return rings;
    }

    public IntRange getNumberOfRingAtoms() {
        return ringAtoms;
    }

    public IntRange getNumberOfDeuteriums() {
        return deuteriums;
    }

    public IntRange getNumberOfTritiums() {
        return tritiums;
    }

    /** @return the ring type, or null if it is not given */
    public RingTypeType getFuseness() {
        return ringType;
    }

    /** @return the atomic numbers with a count of their own */
    public Set<Integer> getAtomTypesWithSpecificConstraint() {
        // A live view of the map, in the order the notes give.
        return atomTypes.keySet();
    }

    /** @return the count of the atomic number, or null */
    public IntRange getAtomTypeConstraint(int atno) {
        return atomTypes.get(atno);
    }
}
