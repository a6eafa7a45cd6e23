package beldetia.checkers.runner.configuration;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.checkers.runner.configuration.writer.ActionStringBasedConfigurationWriter;
import beldetia.structurechecker.StructureCheckerLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;

/**
 * Converts a configuration file to action string format.
 *
 */
public class ConfigurationConverter {

    /**
     * Converts a configuration formatted XML file to action string config format.
     * @param file the input file
     * @return the converted config or null if the input file is not found
     */
    public static String getActionStringValueOf(File file) {
        try {
            // The stream opened here is handed on and is not closed in this method.
            return getActionStringValueOf(new FileInputStream(file));
        } catch (FileNotFoundException ex) {
            StructureCheckerLogger.getLogger().log(Level.SEVERE, "Input file not found: "+file.getAbsolutePath());
            return null;
        }
    }

    /**
     * Converts a configuration formatted XML string to action string config format.
     * @param xmlString the input xml string
     * @return the converted config
     */
    public static String getActionStringValueOf(String xmlString) {
        // The string is encoded with the platform default charset, so non-ASCII content depends on
        // the JVM's default encoding.
        return getActionStringValueOf(new ByteArrayInputStream(xmlString.getBytes()));
    }

    /**
     * Converts a configuration formatted XML stream to action string config format.
     * @param stream the input stream
     * @return the converted config
     */
    public static String getActionStringValueOf(InputStream stream) {
        XMLBasedConfigurationReader reader = new XMLBasedConfigurationReader(stream);
        List<StructureChecker> configuration = reader.getCheckerList();

        ActionStringBasedConfigurationWriter writer = new ActionStringBasedConfigurationWriter();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writer.writeConfiguration(configuration, output);
        try {
            // An in-memory stream cannot really fail to flush; the catch is only there to satisfy
            // the IOException declared by the signature.
            output.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The bytes are decoded with the platform default charset.
        return output.toString();
    }
}
