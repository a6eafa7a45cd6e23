/*
 * Finds hydrogen atoms that the Hydrogenize calculation selects under a chosen set of conditions
 * and reports them as EXPLICIT_H errors. Twelve boolean options, filled from a parameter map, by
 * setters or through the persisted aliases, are folded by setImplicitizeFlag into one bit mask
 * kept in implicitizeFlag. Each option-taking constructor and each setter rebuilds that mask,
 * while check1, equals and hashCode read only the mask. The mask must therefore be refreshed after
 * every option change before the options take effect.
 */
package beldetia.checkers;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.checkers.result.ExplicitHydrogenResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The help text's table lists the same twelve conditions that the search fields below switch on.
 */
@CheckerInfo(
        name="Explicit Hydrogen Checker",
        localMenuName="Explicit Hydrogen",
        description="Detects various explicit hydrogens",
        noErrorMessage="No explicit hydrogen found",
        oneErrorMessage="explicit hydrogen found",
        moreErrorMessage="explicit hydrogens found",
        actionStringToken="explicith",
    editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.ExplicitHydrogenCheckerEditor",
        helpText="Checker detects the following explicit hydrogens" +
                "<table>" +
                "<tr><td>&loz; Lonely</td><td>&loz; Charged</td><td>&loz; " +
                "Mapped</td></tr><tr><td>&loz; Isotopic</td><td>&loz; " +
                "Radical</td><td>&loz; Wedged</td></tr>" +
                "<tr><td>&loz; Hydrogen connected</td><td>&loz; " +
                "Polymer End Group</td><td>&loz; S-group</td></tr>" +
                "<tr><td>&loz; S-group End</td><td>&loz; " +
                "Valence Error</td><td>&loz; Bridgehead</td></tr>" +
                "</table>"
)

@PublicAPI
public class ExplicitHydrogenChecker extends AbstractStructureChecker {

    /**
     * These are the parameter-map keys read by the map constructor. Each one equals the
     * persistence alias of the matching search field, so one spelling serves both.
     */
    public final static String PROPERTY_KEY_LONELY = "lonely";
    public final static String PROPERTY_KEY_CHARGED = "charged";
    public final static String PROPERTY_KEY_MAPPED = "mapped";
    public final static String PROPERTY_KEY_ISOTOPIC = "isotopic";
    public final static String PROPERTY_KEY_RADICAL = "radical";
    public final static String PROPERTY_KEY_WEDGED = "wedged";
    public final static String PROPERTY_KEY_H_CONNECTED = "hconnected";
    public final static String PROPERTY_KEY_POLYMER_END_GROUP = "polymerendgroup";
    public final static String PROPERTY_KEY_SGROUP_END = "sgroupend";
    public final static String PROPERTY_KEY_SGROUP = "sgroup";
    public final static String PROPERTY_KEY_VALENCE_ERROR = "valenceerror";
    public static final String PROPERTY_KEY_BRIDGEHEAD = "bridgehead";
    /**
     * These are the property names fired by the setters. They differ from the map keys above, so
     * listeners must match on these search-prefixed names.
     */
    public static final String PROPERTY_KEY_SEARCH_CHARGED = "searchCharged";
    public static final String PROPERTY_KEY_SEARCH_ISOTOPIC = "searchIsotopic";
    public static final String PROPERTY_KEY_SEARCH_LONELY = "searchLonely";
    public static final String PROPERTY_KEY_SEARCH_MAPPED = "searchMapped";
    public static final String PROPERTY_KEY_SEARCH_RADICAL = "searchRadical";
    public static final String PROPERTY_KEY_SEARCH_WEDGED = "searchWedged";
    public static final String PROPERTY_KEY_SEARCH_H_CONNECTED = "searchHconnected";
    public static final String PROPERTY_KEY_SEARCH_POLYMER_END_GROUP
            = "searchPolymerendgroup";
    public static final String PROPERTY_KEY_SEARCH_SGROUP_END
            = "searchSgroupend";
    public static final String PROPERTY_KEY_SEARCH_SGROUP = "searchSgroup";
    public static final String PROPERTY_KEY_SEARCH_VALENCE_ERROR = "searchValenceerror";
    public static final String PROPERTY_KEY_SEARCH_BRIDGEHEAD = "searchBridgehead";

    /**
     * All options default to false, so a checker built with the no-arg constructor selects no
     * condition and its mask stays 0.
     */
    @Persistent(alias = "lonely")
    private boolean searchLonely = false;
    @Persistent(alias = "charged")
    private boolean searchCharged = false;
    @Persistent(alias = "mapped")
    private boolean searchMapped = false;
    @Persistent(alias = "isotopic")
    private boolean searchIsotopic = false;
    @Persistent(alias = "radical")
    private boolean searchRadical = false;
    @Persistent(alias = "wedged")
    private boolean searchWedged = false;
    @Persistent(alias = "hconnected")
    private boolean searchHConnected = false;
    @Persistent(alias = "polymerendgroup")
    private boolean searchPolymerEndGroup = false;
    @Persistent(alias = "sgroupend")
    private boolean searchSgroupEnd = false;
    @Persistent(alias = "sgroup")
    private boolean searchSgroup = false;
    @Persistent(alias = "valenceerror")
    private boolean searchValenceError = false;
    @Persistent(alias = "bridgehead")
    private boolean searchBridgehead = false;

    /**
     * Derived bit mask handed to Hydrogenize. It is assigned only in setImplicitizeFlag, and it is
     * the only option state compared by equals and hashCode.
     */
    private int implicitizeFlag;

    /**
     * Leaves all options false and implicitizeFlag at its default of 0, so no condition is
     * selected.
     */
    public ExplicitHydrogenChecker() {
        super(StructureCheckerErrorType.EXPLICIT_H);
    }

    /**
     * Sets only the first six options and leaves the other six false, then rebuilds the mask from
     * all twelve.
     */
    @Deprecated
    private ExplicitHydrogenChecker(boolean searchLonely, boolean searchCharged, boolean searchMapped,
                                    boolean searchIsotopic, boolean searchRadical, boolean searchWedged) {
        super(StructureCheckerErrorType.EXPLICIT_H);
        this.searchLonely = searchLonely;
        this.searchCharged = searchCharged;
        this.searchMapped = searchMapped;
        this.searchIsotopic = searchIsotopic;
        this.searchRadical = searchRadical;
        this.searchWedged = searchWedged;
        setImplicitizeFlag();
    }

    /**
     * A missing key, or any value other than a case-insensitive "true", parses to false. An empty
     * map therefore gives the same options as the no-arg constructor, and a null map fails on the
     * first get.
     */
    public ExplicitHydrogenChecker(Map<String, String> params) {
        this();
        searchLonely = Boolean.parseBoolean(params.get(PROPERTY_KEY_LONELY));
        searchCharged = Boolean.parseBoolean(params.get(PROPERTY_KEY_CHARGED));
        searchMapped = Boolean.parseBoolean(params.get(PROPERTY_KEY_MAPPED));
        searchIsotopic = Boolean.parseBoolean(params.get(PROPERTY_KEY_ISOTOPIC));
        searchRadical = Boolean.parseBoolean(params.get(PROPERTY_KEY_RADICAL));
        searchWedged = Boolean.parseBoolean(params.get(PROPERTY_KEY_WEDGED));
        searchHConnected = Boolean.parseBoolean(params.get(PROPERTY_KEY_H_CONNECTED));
        searchPolymerEndGroup = Boolean.parseBoolean(params.get(PROPERTY_KEY_POLYMER_END_GROUP));
        searchSgroupEnd = Boolean.parseBoolean(params.get(PROPERTY_KEY_SGROUP_END));
        searchSgroup = Boolean.parseBoolean(params.get(PROPERTY_KEY_SGROUP));
        searchValenceError = Boolean.parseBoolean(params.get(PROPERTY_KEY_VALENCE_ERROR));
        searchBridgehead = Boolean.parseBoolean(params.get(PROPERTY_KEY_BRIDGEHEAD));
        // Called last, after every field is read, so the mask reflects the whole map. Setting the
        // fields alone would leave the mask at 0.
        setImplicitizeFlag();
    }

    // Builds the Hydrogenize implicitization bit mask from the search options.
    private void setImplicitizeFlag() {
        // Each enabled option ORs in its own bit, so options combine independently and the order
        // of the tests does not matter. For example, lonely plus wedged gives 0x01 | 0x20 = 0x21,
        // and lonely plus charged gives 1 | 4 = 5. With all options off the mask is 0.
        int tmpFlag = 0;
        if (searchLonely) {
            tmpFlag = tmpFlag | 1;
        }
        if (searchCharged) {
            tmpFlag = tmpFlag | 4;
        }
        if (searchMapped) {
            tmpFlag = tmpFlag | 0x10;
        }
        if (searchIsotopic) {
            tmpFlag = tmpFlag | 2;
        }
        if (searchRadical) {
            tmpFlag = tmpFlag | 8;
        }
        if (searchWedged) {
            tmpFlag = tmpFlag | 0x20;
        }
        if (searchHConnected) {
            tmpFlag = tmpFlag | 0x40;
        }
        if (searchPolymerEndGroup) {
            tmpFlag = tmpFlag | 0x100;
        }
        if (searchSgroupEnd) {
            tmpFlag = tmpFlag | 0x200;
        }
        if (searchSgroup) {
            // The sgroup bit 0x800 is higher than the valence error bit 0x400 even though sgroup
            // is tested first. Each bit is fixed per option, not by its position in this sequence.
            tmpFlag = tmpFlag | 0x800;
        }
        if (searchValenceError) {
            tmpFlag = tmpFlag | 0x400;
        }
        if (searchBridgehead) {
            tmpFlag = tmpFlag | 0x1000;
        }
        // The mask is built in a local variable and assigned once, so the field goes straight from
        // the old mask to the new one.
        implicitizeFlag = tmpFlag;
    }

    /**
     * The getters report the stored option flags and do not read implicitizeFlag.
     */
    public boolean isSearchLonely() {
        return searchLonely;
    }

    public boolean isSearchCharged() {
        return searchCharged;
    }

    public boolean isSearchMapped() {
        return searchMapped;
    }

    public boolean isSearchIsotopic() {
        return searchIsotopic;
    }

    public boolean isSearchRadical() {
        return searchRadical;
    }

    public boolean isSearchWedged() {
        return searchWedged;
    }

    public boolean isSearchHConnected() {
        return searchHConnected;
    }

    public boolean isSearchPolymerEndGroup() {
        return searchPolymerEndGroup;
    }

    public boolean isSearchSgroupEnd() {
        return searchSgroupEnd;
    }

    public boolean isSearchSgroup() {
        return searchSgroup;
    }

    public boolean isSearchValenceError() {
        return searchValenceError;
    }

    public boolean isSearchBridgehead() {
        return searchBridgehead;
    }

    /**
     * Every setter follows the same order: keep the old value, store the new one, rebuild the
     * mask, then fire the change. Listeners reacting to the event therefore already see a matching
     * implicitizeFlag. PropertyChangeSupport drops the event when the old and new values are
     * equal, so setting the same value notifies no one.
     */
    public void setSearchLonely(boolean searchLonely) {
        final boolean oldValue = this.searchLonely;
        this.searchLonely = searchLonely;
        setImplicitizeFlag();
        propertyChangeSupport.
                firePropertyChange(PROPERTY_KEY_SEARCH_LONELY, oldValue, searchLonely);
    }

    public void setSearchCharged(boolean searchCharged) {
        final boolean oldValue = this.searchCharged;
        this.searchCharged = searchCharged;
        setImplicitizeFlag();
        propertyChangeSupport.
                firePropertyChange(PROPERTY_KEY_SEARCH_CHARGED, oldValue, searchCharged);
    }

    public void setSearchMapped(boolean searchMapped) {
        final boolean oldValue = this.searchMapped;
        this.searchMapped = searchMapped;
        setImplicitizeFlag();
        propertyChangeSupport.
                firePropertyChange(PROPERTY_KEY_SEARCH_MAPPED, oldValue, searchMapped);
    }

    public void setSearchIsotopic(boolean searchIsotopic) {
        final boolean oldValue = this.searchIsotopic;
        this.searchIsotopic = searchIsotopic;
        setImplicitizeFlag();
        propertyChangeSupport.
                firePropertyChange(PROPERTY_KEY_SEARCH_ISOTOPIC, oldValue, searchIsotopic);
    }

    public void setSearchRadical(boolean searchRadical) {
        final boolean oldValue = this.searchRadical;
        this.searchRadical = searchRadical;
        setImplicitizeFlag();
        propertyChangeSupport.
                firePropertyChange(PROPERTY_KEY_SEARCH_RADICAL, oldValue, searchRadical);
    }

    public void setSearchWedged(boolean searchWedged) {
        final boolean oldValue = this.searchWedged;
        this.searchWedged = searchWedged;
        setImplicitizeFlag();
        propertyChangeSupport.
                firePropertyChange(PROPERTY_KEY_SEARCH_WEDGED, oldValue, searchWedged);
    }

    /**
     * Same sequence as above. The event name is the search-prefixed key, not the map key
     * "hconnected".
     */
    public void setSearchHConnected(boolean searchHConnected) {
        final boolean oldValue = this.searchHConnected;
        this.searchHConnected = searchHConnected;
        setImplicitizeFlag();
        propertyChangeSupport.
                firePropertyChange(PROPERTY_KEY_SEARCH_H_CONNECTED, oldValue, searchHConnected);
    }

    public void setSearchPolymerEndGroup(boolean searchPolymerEndGroup) {
        final boolean oldValue = this.searchPolymerEndGroup;
        this.searchPolymerEndGroup = searchPolymerEndGroup;
        setImplicitizeFlag();
        propertyChangeSupport.
                firePropertyChange(PROPERTY_KEY_SEARCH_POLYMER_END_GROUP, oldValue, searchPolymerEndGroup);
    }

    public void setSearchSgroupEnd(boolean searchSgroupEnd) {
        final boolean oldValue = this.searchSgroupEnd;
        this.searchSgroupEnd = searchSgroupEnd;
        setImplicitizeFlag();
        propertyChangeSupport.
                firePropertyChange(PROPERTY_KEY_SEARCH_SGROUP_END, oldValue, searchSgroupEnd);
    }

    public void setSearchSgroup(boolean searchSgroup) {
        final boolean oldValue = this.searchSgroup;
        this.searchSgroup = searchSgroup;
        setImplicitizeFlag();
        propertyChangeSupport.
                firePropertyChange(PROPERTY_KEY_SEARCH_SGROUP, oldValue, searchSgroup);
    }

    public void setSearchValenceError(boolean searchValenceError) {
        final boolean oldValue = this.searchValenceError;
        this.searchValenceError = searchValenceError;
        setImplicitizeFlag();
        propertyChangeSupport.
                firePropertyChange(PROPERTY_KEY_SEARCH_VALENCE_ERROR, oldValue, searchValenceError);
    }

    /**
     * Like the other setters, this one rebuilds the whole mask from all twelve fields rather than
     * toggling a single bit.
     */
    public void setSearchBridgehead(boolean searchBridgehead) {
        final boolean oldValue = this.searchBridgehead;
        this.searchBridgehead = searchBridgehead;
        setImplicitizeFlag();
        propertyChangeSupport.
                firePropertyChange(PROPERTY_KEY_SEARCH_BRIDGEHEAD, oldValue, searchBridgehead);
    }


    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // The array is indexed by atom position in mol, which is why index i maps back through
        // mol.getAtom(i). A true entry marks an atom that Hydrogenize selected under the current
        // mask.
        boolean implicitValues[] = Hydrogenize.getImplicitizableHList(mol, implicitizeFlag);
        List<MolAtom> atomList = new ArrayList<MolAtom>();
        for (int i = 0; i < implicitValues.length; i++) {
            if (implicitValues[i]) {
                atomList.add(mol.getAtom(i));
            }
        }
        // When no atom is marked, the method returns null. Otherwise the result gets the marked
        // atoms, an empty bond list, a description built from the atom count, and the mask itself,
        // so the result carries the options that produced it.
        return atomList.isEmpty() ? null :
                new ExplicitHydrogenResult(this, atomList, new ArrayList<>(),
                        mol, getErrorDescription(atomList.size()),
                        implicitizeFlag,
                        getName(),
                        getLocalMenuName(),
                        getHelpText(),
                        getIcon());
    }

    @Override
    public boolean equals(Object obj){
        // The cast below relies on super.equals having returned true for obj.
        if(!super.equals(obj)) {
            return false;
        }
        // Comparing the mask covers all twelve options at once because each option owns a distinct
        // bit, so two checkers with the same options compare equal here.
        return implicitizeFlag == ((ExplicitHydrogenChecker)obj).implicitizeFlag;
    }

    @Override
    public int hashCode() {
        // Adds the mask times 31 to the parent hash, so checkers equal by mask also hash alike.
        // For example, a mask of 5 adds 155.
        return super.hashCode() + 31 * implicitizeFlag;
    }
}
