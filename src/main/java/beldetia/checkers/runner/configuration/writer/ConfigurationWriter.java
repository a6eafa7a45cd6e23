package beldetia.checkers.runner.configuration.writer;

import beldetia.checkers.StructureChecker;

import com.beldetia.common.annotations.PublicAPI;

import java.io.OutputStream;
import java.util.List;

/**
 * Writes a checker configuration, the counterpart of
 * {@link beldetia.checkers.runner.configuration.reader.ConfigurationReader}.
 */
@PublicAPI
public interface ConfigurationWriter {

    /**
     * @param checkers the checkers with their settings
     * @param outputStream where the configuration is written
     */
    void writeConfiguration(List<StructureChecker> checkers, OutputStream outputStream);
}
