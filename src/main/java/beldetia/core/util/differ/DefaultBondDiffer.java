/*
 * Compares two bonds category by category and returns a readable message for the first difference
 * found, or null when every checked category matches. diff runs a fixed sequence of checks: type,
 * stereo1 flags, stereo2 cis/trans, stereo query flags, topology, reacting center, hashed, bold,
 * query string, dynamic type and then the property set. It stops at the first non-null message, so
 * only one difference is ever reported. Each category can be switched off through its ignore
 * setter, which sets a per-instance flag read on every later diff call. equals is simply diff
 * returning null, and message text comes from DifferUtils.getAttributeDifferenceString.
 */
package beldetia.core.util.differ;

import beldetia.struc.MolBond;
import beldetia.struc.QueryBond;

import static beldetia.core.util.differ.DifferUtils.getAttributeDifferenceString;

public class DefaultBondDiffer implements BondDiffer {

    /**
     * Skip flags start false, so a fresh differ checks every category; each flag changes only
     * through its matching ignore method and stays set for all later calls on this instance.
     */
    private boolean ignoreDynamicType = false;
    private boolean ignoreStereoQueryProperties = false;
    private boolean ignoreTopologyProperties = false;
    private boolean ignoreReactingCenterProperties = false;
    private boolean ignoreBoldProperty = false;
    private boolean ignoreHashedProperty = false;
    private boolean ignoreQueryStringProperties = false;
    private boolean ignoreStereo2Properties = false;
    private boolean ignoreStereo1Properties = false;
    private boolean ignoreType = false;
    private boolean ignoreProperties = false;

    @Override
    public String diff(MolBond bond1, MolBond bond2) {
        // Two nulls count as equal, and exactly one null yields a "null" versus "not null"
        // message; the checks below are reached only with both bonds present, so they can
        // dereference both freely.
        if (bond1 == null && bond2 == null) {
            return null;
        } else if (bond1 == null || bond2 == null) {
            return bond1 == null ?
                getAttributeDifferenceString("bond", "null", "not null"):
                getAttributeDifferenceString("bond", "not null", "null");
        }
        // Order matters here: the first differing category ends the comparison, so a pair of bonds
        // differing in both type and stereo flags reports only the type, and reordering these
        // blocks changes which message callers see.
        if (!ignoreType) {
            String difference = compareType(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreStereo1Properties) {
            String difference = compareStereo1(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreStereo2Properties) {
            String difference = compareStereo2(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreStereoQueryProperties) {
            String difference = compareStereoQueryProperties(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreTopologyProperties) {
            String difference = compareTopologyProperties(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreReactingCenterProperties) {
            String difference = compareReactingCenterProperties(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreHashedProperty) {
            String difference = compareHashedProperty(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreBoldProperty) {
            String difference = compareBoldProperty(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreQueryStringProperties) {
            String difference = compareQueryString(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreDynamicType) {
            String difference = compareDynamicType(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreProperties) {
            String difference = compareProperties(bond1, bond2);
            if (difference != null) {
                return difference;
            }
        }
        return null;
    }

    @Override
    public boolean equals(MolBond bond1, MolBond bond2) {
        // Any enabled category that differs makes this false; a category switched off through its
        // ignore method never does.
        return diff(bond1, bond2) == null;
    }

    protected String compareDynamicType(MolBond bond1, MolBond bond2) {
        // Only QueryBond membership is tested, so two different non-query bond classes pass this
        // check; on a mismatch the message shows both full runtime class names.
        if (
            (bond1 instanceof QueryBond && !(bond2 instanceof QueryBond)) ||
            (!(bond1 instanceof QueryBond) && bond2 instanceof QueryBond)
        ) {
            return getAttributeDifferenceString("bond dynamic type", bond1.getClass().getName(), bond2.getClass().getName());
        }
        return null;
    }

    public void ignoreDynamicType(boolean ignore) {
        ignoreDynamicType = ignore;
    }

    protected String compareStereoQueryProperties(MolBond bond1, MolBond bond2) {
        // The bits 0x100 and 0x200 are tested separately, so the message reports whichever differs
        // first as a masked value: 256 or 0 for the first bit, 512 or 0 for the second.
        if ((bond1.getFlags() & 0x100) != (bond2.getFlags() & 0x100)) {
            return getAttributeDifferenceString("bond stereo query property", bond1.getFlags() & 0x100, bond2.getFlags() & 0x100);
        }
        if ((bond1.getFlags() & 0x200) != (bond2.getFlags() & 0x200)) {
            return getAttributeDifferenceString("bond stereo query property", bond1.getFlags() & 0x200, bond2.getFlags() & 0x200);
        }
        return null;
    }

    public void ignoreStereoQueryProperties(boolean ignore) {
        ignoreStereoQueryProperties = ignore;
    }

    protected String compareTopologyProperties(MolBond bond1, MolBond bond2) {
        if ((bond1.getFlags() & 0xc00) != (bond2.getFlags() & 0xc00)) {
            return getAttributeDifferenceString("bond topology property", bond1.getFlags() & 0xc00, bond2.getFlags() & 0xc00);
        }
        return null;
    }

    public void ignoreTopologyProperties(boolean ignore) {
        ignoreTopologyProperties = ignore;
    }


    protected String compareReactingCenterProperties(MolBond bond1, MolBond bond2) {
        // All bits under 0xf000 are compared together and reported as one masked number; for
        // example, flags 0x1000 and 0x3000 give "Different bond reacting center property: +4096,
        // -12288" on a single line, since both texts are at most ten characters.
        if ((bond1.getFlags() & 0xf000) != (bond2.getFlags() & 0xf000)) {
            return getAttributeDifferenceString("bond reacting center property", bond1.getFlags() & 0xf000, bond2.getFlags() & 0xf000);
        }
        return null;
    }

    public void ignoreReactingCenterProperties(boolean ignore) {
        ignoreReactingCenterProperties = ignore;
    }

    protected String compareBoldProperty(MolBond bond1, MolBond bond2) {
        if ((bond1.getFlags() & 0x40000000) != (bond2.getFlags() & 0x40000000)) {
            return getAttributeDifferenceString("bond bold property", bond1.getFlags() & 0x40000000, bond2.getFlags() & 0x40000000);
        }
        return null;
    }

    public void ignoreBoldProperty(boolean ignore) {
        ignoreBoldProperty = ignore;
    }

    protected String compareHashedProperty(MolBond bond1, MolBond bond2) {
        // Runs before the bold check in diff, so a pair of bonds differing in both bits reports
        // only this one.
        if ((bond1.getFlags() & 0x80000000) != (bond2.getFlags() & 0x80000000)) {
            return getAttributeDifferenceString("bond hashed property", bond1.getFlags() & 0x80000000, bond2.getFlags() & 0x80000000);
        }
        return null;
    }

    public void ignoreHashedProperty(boolean ignore) {
        ignoreHashedProperty = ignore;
    }

    protected String compareQueryString(MolBond bond1, MolBond bond2) {
        // Both absent counts as equal, and one absent is reported with the text null through
        // String.valueOf in the message helper; otherwise plain String.equals decides, so case and
        // whitespace count.
        if (bond1.getQuerystr() == null && bond2.getQuerystr() == null) {
            return null;
        } else if (bond1.getQuerystr() == null || bond2.getQuerystr() == null) {
            return getAttributeDifferenceString("bond query string", bond1.getQuerystr(), bond2.getQuerystr());
        }
        if (!bond1.getQuerystr().equals(bond2.getQuerystr())) {
            return getAttributeDifferenceString("bond query string", bond1.getQuerystr(), bond2.getQuerystr());
        }
        return null;
    }

    public void ignoreQueryStringProperties(boolean ignore) {
        ignoreQueryStringProperties = ignore;
    }

    protected String compareStereo2(MolBond bond1, MolBond bond2) {
        // The decision uses bond1's type alone. When compareType has already run and passed, bond2
        // has the same type. With ignoreType set, however, this branch follows bond1 only.
        if (
            bond1.getType() == 2 ||
            bond1.getType() == 4 ||
            bond1.getType() == 7
        ) {
            // The stored bits under 0xc0 are compared first; calcStereo2 is called on both bonds
            // only when those bits agree, so the computed value is checked only for pairs whose
            // stored bits already match.
            if ((bond1.getFlags() & 0xc0) != (bond2.getFlags() & 0xc0)) {
                return getAttributeDifferenceString("bond CIS|TRANS flags", bond1.getFlags() & 0xc0, bond2.getFlags() & 0xc0);
            } else if (bond1.calcStereo2() != bond2.calcStereo2()) {
                return getAttributeDifferenceString("bond calculated CIS|TRANS information", bond1.calcStereo2(), bond2.calcStereo2());
            }
        }
        return null;
    }

    public void ignoreStereo2Properties(boolean ignore) {
        ignoreStereo2Properties = ignore;
    }

    protected String compareStereo1(MolBond bond1, MolBond bond2) {
        // Flags 0x130 and 0x110 mask to 0x30 and 0x10, giving "Different bond UP|DOWN information:
        // +48, -16"; bits outside 0x30, such as 0x100, are left to the other checks.
        if ((bond1.getFlags() & 0x30) != (bond2.getFlags() & 0x30)) {
            return getAttributeDifferenceString("bond UP|DOWN information", bond1.getFlags() & 0x30, bond2.getFlags() & 0x30);
        }
        return null;
    }

    public void ignoreStereo1Properties(boolean ignore) {
        ignoreStereo1Properties = ignore;
    }

    protected String compareType(MolBond bond1, MolBond bond2) {
        if (bond1.getType() != bond2.getType()) {
            return getAttributeDifferenceString("bond type", bond1.getType(), bond2.getType());
        }
        return null;
    }

    public void ignoreType(boolean ignore) {
        ignoreType = ignore;
    }

    protected String compareProperties(MolBond bond1, MolBond bond2) {
        // Relies on the property sets' own equals. On a mismatch both whole sets are printed
        // through toString, and any set text longer than ten characters switches the helper to its
        // multi-line layout.
        if (!bond1.propertySet().equals(bond2.propertySet())) {
            return getAttributeDifferenceString("properties", bond1.propertySet().toString(), bond2.propertySet().toString());
        }
        return null;
    }

    public void ignoreProperties(boolean ignore) {
        ignoreProperties = ignore;
    }

}
