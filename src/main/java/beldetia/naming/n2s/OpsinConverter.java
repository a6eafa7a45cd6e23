/*
 * Exposes the OPSIN parser, loaded by reflection from the jar that DotfileUtil resolves for
 * naming/opsin.jar, as a NameConverter. A name is parsed to SMILES, which is imported as a
 * Molecule. Loading happens once in the Opsin holder; if it fails, instance stays null and
 * doConvert returns null.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpsinConverter implements NameConverter {

    /**
     * Null means "not handled", so the next converter is tried. prefixMode is ignored.
     */
    @Override
    public Molecule convert(String name, boolean prefixMode) throws NameFormatException {
        if (NameToStructure.getOptions().opsin == N2SOptions.OnOffDefault.Off) {
            return null;
        }
        return doConvert(name);
    }

    public Molecule doConvert(String name) throws NameFormatException {
        if (NameToStructure.getOptions().dataMining && name.contains(" and ")) {
            return null;
        }
        if (Opsin.instance == null) {
            return null;
        }
        String smiles;
        try {
            Object result = Opsin.parseChemicalName.invoke(Opsin.instance, name);
            smiles = (String) Opsin.getSmiles.invoke(result);
            // A null SMILES means OPSIN rejected the name; its message becomes the error text.
            if (smiles == null) {
                String message = (String) Opsin.getMessage.invoke(result);
                throw new NameFormatException("OPSIN: " + message);
            }
        } catch (NameFormatException e) {
            throw e;
        } catch (Throwable e) {
            logger.log(Level.INFO, "Exception while running Opsin", e);
            return null;
        }

        try {
            Molecule m = Formats.importCxSmiles(smiles);
            if (m != null) {
                NameToStructure.getState().type = "opsin";
            }
            return m;
        } catch (MolFormatException e) {
            throw new NameFormatException(e);
        }
    }

    @Override
    public boolean isPrefixModeSupported() {
        // False makes importSingleName turn prefix mode off for this and every later converter.
        return false;
    }

    /**
     * Initialized on first access from doConvert.
     */
    static class Opsin {
        static Object instance;
        static Method parseChemicalName;
        static Method getSmiles;
        static Method getMessage;

        static {
            try {
                ClassLoader loader = new URLClassLoader(new URL[] { DotfileUtil.getDotFile("naming/opsin.jar").toURI().toURL() });
                Class<?> opsinN2S = loader.loadClass("uk.ac.cam.ch.wwmm.opsin.NameToStructure");
                Method getInstance = opsinN2S.getMethod("getInstance");
                instance = getInstance.invoke(null);
                parseChemicalName = opsinN2S.getMethod("parseChemicalName", String.class);
                Class<?> opsinResult = loader.loadClass("uk.ac.cam.ch.wwmm.opsin.OpsinResult");
                getSmiles = opsinResult.getMethod("getSmiles");
                getMessage = opsinResult.getMethod("getMessage");
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Exception while trying to initialize Opsin", e);
            }
        }
    }

    private static final Logger logger = LoggingUtil.getLogger(OpsinConverter.class);
}
