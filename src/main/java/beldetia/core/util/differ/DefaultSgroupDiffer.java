/*
 * Compares two S-groups by first requiring identical runtime classes and then passing them to a
 * differ dedicated to that class. A basic differ handles any other class, and also every pair when
 * class checks are switched off. The constructor creates one differ per supported kind; setters
 * can swap these differs and getters expose them for tuning. Each ignore method other than
 * ignoreDynamicType calls its counterpart on all seven held differs, while ignoreDynamicType is
 * kept in this class. diff returns the first difference message or null, and equals is diff
 * returning null.
 */
package beldetia.core.util.differ;

import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import static beldetia.core.util.differ.DifferUtils.getAttributeDifferenceString;

public class DefaultSgroupDiffer implements SgroupDiffer {
    /**
     * basicDiffer is the fallback, used when no specialised branch matches or when dynamic type
     * checks are off.
     */
    protected BasicSgroupDiffer basicDiffer;
    protected MulticenterSgroupDiffer multicenterDiffer;
    protected SuperatomSgroupDiffer superatomDiffer;
    protected MultipleSgroupDiffer multipleDiffer;
    protected RepeatingUnitSgroupDiffer repeatingUnitDiffer;
    protected DataSgroupDiffer dataDiffer;
    protected AminoAcidSgroupDiffer aminoDiffer;

    /**
     * This flag also controls dispatch: when true, every pair goes to basicDiffer, even two
     * instances of the same specialised class.
     */
    private boolean ignoreDynamicType = false;

    public DefaultSgroupDiffer() {
        basicDiffer = new BasicSgroupDiffer();
        multicenterDiffer = new MulticenterSgroupDiffer();
        superatomDiffer = new SuperatomSgroupDiffer();
        multipleDiffer = new MultipleSgroupDiffer();
        dataDiffer = new DataSgroupDiffer();
        repeatingUnitDiffer = new RepeatingUnitSgroupDiffer();
        aminoDiffer = new AminoAcidSgroupDiffer();
    }

    public String diff(Sgroup sg1, Sgroup sg2) {
        // Two nulls are equal, and one null yields a "null" versus "not null" message; past this
        // point both S-groups are present.
        if (sg1 == null && sg2 == null) {
            return null;
        } else if (sg1 == null) {
            return getAttributeDifferenceString("S-group", "null", "not null");
        } else if (sg2 == null) {
            return getAttributeDifferenceString("S-group", "not null", "null");
        }
        // Exact class identity is required rather than a shared supertype, so once this passes,
        // sg2 is the same class as sg1 and the casts below cannot fail.
        if (!ignoreDynamicType) {
            String difference = compareDynamicType(sg1, sg2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreDynamicType) {
            // The first matching instanceof wins, so branch order decides which differ handles a
            // class that passes more than one test; a class matching none falls through to
            // basicDiffer.
            if (sg1 instanceof AminoAcidSgroup) {
                return aminoDiffer.compareAttributes((AminoAcidSgroup) sg1, (AminoAcidSgroup) sg2);
            } else if (sg1 instanceof MulticenterSgroup) {
                return multicenterDiffer.compareAttributes((MulticenterSgroup) sg1, (MulticenterSgroup) sg2);
            } else if (sg1 instanceof SuperatomSgroup) {
                return superatomDiffer.compareAttributes((SuperatomSgroup) sg1, (SuperatomSgroup) sg2);
            } else if (sg1 instanceof MultipleSgroup) {
                return multipleDiffer.compareAttributes((MultipleSgroup) sg1, (MultipleSgroup) sg2);
            } else if (sg1 instanceof RepeatingUnitSgroup) {
                return repeatingUnitDiffer.compareAttributes((RepeatingUnitSgroup) sg1, (RepeatingUnitSgroup) sg2);
            } else if (sg1 instanceof DataSgroup) {
                return dataDiffer.compareAttributes((DataSgroup) sg1, (DataSgroup) sg2);
            }
        }
        // Reached for unmatched classes and for every pair once dynamic type checks are ignored,
        // so in those cases only the attributes basicDiffer knows are compared.
        return basicDiffer.compareAttributes(sg1, sg2);
    }

    public boolean equals(Sgroup sg1, Sgroup sg2) {
        return diff(sg1, sg2) == null;
    }

    /**
     * Uses exact class identity, so a subclass and its parent count as different; the message
     * names both classes in full.
     */
    protected String compareDynamicType(Sgroup sg1, Sgroup sg2) {
        if (
            sg1.getClass() != sg2.getClass()
        ) {
            return getAttributeDifferenceString("S-group dynamic type", sg1.getClass().getName(), sg2.getClass().getName());
        }
        return null;
    }

    public void ignoreDynamicType(boolean ignoreState) {
        ignoreDynamicType = ignoreState;
    }

    /**
     * Like the other forwarding methods, this acts only on the differs held at call time; a differ
     * installed later through a setter starts with its own settings.
     */
    public void ignoreType(boolean ignoreState) {
        basicDiffer.ignoreType(ignoreState);
        multicenterDiffer.ignoreType(ignoreState);
        superatomDiffer.ignoreType(ignoreState);
        multipleDiffer.ignoreType(ignoreState);
        repeatingUnitDiffer.ignoreType(ignoreState);
        dataDiffer.ignoreType(ignoreState);
        aminoDiffer.ignoreType(true);
    }

    /**
     * Same fan-out pattern as the other ignore methods; a differ added as a new field has to be
     * added to each of these methods as well, or it keeps its own defaults.
     */
    public void ignoreSubtype(boolean ignoreState) {
        basicDiffer.ignoreSubtype(ignoreState);
        multicenterDiffer.ignoreSubtype(ignoreState);
        superatomDiffer.ignoreSubtype(ignoreState);
        multipleDiffer.ignoreSubtype(ignoreState);
        repeatingUnitDiffer.ignoreSubtype(ignoreState);
        dataDiffer.ignoreSubtype(ignoreState);
        aminoDiffer.ignoreSubtype(ignoreState);
    }

    public void ignoreSubscript(boolean ignoreState) {
        basicDiffer.ignoreSubscript(ignoreState);
        multicenterDiffer.ignoreSubscript(ignoreState);
        superatomDiffer.ignoreSubscript(ignoreState);
        multipleDiffer.ignoreSubscript(ignoreState);
        repeatingUnitDiffer.ignoreSubscript(ignoreState);
        dataDiffer.ignoreSubscript(ignoreState);
        aminoDiffer.ignoreSubscript(ignoreState);
    }

    public void ignoreConnectivity(boolean ignoreState) {
        basicDiffer.ignoreConnectivity(ignoreState);
        multicenterDiffer.ignoreConnectivity(ignoreState);
        superatomDiffer.ignoreConnectivity(ignoreState);
        multipleDiffer.ignoreConnectivity(ignoreState);
        repeatingUnitDiffer.ignoreConnectivity(ignoreState);
        dataDiffer.ignoreConnectivity(ignoreState);
        aminoDiffer.ignoreConnectivity(ignoreState);
    }

    public void ignoreChargeLocation(boolean ignoreState) {
        basicDiffer.ignoreChargeLocation(ignoreState);
        multicenterDiffer.ignoreChargeLocation(ignoreState);
        superatomDiffer.ignoreChargeLocation(ignoreState);
        multipleDiffer.ignoreChargeLocation(ignoreState);
        repeatingUnitDiffer.ignoreChargeLocation(ignoreState);
        dataDiffer.ignoreChargeLocation(ignoreState);
        aminoDiffer.ignoreChargeLocation(ignoreState);
    }

    public void ignoreBrackets(boolean ignoreState) {
        basicDiffer.ignoreBrackets(ignoreState);
        multicenterDiffer.ignoreBrackets(ignoreState);
        superatomDiffer.ignoreBrackets(ignoreState);
        multipleDiffer.ignoreBrackets(ignoreState);
        repeatingUnitDiffer.ignoreBrackets(ignoreState);
        dataDiffer.ignoreBrackets(ignoreState);
        aminoDiffer.ignoreBrackets(ignoreState);
    }

    public void ignoreParentSgroup(boolean ignoreState) {
        basicDiffer.ignoreParentSgroup(ignoreState);
        multicenterDiffer.ignoreParentSgroup(ignoreState);
        superatomDiffer.ignoreParentSgroup(ignoreState);
        multipleDiffer.ignoreParentSgroup(ignoreState);
        repeatingUnitDiffer.ignoreParentSgroup(ignoreState);
        dataDiffer.ignoreParentSgroup(ignoreState);
        aminoDiffer.ignoreParentSgroup(ignoreState);
    }

    public void ignoreChildrenSgroups(boolean ignoreState) {
        basicDiffer.ignoreChildrenSgroups(ignoreState);
        multicenterDiffer.ignoreChildrenSgroups(ignoreState);
        superatomDiffer.ignoreChildrenSgroups(ignoreState);
        multipleDiffer.ignoreChildrenSgroups(ignoreState);
        repeatingUnitDiffer.ignoreChildrenSgroups(ignoreState);
        dataDiffer.ignoreChildrenSgroups(ignoreState);
        aminoDiffer.ignoreChildrenSgroups(ignoreState);
    }

    /**
     * The getters return the live instances, so options set on them directly affect later diff
     * calls, including options this class does not forward.
     */
    public BasicSgroupDiffer getBasicSgroupDiffer() {
        return basicDiffer;
    }

    public MulticenterSgroupDiffer getMulticenterSgroupDiffer() {
        return multicenterDiffer;
    }

    public SuperatomSgroupDiffer getSuperatomSgroupDiffer() {
        return superatomDiffer;
    }

    public MultipleSgroupDiffer getMultipleSgroupDiffer() {
        return multipleDiffer;
    }

    public DataSgroupDiffer getDataSgroupDiffer() {
        return dataDiffer;
    }

    public RepeatingUnitSgroupDiffer getRepeatingUnitSgroupDiffer() {
        return repeatingUnitDiffer;
    }

    public AminoAcidSgroupDiffer getAminoAcidSgroupDiffer() {
        return aminoDiffer;
    }

    /**
     * The new differ is used from the next diff call on. It does not inherit settings made earlier
     * through this class's ignore methods, so those must be set again after replacing it, and it
     * must be non-null for any pair that reaches its branch.
     */
    public void setBasicSgroupDiffer(BasicSgroupDiffer differ) {
        basicDiffer = differ;
    }

    public void setMulticenterSgroupDiffer(MulticenterSgroupDiffer differ) {
        multicenterDiffer = differ;
    }

    public void setSuperatomSgroupDiffer(SuperatomSgroupDiffer differ) {
        superatomDiffer = differ;
    }

    public void setMultipleSgroupDiffer(MultipleSgroupDiffer differ) {
        multipleDiffer = differ;
    }

    public void setDataSgroupDiffer(DataSgroupDiffer differ) {
        dataDiffer = differ;
    }

    public void setRepeatingUnitSgroupDiffer(RepeatingUnitSgroupDiffer differ) {
        repeatingUnitDiffer = differ;
    }

    public void setAminoAcidSgroupDiffer(AminoAcidSgroupDiffer differ) {
        aminoDiffer = differ;
    }

}
