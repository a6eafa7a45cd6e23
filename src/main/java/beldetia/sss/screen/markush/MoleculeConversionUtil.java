/*
 * Static helpers that prepare molecules for screening by editing atoms and their query properties.
 * They run the polymer transformation on a clone, and they set "R" or "rb" properties according to
 * ring membership found by BondClassifier. They also strip atom properties and rewrite alkenyl and
 * alkynyl homology atoms as carbon-tree homology atoms. The methods are independent of each other;
 * all except transformPolymers modify the given molecule in place.
 */
package beldetia.sss.screen.markush;

import beldetia.core.calculations.BondClassifier;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Set;

/**
 * some pieces of helper code
 *
 */
public class MoleculeConversionUtil {

    /**
     * Transforms the polymers. May return the same molecule.
     */
    public static Molecule transformPolymers(Molecule mol) {
        // A molecule without a polymer Sgroup is returned unchanged, and the caller gets the same
        // instance. Otherwise the caller gets a transformed clone.
        if (PolymerUtil.hasPolymerSgroup(mol)) {
            Molecule transformedMol = mol.clone();
            PolymerMatcher pm = new PolymerMatcher();
            pm.setQuery(transformedMol);
            pm.setFingerprintOptions();
            pm.transform(true);
            return transformedMol;
        } else {
            return mol;
        }
    }

    public static void putRproperty(MolAtom atom, int propVal) {
        // The accepted range is 0 to 256 inclusive; for example, 257 or -1 throws.
        if (propVal > 256 || propVal < 0) {
            throw new IllegalArgumentException("Invalid R property value given: " + propVal);
        }
        atom.setQProp("R", propVal);
    }

    public static void putR0propertyOnAllAcyclicAtoms(Molecule m) {
        // Atoms that are not in a ring get R = 0; ring atoms are left unchanged.
        int rPropertyValueToPut = 0;
        BondClassifier bc = new BondClassifier();
        bc.classify(m);
        for (int n = m.getAtomCount(), i = 0; i < n; i++) {
            if (!bc.isRingAtom(i)) {
                putRproperty(m.getAtom(i), rPropertyValueToPut);
            }
        }
    }

    public static void putRbStarPropertyOnAllCyclicAtoms(Molecule m) {
        // This value is negative, so it is set directly; putRproperty would reject it.
        int valueMeaning_rb_star = -2;
        BondClassifier bc = new BondClassifier();
        bc.classify(m);
        for (int n = m.getAtomCount(), i = 0; i < n; i++) {
            if (bc.isRingAtom(i)) {
                m.getAtom(i).setQProp("rb", valueMeaning_rb_star);
            }
        }
    }

    public static void removePropertiesOnAtom(MolAtom atom) {
        Set<String> keySet = atom.propertyKeySet();
        // Iterates over an array of the keys rather than the key set itself, so removing keys does
        // not alter the collection being looped over.
        String[] keyArray = keySet.toArray(new String[0]);
        for (String key : keyArray) {
            atom.removeProperty(key);
        }
    }

    public static void transformToCarbonTreeAndRemoveProperties(MolAtom atom) {
        // Properties are removed before the atom is retyped, so the homology atom carries no
        // leftover query properties.
        MoleculeConversionUtil.removePropertiesOnAtom(atom);
        // 136: homology atom
        atom.setAtno(136);
        atom.setAliasstr("carbonTree");
    }

    public static void removePropertiesOnAllCHK(Molecule m) {
        for (int n = m.getAtomCount(), i = 0; i < n; i++) {
            MolAtom atom = m.getAtom(i);
            if (HomologyGroup.ALKYL.is(atom.getAliasstr())) {
                removePropertiesOnAtom(atom);
            }
        }
    }

    public static void removeDTCountPropertyOnAllPseudo(Molecule m) {
        for (int n = m.getAtomCount(), i = 0; i < n; i++) {
            MolAtom atom = m.getAtom(i);
            // Only pseudo atoms that have the key are touched; other atoms keep their DTCOUNT.
            if (atom.isPseudo() && atom.containsPropertyKey("DTCOUNT")) {
                atom.removeProperty("DTCOUNT");
            }
        }
    }

    public static void transformCheAndChy(Molecule m) {
        for (int n = m.getAtomCount(), i = 0; i < n; i++) {
            MolAtom atom = m.getAtom(i);
            // Alkenyl and alkynyl homology atoms both become the same carbon-tree atom, and their
            // properties are dropped.
            if (HomologyGroup.ALKENYL.is(atom.getAliasstr())
                    || HomologyGroup.ALKYNYL.is(atom.getAliasstr())) {
                transformToCarbonTreeAndRemoveProperties(atom);
            }
        }
    }
}
