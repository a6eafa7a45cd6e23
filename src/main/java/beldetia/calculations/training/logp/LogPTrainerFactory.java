/*
 * Builds LogPTrainer instances that use SVD fitting and a 300-column full descriptor matrix unless
 * the caller supplies others. The overloads fill in missing arguments and all reach the
 * four-argument method. That method creates one LogPUserModel per CPU, hands them to the trainer
 * and, when given one, registers a progress listener.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.FullMatrix;
import beldetia.calculations.training.SVDFitting;
import beldetia.calculations.training.SVDTrainingResult;

import java.beans.PropertyChangeListener;

public class LogPTrainerFactory {

    public final static LogPTrainer createLogPTrainer() {
        return createLogPTrainer((PropertyChangeListener)null);
    }

    /**
     * Unlike the other overloads, this one lets the caller set the number of user models instead
     * of taking the available processor count.
     */
    public static final LogPTrainer createLogPTrainer(int cpuCount) {
        final FittingAlgorithm<SVDTrainingResult> trainer = new SVDFitting();
        // 300 columns, the same length as the static descriptors table in LogPUserModel.
        final DescriptorMatrix desMat = new FullMatrix(300);
        return createLogPTrainer(trainer, desMat, null, cpuCount);
    }

    public final static LogPTrainer createLogPTrainer(PropertyChangeListener pl) {
        return createLogPTrainer(new SVDFitting(), pl);
    }

    public final static LogPTrainer createLogPTrainer(FittingAlgorithm<SVDTrainingResult> trainer,
                                                      PropertyChangeListener pl) {
        return createLogPTrainer(trainer, new FullMatrix(300), pl);
    }

    public final static LogPTrainer createLogPTrainer(FittingAlgorithm<SVDTrainingResult> trainer)  {
        return createLogPTrainer(trainer, (PropertyChangeListener)null);
    }

    public final static LogPTrainer createLogPTrainer(FittingAlgorithm<SVDTrainingResult> trainer,
                                                      DescriptorMatrix desMat) {
        return createLogPTrainer(trainer, desMat, null);
    }

    public final static LogPTrainer createLogPTrainer(FittingAlgorithm<SVDTrainingResult> trainer,
                                                      DescriptorMatrix desMat,
                                                      PropertyChangeListener pl) {
        return createLogPTrainer(trainer, desMat, pl, Runtime.getRuntime().availableProcessors());
    }

    public final static LogPTrainer createLogPTrainer(FittingAlgorithm<SVDTrainingResult> trainer,
                                                      DescriptorMatrix desMat,
                                                      PropertyChangeListener pl,
                                                      int cpuCount) {
        // Math.max keeps at least one model, so a cpuCount of 0 or below still gives one model; a
        // cpuCount of 4 gives four.
        LogPUserModel[] models = new LogPUserModel[Math.max(cpuCount, 1)];
        for (int i = 0; i < models.length; i++) {
            models[i] = new LogPUserModel();
        }
        // Each slot gets its own LogPUserModel instance, and the LogPTrainer constructor installs
        // a LogPTrainingPreProcessor on the trainer.
        final LogPTrainer result = new LogPTrainer(trainer, desMat, models);

        // add a property change listener
        if (pl != null) {
            // The listener is registered only for property changes named Progress.
            result.addPropertyChangeListener("Progress", pl);
        }

        return result;
    }

}
