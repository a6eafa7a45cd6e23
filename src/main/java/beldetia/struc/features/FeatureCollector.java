/*
 * Builds a FeatureCollection for a molecule. It runs each specialised collector on the same
 * molecule and stores each non-empty result under its FeatureType key, so a missing key means no
 * feature of that kind was found. A molecule for which isExpandable(0) holds is cloned first and
 * its Sgroups are expanded, and every collector then sees that expanded copy. The reaction and
 * Markush collectors run only when the molecule is of the matching subclass. removeAll subtracts
 * one feature map from another in place.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

public class FeatureCollector {

    /**
     * The private constructor prevents instantiation, so the class is used only through its static
     * methods.
     */
    private FeatureCollector() {
    }

    /**
     * Returns a new map on each call. Each put stores the collector's own returned set without
     * copying it.
     */
    public static FeatureCollection collectFeatures(Molecule molecule) {
        Molecule expandedMolecule = molecule;
        if (molecule.isExpandable(0)) {
            // expand a copy so the given molecule stays unchanged
            expandedMolecule = molecule.clone();
            expandedMolecule.expandSgroups();
        }
        FeatureCollection map = new FeatureCollection();
        // A single wildcard-typed variable is reused, so each collector's differently typed set
        // can be put into the same map.
        EnumSet<? extends Enum<?>> features = AtomFeatureCollector.collectFeatures(expandedMolecule);
        if (!features.isEmpty()) {
            map.put(FeatureType.ATOM, features);
        }
        features = BondFeatureCollector.collectFeatures(expandedMolecule);
        if (!features.isEmpty()) {
            map.put(FeatureType.BOND, features);
        }
        features = SgroupTypeCollector.collectFeatures(expandedMolecule);
        if (!features.isEmpty()) {
            map.put(FeatureType.SGROUP_TYPE, features);
        }
        features = SgroupFeatureCollector.collectFeatures(expandedMolecule);
        if (!features.isEmpty()) {
            map.put(FeatureType.SGROUP, features);
        }
        features = AminoAcidSgroupFeatureCollector.collectFeatures(expandedMolecule);
        if (!features.isEmpty()) {
            map.put(FeatureType.AMINOACID_SGROUP, features);
        }
        features = SuperatomSgroupFeatureCollector.collectFeatures(expandedMolecule);
        if (!features.isEmpty()) {
            map.put(FeatureType.SUPERATOM_SGROUP, features);
        }
        features = DataSgroupFeatureCollector.collectFeatures(expandedMolecule);
        if (!features.isEmpty()) {
            map.put(FeatureType.DATA_SGROUP, features);
        }
        features = MoleculeFeatureCollector.collectFeatures(expandedMolecule);
        if (!features.isEmpty()) {
            map.put(FeatureType.MOLECULE, features);
        }
        // The molecule type is wrapped in a one-element set, so MOLECULE_TYPE holds exactly one
        // value.
        features = EnumSet.of(MoleculeTypeChecker.getMoleculeType(expandedMolecule));
        if (!features.isEmpty()) {
            map.put(FeatureType.MOLECULE_TYPE, features);
        }
        // This collector keeps its results in an instance field. A new instance per call means its
        // set starts empty.
        features = new MulticenterSgroupFeatureCollector(expandedMolecule).collectFeatures();
        if (!features.isEmpty()) {
            map.put(FeatureType.MULTICENTER_SGROUP, features);
        }
        if (expandedMolecule instanceof RxnMolecule) {
            features = ReactionFeatureCollector.collectFeatures((RxnMolecule) expandedMolecule);
            if (!features.isEmpty()) {
                map.put(FeatureType.REACTION, features);
            }
        }
        if (expandedMolecule instanceof RgMolecule) {
            features = RgMoleculeFeatureCollector.collectFeatures((RgMolecule) expandedMolecule);
            if (!features.isEmpty()) {
                map.put(FeatureType.MARKUSH, features);
            }
        }
        return map;
    }

    /**
     * For each key present in both maps, removes map2's elements from map1's collection. The key
     * is dropped when its collection ends up empty. map1 is changed and map2 is only read. For
     * example, map1 {ATOM:{a,b}, BOND:{c}} minus map2 {ATOM:{a,b}} leaves {BOND:{c}}.
     */
    public static <K, V extends Collection<?>> void removeAll(Map<K, V> map1, Map<K, V> map2) {
        for (Iterator<K> it = map1.keySet().iterator(); it.hasNext();) {
            K key = it.next();
            if (map2.containsKey(key)) {
                // The collection is changed in place, so any other holder of that same set object
                // sees the removal too.
                V collection = map1.get(key);
                collection.removeAll(map2.get(key));
                if (collection.isEmpty()) {
                    // Removing through the iterator lets an entry be dropped while iterating
                    // keySet without a ConcurrentModificationException.
                    it.remove();
                }
            }
        }
    }
}
