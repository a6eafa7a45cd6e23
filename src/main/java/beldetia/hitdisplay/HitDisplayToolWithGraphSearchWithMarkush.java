/*
 * Finds successive substructure hits of a query on a Markush target held as a Supergraph. For each
 * hit it returns a display copy of the target that has been aligned, colored and optionally
 * trimmed. The constructor copies the search options, clones the query and target, and builds or
 * accepts the Supergraph. It then wires a SearchEnumerator over the query into a
 * QueryEnumerantHitIterator. Each getNextHit call advances through query enumerants until one
 * yields a hit, records the hit indexes, and then applies expansion, alignment, coloring, R-group
 * pruning and property clearing in that order.
 */
package beldetia.hitdisplay;

import beldetia.calculations.clean.Cleaner;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.hitdisplay.pipeline.SgroupExpander;
import beldetia.marvin.util.CleanUtil;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchHitUtils;
import beldetia.sss.search.SearchUtil;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolAligner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * New HitDisplayTool which uses the Supergraph class
 */
class HitDisplayToolWithGraphSearchWithMarkush extends AbstractHitDisplayTool {

    private Supergraph target;
    private int searchType = 0;
    /**
     * Starts true because the iterator is blocked until nextEnumerant is called, so the first
     * getNextHit must initialize the first enumerant before asking for a hit.
     */
    private boolean getNextEnumeration = true;
    private final AlignmentMode alignmentMode;
    private SearchEnumerator enumerator;
    private QueryEnumerantHitIterator iterator;
    private final Molecule query;
    // query used for the actual graph search
    private Molecule queryForGraphSearch;
    private HitColoringAndAlignmentOptions displayOptions;

    /**
     * int value which indicates the user defined, so actual max number of hits
     */
    private final int maxHitCount;
    /**
     * When true, the searcher uses hit index type 1, the target keeps its homologies, and each hit
     * is shown on a structure expanded from the supergraph instead of on a clone of
     * targetForDisplayOrig.
     */
    private boolean markushReduction;
    /**
     * Template that is cloned at the start of every getNextHit, so coloring and alignment of one
     * hit never leak into the next.
     */
    private final Molecule targetForDisplayOrig;

    public HitDisplayToolWithGraphSearchWithMarkush(MolSearchOptions searchOptions,
            HitColoringAndAlignmentOptions hitOptions, AlignmentMode alignmentMode,
            Standardizer standardizer, Molecule query, Molecule target,
            int maxHitCount, Supergraph markushSupergraph) throws SearchException {
        super(standardizer);
        assert standardizer != null;
        if (target == null) {
            throw new IllegalArgumentException("No target specified for hit display.");
        }
        if (query == null) {
            throw new IllegalArgumentException("No query specified for hit display.");
        }
        setHitIndexes(new ArrayList<int[]>());
        this.displayOptions = hitOptions;
        this.alignmentMode = alignmentMode;

        // A separate options instance is used so that the tautomer, hit index and filter settings
        // changed below do not touch the caller's object.
        MolSearchOptions mso = new MolSearchOptions(searchOptions.getSearchType());
        searchOptions.clonecopy(mso);
        assert searchOptions != mso;
        searchType = mso.getSearchType();
        assert searchType != 6;

        // todo: support homology if not markush
        markushReduction = displayOptions.getMarkushDisplayMode() != 0 ||
                displayOptions.getEnumerateMarkush();

        mso.setTautomerSearch(0);
        mso.setHitIndexType(markushReduction ? 1 : 0);
        mso.setChemTermsFilter(null);
        
        this.searcher = new BaseMolSearch(mso);

        // Normalizes the limit. For example, -1 becomes 1, 0 becomes Integer.MAX_VALUE
        // (unlimited), and 5 stays 5. The iterator resets its counter in nextEnumerant, so the
        // limit applies to each query enumerant rather than to the total.
        switch (maxHitCount) {
            case -1:
                this.maxHitCount = 1;
                break;
            case 0:
                this.maxHitCount = Integer.MAX_VALUE;
                break;
            default:
                this.maxHitCount = maxHitCount;
        }
        this.query = query.cloneMoleculeWithDocument();
        
        // The caller's target is never modified; all preparation happens on this clone.
        Molecule workingTarget = target.cloneMoleculeWithDocument();
        // no homologies during search
        if (!markushReduction) {
            HomologyConversionUtil.deconvertHomologies(workingTarget, true);
        }
        // The display copy is taken after homology deconversion but before MarkushAromata runs, so
        // displayed structures are not aromatized by that step.
        this.targetForDisplayOrig = workingTarget.cloneMoleculeWithDocument();
        targetForDisplayOrig.clearProperties();
        Supergraph.clearMarkers(targetForDisplayOrig);

        // A supplied supergraph is used as is. Otherwise the working target is aromatized and
        // converted, and a SupergraphException is rethrown as a SearchException without its cause.
        if (markushSupergraph == null) {
            MarkushAromata ma = new MarkushAromata();
            ma.aromatize(workingTarget);
            try {
                markushSupergraph = new Supergraph(workingTarget);
            } catch (SupergraphException e) {
                throw new SearchException("Target structure couldn't be prepared for Markush search!");
            }

        }
        this.target = markushSupergraph;

        // The searcher's own tautomer search was switched off above, but the caller's original
        // setting (1 or 3) still reaches the enumeration options here.
        boolean tautomerSearch = searchOptions.getTautomerSearch() == 1
                || searchOptions.getTautomerSearch() == 3;
        // The constant 8 is always included and is OR-ed with the option bits derived from the
        // caller's matching settings.
        int enumeratedFeatures =
                8
                        | SearchUtil.getEnumerationOption(
                        searchOptions.isExactQueryAtomMatching(),
                        searchOptions.isExactBondMatching(),
                        tautomerSearch,
                        searchOptions.getVagueBondLevel());
        this.enumerator = new SearchEnumerator(enumeratedFeatures, this.query);
        this.iterator = new QueryEnumerantHitIterator(enumerator, this.standardizer, this.searcher, this.maxHitCount);
        // The assertion excluding search type 6 guarantees that setTarget installs the supergraph
        // as the searcher's target rather than as its query.
        this.iterator.setTarget(this.target);
    }

    /**
     * Fetches and retrieves the next molecule with selected atoms/bonds colored
     * which match the first or the next substructure search hit.
     * Returns null on no more hit.
     *
     * @return the next colored match
     * @throws SearchException
     */
    @Override
    public Molecule getNextHit() throws SearchException, SupergraphException {
        SearchHit hit = null;
        Molecule targetForDisplay = targetForDisplayOrig.cloneMoleculeWithDocument();
        int[] extendedHit = null;
        // Loops until a hit is found. For example, if enumerant 1 gives no hit and enumerant 2
        // does, the flag causes two nextEnumerant calls within one getNextHit. Running out of
        // enumerants ends the iteration with null.
        while (hit == null) {
            if (getNextEnumeration) {
                // don't try further hits on the new target if there is no
                // more query enantiomers.
                if (!iterator.nextEnumerant()) {
                    return null;
                }
                queryForGraphSearch = iterator.getCurrentQuery();
                getNextEnumeration = false;
            }
            Hit hdtHit = iterator.next();
            if (hdtHit != null) {
                hit = hdtHit.getSearchHit();
            }

            if (hit == null) {
                // we don't have any further hits on the current enantiomer
                getNextEnumeration = true;
            }
        }
        // Here the clone made above is replaced by a fresh molecule that expandMarkush builds from
        // the current supergraph around the single hit.
        if (markushReduction) {
            // todo: stereo hits are not supported for now
            extendedHit = hit.getSingleHit();
            targetForDisplay = expandMarkush(iterator.getCurrentTarget(), iterator.getCurrentQuery(), extendedHit);
        } else {
            extendedHit = SearchHitUtils.getExtendedSingleHit(hit);
        }


        // Indexes are recorded before alignment and coloring, so hitIndexes refers to the atom
        // order of the displayed molecule.
        hitIndexes.add(extendedHit);

        // align molecules (delegate aligning)
        switch (alignmentMode) {
            case ROTATE:
                // Sgroups are expanded so the aligner sees every atom, then collapsed and
                // rearranged after the rotation. The alignment uses the plain single hit, while
                // partial clean uses extendedHit.
                SgroupExpander sgroupExpander = new SgroupExpander(targetForDisplay);
                sgroupExpander.expandSgroup();

                MolAligner aligner = new MolAligner(queryForGraphSearch, targetForDisplay);
                aligner.calculate(hit.getSingleHit());
                aligner.align();
                sgroupExpander.collapseSgroups();
                sgroupExpander.arrangeComponents();
                break;
            case PARTIAL_CLEAN:
                Cleaner.partialClean(targetForDisplay, queryForGraphSearch, extendedHit, null);
                break;
            default:
                break;
        }

        // colorHit may return another molecule, so the result replaces targetForDisplay before
        // pruning and property clearing.
        targetForDisplay = HitDisplayUtil.colorHit(queryForGraphSearch, targetForDisplay, extendedHit, displayOptions);
        if (displayOptions.isRemoveUnusedDefitions()) {
            // remove unused definition parts in Rgroups, if required
            removeUnusedDefinitions(targetForDisplay, extendedHit);
        }
        clearProperties(targetForDisplay);

        return targetForDisplay;
    }



    /**
     * mol must be the Supergraph installed as the iterator's target, because it is cast directly.
     * Homology nodes are expanded only in Markush display mode 2, and marker properties are
     * removed before the final clean.
     */
    private Molecule expandMarkush(Molecule mol, Molecule queryForGraphSearch, int[] hit) throws SupergraphException {
        boolean expandHomology = displayOptions.getMarkushDisplayMode() == 2;
        boolean deconvertHomologies = true;
        Molecule expanded = ((Supergraph) mol).expand(hit, expandHomology, deconvertHomologies);
        HomologyConversionUtil.removeMarkerProperties(expanded);

        // Handle homology if required, and set hit to the correct atoms
        if (expandHomology) {
            hit = HomologyExpansionUtil.expand(expanded, queryForGraphSearch, hit);
        }

        Cleaner.clean(expanded, 2, null);
        return expanded;
    }


    /**
     * Runs last so that the supergraph structure property and the ambiguous aromatic ring markers
     * do not reach the caller.
     */
    private void clearProperties(Molecule targetForDisplay) {
        // clearing supergraph data, clean markers
        targetForDisplay.setPropertyObject("SG_STRUCTURE", null);
        AromUtil.clearAmbigAromRingMarkers(targetForDisplay);

    }

    /**
     * Works only on RgMolecule. A member is unused when none of its atoms' indexes in the root
     * atom array occurs in the hit. For example, with hit {0, 3} a member made of atoms 5 and 6 is
     * dropped. Loops run backwards so removals do not shift indexes still to be visited. An atom
     * missing from the map yields null, which the set never contains.
     */
    private void removeUnusedDefinitions(Molecule mol, int[] line) {
        if ((Object) mol instanceof RgMolecule) {
            // handling the case of starting rgroup deletion
            RgMolecule rgmol = (RgMolecule) (Object) mol;
            HashSet<Integer> hitIndices = new HashSet<Integer>();
            for (int index : line) {
                hitIndices.add(index);
            }

            MolAtom[] atomsInOrig = rgmol.getAtomArray();
            HashMap<MolAtom, Integer> atomIndexesInOrig = new HashMap<MolAtom, Integer>(atomsInOrig.length * 2);
            for (int atomIndex = 0; atomIndex < atomsInOrig.length; atomIndex++) {
                atomIndexesInOrig.put(atomsInOrig[atomIndex], atomIndex);
            }


            for (int rgIndex = rgmol.getRgroupCount() - 1; rgIndex >= 0; rgIndex--) {
                for (int rmIndex = rgmol.getRgroupMemberCount(rgIndex) - 1; rmIndex >= 0; rmIndex--) {

                    Molecule rmmol = rgmol.getRgroupMember(rgIndex, rmIndex);
                    // the member is unused if none of its atoms is in the hit
                    boolean unused = true;
                    MolAtom[] atomsInRDef = rmmol.getAtomArray();
                    for (int atomIndex = 0; atomIndex < atomsInRDef.length; atomIndex++) {
                        if (hitIndices.contains(atomIndexesInOrig.get(atomsInRDef[atomIndex]))) {
                            unused = false;
                        }
                    }
                    if (unused) {

                        for (int atomIndex = rmmol.getAtomCount() - 1; atomIndex > 0; atomIndex--) {
                            rmmol.removeAtom(atomIndex);
                        }
                        rgmol.removeAtom(rmmol.getAtom(0));
                    }
                }
            }
            CleanUtil.arrangeComponents(mol);


        }
    }

    /**
     * Deprecated method, exist to support atypical usage.
     * Note that if this instance is simply created to expand a supergraph, then the max hit count
     * can be 1.
     *
     * @return the max hit count in use
     */
    @Override
    public int getADeprecatedMaxHitCountValue() {
        // Returns the normalized limit, so a constructor argument of 0 is reported as
        // Integer.MAX_VALUE.
        return maxHitCount;
    }
}
