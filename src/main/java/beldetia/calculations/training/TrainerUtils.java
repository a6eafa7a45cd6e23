/*
 * Lists, locates, reads and writes training parameter files named name + "." + type + "data". They
 * live in a dot-file folder and in an optional config folder found in the package directory. Ids
 * have the form type:path/name, optionally with a [project] tag; loadParametersFromPath splits
 * them and openParameterFile searches candidate folders in a fixed order.
 * loadParameters(InputStream) reads the text format that saveParameters writes: one coefficient
 * per line, then optional standard-error and covariance-matrix sections, each introduced by a
 * marker line.
 */
package beldetia.calculations.training;

import beldetia.util.DotfileUtil;
import beldetia.util.MarvinConfigUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for saving, loading properties of trained models.
 *
 */

public class TrainerUtils {

    /**
     * Used both under the dot-file directory and, prefixed by CONFIG_FOLDER_NAME, in the package
     * directory search.
     */
    public static final String BASE_PARAMETER_FOLDER_NAME = "calculations/training/";
    public static final String CONFIG_FOLDER_NAME = "config/";
    /**
     * Appended directly to the lower-cased type after a dot, so type "logp" and name "foo" give
     * foo.logpdata, while an empty type gives foo.data.
     */
    public static final String BASE_PARAMETER_FILE_SUFFIX = "data";

    private TrainerUtils() {
        //Can not be instantiated!
    }

    /**
     * Collects ids from the dot-file folder first, then from the config folder when present; ids
     * found in both are kept twice.
     */
    public final static String[] getTrainingIds() {
        List<String> list = new ArrayList<String>();
        for (File dir : getParameterFileFolders()) {
            list.addAll(getTrainingIds(dir, null));
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * By default, <code>calculations/training/</code> folder is used as the training parameter files folder. However,
     * if a folder under the same path exists under <code>MarvinBeans/config/</code>, it will be added as a default folder
     * for training parameter file search.
     *
     * @return a File array for up to 2 prioritized parameter file folders.
     */
    private static File[] getParameterFileFolders() {
        // A null search result means no config folder, leaving only the dot-file folder.
        String mpath = MarvinConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + BASE_PARAMETER_FOLDER_NAME);
        return mpath != null ? new File[]{DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME), new File(mpath)}
                             : new File[]{DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME)};
    }

    /**
     * location is the slash-joined subfolder path from the starting folder, and null at the top
     * level.
     */
    private final static List<String> getTrainingIds(File baseParameterFolder, final String location) {
        List<String> list = new ArrayList<String>();

        // A missing or non-directory folder yields an empty list instead of failing.
        if (baseParameterFolder == null || !baseParameterFolder.isDirectory()) {
            return list;
        }

        File[] files = baseParameterFolder.listFiles(
            new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // The contains(".") check ensures that lastIndexOf below finds a dot.
                    return !f.isDirectory() && f.getName().contains(".") && f.getName().endsWith(BASE_PARAMETER_FILE_SUFFIX);
                }
            });

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Example: foo.logpdata gives index 3 and name "foo". Stripping the trailing
                // suffix leaves "foo.logp", and substring(4) gives type "logp", so the id is
                // logp:foo, or logp:sub/foo inside subfolder sub. For foo.data the type is empty
                // and the id is just foo.
                int index = files[i].getName().lastIndexOf(".");
                String name = files[i].getName().substring(0, index);
                String type = files[i].getName().replaceFirst(BASE_PARAMETER_FILE_SUFFIX + '$', "").substring(index + 1);
                list.add((type.equals("") ? "" : type + ":") + ((location == null) ? "" : location + "/") + name);
            }
        }
        // List all properties recursively.
        files = baseParameterFolder.listFiles(
            new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory();
                }
            });
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Each subdirectory is descended with its name appended to the location, so nested
                // ids carry the relative path.
                list.addAll(getTrainingIds(files[i], ((location == null) ? "" : location + "/") + files[i].getName()));
            }
        }

        return list;
    }

    public final static File[] getParameterFiles(String trainingType) {
        // Files from subfolders of the dot-file folder come first in the combined array, then
        // files lying directly in the parameter folders.
        File[] IJCFiles = getIJCParameterFiles(trainingType);
        File[] nonIJCFiles = getNonIJCParameterFiles(trainingType);

        File[] result = new File[IJCFiles.length + nonIJCFiles.length];

        System.arraycopy(IJCFiles, 0, result, 0, IJCFiles.length);
        System.arraycopy(nonIJCFiles, 0, result, IJCFiles.length, nonIJCFiles.length);

        return result;
    }

    public final static File[] getIJCParameterFiles(String trainingType) {
        return getIJCParameterFiles(trainingType, null);
    }

    public final static File[] getIJCParameterFiles(String trainingType, final String projectName) {
        // The type is lower-cased to match saved file names; a null type accepts any file ending
        // in the suffix.
        final String type = (trainingType == null) ? null : trainingType.toLowerCase();
        List<File> list = new ArrayList<File>();

        // Keeps top-level entries whose name ends with the lower-cased project name, or all
        // entries when projectName is null. Only the subdirectories among them are searched, one
        // level deep.
        File[] files = DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).listFiles(
            new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (projectName == null) || name.endsWith(projectName.toLowerCase());
                }
            });
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    File[] propertyfiles = files[i].listFiles(
                        new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                // With type "logp" a name must end in .logpdata; with a null type
                                // any name ending in data passes, whatever its type.
                                return name.endsWith((type == null) ? BASE_PARAMETER_FILE_SUFFIX : "." + type
                                                                                                   + BASE_PARAMETER_FILE_SUFFIX);
                            }
                        });
                    for (int j = 0; j < propertyfiles.length; j++) {
                        list.add(propertyfiles[j]);
                    }
                }
            }
        }

        return list.toArray(new File[list.size()]);
    }

    public final static File[] getNonIJCParameterFiles(String trainingType) {
        final String type = (trainingType == null) ? null : trainingType.toLowerCase();
        List<File> list = new ArrayList<File>();

        for (File dir : getParameterFileFolders()) {
            // Only plain files lying directly in each folder count; subfolders are not descended
            // here.
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isDirectory()
                        && files[i].getName().endsWith((type == null) ? BASE_PARAMETER_FILE_SUFFIX : "." + type + BASE_PARAMETER_FILE_SUFFIX)) {
                        list.add(files[i]);
                    }
                }
            }
        }

        return list.toArray(new File[list.size()]);
    }

    /**
     * Marker lines that end the coefficient block; they are matched case-insensitively on load.
     */
    private static final String STDERROR = "-- standard error --";
    private static final String COVMATRIX = "-- covariance matrix --";

    public final static SVDTrainingResult loadParameters(String trainingId) throws IOException {
        return loadParametersFromPath(trainingId, null);
    }

    public static SVDTrainingResult loadParametersFromPath(String trainingId, String nullablePath) throws IOException {
        // Example: "logp:foo[proj]" yields project "proj"; removing "[proj]" and splitting on the
        // colon gives type "logp" and name "foo". Without brackets the project is empty, and the
        // name passed on starts with the file separator.
        String projectName = trainingId.lastIndexOf("[") != -1 && trainingId.lastIndexOf("]") != -1
                             ? trainingId.substring(trainingId.lastIndexOf("[") + 1, trainingId.lastIndexOf("]"))
                             : "";
        String[] sa = trainingId.replace("[" + projectName + "]", "").split(":");

        // An id with no colon gives an empty type. With more than one colon, sa[0] becomes the
        // name and the type stays empty.
        String trainingType = (sa.length == 2) ? sa[0] : "";
        String trainingName = (sa.length == 2) ? sa[1] : sa[0];
        File parameterFile = openParameterFile(projectName + File.separator + trainingName, trainingType.toLowerCase(), nullablePath);
        return loadParameters(parameterFile);
    }

    public final static SVDTrainingResult loadParameters(String trainingType, String projectName, String trainingName) throws IOException {
        return loadParameters(trainingType, projectName + File.separator + trainingName);
    }

    /**
     * Loads the required parameters for the given trainingName.
     *
     * Looks for the parameter file in the <code>basePath/trainingName.type.data</code> than
     * <code>basePath/projectDirectory/trainingName.type.data</code> and after this it looks for
     * the configuration file <code>config/calculations/training/trainingName.type.data</code>
     *
     * @param trainingType particular type of training
     * @param trainingName the training configuration
     * @return the coefficients of the models and the error scores
     * @throws IOException if the parameter file can not be read
     */
    public final static SVDTrainingResult loadParameters(String trainingType, String trainingName) throws IOException {
        // The type is lower-cased here; the name is lower-cased inside openParameterFile.
        String type = trainingType.toLowerCase();
        return loadParameters(openParameterFile(trainingName, type, null));
    }

    /**
     * Search order: base/name.typedata, then name.typedata in each dot-file subfolder name
     * resolved under the base, then the config file in the package directory, then each subfolder
     * of that config folder. The first existing file wins.
     */
    private static File openParameterFile(String trainingName, String type, String nullablePath) throws IOException {
        File parameterFile;
        // With a null path the dot-file folder is the base; otherwise the given path is made
        // absolute.
        String absolutePath = getAbsolutePathOrBasePath(nullablePath);
        parameterFile = new File(absolutePath + File.separator + trainingName.toLowerCase() + "." + type + BASE_PARAMETER_FILE_SUFFIX);
        if (!parameterFile.exists()) {
            File baseParameterFolder = DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME);
            // Subfolder names always come from the dot-file folder, even when another base path
            // was given, and are then looked up under that base.
            File[] propertyDirectories = baseParameterFolder.listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isDirectory();
                    }
                });
            if (propertyDirectories != null) {
                for (int i = 0; i < propertyDirectories.length; i++) {
                    parameterFile = new File(absolutePath + File.separator + propertyDirectories[i].getName()
                                             + File.separator + trainingName.toLowerCase() + "." + type + BASE_PARAMETER_FILE_SUFFIX);
                    // If no candidate exists, parameterFile keeps the last candidate tried, and
                    // the checks below still apply to it.
                    if (parameterFile.exists()) {
                        break;
                    }
                }
            }
        }
        if (!parameterFile.exists()) {
            String parameterFileName = MarvinConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + BASE_PARAMETER_FOLDER_NAME
                                                                                      + "/" + trainingName.toLowerCase() + "." + type
                                                                                      + BASE_PARAMETER_FILE_SUFFIX);
            // A null result keeps the previous candidate.
            if (parameterFileName != null) {
                parameterFile = new File(parameterFileName);
            }
            if (!parameterFile.exists()) {
                String baseParameterFolderName = MarvinConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + BASE_PARAMETER_FOLDER_NAME);
                if (baseParameterFolderName != null) {
                    File baseParameterFolder = new File(baseParameterFolderName);
                    File[] propertyDirectories = baseParameterFolder.listFiles(
                        new FileFilter() {
                            @Override
                            public boolean accept(File f) {
                                return f.isDirectory();
                            }
                        });
                    if (propertyDirectories != null) {
                        for (int i = 0; i < propertyDirectories.length; i++) {
                            parameterFileName = MarvinConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + BASE_PARAMETER_FOLDER_NAME
                                                                                               + "/" + propertyDirectories[i].getName() + "/"
                                                                                               + trainingName.toLowerCase() + "." + type
                                                                                               + BASE_PARAMETER_FILE_SUFFIX);
                            if (parameterFileName != null) {
                                parameterFile = new File(parameterFileName);
                            }
                            if (parameterFile.exists()) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // If nothing was found, canRead fails and the message shows the last path tried.
        if (!parameterFile.canRead()) {
            throw new IOException("Can not open parameter file: " + parameterFile.getAbsolutePath());
        }
        return parameterFile;
    }

    private static String getAbsolutePathOrBasePath(String nullablePath) {
        if (nullablePath != null) {
            return Paths.get(nullablePath).toFile().getAbsolutePath();
        } else {
            return DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).getAbsolutePath();
        }
    }

    private static SVDTrainingResult loadParameters(File parameterFile) throws FileNotFoundException, IOException {
        // The stream is closed through the reader in the InputStream overload once parsing
        // completes.
        return loadParameters(new FileInputStream(parameterFile));
    }

    public static SVDTrainingResult loadParameters(InputStream is) throws IOException {
        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        List<Double> list = new ArrayList<Double>();

        String line = reader.readLine();

        while (line != null && !line.startsWith("--")) {
            double data = Double.NaN;
            try {
                data = Double.parseDouble(line);
            } catch (NumberFormatException nfe) {
                // unparsable values are stored as NaN
            }
            list.add(data);
            line = reader.readLine();
        }

        double[] coefficient = new double[list.size()];
        for (int i = 0; i < list.size(); i++) {
            coefficient[i] = list.get(i);
        }

        SVDTrainingResult result = new SVDTrainingResult(coefficient);

        //Standard error
        if ((line != null) && line.equalsIgnoreCase(STDERROR)) {
            line = reader.readLine();
            try {
                // The value is the single line after the marker; a non-numeric value leaves the
                // standard error unset.
                double data = Double.parseDouble(line);
                result.setStandardError(data);
            } catch (NumberFormatException nfe) {
                // standard error is left unset
            }

            // Moves past the value, so the covariance marker may follow directly.
            line = reader.readLine();
        }

        //Covariance matrix
        if ((line != null) && line.equalsIgnoreCase(COVMATRIX)) {
            List<double[]> matrix = new ArrayList<double[]>();
            line = reader.readLine();

            // Each remaining line is a matrix row split on single spaces, and unparsable tokens
            // become NaN. The trailing space that saveParameters writes adds no column, because
            // split drops trailing empty strings.
            while (line != null) {
                String[] data = line.split(" ");
                double[] row = new double[data.length];

                for (int i = 0; i < row.length; i++) {
                    double num = Double.NaN;

                    try {
                        num = Double.parseDouble(data[i]);
                    } catch (NumberFormatException nfe) {
                        // unparsable values are stored as NaN
                    }

                    row[i] = num;
                }

                matrix.add(row);

                line = reader.readLine();
            }

            double[][] covMatrix = new double[matrix.size()][];
            for (int i = 0; i < matrix.size(); i++) {
                covMatrix[i] = matrix.get(i);
            }

            result.setMatrix(covMatrix);
        }

        reader.close();

        return result;
    }

    public final static void saveParameters(String trainingType, String projectName, String trainingName, Trainer<?, double[]> trainer) throws
                                                                                                                             IOException {
        // Here getResults is a double[], so only coefficients are written, under
        // projectName/trainingName.
        saveParameters(trainingType, projectName + File.separator + trainingName, trainer.getResults());
    }

    public final static void saveParameters(String trainingType, String trainingName,
                                            Trainer<?, SVDTrainingResult> trainer) throws IOException {
        // Writes the coefficients, covariance matrix and standard error taken from the trainer's
        // results.
        saveParameters(trainingType, trainingName, trainer.getResults().getCoefficient(),
                       trainer.getResults().getMatrix(), trainer.getResults().getStandardError());
    }

    public final static void saveParameters(String trainingType, String projectName, String trainingName, double[] parameters) throws IOException {
        saveParameters(trainingType, projectName + File.separator + trainingName, parameters);
    }

    public final static void saveParameters(String trainingType, String trainingName, double[] parameters) throws IOException {
        // A NaN standard error and a null matrix mean neither optional section is written.
        saveParameters(trainingType, trainingName, parameters, (double[][]) null, Double.NaN);
    }

    public final static void saveParameters(String trainingType, String trainingName,
                                            double[] parameters, double[][] covarianceMatrix,
                                            double stdError) throws IOException {
        String type = trainingType.toLowerCase();
        // Always writes under the dot-file folder. The whole name is lower-cased, and a separator
        // in trainingName places the file in a subfolder.
        File parameterFile = new File(DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).getAbsolutePath() + File.separator + trainingName.
            toLowerCase() + "." + type + BASE_PARAMETER_FILE_SUFFIX);

        // mkdirs creates any project subfolder. createNewFile keeps an existing file, which the
        // PrintWriter below then truncates.
        parameterFile.getParentFile().mkdirs();
        parameterFile.createNewFile();

        // With null parameters, only an empty file is created, or an existing one is left as it
        // is.
        if (parameters != null) {
            PrintWriter writer = new PrintWriter(parameterFile);
            for (int i = 0; i < parameters.length; i++) {
                writer.println(parameters[i]);
            }

            // The write order matches what loadParameters reads: coefficients, then the
            // standard-error marker and value, then the covariance marker and rows.
            if (!Double.isNaN(stdError)) {
                writer.println(STDERROR);
                writer.println(stdError);
            }

            if (covarianceMatrix != null) {
                writer.println(COVMATRIX);
                for (int i = 0; i < covarianceMatrix.length; i++) {
                    // Columns are counted by the row count, so the matrix is written as square,
                    // with a space after each value.
                    for (int j = 0; j < covarianceMatrix.length; j++) {
                        writer.print(covarianceMatrix[i][j] + " ");
                    }
                    writer.println();
                }
            }

            writer.close();
        }
    }

}
