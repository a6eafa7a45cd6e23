package beldetia.hitdisplay.similarity;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.SimilarityException;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.hitdisplay.AbstractHitDisplayTool;
import beldetia.marvin.io.MPropHandler;
import beldetia.sss.search.SearchException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

/**
 * Implementation of {@link beldetia.hitdisplay.AbstractHitDisplayTool} base
 * class for generating similarity search output.
 */
public class HitDisplayToolSimilaritySearch extends AbstractHitDisplayTool {

    private Molecule query;
    private HitColoringAndAlignmentOptions options;

    /**
     * Create a new instance from a ready structures: a query, a target, an
     * options object and a standardizer.
     *
     * @param query the query. It may contain Markush structures as well. Must
     *              not be null.
     * @param target the target. Must not be null.
     * @param options options for coloring. Must not be null.
     * @param standardizer standardizer for the query and the target. must not
     *                     be null
     */
    public HitDisplayToolSimilaritySearch(Molecule query,
                                          Molecule target,
                                          HitColoringAndAlignmentOptions options,
                                          Standardizer standardizer) {
        super(standardizer);

        assert standardizer != null;

        this.query = query;
        this.target = target;
        this.options = options;

        // Homologies are deconverted only when no Markush display mode is set and enumeration is
        // off, so the target is changed in place in that case.
        final boolean markushReduction = options.getMarkushDisplayMode() != 0
                || options.getEnumerateMarkush();
        if (!markushReduction) {
            HomologyConversionUtil.deconvertHomologies(this.target, true);
        }
    }

    @Override
    public Molecule getNextHit() throws SearchException {
        try {
            // A target carrying a "dissimilarity" property skips recomputation; its string must
            // parse as a float or the NumberFormatException handler below fires.
            final String prop = MPropHandler.convertToString(target.properties(), "dissimilarity");
            Molecule result;

            if(prop == null){
                /* similarity is not precomputed */
                result = new SimilaritySearchDisplay2()
                        .getTargetWithQuery(query, target, options, standardizer);
            } else {
                /* The program uses the precomputed dissimilarity to calculate similarity */
                final float dissim = Float.valueOf(prop);
                // The precomputed dissimilarity is passed through unchanged; for example "0.25"
                // becomes 0.25f.
                result = new SimilaritySearchDisplay2()
                        .getTargetWithQuery(query, target, options, standardizer, dissim);
            }

            return result;
        } catch (SimilarityException e) {
            // The cause is not attached here, unlike the format error below, so the original
            // similarity failure is not in the stack trace.
            throw new RuntimeException("Failed to compute similarity score!");
        } catch (MDGeneratorException e) {
            throw new RuntimeException("Failed to compute similarity score!");
        } catch (NumberFormatException e) {
            throw new RuntimeException("Bad similarity format in molecule property.", e);
        }
    }

    /**
     * Similarity display always produces exactly one hit per query and target pair.
     */
    @Override
    public int getADeprecatedMaxHitCountValue() {
        return 1;
    }
}
