package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainer;
import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.TrainingModel;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.util.DesEncrypter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Trains logP parameters from molecules with known logP values; every molecule goes through a
 * LogPTrainingPreProcessor first.
 */
public class LogPTrainer extends AtomicContributionBasedTrainer {

    private boolean primerDataAdded = false;

    /**
     * Creates a new instance of LogPTrainer.
     *
     * @param trainingMethod    the training algorithm
     * @param desMat            the descriptor matrix
     * @param models            the models used for the training
     */
    @SuppressWarnings("unchecked")
    public LogPTrainer(FittingAlgorithm<SVDTrainingResult> trainingMethod,
                       DescriptorMatrix desMat,
                       TrainingModel<Molecule>... models) {
        super(trainingMethod, desMat, models);
        // The setPH and zwitter ion setters cast the preprocessor to this type, so replacing it
        // later makes those setters fail.
        setPreprocessor(new LogPTrainingPreProcessor());
    }

    public LogPTrainer(FittingAlgorithm<SVDTrainingResult> trainingMethod,
                       DescriptorMatrix desMat,
                       TrainingModel<Molecule> model) {
        super(trainingMethod, desMat, model);
        setPreprocessor(new LogPTrainingPreProcessor());
    }

    @Override
    public void add(Molecule molecule, String logPPropertyName) {
        try {
            // Reads the named molecule property as text and parses it as the measured logP.
            String logPProperty = MPropHandler.convertToString(molecule.properties(), logPPropertyName);
            add(molecule, Double.parseDouble(logPProperty));
        } catch (NumberFormatException e) {
            // A value that does not parse as a number is reported as an argument error instead of
            // a number format error.
            throw new IllegalArgumentException("Invalid logP value");
        }
    }

    /**
     * Sets the pH profile for which the logP should be predicted.
     * The default pH is -1, which means that the prediction of the input
     * molecules doesn't need standardization.
     * By setting the pH, the molecule will be converted to it's predominant
     * form at given pH. In this case the prediction will be based on
     * the predominant installments of the molecules.
     *
     * @param pH the pH profile at the logP is predicted
     */
    public void setPH(double pH) {
        ((LogPTrainingPreProcessor) getPreprocessor()).setPh(pH);
    }

    /**
     * If set to true it converts only zwitter ions to the predominant form.
     * Otherwise it converts all acids(pka < pH) and bases(pka > pH) to
     * the predominant form.
     * This method has no effect unless {@setPH(double)} is called.
     */
    public void setOnlyZwitterIonsConvertToMajorForm(boolean b) {
        ((LogPTrainingPreProcessor) getPreprocessor()).setOnlyZwitterIonsConvertToMajorForm(b);
    }


    /**
     * Adds the primer data to the training set.
     */
    public boolean addPrimerData() {
        // Guards against adding the built-in set twice; a repeated call returns false and adds
        // nothing.
        if (!primerDataAdded) {
            MolImporter mi = null;
            try {
                // Built-in training set stored as an encrypted classpath resource.
                InputStream is = this.getClass().getResourceAsStream("/beldetia/calculations/builtInLogPTrainingSet");
                mi = new MolImporter(DesEncrypter.decrypt(is, "moc.noxamehc"));
                Molecule mol = mi.read();
                while (mol != null) {
                    // Each built-in molecule carries its measured value in the property named
                    // logP.
                    this.add(mol, "logP");
                    mol = mi.read();
                }
                // The flag is set only after every record was read, so a failed load can be
                // retried.
                primerDataAdded = true;
                return true;
            } catch (Exception e) {
                // Any read or decrypt failure gives false; molecules already added before the
                // failure stay in the training set.
                return false;
            } finally {
                if (mi != null) {
                    try {
                        // Close errors are ignored so they cannot replace the result of the load.
                        mi.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the built in primer data was added previously.
     */
    public boolean isPrimerDataAdded() {
        return primerDataAdded;
    }

    @Override
    public void saveResults(String parentDir, String fileName) throws IOException {
        // Joins directory and file name into one path before saving.
        saveParameters(parentDir, fileName, this);
    }

    public void saveResults(String fileName) throws IOException {
        saveParameters(fileName, this);
    }

    /**
     * Returns the existing logP parameter files.
     */
    public static final File[] getParameterFiles() {
        // Looks up parameter files under the logp category.
        return TrainerUtils.getParameterFiles("logp");
    }

    /**
     * Returns the existing logP IJC parameter files.
     */
    public static final File[] getIJCParameterFiles() {
        // A null parent directory is passed on to TrainerUtils, which decides the default
        // location.
        return getIJCParameterFiles(null);
    }

    public static final File[] getIJCParameterFiles(String parentDir) {
        return TrainerUtils.getIJCParameterFiles("logp", parentDir);
    }

    /**
     * Returns the existing logP non IJC parameter files.
     */
    public static final File[] getNonIJCParameterFiles() {
        return TrainerUtils.getNonIJCParameterFiles("logp");
    }

    /**
     * Saves the training results of the trainer.
     * @param parentDir
     * @param fileName
     * @param trainer
     * @throws java.io.IOException
     */
    public static final void saveParameters(String parentDir, String fileName, LogPTrainer trainer) throws IOException {
        // Builds the path with the platform separator, for example dir and file become dir/file on
        // Unix.
        saveParameters(parentDir + File.separator + fileName, trainer);
    }

    public static final void saveParameters(String parentDir, LogPTrainer trainer) throws IOException {
        // Despite its name the second argument is the full file path built by the overload above.
        TrainerUtils.saveParameters("logp", parentDir, trainer);
    }

    public static final void saveParameters(String parentDir, String fileName, double[] parameters) throws IOException {
        saveParameters(parentDir + File.separator + fileName, parameters);
    }    

    /**
     * Retrieves the parameters from the given training file.
     * @param trdFile
     * @throws java.io.IOException
     */
    public static final SVDTrainingResult loadParameters(String trdFile) throws IOException {
        // Reads the file as a logp category parameter file.
        return TrainerUtils.loadParameters("logp", trdFile);
    }

    /**
     * Retrieves the parameters from the training file
     * in the given directory.
     * @param parentDir
     * @param fileName
     * @throws java.io.IOException
     */
    public static final SVDTrainingResult loadParameters(String parentDir, String fileName) throws IOException {
        return loadParameters(parentDir + File.separator + fileName);
    }    

    /**
     * Saves the doubleArray as a file.
     * @see #loadParameters
     * @param fileName
     * @param globalVariable
     * @throws java.io.IOException
     */
    public static final void saveParameters(String fileName, double[] globalVariable) throws IOException {
        TrainerUtils.saveParameters("logp", fileName, globalVariable);
    }

}
