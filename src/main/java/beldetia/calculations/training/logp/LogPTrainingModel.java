/*
 * Counts atomic-contribution descriptors for logP training. Entry zero packs atom codes by
 * position, while every other index counts how often it occurs.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainingModel;

import java.util.List;

public class LogPTrainingModel extends AtomicContributionBasedTrainingModel {


    @Override
    protected void incDescriptors(List<Integer> vec, double[] descriptor) {
        for (int i = 0; i < vec.size(); i++) {
            if (vec.get(i) == 0) {
                // Each zero entry multiplies the running value by 100 before adding actualAtom, so
                // 3 followed by atom 7 gives 307.
                descriptor[0] = descriptor[0] * 100 + actualAtom;
            } else {
                descriptor[vec.get(i)] += 1;
            }
        }
    }

}
