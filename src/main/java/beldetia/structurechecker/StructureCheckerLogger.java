package beldetia.structurechecker;

import java.util.logging.Logger;

public class StructureCheckerLogger {
    
    /**
     * Every call resolves the same named java.util.logging logger, so level and handler settings
     * made on it apply to all checker and fixer logging.
     */
    private static final String STRUCTURECHECKER_LOGGER_NAME = "StructureChecker";
    
    /**
     * Returns the java.util.logging Logger for StructureChecker.
     * 
     * @return logger for StructureChecker
     */
    public static Logger getLogger() {
        return Logger.getLogger(STRUCTURECHECKER_LOGGER_NAME);
    }
    
}
