/*
 * Finds every match of a SMARTS query in a molecule and reports the matched atoms together with
 * the index array of each hit. setReactionSmarts imports the string, turns a reaction SMARTS into
 * one query by fusing clones of its reactants, and installs that query in a lazily created
 * aromatized searcher. check1 then sets each molecule as the search target and drains findNextHit.
 * The raw string, the parsed query and the searcher belong together, so clone rebuilds the
 * searcher and the query for the copy. Listeners receive change events for the SMARTS string and
 * for validity.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.result.SubstructureCheckerResult;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the substructure defined as property of the checker.
 */
@CheckerInfo(name = "Substructure Checker", localMenuName = "Substructure", description = "Detects specified substructure", noErrorMessage = "No substructure found", oneErrorMessage = "substructure found", moreErrorMessage = "substructures found", editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.SubstructureCheckerEditor", actionStringToken = "substructure", helpText = "Checker detects SMARTS defined substructures. Checkers can be set individually")
@PublicAPI
public class SubstructureChecker extends AbstractStructureChecker {
    /**
     * Both spellings are accepted as keys by the map constructor.
     */
    private static final String PROPERTY_KEY_REACTION_SMARTS = "reactionSmarts";
    private static final String PROPERTY_KEY_REACTION_SMARTS_LOWCASE = "reactionsmarts";

    /**
     * Created lazily, so code should reach it through getSearch. It keeps the current query and
     * the last target between calls.
     */
    private SimpleSearcher search = null;

    /**
     * Stays null until a non-empty SMARTS imports successfully. While it is null, check1 reports
     * nothing.
     */
    private Molecule query = null;

    @Persistent(alias = PROPERTY_KEY_REACTION_SMARTS)
    private String reactionSmarts = null;

    /**
     * Only ever set to true in this class, so isAvailable depends only on the superclass.
     */
    private boolean isAvailable = true;

    private static final Logger LOGGER = Logger.getLogger(SubstructureChecker.class.getName());

    /**
     * Construct a SubstructureChecker .
     */
    public SubstructureChecker() {
        super(StructureCheckerErrorType.SUBSTRUCTURE);
        // Creates the searcher eagerly, so setReactionSmarts and check1 find it ready.
        getSearch();
    }

    /**
     * Handles the two keys in order. If both are present, the lowercase one is applied second and
     * wins. When a value fails to import, it is still stored, but query keeps its previous value
     * (null for a new checker), so isValid returns false and check1 finds nothing.
     */
    public SubstructureChecker(Map<String, String> params) {
        this();
        if (params.containsKey(PROPERTY_KEY_REACTION_SMARTS)) {
            try {
                setReactionSmarts(params.get(PROPERTY_KEY_REACTION_SMARTS));
            } catch (MolFormatException e) {
                reactionSmarts = params.get(PROPERTY_KEY_REACTION_SMARTS);
            }
        }
        if (params.containsKey(PROPERTY_KEY_REACTION_SMARTS_LOWCASE)) {
            try {
                setReactionSmarts(params.get(PROPERTY_KEY_REACTION_SMARTS_LOWCASE));
            } catch (MolFormatException e) {
                reactionSmarts = params.get(PROPERTY_KEY_REACTION_SMARTS_LOWCASE);
            }
        }
    }

    /**
     * Creates a new instance of SubstructureChecker.
     * 
     * @param reactionSmartsString
     *            the SMARTS string
     */
    public SubstructureChecker(String reactionSmartsString) throws MolFormatException {
        this();
        setReactionSmarts(reactionSmartsString);
    }

    /**
     * Returns the SMARTS string representing the substructures that are searched.
     * 
     * @return the searched substructure(s) as a SMARTS string
     */
    public String getReactionSmarts() {
        return reactionSmarts;
    }

    /**
     * Sets the SMARTS pattern representing the substructures to search.
     * 
     * @param reactionSmarts
     *            SMARTS query string
     * @throws MolFormatException
     *             if the query imported from <code>reactionSmarts</code> failed for some reason
     */
    public void setReactionSmarts(String reactionSmarts) throws MolFormatException {
        // Reads the old validity and value before anything changes, so the events fired in finally
        // carry a before and an after value.
        boolean oldValid = isValid();
        String oldValue = getReactionSmarts();
        // Assigned before parsing, so a string that fails to import is still kept.
        this.reactionSmarts = reactionSmarts;
        try {
            // An empty string skips parsing, so query and the searcher's query keep whatever they
            // held before.
            if (!"".equals(reactionSmarts)) {
                Molecule mol = MolImporter.importMol(reactionSmarts, "smarts");
                RxnMolecule rxn = RxnMolecule.getReaction(mol);
                if (rxn == null) {
                    query = mol;
                    getSearch().setQuery(query);
                } else {
                    // for a reaction query the reactants are fused into a single query
                    Molecule[] reactants = rxn.getReactants();
                    // Fuses clones so the imported reaction is not modified. For example,
                    // "CC.O>>CCO" gives one disconnected query made of CC and O.
                    Molecule fused = reactants[0].clone();
                    for (int i = 1; i < reactants.length; i++) {
                        fused.fuse(reactants[i].clone());
                    }
                    query = fused;
                    getSearch().setQuery(query);
                }
            }
        } catch (MolFormatException e) {
            // Rethrown only after the finally block has fired both change events, so listeners
            // hear of failed updates too.
            throw e;
        } finally {
            propertyChangeSupport.firePropertyChange(PROPERTY_KEY_REACTION_SMARTS, oldValue,
                    reactionSmarts);
            propertyChangeSupport.firePropertyChange("VALID", oldValid, isValid());
        }
    }

    @Override
    public StructureCheckerErrorType getErrorType() {
        return StructureCheckerErrorType.SUBSTRUCTURE;
    }

    /**
     * Collects every hit. Negative entries in a hit array are skipped when gathering atoms, and
     * atoms shared by overlapping hits are added again. Two hits [0,1] and [1,2] give the atoms 0,
     * 1, 1, 2 and an error count of 2. Any exception during the search is logged and treated as no
     * finding.
     */
    protected StructureCheckerResult check1(Molecule molecule) {
        if (query != null) {
            getSearch().setTarget(molecule);
            List<MolAtom> atoms = new ArrayList<MolAtom>();
            ArrayList<int[]> hitList = new ArrayList<int[]>();
            try {
                SearchHit searchHit = null;
                while ((searchHit = getSearch().findNextHit()) != null) {
                    int[] hit = searchHit.getSingleHit();
                    hitList.add(hit);
                    for (int i : hit) {
                        if (i >= 0) {
                            atoms.add(molecule.getAtom(i));
                        }
                    }
                }
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "Substructure checker: error during substructure search.",
                            e);
                }
                return null;
            }
            if (hitList.isEmpty()) {
                return null;
            }
            // Passes a new empty bond list, since only matched atoms are highlighted. The hit
            // arrays and the SMARTS string are also passed, so a consumer can tell the hits apart.
            return new SubstructureCheckerResult(this, atoms, new ArrayList<>(),
                    getErrorType(), molecule, getErrorDescription(hitList.size()), getName(),
                    getLocalMenuName(), getHelpText(), getIcon(), hitList, reactionSmarts);
        }
        return null;
    }

    private SimpleSearcher getSearch() {
        if (search == null) {
            search = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL);
        }
        return search;
    }

    @Override
    public boolean isValid() {
        // Imports the SMARTS again on every call. The checker is valid only if the string imports
        // to a molecule with at least one atom, the custom name is null or non-empty, and the
        // superclass agrees.
        if (reactionSmarts != null && !reactionSmarts.isEmpty()) {
            Molecule mol = null;
            try {
                mol = MolImporter.importMol(reactionSmarts, "smarts");
            } catch (MolFormatException ex) {
                return false;
            }
            if (mol != null && mol.getAtomCount() != 0) {
                return (getDescriptor().getCustomName() == null
                        || getDescriptor().getCustomName().length() > 0) && super.isValid();
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isAvailable() {
        return isAvailable && super.isAvailable();
    }

    /**
     * Returns a clone of this checker.
     * 
     * @throws CloneNotSupportedException
     *             if the clone operation failed
     */
    @Override
    public SubstructureChecker clone() throws CloneNotSupportedException {
        // Gives the copy its own searcher and its own query, so setting a target or query on one
        // instance cannot change the other.
        SubstructureChecker clone = (SubstructureChecker) super.clone();
        if (search != null) {
            clone.search = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL);
        }
        if (query != null) {
            clone.query = query.clone();
            // If no searcher was copied, getSearch creates one before the query is installed.
            clone.getSearch().setQuery(clone.query);
        }
        return clone;
    }

    @Override
    public String toString() {
        return super.toString() + "[reactionSmarts=" + reactionSmarts + "]";
    }
}
