/*
 * Runs Cleaner.partialClean on each fragment's target, using its query and extended hit, then
 * passes the fragment on.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.calculations.clean.Cleaner;

public class XPartialClean extends AbstractPipelineTransformatorElement {

	@Override
	protected HitFragment process(HitFragment e) {
		Cleaner.partialClean(e.getTarget(), e.getQuery(), e.getExtendedHit(), null);
		return e;
	}

}
