package beldetia.calculations.topology;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * This class checks the similarity between two molecules. Similarity means
 * whether the two molecules are exactly the same, or may be one is a
 * tautomer/resonance structure. E.g. Molecules can be compared by the stereo
 * centers, or by the hydrogens, but they also can be compared disregarding
 * stereochemistry and hydrogens. The similarity can be that built in into the
 * compiled code, or defined by the bond descriptor and the atom descriptor
 * which are two plugin-points for the algorithm.
 * 
 */


public class SimilarityChecker {
    private final Preprocessor<Molecule> preprocessor;

    public static void main(String[] args) throws MolFormatException, IOException {
        String help = "Parameters: -f mol1file/-s mol1string -f mol2file/-s mol2string";
        // Exactly four arguments are accepted: a flag and a value for each of the two molecules.
        if (args.length != 4) {
            System.out.println(help);
            return;
        }
        Molecule m1 = null;
        Molecule m2 = null;
        // Any flag other than -f or -s leaves the molecule null, which ends in the help text.
        if (args[0].equalsIgnoreCase("-f")) {
            MolImporter importer = new MolImporter(args[1]);
            m1 = importer.read();
            importer.close();
        } else if (args[0].equalsIgnoreCase("-s")) {
            m1 = MolImporter.importMol(args[1]);
        }
        if (args[2].equalsIgnoreCase("-f")) {
            MolImporter importer = new MolImporter(args[3]);
            m2 = importer.read();
            importer.close();
        } else if (args[2].equalsIgnoreCase("-s")) {
            m2 = MolImporter.importMol(args[3]);
        }
        if (m1 != null && m2 != null) {
            SimilarityChecker comparator = new SimilarityChecker();
            // A null map means the molecules did not match.
            int[] map = comparator.getSimilarityMap(m1, m2);
            if (map == null) {
                System.out.println("Not equals");
            } else {
                System.out.println("Equals. Similarity map:");
                for (int i = 0; i < map.length; i++) {
                    System.out.print(i + " ");
                    // The extra space pads single-digit numbers so that the index row and the map
                    // row line up in columns.
                    if (i < 10) {
                        System.out.print(" ");
                    }
                }
                System.out.println();
                for (int i = 0; i < map.length; i++) {
                    System.out.print(map[i] + " ");
                    if (map[i] < 10) {
                        System.out.print(" ");
                    }
                }
                System.out.println();
            }
        } else {
            System.out.println(help);
        }
    }
    
    /**
     * The preprocessor is applied to both molecules before each comparison.
     */
    public SimilarityChecker(Preprocessor<Molecule> preprocessor) {
        this.preprocessor = preprocessor;
    }
    
    public SimilarityChecker() {
        this(new DefaultPreprocessor());
    }
    
    /**
     * Tells whether the two molecules are the same or not. Sameness is defined
     * by the plugin based atom and bond descriptors
     * 
     * @param molecule1 the first molecule for the comparison
     * @param molecule2 the second molecule for the comparison
     * @return tells whether the two molecules are the same or not
     */
    public boolean equals(Molecule molecule1, Molecule molecule2) {
        // Each molecule is preprocessed separately, so with the default preprocessor neither input
        // is modified.
        return (new Snapshot(preprocessor.preprocess(molecule1)))
                .equals(new Snapshot(preprocessor.preprocess(molecule2)));
    }
    
    /**
     * If the two molecules are equal, returns an array showing per atom which
     * atom of molecule2 is equal to the given atom of molecule1
     * @param molecule1 the first molecule for the comparison
     * @param molecule2 the second molecule for the comparison
     * @return if the two molecules are equal, returns an array showing which
     *         atom of molecule2 is equal to the given atom of molecule1
     */
    public int[] getSimilarityMap(Molecule molecule1, Molecule molecule2) {
        // Index i of the result is an atom index of molecule1, and its value is the matching atom
        // index of molecule2.
        return Snapshot.Mapper.getAtomMapping(
                new Snapshot(preprocessor.preprocess(molecule1)), 
                new Snapshot(preprocessor.preprocess(molecule2)));
    }
}
