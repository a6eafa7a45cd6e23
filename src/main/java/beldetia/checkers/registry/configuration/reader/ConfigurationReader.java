package beldetia.checkers.registry.configuration.reader;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;

import java.util.List;
import java.util.Map;

/**
 * Loads the content of the {@link beldetia.checkers.registry.CheckerFixerRegistry}: the fixers of
 * each error type and of each external error code, sorted by priority.
 */
public interface ConfigurationReader {

    /**
     * @return the fixers of each error type
     */
    Map<StructureCheckerErrorType, List<StructureFixer>> getRegistryMap();

    /**
     * @return the fixers of each external error code
     */
    Map<String, List<StructureFixer>> getExternalFixerMap();
}
