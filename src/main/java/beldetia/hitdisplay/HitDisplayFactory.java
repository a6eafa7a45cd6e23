/*
 * Chooses and builds the hit display tool for one query and target pair. createFor fills a null
 * query, target, settings or options object with defaults and derives an alignment mode. It then
 * tests, in order: whether no graph search is needed, similarity search, a Markush target, the
 * pipeline path, and finally the general graph-search tool. Later branches rely on the earlier
 * ones not matching; for example, a similarity search never reaches the Markush check.
 */
package beldetia.hitdisplay;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.hitdisplay.pipeline.HDTPipelineFactory;
import beldetia.hitdisplay.similarity.HitDisplayToolSimilaritySearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

import com.google.common.base.Preconditions;

/**
 * Creates a hit display tool based on the search type and the display options.
 */
public class HitDisplayFactory {
    /**
     * Public mutable switch, read on each createFor call. When it is false, the pipeline branch is
     * skipped and the non-Markush graph-search tool is built instead.
     */
    public static boolean hdt_pipeline_enabled = true;

    public static AbstractHitDisplayTool createFor(SearchSettings searchSettings,
                HitColoringAndAlignmentOptions hitOptions, Standardizer standardizer,
                Molecule query, Molecule target, byte[] cdMarkush,
                Supergraph markushSupergraph,
                int maxHitCount) throws SearchException {

        // Only the standardizer is mandatory. A null query, target, settings or hit options
        // argument is replaced below by an empty molecule or a default object.
        Preconditions.checkNotNull(standardizer);

        if (query == null) {
            query = new Molecule();
        }
        if (target == null) {
            target = new Molecule();
        }

        if (searchSettings == null) {
            searchSettings = new SearchSettings(new MolSearchOptions(2));
        }
        MolSearchOptions searchOptions = searchSettings.getSearchOptions();

        if (hitOptions == null) {
            hitOptions = new HitColoringAndAlignmentOptions();
        }

        AlignmentMode alignmentMode = convert(hitOptions.getAlignmentMode());
        int searchType = searchOptions.getSearchType();
        // Alignment is switched off for search type 6 and for queries with fewer than two atoms,
        // for example a single-atom query.
        if (searchType == 6 || query.getAtomCount() < 2) {
            alignmentMode = AlignmentMode.OFF;
        }

        // A query of dimension 0 downgrades partial clean to rotation.
        if (alignmentMode == AlignmentMode.PARTIAL_CLEAN && query.getDim() == 0) {
            alignmentMode = AlignmentMode.ROTATE;
        }

        // When no coloring, alignment or other display feature needs a search, the target (or the
        // query, when swapping applies) is shown as is, with no search at all.
        if (!isGraphSearchNeeded(searchOptions, hitOptions)) {
            return new HitDisplayToolNoGraphSearch(
                    getRealtarget(searchOptions, hitOptions, query, target));
        }

        if (similaritySearch(searchOptions)) {
            return new HitDisplayToolSimilaritySearch(query, target, hitOptions, standardizer);
        }

        if (searchType != 6 && isMarkush(searchOptions, target)) {
            return new HitDisplayToolWithGraphSearchWithMarkush(searchOptions, hitOptions,
                    alignmentMode, standardizer, query, target,
                    maxHitCount, markushSupergraph);
        }

        // Reached only by non-Markush, non-similarity cases. The pipeline takes them only when
        // alignment is off and the search type is not 6.
        if (HitDisplayFactory.hdt_pipeline_enabled
                && searchType != 6
                && alignmentMode == AlignmentMode.OFF) {
            return HDTPipelineFactory.createX(searchSettings, hitOptions, alignmentMode,
                standardizer, query, target, maxHitCount);
        }

        return new HitDisplayToolWithGraphSearchNotMarkush(searchSettings, hitOptions,
                alignmentMode, standardizer, query, target,
                shouldSwapQueryAndTarget(searchType, hitOptions), maxHitCount);
    }

    /**
     * Maps the integer option to an AlignmentMode. Any other enum value throws
     * IllegalArgumentException.
     */
    private static AlignmentMode convert(int mode) {
        AlignmentMode alignmentModeEnum = AlignmentMode.getAlignmentMode(mode);
        switch (alignmentModeEnum) {
            case OFF:           return AlignmentMode.OFF;
            case ROTATE:        return AlignmentMode.ROTATE;
            case PARTIAL_CLEAN: return AlignmentMode.PARTIAL_CLEAN;

            default: throw new IllegalArgumentException();
        }
    }

    private static boolean similaritySearch(SearchOptions searchOptions) {
        return searchOptions.getSearchType() == 3;
    }

    /**
     * Query and target swap roles only for search type 6 with coloring enabled.
     */
    private static boolean shouldSwapQueryAndTarget(int searchType, HitColoringAndAlignmentOptions displayOptions) {
        return searchType == 6 &&
                displayOptions.isColoringEnabled();
    }

    private static Molecule getRealtarget(MolSearchOptions searchOptions,
                                          HitColoringAndAlignmentOptions hitOptions,
                                          Molecule query, Molecule target) {
        return shouldSwapQueryAndTarget(searchOptions.getSearchType(), hitOptions)
                ? query
                : target;
    }

    private static boolean isMarkush(MolSearchOptions searchOptions, Molecule target) {
        boolean isMarkush = searchOptions.isMarkushEnabled() && Supergraph.isMarkushMolecule(target);
        return isMarkush;
    }

    /**
     * Graph search is needed only if the search type is 2, 3, 4, 6 or 7 and some display feature
     * asks for it. For example, type 2 gives false when coloring, alignment, unused-definition
     * removal and Markush display mode are all off. Type 3 always gives true.
     */
    private static boolean isGraphSearchNeeded(SearchOptions searchOptions, HitColoringAndAlignmentOptions options) {
        int searchType = searchOptions.getSearchType();
        boolean searchModeAllowsIt = (searchType == 2)
                || (searchType == 6)
                || (searchType == 4)
                || (searchType == 7)
                || (searchType == 3);

        // Alignment does not count for search type 6, which matches the alignment switch-off in
        // createFor.
        boolean alignment = searchType != 6
                && options.getAlignmentMode() != HitColoringAndAlignmentOptions.ALIGNMENT_OFF;

        boolean needed = options.isColoringEnabled() || alignment ||
                options.isRemoveUnusedDefitions() || options.getMarkushDisplayMode() != 0
                || searchOptions.getSearchType() == 3;
        return searchModeAllowsIt && needed;
    }
}
