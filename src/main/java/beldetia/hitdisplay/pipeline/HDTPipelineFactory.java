/*
 * Builds the hit-display pipeline for one query and one target, and wraps it as an
 * AbstractHitDisplayTool. A single HitFragment seeds a chain in which each element is attached to
 * the previous one. Fragments flow through query enumeration, search, index remapping, target
 * cloning and coloring, then optional R-definition pruning and property clearing.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.hitdisplay.AbstractHitDisplayTool;
import beldetia.hitdisplay.AlignmentMode;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

public class HDTPipelineFactory {

    public static AbstractHitDisplayTool createX(
        SearchSettings searchSettings,
        HitColoringAndAlignmentOptions hitOptions,
        AlignmentMode alignmentMode,
        Standardizer standardizer,
        Molecule query,
        Molecule target,
        int maxHitCount) {

        // The target is cloned first because XQueryEnumerator standardizes the fragment's target
        // in place, so the caller's molecule stays untouched.
        HitFragment hitFragment = new HitFragment(query, target.cloneMoleculeWithDocument());
        hitFragment.setDisplayOptions(hitOptions);
        hitFragment.setOriginalTarget();

        AbstractPipeLineElement<HitFragment> pipeline = new PipeLineSource<>(hitFragment);

        pipeline = new XQueryEnumerator(searchSettings, standardizer).attach(pipeline);
        pipeline = new XMolSearcher(searchSettings).attach(pipeline);
        // XReArranger has to follow XQueryEnumerator, which stores the standardization order, and
        // XMolSearcher, which supplies the hit it remaps.
        pipeline = new XReArranger().attach(pipeline);
        pipeline = new XCloneOriginalTarget().attach(pipeline);
        pipeline = new HitDisplayColoringPipe().attach(pipeline);

        if (hitOptions.isRemoveUnusedDefitions()) {
            pipeline = new XRemoveUnusedDef().attach(pipeline);
        }
        pipeline = new XClearProperties().attach(pipeline);
        return new WrapHDTPipe(pipeline, maxHitCount);
    }

}
