package beldetia.sss.search;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.SearchBase;
import beldetia.jep.Evaluator;
import beldetia.jep.context.SearchContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.matcher.ChemTermsFilterDecorator;
import beldetia.sss.matcher.StructureMatcher;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.MolHandlerBase;
import beldetia.util.StringUtil;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.transformation.Transformer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * MolSearch is an entry class of the Structure-search API.
 * It contains all the necessary methods to set the target
 * and query of the search, to configure the search
 * options and to call for different searches to be performed
 * of the target.
 * Before calling the search method, the target and query
 * molecules has to be set. See the example below:
 * <pre>
   public static void main(String[] args) throws Exception {
        // set some options for the MolImporter
        MolImporter.setMolImporterConfig("reaction:false,query:true");

        // read the query molecule
        Molecule query = MolImporter.importMol("c1ccccc1");

		//read the target molecule
		Molecule target = MolImporter.importMol("c1ccccc1");

        // create a search instance, set the query
        // molecule and the search options
		MolSearch searcher = new MolSearch();
		searcher.setQuery(query);
        searcher.setSearchOptions(
              new MolSearchOptions(SearchConstants.SSS_EXACT));

        // start the search, see if there is a match
		searcher.setTarget(target);

        // if there is a match, print an acknowledgement message
        if (searcher.isMatching()) {
             System.out.println("</molecule> have matching subgraph");
        }
    }
  </pre>
 */

@PublicAPI
public class MolSearch extends Search implements Licensable, SimpleSearcher {


	/** A flag whether the query is initialized. */
	private boolean queryInitialized = false;

	/** A flag whether the target is initialized. */
	private boolean targetInitialized = false;

	/** A flag whether the parameters are initialized. */
	boolean parametersInitialized = false;

	/** A flag whether the pre-mapping is initialized. */
	private boolean preMatchInitialized = false;

	/**
	 * Starts false, so the first search always passes the transformer, even a null one, on to the
	 * matcher.
	 */
	private boolean transformerInitialized = false;

	/** The target molecule. */
	private Molecule target;

	/** The query molecule. */
	private Molecule query;

	/** The query string. */
	private String queryAsString = "";

	/** A target atom mask. */
	private int[] excludedTargetAtoms;

	/** A pattern atom mask. */
	private int[] excludedQueryAtoms;

	private Transformer transformer = null;

	/**
	 * A flag specifying whether the original target molecule is marked as Markush-type.
	 */
	protected boolean isOrigTargetMayBeMarkush = true;

	/** Whether the findFirstHit has to be called the first time or findNextHit. */
	private boolean findFirstState = true;

	/** The license environment */
	private String licenseEnvironment = "";
	
	/** True if the query is in string form. */
	private boolean isQueryInString = false ;

	private StructureMatcher searcher ;

	/**
	 * Sets the molecule for the search target.
	 *
	 * @param mol the target molecule.
	 */
	public void setTarget(Molecule mol) {
		SearchUtil.checkNotNullTarget(mol);
		target = mol;
		// Pre-set atom matches refer to the old target, so they are cleared with it.
		super.clearMatch();
		excludedTargetAtoms = null;
		targetInitialized = false;
	}

	/**
	 * Sets the molecule for the search target and masks atoms.
	 * If you use the preMatch method then the indices in exclude param must be in pattern molecule.
	 *
	 * @param mol the target molecule.
	 * @param exclude the excluded atoms.
	 */
	public void setTarget(Molecule mol, int[] exclude) {
		setTarget(mol);
		// Set after the single-argument setter, which resets the mask to null; cloned so later
		// changes by the caller do not leak in.
		excludedTargetAtoms = exclude.clone();
	}

	/**
	 * Gets the target molecule.
	 *
	 * @return the target molecule.
	 */
	public Molecule getTarget() {
		return target;
	}

	/**
	 * Sets the query molecule.
	 *
	 * @param mol the query molecule.
	 */
	public void setQuery(Molecule mol) {
		SearchUtil.checkNotNullQuery(mol);
		// Only the simplified copy is kept, so getQuery may not return the object that was passed
		// in.
		query = mol.getSimplifiedMolecule() ;
		isQueryInString = false ;
		resetPreconditions();
	}

	private void resetPreconditions() {
		this.clearMatch();
		excludedQueryAtoms = null;
		queryInitialized = false;
	}

	/**
	 * Sets the query molecule and masks atoms of that molecule.
	 *
	 * @param mol the query molecule.
	 * @param exclude the indices of the excluded atoms.
	 */
	public void setQuery(Molecule mol, int[] exclude) {
		setQuery(mol);
		// Must follow setQuery, which clears the mask.
		excludedQueryAtoms = exclude.clone();
	}

	/**
	 * Gets the query molecule.
	 *
	 * @return query molecule
	 */
	public Molecule getQuery() {
		return query;
	}

	/**
	 * Sets a source for the query molecule.
	 *
	 * <p>E.g., a SMARTS string can be set as a query molecule using this method.
	 * Then the SMARTS string will be parsed and the query molecule will reinitialized
	 * with each search.
	 *
	 * <p>NOTE: The search will accept a sourceof the query molecule without warning
	 * if the user specified one and this source can be used (smarts, smiles or mol string)
	 * If the source cannot be used (currently only inchi) the results are undetermined.
	 *
	 *
	 * <p>NOTE: it is recommended to try to filter out any characters from the source
	 * string that are not valid according to the SMARTS or SMILES specification. In particular
	 * it is dangerous to set MDL molfile strings as query. The reason is that while pure MOL
	 * and SDFile molfiles do not use white-spaces, some extended molfile parsers allow
	 * white-space as delimiters. Another solution is to set query using the <tt>setQuery</tt>
	 * method using <tt>Molecule</tt>.
	 *
	 * @param queryString the query string
	 */
	public void setQuery(String queryString) {
		queryAsString = queryString;
		isQueryInString = true ;
		resetPreconditions();
	}

	/**
	 * Sets the {@link Transformer} which used by the {@link #setStandardizer(Standardizer)}
	 * @param transformer an instance of {@link Transformer} interface.
	 */
	protected final void setTransformer(Transformer transformer) {
		this.transformer = transformer;
		this.transformerInitialized = false;
	}

	/**
	 * Sets standardizer to be used for the target molecules before the search.
	 *
	 * <p>NOTE: The standardizer should be <i>Aromatize basic</i> because
	 * the search algorithms work only with basic aromaticity.
	 *
	 * @param	standardizer	A standardizer to be used.
	 * @see	Standardizer
	 */
	public void setStandardizer(Standardizer standardizer) {
		if (standardizer != null) {
			setTransformer(new StandardizerTransformer(standardizer));
		} else {
			setTransformer(null);
		}
	}

	/**
	 * Sets the search options.
	 *
	 * @param options the search options.
	 */
	public void setSearchOptions(MolSearchOptions options) {
		// Copies into the existing options object instead of replacing it, so the dirty flag
		// checked by initSearch stays on the same instance.
		options.clonecopy(searchOptions);
	}

	/**
	 * Adds the user defined comparator.
	 *
	 * @param mc the comparator to add.
	 */
	public void addComparator(MolComparator mc) {
		searchOptions.addUserComparator(mc);
	}

	/**
	 * Removes the given comparator from comparator list.
	 *
	 * @param mc the comparator to remove.
	 */
	public void removeComparator(MolComparator mc) {
		searchOptions.deleteUserComparator(mc);
	}

	/**
	 * Clears the comparator list.
	 */
	public void clearComparators() {
		searchOptions.deleteAllUserComparators();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMatching() throws SearchException {
		Callable<Boolean> search = new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				initSearch();
				return searcher.isMatching();
			}
		};
		// Wrappers are built only for the molecules that are set; a missing one is reported by
		// initSearch inside the call.
		return (Boolean) SearchUtil.invokeSearchWithExceptionWrapping(search,
				(query != null ? new MoleculeGraphWrapper(query) : null),
				(target != null ? new MoleculeGraphWrapper(target) : null),
				new SearchSettings(searchOptions));
	}

	/**
	 * {@inheritDoc}
	 */
	public SearchHit findFirstHit() throws SearchException {
		// Forces the next call to restart enumeration even mid-iteration.
		findFirstState = true;
		return findNextHit();
	}

	/**
	 * {@inheritDoc}
	 */
	public SearchHit findNextHit() throws SearchException {
		Callable<SearchHit> search = new Callable<SearchHit>() {
			@Override
			public SearchHit call() throws Exception {
				initSearch();
				SearchHit hit = findFirstState ? searcher.findFirstHit() : searcher.findNextHit();
				// Cleared only after a successful call, so a failed first search is started again
				// as a first search.
				findFirstState = false;
				return hit;
			}
		};

		return (SearchHit) SearchUtil.invokeSearchWithExceptionWrapping(search,
				(query != null ? new MoleculeGraphWrapper(query) : null),
				(target != null ? new MoleculeGraphWrapper(target) : null),
				new SearchSettings(searchOptions));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SearchHit[] findAllHits() throws SearchException {
		return super.findAllHits();
	}

	/**
	 * Interrupt the search.
	 */
	public void stop(){
		if (searcher != null) {
			searcher.stop();
		}
	}


	/**
	 * Initializes the search.
	 *
	 * @throws SearchException an error has occurred during the initialization
	 */
	private void initSearch() throws SearchException {
		// Read before the options are rebuilt, because setParameters clears the dirty flag.
		if (searchOptions.isDirty()) {
			parametersInitialized = false;
		}

		if (!queryInitialized
				|| !targetInitialized || !parametersInitialized 
				|| !transformerInitialized || !preMatchInitialized) {
			// Any reinitialization invalidates the matcher's enumeration, so the next call starts
			// over with the first hit.
			findFirstState = true;
		}

		// Case 1: a query string was defined and either
		// the query molecule is not already initialized
		// or the search options are dirty, a new molecule is created
		if(isQueryInString && (!queryInitialized || searchOptions.isDirty())) {			
			// The string is parsed again whenever options change, because they decide whether it
			// is read as SMARTS.
			boolean isSmartsQuery = SearchUtil.isSmartsQuery(searchOptions) ;
			try {
				query = new MolHandlerBase(queryAsString, isSmartsQuery).getMolecule() ;
				SearchUtil.checkNotNullQuery(query);
			} catch(MolFormatException e) {
				throw new UnsupportedQueryException("Bad query string specified: " + queryAsString, e) ;
			}
		}

		// Case 2: search options changed
		if(!parametersInitialized)
			setParameters() ;

		if (!transformerInitialized) {
			// Requires a matcher, so the first initSearch must have created one in setParameters
			// before this.
			searcher.setTransformer(transformer);
			transformerInitialized = true;
		}

		// CASE 3: query is not initialized yet
		if(!queryInitialized) {
			if(query == null)
				throw new SearchException("Query is not set") ;

			searcher.setQuery(query, excludedQueryAtoms);
			queryInitialized = true;
		}

		// CASE 4: target is not initialized yet
		if(!targetInitialized) {
			if(target == null)
				throw new SearchException("Target is not set") ;

			searcher.setTarget(new MoleculeGraphWrapper(target), excludedTargetAtoms);
			targetInitialized = true;
		}

		if (!preMatchInitialized) {
			searcher.clearMatch();
			for (Map.Entry<Integer, Integer> entry : preMatchMap.entrySet()) {
				searcher.addMatch(entry.getKey(), entry.getValue());
			}
			preMatchInitialized = true;
		}
	}


	protected void setParameters() throws SearchException {
		// Works on a copy, so removing the chemical terms filter does not change the options the
		// user set.
		MolSearchOptions sso = new MolSearchOptions(2);
		searchOptions.clonecopy(sso);

		// the chemical terms filter is applied by a decorator, not by the base search
		ChemTermsFilterOption chemTermsFilterOption = sso.getChemTermsFilterOption() ;
		// The filter is removed from the base search and applied once by the decorator, not twice.
		sso.setChemTermsFilterOption(ChemTermsFilterOption.NULL) ;

		if (searcher == null) {
			// On the first build the query and target are not passed, because the steps after this
			// in initSearch set them.
			searcher = new BaseMolSearch(sso);
		} else {
			// On a rebuild the query and target are set again at once, since their flags may
			// already be true. This needs both to be set, or the target wrapper is given null.
			searcher = new BaseMolSearch(transformer, sso);
			searcher.setQuery(query, excludedQueryAtoms);
			searcher.setTarget(new MoleculeGraphWrapper(target), excludedTargetAtoms);
		}

		searcher.setLicenseEnvironment(licenseEnvironment);

		searcher.setOrigTargetMayBeMarkush(isOrigTargetMayBeMarkush);

		
		if(!StringUtil.isNullOrEmpty(chemTermsFilterOption.getChemTermsFilter()))
			searcher = new ChemTermsFilterDecorator(searcher, chemTermsFilterOption, sso.getSearchType()) ;

		parametersInitialized = true;
		searchOptions.setDirty(false);
	}

	/**
	 * Gets the structure matcher.
	 *
	 * @return the structureMatcher
	 */
	protected final StructureMatcher getSearcher() {
		return searcher;
	}

	/**
	 * Adds one mapping to the pre-mapped atoms.
	 *
	 * @param queryAtomIndex the query atom index
	 * @param targetAtomIndex the target atom index
	 */
	public void addMatch(int queryAtomIndex, int targetAtomIndex) {
		// A later mapping for the same query atom replaces the earlier one; the maps are sent to
		// the matcher on the next search.
		preMatchMap.put(queryAtomIndex, targetAtomIndex);
		preMatchInitialized = false;
	}

	@Override
	public void addMatch(int[] queryAtoms, int[] targetAtoms, int count) {
		super.addMatch(queryAtoms, targetAtoms, count);
		preMatchInitialized = false;
	}

	@Override
	public void clearMatch() {
		super.clearMatch();
		preMatchInitialized = false;
	}

	/**
	 * Checks a Jep expression whether it can be compiled by the search.
	 * The method hides the dependence of the search on Jep. If the expression does not
	 * throw exception a valid use of the property defined by the expression
	 * can be accomplished within the search. For the list of properties can be
	 * used with the search see the <tt>Property Functions</tt> class <tt>beldetia.jep.function</tt>
	 * category <tt>search</tt> in the site package.
	 *
	 * @param filteringExpression	Filtering expression.
	 * @throws	ParseException	If it cannot be compiled by the search.
	 */
	public static void checkFilter(String filteringExpression) throws ParseException {
		checkFilter(filteringExpression, null) ;
	}

	/**
	 * Checks a Jeb expression whether it can be compiled by the search.
	 * The method hides the dependence of the search on Jep. If the expression does not
	 * throw exception a valid use of the property defined by the expression
	 * can be accomplished within the search. For the list of properties can be
	 * used with the search see the <tt>Property Functions</tt> class <tt>beldetia.jep.function</tt>
	 * category <tt>search</tt> in the site package.
	 *
	 * @param filteringExpression	Filtering expression.
	 * @param chemTermConfig	chemterm configurator file.
	 * @throws	ParseException	If it cannot be compiled by the search.
	 */
	public static void checkFilter(String filteringExpression, File chemTermConfig) throws ParseException {
		// Compiles and throws the result away; only the parse failure matters. With a null config
		// the default evaluator setup is used.
		new Evaluator(chemTermConfig).compile(filteringExpression, SearchContext.class) ;
	}

	/**
	 * Sets a flag whether the original target molecule is Markush-type.
	 *
	 * <p>This method can be useful when a molecule is created in a standardizer module
	 * and it is not Markush type, but the original molecule must be handled in Markush mode.</p>
	 *
	 * <p>Its default value is <code>true</code>.</p>
	 *
	 * @param _isOrigTargetMayBeMarkush
	 *            Flag whether the target molecule is Markush-type.
	 */
	public void setOrigTargetMayBeMarkush(boolean _isOrigTargetMayBeMarkush) {
		isOrigTargetMayBeMarkush = _isOrigTargetMayBeMarkush;
	}

	/**
	 * Sets the license environment.
	 *
	 * @param env The license environment.
	 */
	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
	}

	/**
	 * Checks whether Structure Search is licensed in the set
	 * license environment.
	 * 
	 * @return if Structure Search is licensed.
	 */
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Structure Search", licenseEnvironment);
	}

	/**
	 * Searches a query in targets from the command line and prints the hits, one line each: the
	 * target, then the target atom index (0-based, -1 for none) of each query atom. Query and
	 * targets are generally aromatized unless a standardizer is given.
	 * <pre>
	 * MolSearch [options] -q query target...
	 * </pre>
	 * The query is a SMILES/SMARTS string or a file, each target a structure string or a file of
	 * structures; -t and the "--name:value" search options are those of
	 * {@link beldetia.jchem.SearchBase}.
	 *
	 * @param args the command line arguments
	 * @throws Exception if a structure cannot be read or the search fails
	 */
	public static void main(String[] args) throws Exception {
		CommandLine cl = new CommandLine();
		cl.setParameters(args);
		CLQ clq = cl.getClq();
		CLQ.Parameter q = clq.lookup("-q", "--query", "query structure", 2, false, false);
		if (clq.lookup("-h", "--help", "", 1, false, false) != null || q == null || q.getString() == null) {
			String nl = System.lineSeparator();
			System.out.println("Usage: MolSearch [options] -q <query> <target>..." + nl
					+ "  -t:s|f|ff|d|u|i:<dissimilarity>|c  search type (default s, substructure)" + nl
					+ "  -S <config>  standardizer of query and targets" + nl
					+ "  -g           go on after an unreadable target or a failed search" + nl + SearchBase.searchOptionsHelp);
			return;
		}
		MolSearch search = new StandardizedMolSearch();
		MolSearchOptions options = cl.getSearchOptions();
		options.setDissimilarityThreshold(cl.getDissimilarityThreshold());
		search.setSearchOptions(options);
		if (cl.getStandardizer() != null) {
			search.setStandardizer(cl.getStandardizer());
		}
		File queryFile = new File(q.getString());
		if (queryFile.isFile()) {
			search.setQuery(read(queryFile.getPath()).get(0));
		} else {
			search.setQuery(q.getString());
		}
		for (String t = clq.notUsed(); t != null; t = clq.notUsed()) {
			List<Molecule> targets;
			try {
				targets = new File(t).isFile() ? read(t)
						: Collections.singletonList(new MolHandlerBase(t, false).getMolecule());
			} catch (MolFormatException e) {
				if (!cl.isIgnoreError()) {
					throw e;
				}
				System.err.println(t + ": " + e.getMessage());
				continue;
			}
			for (int i = 0; i < targets.size(); i++) {
				String name = targets.size() > 1 ? t + "[" + (i + 1) + "]" : t;
				try {
					search.setTarget(targets.get(i));
					SearchHit[] hits = search.findAllHits();
					if (cl.isCountOnly()) {
						System.out.println(name + "\t" + hits.length);
					}
					for (int h = 0; h < hits.length && !cl.isCountOnly(); h++) {
						StringBuilder b = new StringBuilder(name);
						for (int a : hits[h].getSingleHit()) {
							b.append(' ').append(a);
						}
						System.out.println(b);
					}
				} catch (SearchException e) {
					if (!cl.isIgnoreError()) {
						throw e;
					}
					System.err.println(name + ": " + e.getMessage());
				}
			}
		}
	}

	private static List<Molecule> read(String file) throws IOException {
		List<Molecule> mols = new ArrayList<Molecule>();
		MolImporter mi = new MolImporter(file);
		try {
			for (Molecule m = mi.read(); m != null; m = mi.read()) {
				mols.add(m);
			}
		} finally {
			mi.close();
		}
		return mols;
	}

	/** The command-line options of {@link #main}. */
	private static final class CommandLine extends SearchBase {
		private MolSearchOptions options = new MolSearchOptions(MolSearchOptions.SUBSTRUCTURE);

		@Override
		protected MolSearchOptions getSearchOptions() {
			return options;
		}

		@Override
		protected void setSearchOptions(MolSearchOptions searchOptions) {
			options = searchOptions;
		}

		float getDissimilarityThreshold() {
			return dissimilarityThreshold;
		}

		Standardizer getStandardizer() {
			return targetStandardizer;
		}

		boolean isCountOnly() {
			return searchType == COUNTHITS;
		}

		boolean isIgnoreError() {
			return ignoreError;
		}

		/** @return the arguments the search options did not take; -S and -g are marked used */
		CLQ getClq() {
			return clq;
		}
	}
}
