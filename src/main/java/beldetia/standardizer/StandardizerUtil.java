package beldetia.standardizer;

import beldetia.standardizer.configuration.StandardizerConfigurationReader;

/**
 * Helpers for creating standardizer configurations.
 */
public final class StandardizerUtil {

    private StandardizerUtil() {
    }

    /**
     * @param config a configuration in XML form or as an action string
     * @return the reader of the configuration
     */
    public static StandardizerConfigurationReader initializeReader(String config) {
        // A new reader is made on every call; nothing is shared between configurations.
        return new StandardizerConfigurationReader(config);
    }
}
