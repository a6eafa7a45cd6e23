package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;
import beldetia.util.DotfileUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Interface of an extractor of the list of structure checkers as configuration and mapping between error types and the
 * corresponding fixer instances.
 * </p>
 *
 */
@PublicAPI
public interface ConfigurationReader {

    /** Path of the user checker configuration file, from which the checker list can be read. */
    @Deprecated
    public static final String USER_CHECKERS_CONFIG_PATH = DotfileUtil.getDotFile("/checkers.xml").getAbsolutePath();

    /** The file name of the user checker configuration file. */
    String DEFAULT_USER_CHECKER_FILENAME = "checkerconfig.xml";

    /** The resource path of checker configuration file used by default. */
    String DEFAULT_CHECKERS_CONFIG_PATH = "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml";

    /**
     * Returns the list of {@link StructureChecker} objects from the resources.
     *
     * @return the list of {@code StructureChecker} objects
     */
    List<StructureChecker> getCheckerList();

    /**
     * Returns the mapping between {@link StructureCheckerErrorType}s and the corresponding default {@link StructureFixer}
     * objects.
     *
     * @return mapping between error types and the default fixer implementations
     */
    Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap();
}
