/*
 * Compares two MolAtom objects attribute by attribute and returns a text describing the first
 * difference found, or null when they match. diff runs a fixed sequence of checks, and each check
 * is skipped when its ignore flag is set. Each check is a protected compareX method that asks
 * equalsX whether the values match and, only on a mismatch, calls diffX to build the message
 * through DifferUtils.getAttributeDifferenceString, labelled with a name from one of the attribute
 * enums. equals just tests whether diff returns null. The ignore flags and the coordinate
 * threshold are instance state set through the setters before comparing, and they start out false
 * and zero, so a fresh instance runs every check.
 */
package beldetia.core.util.differ;

import beldetia.common.util.ArrayTools;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Default AtomDiffer implementation for {@link MolAtom} objects.
 */
public class DefaultAtomDiffer implements AtomDiffer {

    /**
     * Tolerance added to coordinateThreshold in equalsCoordinates, so that tiny floating-point
     * noise does not count as a move. With the default threshold of 0, two values on one axis
     * compare equal when they differ by less than 0.0001.
     */
    private static final double EPSILON = 0.0001;
    /**
     * Flags read by diff. When a flag is true, its compare step is not called at all, so that
     * attribute can neither produce a difference nor stop the later checks from running. All flags
     * start false.
     */
    private boolean ignoreLeftName;
    private boolean ignoreRightName;
    private boolean ignoreLabelCenter;
    private boolean ignoreAlternativeName;
    private boolean ignoreAtomicNumber;
    /**
     * Set through ignoreBicycloStereoDescriptors. It guards the step that compares bicyclo stereo
     * descriptor arrays without regard to their order.
     */
    private boolean ignoreBicycloSteroDescriptors;
    private boolean ignoreProperties;
    private boolean ignoreImplicitHCount;
    private boolean ignoreCharge;
    private boolean ignoreRadicalCount;
    private boolean ignoreRadical;

    /**
     * Labels for ordinary atom attributes. The diffX methods pass getName to
     * DifferUtils.getAttributeDifferenceString as the attribute label, so changing a label text
     * changes the reported messages but not which atoms compare equal.
     */
    public static enum MolAtomAttributes {
        ALIAS_STRING("alias string"),
        ATOMIC_NUMBER("atomic number"),
        ATOMSTEREO("atom stereo"),
        ATOM_MAP("atom map"),
        ATTACHMENT_POINT("attachment point"),
        BICYCLO_STEREO_DESCRIPTOR("bicyclo stereo descriptor"),
        CHARGE("charge"),
        CHIRALITY("chirality  (R/S, 2 bits)"),
        COORDINATES("coordinates"),
        ELECTRON_PROPERTY("electron property"),
        EXTRA_LABEL("extra label"),
        EXTRA_LABEL_COLOR("extra label"),
        EXTRA_LABEL_SET_SEQ("extra label set sequence"),
        HYBRIDIZATION_STATE("hybridization state"),
        IMPLICIT_H_COUNT("implicit hydrogen count"),
        LIST("atom list"),
        MASS_NUMBER("mass number"),
        MAX_REPETITION("maximal repetition"),
        MIN_REPETITION("minimal repetition"),
        NON_QUERY_IMPLICIT_H_COUNT("non query implicit hydrogen count"),
        PROPERTIES("properties"),
        QUERY_PROPERTIES("query property"),        
        QUERY_STRING("query string"),
        RADICAL("radical value"),
        RADICAL_COUNT("radical count"),
        REACTION_STEREO("stereo group number information"),
        RESIDUE_ATOM_ID("reisdue atom identifier"),
        RESIDUE_SEQUENCE("residue sequence"),
        RESIDUE_TYPE("residue type"),
        RGROUP_ATTACHMENT_POINT_ORDER("rgroup attachment point order"),
        RGROUP_ID("rgroup identifier"),
        STEREO_GROUP_NUMBER("stereo group number information"),
        STEREO_GROUP_TYPE("stereo group type information"),
        SET_SEQ("set seq"),
        VALENCE_PROPERTY("valence property");
        
        /**
         * Label text returned by getName, fixed by the constructor.
         */
        private final String name;

        private MolAtomAttributes(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Labels for the left name, right name and label center of SgroupAtom instances, used in the
     * messages built by diffLeftName, diffRightName and diffLabelCenter.
     */
    public static enum SgroupAtomAttributes {
        SGROUP_ATOM_LEFT_NAME("sgroup atom left name"),
        SGROUP_ATOM_RIGHT_NAME("sgroup atom right name"),
        SGROUP_LABEL_CENTER("sgroup atom label center");

        private final String name;

        private SgroupAtomAttributes(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Stores the flag that turns the SgroupAtom left-name step of diff off (true) or back on
     * (false). Like every setter here, it only records the flag, so it affects later diff and
     * equals calls on this instance.
     */
    public void ignoreLeftName(final boolean ignoreLeftName) {
        this.ignoreLeftName = ignoreLeftName;
    }

    /**
     * Turns the SgroupAtom right-name step off or on. That step is independent of the left-name
     * and label-center steps.
     */
    public void ignoreRightName(final boolean ignoreRightName) {
        this.ignoreRightName = ignoreRightName;
    }

    /**
     * Turns the SgroupAtom label-center step off or on. While it is on, a pair where only one atom
     * carries the SgroupAtom atomic number fails that step.
     */
    public void ignoreLabelCenter(final boolean ignoreLabelCenter) {
        this.ignoreLabelCenter = ignoreLabelCenter;
    }


    /**
     * Labels for LeavingGroupAtom attributes. LEAVING_GROUP_ATOM_ALTERNATIVE_NAME labels the
     * message built by diffAlternativeName.
     */
    public enum LeavingGroupAtomAttributes {

        LEAVING_GROUP_ATOM_ALTERNATIVE_NAME("leaving atom alternative name"),
        LEAVING_GROUP_ATOM_REMOVABLE("leaving atom removable property");

        private final String name;

        private LeavingGroupAtomAttributes(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Controls the alternative-name step. That step compares names only when both atoms are
     * LeavingGroupAtom instances and passes in every other case.
     */
    public void ignoreAlternativeName(final boolean ignoreAlternativeName) {
        this.ignoreAlternativeName = ignoreAlternativeName;
    }


    /**
     * When set, atoms of different elements can still compare equal. Between an SgroupAtom and a
     * plain atom, the sgroup name and label-center checks later in diff can then be the first to
     * report a mismatch.
     */
    public void ignoreAtomicNumber(final boolean ignoreAtomicNumber) {
        this.ignoreAtomicNumber = ignoreAtomicNumber;
    }


    /**
     * Controls the bicyclo stereo descriptor step. That step treats two descriptor arrays as equal
     * when they have the same length and every element of each side has a match on the other.
     */
    public void ignoreBicycloStereoDescriptors(final boolean ignoreBicycloSteroDescriptors) {
        this.ignoreBicycloSteroDescriptors = ignoreBicycloSteroDescriptors;
    }

    /**
     * Skips the comparison of the generic property entries returned by propertySet.
     */
    public void ignoreProperties(final boolean ignoreProperties) {
        this.ignoreProperties = ignoreProperties;
    }

    /**
     * Skips the implicit hydrogen count check. The non-query implicit count is checked separately
     * and has its own flag, ignoreNonQueryImplicitHCount.
     */
    public void ignoreImplicitHCount(final boolean ignoreImplicitHCount) {
        this.ignoreImplicitHCount = ignoreImplicitHCount;
    }

    /**
     * Skips the charge check, which compares getCharge values directly.
     */
    public void ignoreCharge(final boolean ignoreCharge) {
        this.ignoreCharge = ignoreCharge;
    }

    /**
     * Radical count and radical value are separate steps, so ignoring one leaves the other active.
     */
    public void ignoreRadicalCount(final boolean ignoreRadicalCount) {
        this.ignoreRadicalCount = ignoreRadicalCount;
    }

    public void ignoreRadical(final boolean ignoreRadical) {
        this.ignoreRadical = ignoreRadical;
    }


    /**
     * Extra tolerance per axis for equalsCoordinates, added to EPSILON; the default is 0. A value
     * below -EPSILON makes every pair of coordinates compare as different, because an absolute
     * difference is never below a negative bound.
     */
    private double coordinateThreshold = 0d;
    /**
     * The remaining ignore flags work like those above: each one guards exactly one compare call
     * in diff and starts false.
     */
    private boolean ignoreCoordinates;
    private boolean ignoreMassNumber;
    private boolean ignoreAtomMap;
    private boolean ignoreExtraLabel;
    private boolean ignoreStereoGroupType;
    private boolean ignoreStereoGroupNumber;
    private boolean ignoreReactionStereo;
    private boolean ignoreValenceProperty;
    private boolean ignoreNonQueryImplicitHCount;
    private boolean ignoreQueryProperties;
    private boolean ignoreRgroupID;
    private boolean ignoreAttachmentPoint;
    private boolean ignoreMaxRepetition;
    private boolean ignoreMinRepetition;
    private boolean ignoreQueryString;
    private boolean ignoreAliasString;
    private boolean ignoreExtraLabelColor;
    private boolean ignoreList;
    private boolean ignoreResidueAtomId;
    private boolean ignoreElectronProperty;
    private boolean ignoreRgroupAttachmentPointOrder;
    private boolean ignoreHybridizationState;
    private boolean ignoreExtraLabelSetSeq;
    private boolean ignoreResidueType;
    private boolean ignoreResidueSequence;
    private boolean ignoreChirality;
    private boolean ignoreAtomStereo;
    /**
     * Unless this is set, selection is compared like any other attribute, so two otherwise
     * identical atoms where only one is selected are reported as different.
     */
    private boolean ignoreSelection;
    private boolean ignoreSetSeq;


    /**
     * Stores the per-axis tolerance, which only matters while ignoreCoordinates is false. Example:
     * with 0.1, x values 1.0 and 1.1 differ by about 0.1, which is below 0.1001, so they match;
     * 1.0 and 1.2 do not.
     */
    public void setCoordinateThreshold(final double coordinateThreshold) {
        this.coordinateThreshold = coordinateThreshold;
    }

    /**
     * Skips the coordinate step entirely, so coordinateThreshold has no effect while this is set.
     */
    public void ignoreCoordinates(final boolean ignoreCoordinates) {
        this.ignoreCoordinates = ignoreCoordinates;
    }

    /**
     * Skips comparing getMassno values.
     */
    public void ignoreMassNumber(final boolean ignoreMassNumber) {
        this.ignoreMassNumber = ignoreMassNumber;
    }

    /**
     * Skips comparing getAtomMap values.
     */
    public void ignoreAtomMap(boolean ignoreAtomMap) {
        this.ignoreAtomMap = ignoreAtomMap;
    }

    /**
     * Skips the extra label text check. The label's color and set sequence have their own flags.
     */
    public void ignoreExtraLabel(final boolean ignoreExtraLabel) {
        this.ignoreExtraLabel = ignoreExtraLabel;
    }

    /**
     * Stereo group type and stereo group number are separate steps with separate flags.
     */
    public void ignoreStereoGroupType(final boolean ignoreStereoGroupType) {
        this.ignoreStereoGroupType = ignoreStereoGroupType;
    }

    public void ignoreStereoGroupNumber(final boolean ignoreStereoGroupNumber) {
        this.ignoreStereoGroupNumber = ignoreStereoGroupNumber;
    }

    /**
     * Skips comparing getReactionStereo values.
     */
    public void ignoreReactionStereo(final boolean ignoreReactionStereo) {
        this.ignoreReactionStereo = ignoreReactionStereo;
    }

    /**
     * Skips comparing getValenceProp values.
     */
    public void ignoreValenceProperty(final boolean ignoreValenceProperty) {
        this.ignoreValenceProperty = ignoreValenceProperty;
    }

    /**
     * Controls only the non-query implicit hydrogen count. The plain implicit count is governed by
     * ignoreImplicitHCount.
     */
    public void ignoreNonQueryImplicitHCount(final boolean ignoreNonQueryImplicitHCount) {
        this.ignoreNonQueryImplicitHCount = ignoreNonQueryImplicitHCount;
    }

    /**
     * Skips the query property comparison, which checks the names from getQPropNameSet and the
     * value stored under each name.
     */
    public void ignoreQueryProperties(final boolean ignoreQueryProperty) {
        this.ignoreQueryProperties = ignoreQueryProperty;
    }

    /**
     * Skips comparing getRgroup values.
     */
    public void ignoreRgroupId(final boolean ignoreRgroupId) {
        this.ignoreRgroupID = ignoreRgroupId;
    }

    /**
     * Skips comparing getAttach values.
     */
    public void ignoreAttachmentPoint(final boolean ignoreAttachmentPoint) {
        this.ignoreAttachmentPoint = ignoreAttachmentPoint;
    }

    /**
     * Controls only the maximum repetition check; the minimum has its own flag.
     */
    public void ignoreMaxRepetition(final boolean ignoreMaxRepetition) {
        this.ignoreMaxRepetition = ignoreMaxRepetition;
    }

    /**
     * Controls only the minimum repetition check; the maximum has its own flag.
     */
    public void ignoreMinRepetition(final boolean ignoreRepetition) {
        this.ignoreMinRepetition = ignoreRepetition;
    }

    /**
     * Skips the query string check, which compares the strings through DifferUtils.equalsStrings.
     */
    public void ignoreQueryString(final boolean ignoreQueryString) {
        this.ignoreQueryString = ignoreQueryString;
    }

    /**
     * Skips the alias string check, which is the first step diff runs.
     */
    public void ignoreAliasString(final boolean ignoreAliasString) {
        this.ignoreAliasString = ignoreAliasString;
    }

    /**
     * Skips the extra label color check, which compares the long values from getExtraLabelColor.
     */
    public void ignoreExtraLabelColor(final boolean ignoreExtraLabelColor) {
        this.ignoreExtraLabelColor = ignoreExtraLabelColor;
    }

    /**
     * Skips the atom list check done through ArrayTools.compareArrays.
     */
    public void ignoreList(final boolean ignoreList) {
        this.ignoreList = ignoreList;
    }

    /**
     * Skips comparing getResidueAtomId values.
     */
    public void ignoreResidueAtomId(final boolean ignoreResidueAtomId) {
        this.ignoreResidueAtomId = ignoreResidueAtomId;
    }

    /**
     * Skips comparing getElectronProp values.
     */
    public void ignoreElectronProperty(final boolean ignoreElectronProperty) {
        this.ignoreElectronProperty = ignoreElectronProperty;
    }

    /**
     * Skips comparing getRgroupAttachmentPointOrder values.
     */
    public void ignoreRgroupAttachmentPointOrder(final boolean ignoreRgroupAttachmentPointOrder) {
        this.ignoreRgroupAttachmentPointOrder = ignoreRgroupAttachmentPointOrder;
    }

    /**
     * Skips comparing getHybridizationState values.
     */
    public void ignoreHybridizationState(final boolean ignoreHybridizationState) {
        this.ignoreHybridizationState = ignoreHybridizationState;
    }

    /**
     * Skips comparing getExtraLabelSetSeq values. This is separate from the atom's own set
     * sequence, which ignoreSetSeq controls.
     */
    public void ignoreExtraLabelSetSeq(final boolean ignoreExtraLabelSetSeq) {
        this.ignoreExtraLabelSetSeq = ignoreExtraLabelSetSeq;
    }

    /**
     * Residue type, residue sequence and residue atom id are three independent steps.
     */
    public void ignoreResidueType(final boolean ignoreResidueType) {
        this.ignoreResidueType = ignoreResidueType;
    }

    public void ignoreResidueSequence(final boolean ignoreResidueSequence) {
        this.ignoreResidueSequence = ignoreResidueSequence;
    }

    /**
     * Skips the chirality check on the getFlags bits masked with 0x18.
     */
    public void ignoreChirality(final boolean ignoreChirality) {
        this.ignoreChirality = ignoreChirality;
    }

    /**
     * Skips the atom stereo check on the getFlags bits masked with 0x60. Chirality and atom stereo
     * read different bits of the same flags value, so each can be ignored independently.
     */
    public void ignoreAtomStereo(final boolean ignoreAtomStereo) {
        this.ignoreAtomStereo = ignoreAtomStereo;
    }

    /**
     * Skips the isSelected comparison.
     */
    public void ignoreSelection(final boolean ignoreSelection) {
        this.ignoreSelection = ignoreSelection;
    }

    /**
     * Skips the final set sequence step.
     */
    public void ignoreSetSeq(final boolean ignoreSetSeq) {
        this.ignoreSetSeq = ignoreSetSeq;
    }

    /**
     * True exactly when diff finds no difference, so the same ignore flags and coordinate
     * threshold apply. It builds at most one difference string and then discards it. Two null
     * atoms are equal; a null and a non-null atom are not.
     */
    @Override
    public boolean equals(final MolAtom atom1,final MolAtom atom2) {
        return (diff(atom1, atom2) == null);
    }

    /**
     * Runs the enabled checks in a fixed order and returns the message of the first one that
     * fails, so when atoms differ in several attributes only the earliest is reported. For
     * example, atoms that differ in both charge and mass number report charge, because charge is
     * checked first. Returns null only when every enabled check passes.
     */
    @Override
    public String diff(final MolAtom atom1,final MolAtom atom2) {

        // Two null references count as identical, which equals turns into true.
        if(atom1 == null && atom2 == null) {
            return null;
        }
        // Exactly one atom is null: report it as an "atom reference" difference using null and
        // not-null text, without calling any accessor on the null atom.
        if(atom1 == null || atom2 == null) {
            return DifferUtils.getAttributeDifferenceString("atom reference", atom1 == null ? "null" : "not null", atom2 == null ? "null" : "not null");
        }
        // Each condition assigns and tests in one expression. Because && short-circuits, the
        // compare method of an ignored attribute is never called.
        String difference = null;
        if(!ignoreAliasString && (difference = compareAliasString(atom1, atom2)) != null) {
            return difference;
        }
        // Atomic number is checked before the sgroup name steps near the end. An SgroupAtom
        // compared with a plain atom is therefore reported here, unless alias strings already
        // differed.
        if(!ignoreAtomicNumber && (difference = compareAtomicNumber(atom1, atom2)) != null) {
            return difference;
        }

        if(!ignoreAtomMap && (difference = compareAtomMap(atom1, atom2)) != null) {
            return difference;
        }

        if(!ignoreAtomStereo && (difference = compareAtomStereo(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreAttachmentPoint && (difference = compareAttachmentPoint(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreCharge && (difference = compareCharge(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreChirality && (difference = compareChirality(atom1, atom2)) != null) {
            return difference;
        }
        // The only step that tolerates a numeric gap, using coordinateThreshold plus EPSILON on
        // each axis.
        if(!ignoreCoordinates && (difference = compareCoordinates(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreElectronProperty && (difference = compareElectronProperty(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreExtraLabel && (difference = compareExtraLabel(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreExtraLabelColor && (difference = compareExtraLabelColor(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreExtraLabelSetSeq && (difference = compareExtraLabelSetSeq(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreHybridizationState && (difference = compareHybridizationState(atom1, atom2)) != null) {
            return difference;
        }
        // Implicit and non-query implicit hydrogen counts are separate steps with separate flags.
        if(!ignoreImplicitHCount && (difference = compareImplicitHCount(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreList && (difference = compareList(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreMassNumber && (difference = compareMassNumber(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreMaxRepetition && (difference = compareMaxRepetition(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreMinRepetition && (difference = compareMinRepetition(atom1, atom2)) != null) {
            return difference;
        }

        if(!ignoreNonQueryImplicitHCount && (difference = compareNonQueryImplicitHCount(atom1, atom2)) != null) {
            return difference;
        }

        // Generic properties come from propertySet and are compared as sets of key/value entries.
        if(!ignoreProperties && (difference = compareProperties(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreQueryProperties && (difference = compareQueryProperties(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreQueryString && (difference = compareQueryString(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreRadical && (difference = compareRadical(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreRadicalCount && (difference = compareRadicalCount(atom1, atom2)) != null) {
            return difference;
        }
        // Reaction stereo is compared here, ahead of the stereo group number and type steps.
        if(!ignoreReactionStereo && (difference = compareReactionStereo(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreResidueAtomId && (difference = compareResidueAtomId(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreResidueSequence && (difference = compareResidueSequence(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreResidueType && (difference = compareResidueType(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreRgroupAttachmentPointOrder && (difference = compareRgroupAttachmentPointOrder(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreRgroupID && (difference = compareRgroupID(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreStereoGroupNumber && (difference = compareStereoGroupNumber(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreStereoGroupType && (difference = compareStereoGroupType(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreValenceProperty && (difference = compareValenceProperty(atom1, atom2)) != null) {
            return difference;
        }
        // The bicyclo descriptor comparison is one of the more costly steps, since it searches
        // each array against the other; running it late means cheaper mismatches are usually found
        // first.
        if(!ignoreBicycloSteroDescriptors && (difference = compareBicycloStereoDescriptors(atom1, atom2)) != null) {
            return difference;
        }
        // The left name, right name and label center steps read SgroupAtom fields only when both
        // atoms have the SgroupAtom atomic number. Two atoms that both lack it pass, and a mixed
        // pair fails.
        if(!ignoreLeftName && (difference = compareLeftName(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreRightName && (difference = compareRightName(atom1, atom2)) != null) {
            return difference;
        }
        if(!ignoreLabelCenter && (difference = compareLabelCenter(atom1, atom2)) != null) {
            return difference;
        }
        // Selection is checked after the structural and sgroup attributes.
        if(!ignoreSelection && (difference = compareSelection(atom1, atom2)) != null) {
            return difference;
        }
        // Passes unless both atoms are LeavingGroupAtom instances with different alternative
        // names.
        if(!ignoreAlternativeName && (difference = compareAlternativeName(atom1, atom2)) != null) {
            return difference;
        }
        // Set sequence is the last step; reaching the final return means no enabled step found a
        // difference.
        if(!ignoreSetSeq && (difference = compareSetSeq(atom1, atom2)) != null) {
            return difference;
        }
        return null;
    }

    /**
     * Compares isSelected on both atoms and puts the two boolean values into the message.
     */
    protected String compareSelection(final MolAtom atom1, final MolAtom atom2) {
        if(atom1.isSelected() == atom2.isSelected()) {
            return null;
        }
        return DifferUtils.getAttributeDifferenceString("selection", atom1.isSelected(), atom2.isSelected());
    }


    /**
     * Every compareX method has this shape: equalsX decides, and diffX formats the message only on
     * a mismatch. A subclass can override either half; overriding equalsX changes what counts as
     * different for both diff and equals.
     */
    protected String compareLabelCenter(final MolAtom atom1, final MolAtom atom2) {
        if(equalsLabelCenter(atom1, atom2)) {
            return null;
        }
        return diffLabelCenter(atom1, atom2);
    }


    /**
     * Delegates to equalsRightName, which also decides the mixed case where only one atom is an
     * SgroupAtom.
     */
    protected String compareRightName(final MolAtom atom1, final MolAtom atom2) {
        if (equalsRightName(atom1, atom2)) {
            return null;
        }
        return diffRightName(atom1, atom2);
    }


    /**
     * Delegates to equalsLeftName, which handles the sgroup and mixed cases the same way as the
     * right name.
     */
    protected String compareLeftName(final MolAtom atom1, final MolAtom atom2) {
        if (equalsLeftName(atom1, atom2)) {
            return null;
        }
        return diffLeftName(atom1, atom2);

    }

    /**
     * Calls the MolAtom overload of equalsAlternativeName. Java picks the overload from the
     * argument types, so the private String overload below is never reached from here directly.
     */
    protected String compareAlternativeName(final MolAtom atom1, final MolAtom atom2) {
        if (equalsAlternativeName(atom1, atom2)) {
            return null;
        }
        return diffAlternativeName(atom1, atom2);
    }

    /**
     * Null-safe string equality: two nulls match, a single null does not, and otherwise
     * String.equals decides. Example: null and "OH" give false; "OH" and "OH" give true.
     */
    private boolean equalsAlternativeName(final String alternativeName, final String alternativeName2) {
        if (alternativeName == null && alternativeName2 == null) {
            return true;
        }
        if (alternativeName == null || alternativeName2 == null) {
            return false;
        }
        return alternativeName.equals(alternativeName2);
    }


    /**
     * Delegates to equalsBicycloStereoDescriptors. The message from diffBicycloStereoDescriptors
     * prints the arrays in their stored order, even though equality ignores order.
     */
    protected String compareBicycloStereoDescriptors(final MolAtom atom1, final MolAtom atom2) {
        if (equalsBicycloStereoDescriptors(atom1, atom2)) {
            return null;
        }
        return diffBicycloStereoDescriptors(atom1, atom2);
    }

    /**
     * Delegates to equalsValenceProperty, a direct comparison of getValenceProp.
     */
    protected String compareValenceProperty(final MolAtom atom1, final MolAtom atom2) {
        if (equalsValenceProperty(atom1, atom2)) {
            return null;
        }
        return diffValenceProperty(atom1, atom2);
    }

    protected String compareStereoGroupType(final MolAtom atom1, final MolAtom atom2) {
        if (equalsStereoGroupType(atom1, atom2)) {
            return null;
        }
        return diffStereoGroupType(atom1, atom2);
    }

    protected String compareStereoGroupNumber(final MolAtom atom1, final MolAtom atom2) {
        if (equalsStereoGroupNumber(atom1, atom2)) {
            return null;
        }
        return diffStereoGroupNumber(atom1, atom2);
    }

    /**
     * Compares and reports getRgroup values under the R-group identifier label.
     */
    protected String compareRgroupID(final MolAtom atom1, final MolAtom atom2) {
        if (equalsRgroupID(atom1, atom2)) {
            return null;
        }
        return diffRgroupID(atom1, atom2);
    }

    protected String compareRgroupAttachmentPointOrder(final MolAtom atom1, final MolAtom atom2) {
        if (equalsRgroupAttachmentPointOrder(atom1, atom2)) {
            return null;
        }
        return diffRgroupAttachmentPointOrder(atom1, atom2);
    }

    protected String compareResidueType(final MolAtom atom1, final MolAtom atom2) {
        if (equalsResidueType(atom1, atom2)) {
            return null;
        }
        return diffResidueType(atom1, atom2);
    }

    protected String compareResidueSequence(final MolAtom atom1, final MolAtom atom2) {
        if (equalsResidueSequence(atom1, atom2)) {
            return null;
        }
        return diffResidueSequence(atom1, atom2);
    }

    protected String compareResidueAtomId(final MolAtom atom1, final MolAtom atom2) {
        if (equalsResidueAtomId(atom1, atom2)) {
            return null;
        }
        return diffResidueAtomId(atom1, atom2);
    }

    /**
     * Reaction stereo values are labelled with their own REACTION_STEREO constant in the message.
     */
    protected String compareReactionStereo(final MolAtom atom1, final MolAtom atom2) {
        if (equalsReactionStereo(atom1, atom2)) {
            return null;
        }
        return diffReactionStereo(atom1, atom2);
    }

    protected String compareRadicalCount(final MolAtom atom1, final MolAtom atom2) {
        if (equalsRadicalCount(atom1, atom2)) {
            return null;
        }
        return diffRadicalCount(atom1, atom2);
    }

    protected String compareRadical(final MolAtom atom1, final MolAtom atom2) {
        if (equalsRadical(atom1, atom2)) {
            return null;
        }
        return diffRadical(atom1, atom2);
    }

    protected String compareQueryString(final MolAtom atom1, final MolAtom atom2) {
        if (equalsQueryString(atom1, atom2)) {
            return null;
        }
        return diffQueryString(atom1, atom2);
    }

    /**
     * Delegates to equalsQueryProperties, which checks names and values, while the message uses
     * the list from DifferUtils.getQueryPropertyList.
     */
    protected String compareQueryProperties(final MolAtom atom1, final MolAtom atom2) {
        if (equalsQueryProperties(atom1, atom2)) {
            return null;
        }
        return diffQueryProperties(atom1, atom2);
    }


    /**
     * A mismatch prints both complete property sets, not only the entries that differ.
     */
    protected String compareProperties(final MolAtom atom1, final MolAtom atom2) {
        if (equalsProperties(atom1, atom2)) {
            return null;
        }
        return diffProperties(atom1, atom2);
    }

    protected String compareNonQueryImplicitHCount(final MolAtom atom1, final MolAtom atom2) {
        if (equalsNonQueryImplicitHCount(atom1, atom2)) {
            return null;
        }
        return diffNonQueryImplicitHCount(atom1, atom2);
    }

    protected String compareMaxRepetition(final MolAtom atom1, final MolAtom atom2) {
        if (equalsMaxRepetition(atom1, atom2)) {
            return null;
        }
        return diffMaxRepetition(atom1, atom2);
    }

    protected String compareMinRepetition(final MolAtom atom1, final MolAtom atom2) {
        if (equalsMinRepetition(atom1, atom2)) {
            return null;
        }
        return diffMinRepetition(atom1, atom2);
    }


    protected String compareMassNumber(final MolAtom atom1, final MolAtom atom2) {
        if (equalsMassNumber(atom1, atom2)) {
            return null;
        }
        return diffMassNumber(atom1, atom2);
    }

    /**
     * Delegates to equalsList; the message prints both lists with Arrays.toString.
     */
    protected String compareList(final MolAtom atom1, final MolAtom atom2) {
        if (equalsList(atom1, atom2)) {
            return null;
        }
        return diffList(atom1, atom2);
    }

    protected String compareImplicitHCount(final MolAtom atom1, final MolAtom atom2) {
        if (equalsImplicitHCount(atom1, atom2)) {
            return null;
        }
        return diffImplicitHCount(atom1, atom2); 
    }

    protected String compareHybridizationState(final MolAtom atom1, final MolAtom atom2) {
        if (equalsHybridizationState(atom1, atom2)) {
            return null;
        }
        return diffHybridizaitonState(atom1, atom2);
    }

    protected String compareExtraLabelSetSeq(final MolAtom atom1, final MolAtom atom2) {
        if (equalsExtraLabelSetSeq(atom1, atom2)) {
            return null;
        }
        return diffExtraLabelSetSeq(atom1, atom2);
    }

    protected String compareExtraLabelColor(final MolAtom atom1, final MolAtom atom2) {
        if (equalsExtraLabelColor(atom1, atom2)) {
            return null;
        }
        return diffExtraLabelColor(atom1, atom2);
    }

    protected String compareExtraLabel(final MolAtom atom1, final MolAtom atom2) {
        if (equalsExtraLabel(atom1, atom2)) {
            return null;
        }
        return diffExtraLabel(atom1, atom2);
    }

    /**
     * Unlike the other compare methods, this one has no equalsX hook: it compares getSetSeq with
     * == inline and formats through the private diffSeqSeqs. A subclass can change it only by
     * overriding compareSetSeq itself.
     */
    protected String compareSetSeq(final MolAtom atom1, final MolAtom atom2) {
        return (atom1.getSetSeq() == atom2.getSetSeq()) ? null : diffSeqSeqs(atom1, atom2);
    }

    protected String compareElectronProperty(final MolAtom atom1, final MolAtom atom2) {
        if (equalsElectronProperty(atom1, atom2)) {
            return null;
        }
        return diffElectronProperty(atom1, atom2);
    }

    /**
     * Equality reads getX, getY and getZ with a tolerance, but the message from diffCoordinates
     * prints getLocation. A reported difference therefore shows both full locations rather than
     * the axis that failed.
     */
    protected String compareCoordinates(final MolAtom atom1, final MolAtom atom2) {
        if (equalsCoordinates(atom1, atom2)) {
            return null;
        }
        return diffCoordinates(atom1, atom2);
    }

    /**
     * Delegates to equalsChirality, which masks getFlags the same way diffChiralilty does, so the
     * message shows only the compared bits.
     */
    protected String compareChirality(final MolAtom atom1, final MolAtom atom2) {
        if (equalsChirality(atom1, atom2)) {
            return null;
        }
        return diffChiralilty(atom1, atom2);
    }

    protected String compareCharge(final MolAtom atom1, final MolAtom atom2) {
        if (equalsCharge(atom1, atom2)) {
            return null;
        }
        return diffCharge(atom1, atom2);
    }

    protected String compareAttachmentPoint(final MolAtom atom1, final MolAtom atom2) {
        if (equalsAttachmentPoint(atom1, atom2)) {
            return null;
        }
        return diffAttachmentPoint(atom1, atom2);
    }

    /**
     * Delegates to equalsAtomStereo, which compares only the 0x60-masked flag bits.
     */
    protected String compareAtomStereo(final MolAtom atom1, final MolAtom atom2) {
        if (equalsAtomStereo(atom1, atom2)) {
            return null;
        }
        return diffAtomStereo(atom1, atom2);
    }

    protected String compareAtomMap(final MolAtom atom1, final MolAtom atom2) {
        if (equalsAtomMap(atom1, atom2)) {
            return null;
        }
        return diffAtomMap(atom1, atom2);
    }

    protected String compareAtomicNumber(final MolAtom atom1, final MolAtom atom2) {
        if (equalsAtomicNumber(atom1, atom2)) {
            return null;
        }
        return diffAtomicNumber(atom1, atom2);
    }

    protected String compareAliasString(final MolAtom atom1, final MolAtom atom2) {
        if (equalsAliasString(atom1, atom2)) {
            return null;
        }
        return diffAliasString(atom1, atom2);
    }

    /**
     * Takes both values from DifferUtils.getLabelCenter on each MolAtom, so this method does no
     * cast itself. It runs whenever equalsLabelCenter reports a mismatch, including the mixed
     * sgroup and plain case.
     */
    protected String diffLabelCenter(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(SgroupAtomAttributes.SGROUP_LABEL_CENTER.getName(), DifferUtils.getLabelCenter(atom1), DifferUtils.getLabelCenter(atom2));
    }

    protected String diffRightName(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(SgroupAtomAttributes.SGROUP_ATOM_RIGHT_NAME.getName(), DifferUtils.getRightName(atom1), DifferUtils.getRightName(atom2));
    }

    protected String diffLeftName(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(SgroupAtomAttributes.SGROUP_ATOM_LEFT_NAME.getName(), DifferUtils.getLeftName(atom1), DifferUtils.getLeftName(atom2));
    }

    /**
     * Prints both descriptor arrays with Arrays.toString, which renders a null array as "null".
     */
    protected String diffBicycloStereoDescriptors(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.BICYCLO_STEREO_DESCRIPTOR.getName(), Arrays.toString(atom1.getBicycloStereo()), Arrays.toString(atom2.getBicycloStereo()));
    }

    protected String diffValenceProperty(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.VALENCE_PROPERTY.getName(), atom1.getValenceProp(), atom2.getValenceProp());
    }

    protected String diffStereoGroupType(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.STEREO_GROUP_TYPE.getName(), atom1.getStereoGroupType(), atom2.getStereoGroupType());
    }


    protected String diffStereoGroupNumber(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.STEREO_GROUP_NUMBER.getName(), atom1.getStereoGroupNumber(), atom2.getStereoGroupNumber());
    }

    protected String diffRgroupID(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.RGROUP_ID.getName(), atom1.getRgroup(), atom2.getRgroup());
    }


    protected String diffRgroupAttachmentPointOrder(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.RGROUP_ATTACHMENT_POINT_ORDER.getName(), atom1.getRgroupAttachmentPointOrder(), atom2.getRgroupAttachmentPointOrder());
    }


    protected String diffResidueType(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.RESIDUE_TYPE.getName(), atom1.getResidueType(), atom2.getResidueType());
    }

    protected String diffResidueSequence(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.RESIDUE_SEQUENCE.getName(), atom1.getResidueSeq(), atom2.getResidueSeq());
    }

    protected String diffResidueAtomId(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.RESIDUE_ATOM_ID.getName(), atom1.getResidueAtomId(), atom2.getResidueAtomId());
    }

    protected String diffReactionStereo(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.REACTION_STEREO.getName(), atom1.getReactionStereo(), atom2.getReactionStereo());
    }

    protected String diffRadicalCount(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.RADICAL_COUNT.getName(), atom1.getRadicalCount(), atom2.getRadicalCount());
    }

    protected String diffRadical(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.RADICAL.getName(), atom1.getRadical(), atom2.getRadical());
    }

    /**
     * Null query strings are passed as empty text, so the message never holds a null for this
     * attribute.
     */
    protected String diffQueryString(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(
                MolAtomAttributes.QUERY_STRING.getName(),
                atom1.getQueryString() == null ? "" : atom1.getQueryString(), atom2.getQueryString() == null ? "" : atom2.getQueryString());
    }

    /**
     * Each atom's query properties are turned into a printable list by
     * DifferUtils.getQueryPropertyList.
     */
    protected String diffQueryProperties(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.QUERY_PROPERTIES.getName(), DifferUtils.getQueryPropertyList(atom1), DifferUtils.getQueryPropertyList(atom2));

    }

    /**
     * Formats each full property set with toString, so every entry is listed.
     */
    protected String diffProperties(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.PROPERTIES.getName(), atom1.propertySet().toString(), atom2.propertySet().toString());
    }

    protected String diffNonQueryImplicitHCount(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.NON_QUERY_IMPLICIT_H_COUNT.getName(), atom1.getNonQueryImplicitHcount(), atom2.getNonQueryImplicitHcount());
    }

    protected String diffMaxRepetition(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.MAX_REPETITION.getName(), atom1.getMaxRepetitions(), atom2.getMaxRepetitions());
    }

    protected String diffMinRepetition(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.MIN_REPETITION.getName(), atom1.getMinRepetitions(), atom2.getMinRepetitions());
    }

    protected String diffMassNumber(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.MASS_NUMBER.getName(), atom1.getMassno(), atom2.getMassno());
    }

    /**
     * Arrays.toString prints a null list as "null", which covers the case where equalsList fails
     * because only one list is null.
     */
    protected String diffList(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.LIST.getName(), Arrays.toString(atom1.getList()), Arrays.toString(atom2.getList()));
    }

    protected String diffImplicitHCount(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.IMPLICIT_H_COUNT.getName(), atom1.getImplicitHcount(), atom2.getImplicitHcount());
    }

    protected String diffHybridizaitonState(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.HYBRIDIZATION_STATE.getName(), atom1.getHybridizationState(), atom2.getHybridizationState());
    }

    protected String diffExtraLabelSetSeq(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.EXTRA_LABEL_SET_SEQ.getName(), atom1.getExtraLabelSetSeq(), atom2.getExtraLabelSetSeq());
    }

    /**
     * Colors are printed as decimal long values through Long.toString.
     */
    protected String diffExtraLabelColor(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.EXTRA_LABEL_COLOR.getName(), Long.toString(atom1.getExtraLabelColor()), Long.toString(atom2.getExtraLabelColor()));
    }

    protected String diffExtraLabel(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.EXTRA_LABEL.getName(), atom1.getExtraLabel(), atom2.getExtraLabel());
    }


    protected String diffElectronProperty(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.ELECTRON_PROPERTY.getName(), atom1.getElectronProp(), atom2.getElectronProp());
    }

    /**
     * Prints the whole location of each atom, even if only one axis exceeded the tolerance.
     */
    protected String diffCoordinates(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.COORDINATES.getName(), atom1.getLocation().toString(), atom2.getLocation().toString());
    }

    /**
     * Reports only the masked bits, so other flag bits never appear in the message.
     */
    protected String diffChiralilty(final MolAtom atom1, final MolAtom atom2) {
        // 0x18: the two chirality (R/S) flag bits
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.CHIRALITY.getName(), atom1.getFlags() & 0x18, atom2.getFlags() & 0x18);
    }

    protected String diffCharge(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.CHARGE.getName(), atom1.getCharge(), atom2.getCharge());
    }

    protected String diffAttachmentPoint(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.ATTACHMENT_POINT.getName(), atom1.getAttach(), atom2.getAttach());
        
    }

    protected String diffAtomMap(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.ATOM_MAP.getName(), atom1.getAtomMap(), atom2.getAtomMap());
    }

    /**
     * Reports only the masked bits, matching the mask used by equalsAtomStereo.
     */
    protected String diffAtomStereo(final MolAtom atom1, final MolAtom atom2) {
        // 0x60: the atom stereo flag bits
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.ATOMSTEREO.getName(), atom1.getFlags() & 0x60, atom2.getFlags() & 0x60);
    }

    protected String diffAtomicNumber( final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.ATOMIC_NUMBER.getName(), atom1.getAtno(), atom2.getAtno());
    }

    protected String diffAliasString(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.ALIAS_STRING.getName(), atom1.getAliasstr(), atom2.getAliasstr());
    }

    protected String diffAlternativeName(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(
                LeavingGroupAtomAttributes.LEAVING_GROUP_ATOM_ALTERNATIVE_NAME.getName(),
                DifferUtils.getAlternativeName(atom1), DifferUtils.getAlternativeName(atom2));
    }

    /**
     * Private, unlike the other diffX methods, and reached only through compareSetSeq.
     */
    private String diffSeqSeqs(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.getAttributeDifferenceString(MolAtomAttributes.SET_SEQ.getName(), atom1.getSetSeq(), atom2.getSetSeq());
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsRadicalCount(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getRadicalCount() == atom2.getRadicalCount();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsLabelCenter(final MolAtom atom1, final MolAtom atom2) {
        // atomic number 135 marks an SgroupAtom
        if(atom1.getAtno() == 135 && atom2.getAtno() == 135) {
                // The casts depend on that marking. Label centers are compared with ==.
                return ((SgroupAtom) atom1).getLabelCenter() == ((SgroupAtom) atom2).getLabelCenter();
        }
        // Neither atom is an SgroupAtom, so the attribute does not apply and counts as equal.
        if(atom1.getAtno() != 135 && atom2.getAtno() != 135) {
                return true;
        }
        // Exactly one atom is an SgroupAtom, so a label center present on one side only counts as
        // a difference.
        return false;
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsRightName(final MolAtom atom1, final MolAtom atom2) {
        // Both atoms are sgroup atoms: compare their right names null-safely through equalsName.
        if(atom1.getAtno() == 135 && atom2.getAtno() == 135) {
            return equalsName(((SgroupAtom) atom1).getRightName(), ((SgroupAtom) atom2).getRightName());
        }
        // Neither atom is an sgroup atom, so there is no right name to compare.
        if(atom1.getAtno() != 135 && atom2.getAtno() != 135) {
            return true;
        }
        // Mixed pair: a right name that exists on one side only is a difference.
        return false;
    }

    /**
     * Same null-safe rule as the String overload of equalsAlternativeName, shared by the left and
     * right name checks.
     */
    private boolean equalsName(final String name1, final String name2) {
        if (name1 == null && name2 == null) {
            return true;
        }
        if (name1 == null || name2 == null) {
            return false;
        }
        return name1.equals(name2);
    }


    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsLeftName(final MolAtom atom1, final MolAtom atom2) {
        // Same three-way rule as equalsRightName, applied to getLeftName.
        if(atom1.getAtno() == 135 && atom2.getAtno() == 135) {
            return equalsName(((SgroupAtom) atom1).getLeftName(), ((SgroupAtom) atom2).getLeftName());
        }
        if(atom1.getAtno() != 135 && atom2.getAtno() != 135) {
            return true;
        }
        return false;
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsBicycloStereoDescriptors(final MolAtom atom1, final MolAtom atom2) {
        // Either array may be null: null on both sides matches, and null on one side does not.
        final BicycloStereoDescriptor[] descriptors1 = atom1.getBicycloStereo();
        final BicycloStereoDescriptor[] descriptors2 = atom2.getBicycloStereo();
        if (descriptors1 == null && descriptors2 == null) {
            return true;
        }
        // Equal length is required before the two containment passes; a null on one side or a
        // length mismatch fails at once.
        if (descriptors1 == null || descriptors2 == null || descriptors1.length != descriptors2.length) {
            return false;
        }
        // Checks both directions, each side against the other, so element order does not matter.
        // Duplicates are not counted: [A, A, B] against [A, B, B] has equal length and every
        // element found on the other side, so it matches.
        if (!contains(descriptors1, descriptors2)) {
            return false;
        }
        if (!contains(descriptors2, descriptors1)) {
            return false;
        }
        return true;
    }

    /**
     * True when every descriptor in the first array has a match in the second; an empty first
     * array gives true. The work grows with the product of the two lengths.
     */
    private boolean contains(final BicycloStereoDescriptor[] descriptors1,
            final BicycloStereoDescriptor[] descriptors2) {
        for (final BicycloStereoDescriptor descriptor : descriptors1) {
            if (!contains(descriptor, descriptors2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear search using BicycloStereoDescriptor.compareTo, which here returns a boolean match
     * rather than an ordering. The first match ends the search.
     */
    private boolean contains(final BicycloStereoDescriptor descriptor,
            final BicycloStereoDescriptor[] descriptors) {
        for (final BicycloStereoDescriptor desc : descriptors) {
            if (desc.compareTo(descriptor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsImplicitHCount(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getImplicitHcount() == atom2.getImplicitHcount();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsValenceProperty(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getValenceProp() == atom2.getValenceProp();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsStereoGroupType(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getStereoGroupType() == atom2.getStereoGroupType();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsStereoGroupNumber(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getStereoGroupNumber() == atom2.getStereoGroupNumber();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsRgroupID(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getRgroup() == atom2.getRgroup();
    }


    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsRgroupAttachmentPointOrder(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getRgroupAttachmentPointOrder() == atom2.getRgroupAttachmentPointOrder();
    }


    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsResidueType(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getResidueType() == atom2.getResidueType();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsResidueSequence(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getResidueSeq() == atom2.getResidueSeq();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsResidueAtomId(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getResidueAtomId() == atom2.getResidueAtomId();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsReactionStereo(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getReactionStereo() == atom2.getReactionStereo();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsRadical(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getRadical() == atom2.getRadical();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsQueryString(final MolAtom atom1, final MolAtom atom2) {
        // Null-aware comparison delegated to DifferUtils.equalsStrings, the same helper used for
        // the extra label and alias string.
        return DifferUtils.equalsStrings(atom1.getQueryString(), atom2.getQueryString());
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsQueryProperties(final MolAtom atom1, final MolAtom atom2) {
        // Query property names of each atom; either set may be null.
        final Set<String> names1 = atom1.getQPropNameSet();
        final Set<String> names2 = atom2.getQPropNameSet();
        if (names1 == null && names2 == null) {
            return true;
        } else if (names1 == null || names2 == null) {
            return false;
        } else if (names1.size() != names2.size()) {
            return false;
        }
        return equalsQuerySet(atom1, atom2, names1, names2);
    }

    private boolean equalsQuerySet(final MolAtom atom1, final MolAtom atom2,
            final Set<String> names1, final Set<String> names2) {
        // For each name, require that it exists in names2 and that getQProp returns equal values
        // on both atoms. Example: {a=1} against {b=1} fails on the name; {a=1} against {a=2} fails
        // on the value.
        for (final String name : names1) {
            if (!names2.contains(name)) {
                return false;
            }
            if (!atom1.getQProp(name).equals(atom2.getQProp(name))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsProperties(final MolAtom atom1, final MolAtom atom2) {
        // Set.equals on map entries compares each key and value with equals, so the same entries
        // in any order match.
        final Set<Map.Entry<String, Object>> properties1 = atom1.propertySet();
        final Set<Map.Entry<String, Object>> properties2 = atom2.propertySet();
        return properties1.equals(properties2);
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsNonQueryImplicitHCount(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getNonQueryImplicitHcount() == atom2.getNonQueryImplicitHcount();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsMaxRepetition(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getMaxRepetitions() == atom2.getMaxRepetitions();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsMinRepetition(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getMinRepetitions() == atom2.getMinRepetitions();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsMassNumber(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getMassno() == atom2.getMassno();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsList(final MolAtom atom1, final MolAtom atom2) {
        // Both lists are present, so element comparison is left to ArrayTools.compareArrays.
        if (atom1.getList() != null && atom2.getList() != null) {
            return ArrayTools.compareArrays(atom1.getList(), atom2.getList());
        }
        // Otherwise the lists are equal only when both are null; a single null list is a
        // difference.
        return atom1.getList() == null && atom2.getList() == null;
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsHybridizationState(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getHybridizationState() == atom2.getHybridizationState();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsExtraLabelSetSeq(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getExtraLabelSetSeq() == atom2.getExtraLabelSetSeq();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsExtraLabelColor(final MolAtom atom1, final MolAtom atom2) {
        // Colors are compared as raw values; diffExtraLabelColor prints them with Long.toString.
        return atom1.getExtraLabelColor() == atom2.getExtraLabelColor();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsExtraLabel(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.equalsStrings(atom1.getExtraLabel(), atom2.getExtraLabel());
    }


    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsElectronProperty(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getElectronProp() == atom2.getElectronProp();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsCoordinates(final MolAtom atom1, final MolAtom atom2) {
        // Reads the raw axis values. The getLocation used by diffCoordinates is not involved in
        // the equality test.
        final double x1 = atom1.getX();
        final double x2 = atom2.getX();
        final double y1 = atom1.getY();
        final double y2 = atom2.getY();
        final double z1 = atom1.getZ();
        final double z2 = atom2.getZ();

        // Each axis is tested on its own against coordinateThreshold + EPSILON, so the allowed
        // region is a box, not a sphere. With threshold 0.5, offsets of 0.4 on all three axes pass
        // although the straight-line distance is about 0.69. The test is strict, and a NaN on any
        // axis makes the pair differ, since comparisons with NaN are false.
        return  Math.abs(x1 - x2) < coordinateThreshold + EPSILON &&
                Math.abs(y1 - y2) < coordinateThreshold + EPSILON &&
                Math.abs(z1 - z2) < coordinateThreshold + EPSILON;
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsChirality(final MolAtom atom1, final MolAtom atom2) {
        // Only the 0x18 bits of getFlags take part, so differences in other flag bits do not
        // affect this check.
        return (atom1.getFlags() & 0x18) == (atom2.getFlags() & 0x18);
        
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsCharge(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getCharge() == atom2.getCharge();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsAttachmentPoint(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getAttach() == atom2.getAttach();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsAtomStereo(final MolAtom atom1, final MolAtom atom2) {
        // Only the 0x60 bits of getFlags take part.
        return (atom1.getFlags() & 0x60) == (atom2.getFlags() & 0x60);
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsAtomMap(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getAtomMap() == atom2.getAtomMap();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsAtomicNumber(final MolAtom atom1, final MolAtom atom2) {
        return atom1.getAtno() == atom2.getAtno();
    }

    /**
     * Value based comparison.
     *
     * @param atom1 first atom property to compare.
     * @param atom2 second atom property to compare.
     *
     * @return true if they are same.
     */
    protected boolean equalsAliasString(final MolAtom atom1, final MolAtom atom2) {
        return DifferUtils.equalsStrings(atom1.getAliasstr(), atom2.getAliasstr());
    }

    protected boolean equalsAlternativeName(final MolAtom atom1, final MolAtom atom2) {
        // Starts true, so any pair where at least one atom is not a LeavingGroupAtom passes this
        // check.
        boolean equals = true;
        // Only when both atoms are LeavingGroupAtom instances are the alternative names compared,
        // null-safely, through the private String overload.
        if(atom1 instanceof LeavingGroupAtom && atom2 instanceof LeavingGroupAtom) {
            equals = equalsAlternativeName(((LeavingGroupAtom)atom1).getAlternativeName(), ((LeavingGroupAtom)atom2).getAlternativeName());
        }
        return equals;
    }
}
