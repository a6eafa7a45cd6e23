package beldetia.util;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.hitdisplay.AbstractHitDisplayTool;
import beldetia.hitdisplay.HitDisplayFactory;
import beldetia.license.Licensable;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.annotations.Beta;

import java.util.ArrayList;

/**
 * A class for aligning similar molecules and automated emphasizing, i.e.
 * coloring hit atoms (search results).
 * <pre>
 * HitDisplayTool hitTool = new HitDisplayTool(opts, searchOptions, query);
 * while((mol = readSeveralFiles(...)) != null){
 * 	Molecule hitMol = hitTool.getHit(mol);
 *      if (hitMol != null) {
 *          hitOutput.write(hitMol);
 *      }
 * }
 * ...
 * </pre>
 * <p>The options defining the functionality are defined in the form of an instance
 * of {@link HitColoringAndAlignmentOptions}. Options can be also set by creating an instance
 * of {@link HitColoringAndAlignmentOptions} with the default constructor and setting the
 * corresponding options, e.g. with {@link HitColoringAndAlignmentOptions#setHitColor} and
 * {@link HitColoringAndAlignmentOptions#setNonHitColor}.</p>
 * <p>The searches can be limited to a specific maximum number
 * of hits to be returned: <pre>
 * hitTool.setTarget(target);
 * Molecule[] ret = hitTool.getHits(10);</pre>
 * Hits can also be retrieved one by one: <pre>
 * hitTool.setTarget(target);
 * while ((hit = hitTool.getNextHit()) != null) { ... }
 * </pre>
 * </p>
 */
@PublicAPI
public class HitDisplayTool implements SearchConstants, Licensable {
	/**
	 * The atom and bond constants run in opposite order: hit atoms use 1 and non-hit atoms 0,
	 * while hit bonds use 0 and non-hit bonds 1.
	 */
	public static final int HIT_ATOM_SET = 1;
	public static final int NON_HIT_ATOM_SET = 0;
	public static final int HIT_BOND_SET = 0;
	public static final int NON_HIT_BOND_SET = 1;

	private HitColoringAndAlignmentOptions options = null;
	private SearchSettings searchSettings = null;
	private final Standardizer standardizer;
    private Molecule query = null;

	private Molecule target;
	private Supergraph markushSupergraph;
	private int maxHitCount;
	private AbstractHitDisplayTool hitDisplayDelegate = null;

	/**
	 * Creates a HitDisplayTool to display EXACT hits (by default)
     * and markush hits for the query (depending on the options).
	 * The underlying implementation is created by {@link HitDisplayFactory}.
	 * @param options options for selecting more options see {@link HitColoringAndAlignmentOptions}
	 * @param searchOptions The options for search.
	 * @param query The query molecule
	 * @param standardizer Standardizer used for the hit display; if null, an aromatizing standardizer is used.
	 */
	public HitDisplayTool(HitColoringAndAlignmentOptions options, MolSearchOptions searchOptions, Molecule query, Standardizer standardizer) {
		this(options, new SearchSettings(searchOptions), query, standardizer);
	}
	
	/**
	 * Creates a HitDisplayTool to display EXACT hits (by default)
     * and markush hits for the query (depending on the options).
	 * The underlying implementation is created by {@link HitDisplayFactory}.
	 * @param options options for selecting more options see {@link HitColoringAndAlignmentOptions}
	 * @param searchOptions {@link MolSearchOptions options} for searching in query molecule.
	 * @param query The query molecule
	 */
	public HitDisplayTool(HitColoringAndAlignmentOptions options, MolSearchOptions searchOptions, Molecule query) {
		this(options, searchOptions, query, null);
	}

	/**
	 * Creates a HitDisplayTool to display EXACT hits (by default) and/or markush hits for the query (depending on {@code hco} option).
	 * The underlying implementation is created by {@link HitDisplayFactory}.
	 * 
	 * @param hco             options for selecting more options see {@link HitColoringAndAlignmentOptions}
	 * @param pipelineOptions {@link SearchSettings search settings} options for
	 *                        searching in query molecule.
	 * @param query           The query molecule
	 * @param standardizer    Standardizer used for the hit display; if null, an aromatizing standardizer is used.
	 */
	@Beta
	public HitDisplayTool(final HitColoringAndAlignmentOptions hco, final SearchSettings pipelineOptions,
			Molecule query, Standardizer standardizer) {
		this.options = hco;
		this.searchSettings = pipelineOptions;
		// A null standardizer is replaced by one built from the "aromatize" configuration, so this
		// field is never null.
		this.standardizer = standardizer != null ? standardizer : new Standardizer("aromatize");
		this.query = query;
	}

    /**
     * Returns the extracted hit of the specified molecule or
     * <code>null</code> if there is no hit.
     * @see HitDisplayTool
     */
    public Molecule getHit(Molecule mol) throws SearchException, SupergraphException {
        setTarget(mol);
        // The -1 reaches the delegate only when the delegate is created. Because the loop in
        // getHits runs at least once, the first hit is still fetched.
        Molecule[] hits = getHits(-1);
        if (hits.length == 0) {
        	return null;
        }
        return hits[0];
        
    }
    
    /**
     * Returns the hits for a given markush target.
     * 
     * @param mol the target molecule
     * @param markushRepresentation the markush representation of the target, used only if it is a {@link Supergraph}
     * @param maxHitCount maximum number of hits returned
     * @return the hits found
     * @throws SupergraphException
     * @throws SearchException
     */
    public Molecule[] getHits(Molecule mol, Molecule markushRepresentation, int maxHitCount) throws SupergraphException, SearchException {
    	setMoleculeAndMarkushTarget(mol, markushRepresentation);
    	return getHits(maxHitCount);
    }
    
    /**
     * Sets the target molecule to extract the hits from.
     * @param mol a target molecule
     */
    public void setTarget(Molecule mol) {
        setMoleculeSupergraphTarget(mol, null);
    }
    
    /**
     * Sets the target molecule and its markush representation.
     * The markush representation is used only if it is a {@link Supergraph}.
     * @param molecule the target molecule
     * @param markushRepr the markush representation of the target
     */
    @Beta
    public void setMoleculeAndMarkushTarget(Molecule molecule, Molecule markushRepr) throws SupergraphException {
      // A markush representation that is not a Supergraph is dropped and treated as absent.
      Supergraph supergraph = markushRepr instanceof Supergraph ? (Supergraph)markushRepr : null;
      setMoleculeSupergraphTarget(molecule, supergraph);
    }

    private void setMoleculeSupergraphTarget(Molecule mol, Supergraph supergraph) {
    	// Dropping the delegate makes the next getNextHit build a new one for this target, which
    	// restarts hit enumeration. getHitIndexes throws until that happens.
    	hitDisplayDelegate = null;
    	this.target = mol;
    	this.markushSupergraph = supergraph;
    }
    
	/**
	 * Computes at most maxHitCount hits for the current target
	 * by calling {@link #getNextHit} repeatedly.
	 *
	 * @param maxHitCount maximum number of hits returned by this method.
	 * @throws SearchException if search encounters problems.
	 */
   public Molecule[] getHits(int maxHitCount) throws SearchException, SupergraphException {
	   // This value is handed to HitDisplayFactory only if no delegate exists yet for the current
	   // target. After that, getNextHit replaces it with the delegate's own value.
	   this.maxHitCount = maxHitCount;
	   Molecule hit = null;
		ArrayList<Molecule> displayStructures = new ArrayList<Molecule>();
		// A do-while loop, so at least one hit is requested even when the limit is zero or
		// negative.
		do {
			hit = getNextHit();
		    if (hit != null) {
			  displayStructures.add(hit);
		    }
		    // the delegate may adjust the hit count limit
		} while (displayStructures.size() < this.maxHitCount && hit != null);
		return displayStructures.toArray(new Molecule[0]);
	} 
    
	public Molecule getNextHit() throws SearchException, SupergraphException {
		if (hitDisplayDelegate == null) {
			// Created lazily, so the target, markush supergraph and limit in effect at the first
			// request are the ones used.
			hitDisplayDelegate = HitDisplayFactory.createFor(searchSettings, options,  standardizer, query, target, null, markushSupergraph, maxHitCount);
		}
		// Checked only when assertions are enabled.
		assert hitDisplayDelegate != null: "hitdisplayer should always be created";
		maxHitCount = hitDisplayDelegate.getADeprecatedMaxHitCountValue();
		return hitDisplayDelegate.getNextHit();
	}

	/**
	 * Returns a list of int[] with hit atoms and bond indices for the
	 * current search.
	 * @throws IllegalStateException if no hit was retrieved for the current target yet
	 */
	public ArrayList<int[]> getHitIndexes(){
		// Available only once a hit has been requested after the last target change, because
		// setting a target discards the delegate.
		if (hitDisplayDelegate != null) {
			return hitDisplayDelegate.getHitIndexes();
		} else {
			throw new IllegalStateException("Hit should be retrieved before calling getHitIndexes!");
		}

	}

	public boolean isLicensed() {
		return true;
	}

	public void setLicenseEnvironment(String env) {
	}

}
