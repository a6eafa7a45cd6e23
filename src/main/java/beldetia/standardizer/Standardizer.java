package beldetia.standardizer;

import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Runs the actions of a {@link StandardizerConfiguration} on molecules, in place, and keeps the
 * atom index maps between the molecule before and after the last standardization.
 */
public class Standardizer {

    private final StandardizerConfiguration configuration;
    /**
     * These start as empty arrays, so the getters never return null before the first standardize
     * call.
     */
    private int[] oldToNew = new int[0];
    private int[] newToOld = new int[0];

    /**
     * @param config the configuration in XML form or as an action string, e.g. "aromatize..removeexplicith"
     */
    public Standardizer(String config) {
        this(StandardizerUtil.initializeReader(config).getConfiguration());
    }

    /**
     * @param file the file holding the configuration
     */
    public Standardizer(File file) {
        this(read(file));
    }

    public Standardizer(StandardizerConfiguration configuration) {
        this.configuration = configuration;
    }

    private static String read(File file) {
        try {
            // The file is read as UTF-8 whatever the platform default. A read failure is thrown
            // unchecked and names the file.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Standardizer configuration can not be read: " + file, e);
        }
    }

    public StandardizerConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Runs the actions on the molecule in order.
     *
     * @param molecule the molecule, changed in place
     */
    public void standardize(Molecule molecule) {
        MolAtom[] before = molecule.getAtomArray();
        for (StandardizerAction action : configuration.getActions()) {
            action.standardize(molecule);
        }
        MolAtom[] after = molecule.getAtomArray();
        // Atoms are matched by identity, not equals, so an atom replaced by a new object maps to
        // -1 both ways.
        Map<MolAtom, Integer> newIndex = new IdentityHashMap<>();
        for (int i = 0; i < after.length; i++) {
            newIndex.put(after[i], i);
        }
        // Both maps are rebuilt on every call and reflect only the last molecule standardized.
        oldToNew = new int[before.length];
        newToOld = new int[after.length];
        // Atoms added by the actions keep -1. E.g. five atoms with index 1 removed give oldToNew
        // [0, -1, 1, 2, 3] and newToOld [0, 2, 3, 4].
        Arrays.fill(newToOld, -1);
        for (int i = 0; i < before.length; i++) {
            Integer j = newIndex.get(before[i]);
            oldToNew[i] = j == null ? -1 : j;
            if (j != null) {
                newToOld[j] = i;
            }
        }
    }

    /**
     * @return for each atom index before the last standardization the index after it, or -1 for a removed atom
     */
    public int[] getOldToNew() {
        // This is the stored array itself; the next standardize replaces it with a new one.
        return oldToNew;
    }

    /**
     * @return for each atom index after the last standardization the index before it, or -1 for a new atom
     */
    public int[] getNewToOld() {
        return newToOld;
    }
}
