/*
 * Holds extra per-atom data: a map of query properties, several strings, an int list, and small
 * values packed into bit fields of a few int and short fields. Each packed value has a getter that
 * masks and shifts its bits out and a setter that clears only its own bits before OR-ing the new
 * value in, so fields sharing one int never disturb each other. equals, hashCode, clone and merge
 * all work on the same set of stored fields. mergeProperties combines two atoms by copying one
 * onto the other and then letting the target's previous extras fill the gaps.
 */
package beldetia.struc;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExtraAtomProperties implements Serializable {
    private static final long serialVersionUID = -1980229820290558380L;

    /**
     * Q_NONE is what getQPropAsInt returns when the map or the key is absent.
     */
    public static final int Q_NONE = -1;
    public static final int Q_MAX = 254;
    public static final int Q_DEC = 255;
    public static final int Q_TRUE = 256;
    public static final int Q_INC = 257;

    /**
     * ATNO_MIN to ATNO_MAX span the codes 200 to 215, with ATNO_MAX bound to the last code.
     */
    public static final int ATNO_MIN = 200;
    public static final int SMARTS_H = 200;
    public static final int SMARTS_VAL = 201;
    public static final int SMARTS_CONN = 202;
    public static final int SMARTS_RINGS = 203;
    public static final int SMARTS_SRS = 204;
    public static final int SMARTS_ALIPHATIC = 205;
    public static final int SMARTS_AROMATIC = 206;
    public static final int SMARTS_STRING = 207;

    public static final int ATNO_ALIAS = 208;
    public static final int ATNO_VALUE = 209;
    public static final int ATNO_AAMAP = 209;
    public static final int ATNO_AIMAP = 210;
    public static final int MDL_SUBST = 211;
    public static final int MDL_RBCNT = 212;
    public static final int MDL_UNSAT = 213;
    public static final int SMARTS_IMP_HYDR = 214;
    public static final int SMARTS_EXP_CONN = 215;

    public static final int ATNO_MAX = SMARTS_EXP_CONN;

    /**
     * Layout of flags: attach in bits 0-1, reaction stereo in bits 2-3, stereo group type in bits
     * 10-11, and bit 12 for the isotope symbol preference; RGROUP_MASK limits the read R-group to
     * 0..32767.
     */
    static final int RGROUP_MASK = 0x7fff;
    static final int ATTACH_OFF = 0;
    static final int ATTACH_MASK = 0x3;
    static final int RXNSTEREO_OFF = 2;
    static final int RXNSTEREO_MASK = 0xc;
    static final int STGRP_TYPE_OFF = 10;
    static final int STGRP_TYPE_MASK = 0xc00;
    static final int ISOTOPE_SPEC_SYM_FLAG = (1 << 12);

    /**
     * Layout of countFlags: biased charge in bits 0-7, implicit H count in bits 8-15, and stereo
     * group number minus one in bits 16-31.
     */
    static final int CHARGE_OFF = 0;
    static final int CHARGE_MASK = 0xff;
    /**
     * Charge bias: a charge c is stored as c + 128, so 0..255 in the field covers charges
     * -128..127, and countFlags starting at CHARGE0 makes a fresh object report charge 0.
     */
    private static final int CHARGE0 = (1 << 7);

    static final int HCOUNT_OFF = 8;
    static final int HCOUNT_MASK = (1 << 16) - (1 << 8);

    static final int STGRP_NUMBER_OFF = 16;
    static final int STGRP_NUMBER_MASK = (~((1 << 16) - 1));

    /**
     * repetitionBits keeps minimum-1 in its low 16 bits and maximum-1 in its high 16;
     * linkNodeOuterBonds keeps each bond index plus one per half, so a stored 0 reads back as -1.
     */
    static final int LINKNODE_MINREP_MASK = 0xffff;
    static final int LINKNODE_MAXREP_OFF = 16;
    static final int LINKNODE_MAXREP_MASK = (~((1 << 16) - 1));
    static final int LINKNODE_OUTERBOND_1_MASK = 0xffff;
    static final int LINKNODE_OUTERBOND_2_OFF = 16;
    static final int LINKNODE_OUTERBOND_2_MASK = (~((1 << 16) - 1));

    static final int EXTRARGB_MASK = -1;
    static final int EXTRARGB_OFF = 32;

    /**
     * Negative sentinels; merge copies electronProp only when it equals UNDEFINED.
     */
    public static final int LP_NOT_SET = -1;
    public static final int RD_NOT_SET = -2;
    public static final int UNDEFINED = -3;
    public static final int RD_INCREASE = -4;
    public static final int MAX_LP_COUNT = 4;

    Sgroup attachParentSgroup = null;
    short valence1 = 0;
    int order = 0;
    Map<String, Object> qprops = null;
    String querystr = null;
    String aliasstr = null;
    String extrastr = null;
    long extrargbs = 0;
    private int[] list = null;
    private int flags = 0;
    private short rgroupId = 0;
    private int countFlags = CHARGE0;
    private int repetitionBits = 0;
    private int linkNodeOuterBonds = 0;
    private int electronProp = 0;
    private Map<String, Object> temporaryObjects = null;
    /**
     * Being transient, the descriptors are not serialized and are null in a deserialized object.
     */
    private transient BicycloStereoDescriptor[] bicycloStereoDescriptors;

    Object getQProp(String key) {
        Map<String, Object> p = qprops;
        return (p != null) ? p.get(key) : null;
    }

    /**
     * Values under the key are cast to Integer; a missing map or key yields Q_NONE (-1).
     */
    int getQPropAsInt(String key) {
        Map<String, Object> p = qprops;
        Integer v = (p != null) ? (Integer)p.get(key) : null;
        return v != null ? v.intValue() : Q_NONE;
    }

    /**
     * Returns a copy so callers cannot change the stored array; an empty array reads back as null,
     * the same as no list.
     */
    int[] getList() {
        if ((list != null) && (list.length != 0)) {
            int[] l = new int[list.length];
            for (int i = 0; i < list.length; ++i) {
                l[i] = list[i];
            }
            return l;
        }
        return null;
    }

    /**
     * Copies only the first count entries, so count must not exceed list.length; a null list or a
     * count of 0 or less clears the list.
     */
    void setList(int[] list, int count) {
        if ((list != null) && (count > 0)) {
            this.list = new int[count];
            for (int i = 0; i < count; ++i) {
                this.list[i] = list[i];
            }
        }
        else {
            this.list = null;
        }
    }

    void setList(int[] list) {
        if (list != null) {
            setList(list, list.length);
        }
        else {
            this.list = null;
        }
    }

    /**
     * A null value removes the key, and an emptied map is dropped to null, so qprops is null
     * exactly when there are no query properties left; the map is created lazily on the first
     * non-null put.
     */
    void setQProp(String key, Object val) {
        Map<String, Object> p = qprops;
        if (val == null) {
            if (p != null) {
                p.remove(key);
                if (p.isEmpty()) {
                    p = qprops = null;
                }
            }
        }
        else {
            qprops = p = (p != null ? p : new LinkedHashMap<String, Object>());
            p.put(key, val);
        }
    }

    boolean isQuery() {
        return hasKnownQueryProps() || (querystr != null);
    }

    /**
     * Only single-character keys found in the given letter set, or the key "rb", count as known
     * query props; any other key is ignored here.
     */
    boolean hasKnownQueryProps() {
        if (qprops == null) {
            return false;
        }
        for (Iterator<String> it = qprops.keySet().iterator(); it.hasNext();) {
            String s = it.next();
            if (s.length() == 1) {
                char c = s.charAt(0);
                if ("HXRrasuhDc".indexOf(c) >= 0) {
                    return true;
                }
            }
            else if ("rb".equals(s)) {
                return true;
            }
        }
        return false;
    }

    int getRgroup() {
        return (int)rgroupId & RGROUP_MASK;
    }

    void setRgroup(int r) {
        // The value is narrowed to a short; values 0..32767 round-trip through getRgroup
        // unchanged.
        rgroupId = (short)r;
    }

    int getAttach() {
        return (flags & ATTACH_MASK) >> ATTACH_OFF;
    }

    void setAttach(int attach) {
        // Only the low two bits of attach survive the mask, e.g. attach 5 is stored and read back
        // as 1.
        flags = flags & (~ATTACH_MASK) | (attach << ATTACH_OFF) & ATTACH_MASK;
    }

    int getReactionStereo() {
        return (flags & RXNSTEREO_MASK) >> RXNSTEREO_OFF;
    }

    void setReactionStereo(int r) {
        // Shifted into bits 2-3; r = 3 sets flags bits 0xc, and bits of r above 3 are dropped.
        flags = flags & (~RXNSTEREO_MASK) | (r << RXNSTEREO_OFF) & RXNSTEREO_MASK;
    }


    public int getStereoGroupType() {
        return (flags & STGRP_TYPE_MASK) >> STGRP_TYPE_OFF;
    }

    public void setStereoGroupType(int t) {
        final int f0 = flags & (~STGRP_TYPE_MASK);
        flags = f0 | (t << STGRP_TYPE_OFF) & STGRP_TYPE_MASK;
    }

    public int getStereoGroupNumber() {
        // The field holds number minus one, so the default of 0 reads as group 1.
        return ((countFlags & STGRP_NUMBER_MASK) >> STGRP_NUMBER_OFF) + 1;
    }

    public void setStereoGroupNumber(int n) {
        // Numbers below 1 are rejected because they cannot be encoded as number minus one in the
        // unsigned field.
        if (n < 1) {
            throw new IllegalArgumentException("Invalid stereochemical group number "+n);
        }
        final int f0 = countFlags & (~STGRP_NUMBER_MASK);
        countFlags = f0 | ((n - 1) << STGRP_NUMBER_OFF) & STGRP_NUMBER_MASK;
    }

    boolean isSpecIsotopeSymbolPreferred() {
        return (flags & ISOTOPE_SPEC_SYM_FLAG) != 0;
    }

    void setSpecIsotopeSymbolPreferred(boolean v) {
        if (v) {
            flags |= ISOTOPE_SPEC_SYM_FLAG;
        }
        else {
            flags &= ~ISOTOPE_SPEC_SYM_FLAG;
        }
    }

    int getCharge() {
        // Example: stored bits 126 give 126 - 128 = -2.
        return ((countFlags & CHARGE_MASK) >> CHARGE_OFF) - CHARGE0;
    }

    void setCharge(int c) {
        // Example: c = -2 becomes 126 in bits 0-7; the mask keeps a value outside -128..127 from
        // spilling into the H count bits.
        countFlags = countFlags & (~CHARGE_MASK) | ((c + CHARGE0) << CHARGE_OFF) & CHARGE_MASK;
    }

    int getImplicitHcount() {
        // Counts range 0..255 since the field is eight bits wide.
        return (countFlags & HCOUNT_MASK) >> HCOUNT_OFF;
    }

    /**
     * Besides storing the count, clears any "H" query property; setNonQueryImplicitHcount stores
     * the count alone.
     */
    void setImplicitHcount(int h) {
        setNonQueryImplicitHcount(h);
        setQProp("H", null);
    }

    void setNonQueryImplicitHcount(int h) {
        countFlags = countFlags & (~HCOUNT_MASK) | (h << HCOUNT_OFF) & HCOUNT_MASK;
    }

    int getMinRepetitions() {
        // A zero field means one repetition, so a fresh object has min 1 and max 1.
        return (repetitionBits & LINKNODE_MINREP_MASK) + 1;
    }

    /**
     * Sets the minimal required repetitions of the fragment. Also updates the maximal repetitions with a greater number
     *
     * @param r the minimal number of required repetitions
     * @throws IllegalArgumentException if r is less than 1 or greater than 65536
     */
    void setMinRepetitions(int r) throws IllegalArgumentException {
        if (r < 1 || r > 65536) {
            throw new IllegalArgumentException("illegal link node minimum repetition value " + r);
        }
        // Replaces only the low half; r = 65536 stores 0xffff, the largest value that fits.
        repetitionBits = (repetitionBits & ~LINKNODE_MINREP_MASK) | (r - 1);
        // Keeps max at least min by raising max when needed.
        if (getMaxRepetitions() < r) {
            setMaxRepetitions(r);
        }
    }

    int getMaxRepetitions() {
        // Uses >>> because max 65536 is stored as 0xffff0000, which sets the sign bit; the
        // unsigned shift gives 65535, plus one is 65536.
        return ((repetitionBits & LINKNODE_MAXREP_MASK) >>> LINKNODE_MAXREP_OFF) + 1;
    }

    /**
     * Sets the maximal possible repetitions of the fragment. Also updates the minimal repetitions with a lower number
     *
     * @param r the maximal number of possible repetitions
     * @throws IllegalArgumentException if r is less than 1 or greater than 65536
     */
    void setMaxRepetitions(int r) throws IllegalArgumentException {
        if (r < 1 || r > 65536) {
            throw new IllegalArgumentException("illegal link node maximum repetition value " + r);
        }
        // Keeps the minimum half and overwrites the maximum half.
        repetitionBits = (repetitionBits & LINKNODE_MINREP_MASK) | ((r - 1) << LINKNODE_MAXREP_OFF);
        // The mutual call ends here: after setMinRepetitions(r) the minimum equals r, so
        // setMinRepetitions does not call back again.
        if (getMinRepetitions() > r) {
            setMinRepetitions(r);
        }
    }

    /**
     * which selects the low (0) or high (1) half; subtracting one turns the stored 0 into -1.
     */
    int getLinkNodeOuterBondIdx(int which) {
        int idx;
        if (which == 0) {
            idx = linkNodeOuterBonds & LINKNODE_OUTERBOND_1_MASK;
        }
        else if (which == 1) {
            idx = (linkNodeOuterBonds & LINKNODE_OUTERBOND_2_MASK) >>> LINKNODE_OUTERBOND_2_OFF;
        }
        else {
            throw new IllegalArgumentException("illegal link node outer bond index " + which);
        }
        return idx - 1;
    }

    void setLinkNodeOuterBondIdx(int idx, int bondIdx) {
        // Allowed indices are -1..0xfffe so that index plus one fits in 16 bits.
        if (bondIdx < -1 || bondIdx > 0xfffe) {
            throw new IllegalArgumentException("illegal link node outer bond " + bondIdx);
        }
        int firstBond;
        int secondBond;
        if (idx == 0) {
            firstBond = bondIdx + 1;
            // Keeps the stored second bond while replacing the first.
            secondBond = linkNodeOuterBonds & (~LINKNODE_OUTERBOND_1_MASK);
        }
        else if (idx == 1) {
            firstBond = linkNodeOuterBonds & LINKNODE_OUTERBOND_1_MASK;
            secondBond = (bondIdx + 1) << LINKNODE_OUTERBOND_2_OFF;
        }
        else {
            throw new IllegalArgumentException("illegal link node outer bond index " + idx);
        }
        linkNodeOuterBonds = firstBond | secondBond;
    }

    /*  -- EQ AND COPY SECTION --  */

    public boolean equals(Object o) {
        // valence1, attachParentSgroup, temporary objects and bicyclo descriptors take no part in
        // equality.
        if (!(o instanceof ExtraAtomProperties)) {
            return false;
        }
        ExtraAtomProperties p = (ExtraAtomProperties)o;
        return compareObjects(qprops, p.qprops) && compareObjects(querystr, p.querystr) &&
                compareObjects(aliasstr, p.aliasstr) && compareObjects(extrastr, p.extrastr) &&
                compareObjects(list, p.list) && (extrargbs == p.extrargbs) &&
                (flags == p.flags) &&
                (rgroupId == p.rgroupId) &&
                (countFlags == p.countFlags) &&
                repetitionBits == p.repetitionBits &&
                linkNodeOuterBonds == p.linkNodeOuterBonds &&
                (electronProp == p.electronProp) &&
                (order == p.order);
    }

    public int hashCode() {
        // Uses only fields that equals compares, so equal objects always get equal hash codes.
        return flags + countFlags;
    }

    /**
     * Two nulls are equal and one null is not; maps are compared entry by entry and int arrays
     * element by element, anything else by its own equals.
     */
    private static boolean compareObjects(Object a, Object b) {
        if (a == null && b == null) {
            return true;
        }
        else if (a != null && b != null) {
            if (a instanceof Map) {
                if (!(b instanceof Map)) {
                    return false;
                }
                Map ha = (Map)a;
                Map hb = (Map)b;
                if (ha.size() != hb.size()) {
                    return false;
                }
                for (Iterator it = ha.keySet().iterator(); it.hasNext();) {
                    Object key = it.next();
                    Object val = ha.get(key);
                    Object val2 = hb.get(key);
                    if (!val.equals(val2)) {
                        return false;
                    }
                }
                return true;
            }
            else if (a instanceof int[]) {
                if (!(b instanceof int[])) {
                    return false;
                }
                int[] x = (int[])a;
                int[] y = (int[])b;
                if (x.length != y.length) {
                    return false;
                }
                for (int i = 0; i < x.length; ++i) {
                    if (x[i] != y[i]) {
                        return false;
                    }
                }
                return true;
            }
            return a.equals(b);
        }
        return false;
    }

    /**
     * The query map is copied into a new LinkedHashMap and the list through getList;
     * attachParentSgroup, temporary objects and bicyclo descriptors are left at their defaults in
     * the copy.
     */
    public Object clone() {
        ExtraAtomProperties p = new ExtraAtomProperties();
        p.valence1 = valence1;
        p.qprops = (qprops != null) ? new LinkedHashMap<String, Object>(qprops) : null;
        p.list = getList();
        p.querystr = querystr;
        p.aliasstr = aliasstr;
        p.extrastr = extrastr;
        p.extrargbs = extrargbs;
        p.countFlags = countFlags;
        p.flags = flags;
        p.rgroupId = rgroupId;
        p.repetitionBits = repetitionBits;
        p.linkNodeOuterBonds = linkNodeOuterBonds;
        p.electronProp = electronProp;
        p.order = order;
        return p;
    }

    /**
     * Merges data from other onto properties that have no value in this.
     *
     * @param other the properties containing the values
     */
    public void merge(ExtraAtomProperties other) {
        if (other == null) {
            return;
        }
        // Throughout merge a value counts as unset when it is 0 or null, so a 0 held on purpose
        // here is also replaced by other's value.
        if (valence1 == 0) {
            valence1 = other.valence1;
        }
        if (list == null) {
            list = other.getList();
        }
        if (querystr == null) {
            querystr = other.querystr;
        }
        if (aliasstr == null) {
            aliasstr = other.aliasstr;
        }
        if (extrastr == null) {
            extrastr = other.extrastr;
        }
        if (extrargbs == 0) {
            extrargbs = other.extrargbs;
        }
        if (getCharge() == 0) {
            setCharge(other.getCharge());
        }
        // The H count is filled only when it is 0 and no "H" query property marks it as a query
        // value.
        if (getImplicitHcount() == 0 && (qprops == null || !qprops.containsKey("H"))) {
            setImplicitHcount(other.getImplicitHcount());
        }
        // This check uses this object's own stereo group type, because the type is merged only
        // later, at the type step below.
        if (getStereoGroupType() <= 1) {
            setStereoGroupNumber(other.getStereoGroupNumber());
        }
        if (getRgroup() == 0) {
            setRgroup(other.getRgroup());
        }
        if (getAttach() == 0) {
            setAttach(other.getAttach());
        }
        if (getReactionStereo() == 0) {
            setReactionStereo(other.getReactionStereo());
        }
        if (getStereoGroupType() == 0) {
            setStereoGroupType(other.getStereoGroupType());
        }
        // Link node outer bonds travel with the repetition bits, so both come from the same
        // object.
        if (repetitionBits == 0) {
            repetitionBits = other.repetitionBits;
            linkNodeOuterBonds = other.linkNodeOuterBonds;
        }
        if (electronProp == UNDEFINED) {
            electronProp = other.electronProp;
        }
        if (order == 0) {
            order = other.order;
        }
        // Query properties become the union of both maps, and a key already present here keeps its
        // value.
        if (other.qprops != null) {
            if (qprops == null) {
                qprops = new LinkedHashMap<String, Object>(other.qprops);
            }
            else {
                for (String propName : other.qprops.keySet()) {
                    if (!qprops.containsKey(propName)) {
                        setQProp(propName, other.getQProp(propName));
                    }
                }
            }
        }
        // Ends with qprops as a new LinkedHashMap holding the merged entries, or null if neither
        // side had any.
        qprops = (qprops != null) ? new LinkedHashMap<String, Object>(qprops) : null;
    }


    public int getElectronProp() {
        return electronProp;
    }

    public void setElectronProp(int eProp) {
        electronProp = eProp;
    }

    /**
     * Follows the same rules as setQProp: null removes the key, an emptied map becomes null, and
     * the map is created on the first put.
     */
    public void storeTemporaryObject(String key, Object val) {
        Map<String, Object> map = temporaryObjects;
        if (val == null) {
            if (map != null) {
                map.remove(key);
                if (map.isEmpty()) {
                    temporaryObjects = null;
                }
            }
        }
        else {
            if (map == null) {
                temporaryObjects = map = new LinkedHashMap<String, Object>();
            }
            map.put(key, val);
        }
    }

    public Object getTemporaryObject(String key) {
        return temporaryObjects != null ? temporaryObjects.get(key) : null;
    }

    public BicycloStereoDescriptor[] getBicycloStereo() {
        return this.bicycloStereoDescriptors;
    }

    public void setBicycloStereo(BicycloStereoDescriptor[] descriptors) {
        this.bicycloStereoDescriptors = descriptors;
    }

    /**
     * Merges the extra properties of two atoms. The first atom is copied onto the second one, then the
     * second atom's previous extra properties fill in the values that are not set by the first one.
     *
     * @param atom1 atom to copy as source of merging
     * @param atom2 atom to copy as target of merging
     */
    public static void mergeProperties(MolAtom atom1, MolAtom atom2) {
        // The target's extras are saved before atom2.set(atom1); only if that call leaves atom2
        // with a different extras object are the saved values merged in, into a new empty object
        // when atom2 ended with none.
        ExtraAtomProperties oldExtraProperties = atom2.extraProperties;
        atom2.set(atom1);
        if (atom2.extraProperties != oldExtraProperties) {
            if (atom2.extraProperties == null) {
                atom2.extraProperties = new ExtraAtomProperties();
            }
            atom2.extraProperties.merge(oldExtraProperties);
        }
    }
}
