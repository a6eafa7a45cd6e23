/*
 * Flags superatom S-groups whose subscript is not in the excluded list. It splits them into
 * contracted groups (expansion state above 1) and expanded groups (state 1 or below), and each
 * search can be switched off. Settings come from field defaults, a parameter map or setters that
 * fire property change events. check1 walks the S-groups once, collecting the matching groups and
 * the atoms to highlight, then picks an error type from which kinds it found. expandMolecule and
 * convertResult do nothing here, so the check sees the molecule exactly as passed in.
 */
package beldetia.checkers;

import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.AtomLabels;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Checker detects abbreviated groups in structure:<table><tr><td>&loz; Expanded Groups</td><td>&loz; Contracted
 * Groups</td><td>&loz; All Groups</td></tr></table>
 */
@CheckerInfo(name = "Abbreviated Group Checker",
        localMenuName = "Abbreviated Group",
        description = "Detects abbreviated groups",
        noErrorMessage = "No abbreviated group found",
        oneErrorMessage = "abbreviated group found",
        moreErrorMessage = "abbreviated groups found",
        editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.AbbreviatedGroupCheckerEditor",
        actionStringToken = "abbrevgroup",
        helpText = "Checker detects abbreviated groups in structure:"
                + "<table><tr>" + "<td>&loz; Expanded Groups</td>" + "<td>&loz; Contracted Groups</td>"
                + "<td>&loz; All Groups</td></tr></table>")
@PublicAPI
public class AbbreviatedGroupChecker extends AbstractStructureChecker {

    public static final String PROPERTY_KEY_EXPANDED = "expanded";
    public static final String PROPERTY_KEY_CONTRACTED = "contracted";

    public static final String PROPERTY_KEY_SEARCH_CONTRACTED = "searchContracted";
    public static final String PROPERTY_KEY_SEARCH_EXPANDED = "searchExpanded";

    public static final String PROPERTY_KEY_EXCLUDED = "excluded";
    public static final String PROPERTY_KEY_SEARCH_EXCLUDED = "searchExcluded";


    /**
     * Both searches default to true, so a checker made with no arguments reports contracted and
     * expanded groups alike.
     */
    @Persistent(alias = PROPERTY_KEY_CONTRACTED)
    private boolean searchContracted = true;

    @Persistent(alias = PROPERTY_KEY_EXPANDED)
    private boolean searchExpanded = true;

    /**
     * Groups whose subscript this set contains are skipped by both searches, and a null value
     * makes isValid return false.
     */
    @Persistent(alias = PROPERTY_KEY_EXCLUDED)
    private AtomLabels excluded = new AtomLabels();

    public AbbreviatedGroupChecker() {
        super(StructureCheckerErrorType.ABBREVIATED_GROUP);
    }

    /**
     * If either flag key is present, both flags are parsed, and a missing one parses from null to
     * false; for example {"contracted":"true"} gives searchContracted true and searchExpanded
     * false, while a map with neither key leaves both true.
     */
    public AbbreviatedGroupChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.ABBREVIATED_GROUP);
        if (params.containsKey(PROPERTY_KEY_CONTRACTED) || params.containsKey(PROPERTY_KEY_EXPANDED)) {
            searchContracted = Boolean.parseBoolean(params.get(PROPERTY_KEY_CONTRACTED));
            searchExpanded = Boolean.parseBoolean(params.get(PROPERTY_KEY_EXPANDED));
        }

        if (params.containsKey(PROPERTY_KEY_EXCLUDED)) {
            excluded = AtomLabels.parse(params.get(PROPERTY_KEY_EXCLUDED));
        }

    }

    public boolean isSearchContracted() {
        return searchContracted;
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    /**
     * Returns the input unchanged and never fills the atom or bond maps.
     */
    protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        return molecule;
    }

    protected void convertResult(Molecule originalMolecule, Molecule expandedMolecule, StructureCheckerResult result,
            Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        // nothing to do
    }

    /**
     * Returns null when the molecule has no S-groups, when no group passes the filters, or when no
     * atoms were collected.
     */
    protected StructureCheckerResult check1(Molecule molecule) {
        if (molecule.getSgroupCount() == 0) {
            return null;
        }

        List<MolAtom> atoms = new ArrayList<MolAtom>();

        List<Sgroup> expandedGroups = new ArrayList<Sgroup>();
        List<Sgroup> contractedGroups = new ArrayList<Sgroup>();
        // Expanded group atoms are kept only if they appear in this array of the molecule's atoms.
        List<MolAtom> molAtoms = Arrays.asList(molecule.getAtomArray());
        for (int i = 0; i < molecule.getSgroupCount(); ++i) {
            Sgroup sgroup = molecule.getSgroup(i);
            // expansion state above 1 means the group is contracted
            if (searchContracted && sgroup instanceof SuperatomSgroup && sgroup.getXState() > 1
                    && !excluded.contains(sgroup.getSubscript())) {
                // A contracted group is represented by its single superatom.
                contractedGroups.add(sgroup);
                atoms.add(((SuperatomSgroup) sgroup).getSuperAtom());
            } else if (searchExpanded && sgroup instanceof SuperatomSgroup
                    && sgroup.getXState() <= 1
                    && !excluded.contains(sgroup.getSubscript())) {
                // An expanded group is represented by its member atoms, because it shows no
                // superatom.
                expandedGroups.add(sgroup);
                addSgroupAtomsToList(atoms, molAtoms, sgroup);
            }
        }

        if (expandedGroups.isEmpty() && contractedGroups.isEmpty()) {
            return null;
        } else {
            // Expanded groups come first, and the combined size feeds the error description; for
            // example 2 expanded and 1 contracted give a count of 3.
            List<Sgroup> allGroups = new ArrayList<Sgroup>(expandedGroups);
            allGroups.addAll(contractedGroups);

            // With 2 contracted and 0 expanded, onlyContractedFound is true; when both lists are
            // non-empty, both flags are false and the default error type is used.
            boolean onlyContractedFound = !contractedGroups.isEmpty() && expandedGroups.isEmpty();
            boolean onlyExpandedFound = contractedGroups.isEmpty() && !expandedGroups.isEmpty();
            StructureCheckerErrorType errorType = calcErrorType(onlyContractedFound, onlyExpandedFound);

            // Atoms can be empty here only when every found group is expanded and none of its
            // atoms is in the molecule's atom array, since each contracted group adds its
            // superatom.
            return atoms.isEmpty() ? null
                    : new SgroupCheckerResult(this,
                            atoms,
                            new ArrayList<>(),
                            errorType,
                            molecule,
                            getErrorDescription(allGroups.size()),
                            allGroups,
                            getName(),
                            getLocalMenuName(),
                            getHelpText(),
                            getIcon());
        }
    }

    /**
     * onlyContractedFound wins if both flags are true, though check1 never passes both as true.
     */
    private StructureCheckerErrorType calcErrorType(boolean onlyContractedFound, boolean onlyExpandedFound) {
        StructureCheckerErrorType errorType;
        if (onlyContractedFound) {
            errorType = StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED;
        } else if (onlyExpandedFound) {
            errorType = StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED;
        } else {
            errorType = this.errorType;
        }
        return errorType;
    }

    /**
     * Uses a linear indexOf per atom and keeps the S-group's atom order, and atoms that two groups
     * share are added once per group.
     */
    private static void addSgroupAtomsToList(List<MolAtom> atoms, List<MolAtom> molAtoms, Sgroup sgroup) {
        List<MolAtom> sgroupAtoms = Arrays.asList(sgroup.getAtomArray());
        for (MolAtom molAtom : sgroupAtoms) {
            int i = molAtoms.indexOf(molAtom);
            if (i != -1) {
                atoms.add(molAtom);
            }
        }
    }

    /**
     * Beyond the superclass test, only the two search flags are compared; the excluded labels are
     * not.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        AbbreviatedGroupChecker other = (AbbreviatedGroupChecker) obj;
        return searchContracted == other.searchContracted && searchExpanded == other.searchExpanded;
    }

    @Override
    public int hashCode() {
        // The contracted flag adds 31 and the expanded flag adds 62, so the four flag combinations
        // offset the superclass hash by 0, 31, 62 or 93.
        return super.hashCode() + 31 * (searchContracted ? 1 : 0) + 31 * (searchExpanded ? 2 : 0);
    }

    /**
     * The event uses PROPERTY_KEY_SEARCH_EXPANDED, not the persistent alias "expanded".
     */
    public void setSearchExpanded(boolean searchExpanded) {
        boolean oldValue = this.searchExpanded;
        this.searchExpanded = searchExpanded;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_EXPANDED, oldValue, searchExpanded);
    }

    public void setSearchContracted(boolean searchContracted) {
        boolean oldValue = this.searchContracted;
        this.searchContracted = searchContracted;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_CONTRACTED, oldValue, searchContracted);
    }

    /**
     * Validity is read before the swap, so the "VALID" event reports the change that a null or
     * non-null value causes.
     */
    public void setExcluded(AtomLabels excluded) {
        AtomLabels oldValue = this.excluded;
        boolean oldValid = isValid();
        this.excluded = excluded;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_EXCLUDED, oldValue, excluded);
        propertyChangeSupport.firePropertyChange("VALID", oldValid, isValid());
    }

    @Override
    public boolean isValid() {
        // A null exclusion list makes the checker invalid even if the superclass accepts it.
        return super.isValid() && null != excluded;
    }

    public AtomLabels getExcluded() {
        return excluded;
    }
}
