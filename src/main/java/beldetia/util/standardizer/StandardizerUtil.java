package beldetia.util.standardizer;

import beldetia.standardizer.Standardizer;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.RemoveExplicitHydrogensAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;
import beldetia.util.MolSearchStandardizerUtil;

import com.beldetia.search.AromatizationMethod;

import java.util.List;

/**
 * Utility methods for standardizer operations.
 * 
 */
public class StandardizerUtil {
    /**
     * Default standardizer configuration XML value used in connection with molSearch/JEP
     * implementations. It aromatizes with the general method and removes explicit hydrogens.
     */
    public static final String DEFAULT_STANDARDIZER_CONFIG_XML = ("<?xml version=\"1.0\" encoding=\""
                                + "UTF-8"
                                + "\"?>\n" + "<StandardizerConfiguration Version =\"1.0\">\n"
                                + "\t<Actions>\n"
                                + "\t\t<Aromatize ID=\"aromatize\" Type=\"general\"/>\n"
                                + "\t\t<RemoveExplicitH ID=\"removeexplicith\"/>\n"
                                + "\t</Actions>\n"
                                + "</StandardizerConfiguration>");
    
    /**
     * Default standardizer configuration used in connection with molSearch/JEP implementations.
     */
    public static final StandardizerConfiguration DEFAULT_STANDARDIZER_CONFIG = beldetia.standardizer.StandardizerUtil.initializeReader(DEFAULT_STANDARDIZER_CONFIG_XML).getConfiguration();
            
    /**
     * Creates a query standardizer configuration from a target standardizer configuration.
     * Standardizer actions that are not suitable or required for processing query molecules
     * are removed. Please note that after calling this method, {@link StandardizerConfiguration#isValid() }
     * might return {@code false}.
     * 
     * @param conf the target standardizer configuration
     * @return a copy of the configuration without explicit hydrogen removal
     */
    public static StandardizerConfiguration createQueryStandardizerConfiguration(StandardizerConfiguration conf) {
        // Work on a clone so the caller's configuration keeps its hydrogen removal.
        StandardizerConfiguration qtStdconf;
        try {
            qtStdconf = conf.clone();
        } catch (CloneNotSupportedException e) {
            // Cloning is expected to always succeed; assertions flag it during testing, and the
            // exception still stops execution when they are off.
            assert false;
            throw new IllegalArgumentException("StandardizerConfiguration.clone() not supported", e);
        }
        // Explicit hydrogen removal is dropped for queries, since explicit hydrogens in a query
        // can carry meaning that removal would lose.
        List<StandardizerAction> actions = qtStdconf.getActions();
        // The bound is fixed before the loop while actions are removed inside it, so whether this
        // list reflects removals decides if later indices stay in range.
        for (int i = 0, l = actions.size(); i < l; i++) {
            StandardizerAction action = actions.get(i);
            if (action instanceof RemoveExplicitHydrogensAction) {
                qtStdconf.removeAction(action);
            }
        }
        return qtStdconf;        
    }
    
    /**
     * Creates a query standardizer from a target standardizer.
     * 
     * @see #createQueryStandardizerConfiguration(beldetia.standardizer.configuration.StandardizerConfiguration)  
     * 
     * @param target the target standardizer
     * @return standardizer instance
     */
    public static Standardizer createQueryStandardizer(Standardizer target) {
        // The target standardizer is left unchanged; the query standardizer is built from a
        // separate configuration copy.
        return new Standardizer(StandardizerUtil.createQueryStandardizerConfiguration(target.getConfiguration()));
    }
    
    /**
     * Throws an {@code IllegalArgumentException} if the standardizer's configuration is invalid.
     *
     * @param standardizer the standardizer to check
     */
    public static void checkStandardizer(Standardizer standardizer) throws IllegalArgumentException {
        // The error message is built from the same configuration that failed the check.
        if (!standardizer.getConfiguration().isValid()) {
            throw new IllegalArgumentException(StandardizerConfiguration.createErrorMessage(standardizer.getConfiguration()));
        }        
    }
    
    /**
     * Gets the aromatization method depending on certain standardizer actions ({@code dearomatize},
     * {@code aromatize}).
     *
     * @param standardizer the standardizer to inspect
     */
    public static AromatizationMethod getAromatizationMethod(Standardizer standardizer) {
        // Delegates so callers in this package share one rule: the last aromatize or dearomatize
        // action decides.
        return MolSearchStandardizerUtil.getAromatizationMethod(standardizer);
    }
    
    /**
     * Creates a {@code beldetia.jep.Standardizer} wrapper.
     * 
     * @param stdizer the standardizer to wrap
     * @return the wrapper
     */
    public static beldetia.jep.Standardizer getJEPWrapper(final Standardizer stdizer) {
        return new beldetia.jep.Standardizer() {

            @Override
            public Molecule standardize(Molecule mol) {
                // The molecule is standardized in place, and the same instance is returned to
                // satisfy the wrapper contract.
                stdizer.standardize(mol);
                return mol;
            }

            @Override
            public int[] getNewToOld() {
                // Atom index maps come from the wrapped standardizer, so they describe only its
                // most recent standardize call.
                return stdizer.getNewToOld();
            }

            @Override
            public int[] getOldToNew() {
                return stdizer.getOldToNew();
            }
        };
    }
}
