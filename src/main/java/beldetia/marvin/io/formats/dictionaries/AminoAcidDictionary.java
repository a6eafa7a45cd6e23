package beldetia.marvin.io.formats.dictionaries;

import beldetia.struc.DefaultDictionary;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The amino acid dictionary: one- or three-letter names mapped to amino acid S-groups.
 */
public class AminoAcidDictionary extends DefaultDictionary {

    private static final long serialVersionUID = -2911327475402126178L;

    /**
     * The full name of an amino acid given by its one- or three-letter name, or null.
     */
    public static String getFullName(String name) {
        // Loads the residue table on first use. The match is case-sensitive, and a null name
        // matches nothing, giving null.
        for (Dictionaries.Residue r : Dictionaries.getResidues(Dictionaries.AMINO_ACID)) {
            if (r.getName().equals(name) || r.getOneLetterName().equals(name)) {
                return r.getFullName();
            }
        }
        return null;
    }

    /**
     * The molecules of the amino acids by the names of this dictionary: with the S-group
     * expanded to its atoms, or contracted to one super atom.
     */
    public Map<String, Molecule> getAminoAcidMolecules(boolean expanded) {
        // Keeps the key order of keySet.
        Map<String, Molecule> m = new LinkedHashMap<String, Molecule>();
        for (String key : keySet()) {
            SuperatomSgroup sg = get(key);
            Molecule mol = sg.getParentMolecule();
            if (expanded) {
                sg.expand(0);
            }
            m.put(key, mol);
        }
        return m;
    }
}
