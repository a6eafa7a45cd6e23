/*
 * Holds the feature sets found in a structure, with one EnumSet per FeatureType key. It is an
 * EnumMap, so keys iterate in FeatureType declaration order. The typed getters cast the stored
 * wildcard set back to its element type. The setters store a copy of the given set. merge unions
 * another collection into this one key by key. The copy constructor runs merge on an empty map.
 * Callers that use put directly must store a set whose element type matches its key, because the
 * getters cast without checking.
 */
package beldetia.struc.features;

import beldetia.struc.SgroupType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

public class FeatureCollection extends EnumMap<FeatureType, EnumSet<?>>{

    public FeatureCollection() {
        super(FeatureType.class);
    }
    
    /**
     * This map starts empty, so every key takes the copying branch of merge. The new collection
     * therefore shares no sets with the source.
     */
    public FeatureCollection(FeatureCollection collection) {
        super(FeatureType.class);
        merge(collection);
    }

    /**
     * Each getter returns the stored set itself, so changing it changes this collection. A getter
     * returns null when its key is absent.
     */
    public EnumSet<MoleculeFeature> getMoleculeFeatures() {
        return (EnumSet<MoleculeFeature>) get(FeatureType.MOLECULE);
    }

    public EnumSet<MoleculeType> getMoleculeTypes() {
        return (EnumSet<MoleculeType>) get(FeatureType.MOLECULE_TYPE);
    }

    public EnumSet<AtomFeature> getAtomFeatures() {
        return (EnumSet<AtomFeature>) get(FeatureType.ATOM);
    }

    public EnumSet<BondFeature> getBondFeatures() {
        return (EnumSet<BondFeature>) get(FeatureType.BOND);
    }

    public EnumSet<ReactionFeature> getReactionFeatures() {
        return (EnumSet<ReactionFeature>) get(FeatureType.REACTION);
    }

    public EnumSet<SgroupFeature> getSgroupFeatures() {
        return (EnumSet<SgroupFeature>) get(FeatureType.SGROUP);
    }

    public EnumSet<DataSgroupFeature> getDataSgroupFeatures() {
        return (EnumSet<DataSgroupFeature>) get(FeatureType.DATA_SGROUP);
    }

    public EnumSet<AminoAcidSgroupFeature> getAminoAcidSgroupFeatures() {
        return (EnumSet<AminoAcidSgroupFeature>) get(FeatureType.AMINOACID_SGROUP);
    }

    public EnumSet<SuperatomSgroupFeature> getSuperatomSgroupFeatures() {
        return (EnumSet<SuperatomSgroupFeature>) get(FeatureType.SUPERATOM_SGROUP);
    }

    public EnumSet<MulticenterSgroupFeature> getMulticenterFeatures() {
        return (EnumSet<MulticenterSgroupFeature>) get(FeatureType.MULTICENTER_SGROUP);
    }

    public EnumSet<SgroupType> getSgroupTypes() {
        return (EnumSet<SgroupType>) get(FeatureType.SGROUP_TYPE);
    }

    public EnumSet<RgMoleculeFeature> getMarkushFeatures() {
        return (EnumSet<RgMoleculeFeature>) get(FeatureType.MARKUSH);
    }

    /**
     * Each setter stores EnumSet.copyOf of its argument, so later edits to the caller's set do not
     * reach this map. An empty set is accepted, and a null argument throws NullPointerException.
     */
    public void setMoleculeFeatures(EnumSet<MoleculeFeature> moleculeFeatures) {
        put(FeatureType.MOLECULE, EnumSet.copyOf(moleculeFeatures));
    }

    public void setMoleculeTypes(EnumSet<MoleculeType> moleculeTypes) {
        put(FeatureType.MOLECULE_TYPE, EnumSet.copyOf(moleculeTypes));
    }

    public void setAtomFeatures(EnumSet<AtomFeature> atomFeatures) {
        put(FeatureType.ATOM, EnumSet.copyOf(atomFeatures));
    }

    public void setBondFeatures(EnumSet<BondFeature> bondFeatures) {
        put(FeatureType.BOND, EnumSet.copyOf(bondFeatures));
    }

    public void setReactionFeatures(EnumSet<ReactionFeature> reactionFeatures) {
        put(FeatureType.REACTION, EnumSet.copyOf(reactionFeatures));
    }

    public void setSgroupFeatures(EnumSet<SgroupFeature> sgroupFeatures) {
        put(FeatureType.SGROUP, EnumSet.copyOf(sgroupFeatures));
    }

    public void setDataSgroupFeatures(EnumSet<DataSgroupFeature> dataSgroupFeatures) {
        put(FeatureType.DATA_SGROUP, EnumSet.copyOf(dataSgroupFeatures));
    }

    public void setAminoAcidSgroupFeatures(EnumSet<AminoAcidSgroupFeature> aminoAcidSgroupFeatures) {
        put(FeatureType.AMINOACID_SGROUP, EnumSet.copyOf(aminoAcidSgroupFeatures));
    }

    public void setSuperatomSgroupFeatures(EnumSet<SuperatomSgroupFeature> superatomSgroupFeatures) {
        put(FeatureType.SUPERATOM_SGROUP, EnumSet.copyOf(superatomSgroupFeatures));
    }

    public void setMulticenterFeatures(EnumSet<MulticenterSgroupFeature> multicenterSgroupFeatures) {
        put(FeatureType.MULTICENTER_SGROUP, EnumSet.copyOf(multicenterSgroupFeatures));
    }

    public void setSgroupTypes(EnumSet<SgroupType> sgroupTypes) {
        put(FeatureType.SGROUP_TYPE, EnumSet.copyOf(sgroupTypes));
    }

    public void setMarkushFeatures(EnumSet<RgMoleculeFeature> markushFeatures) {
        put(FeatureType.MARKUSH, EnumSet.copyOf(markushFeatures));
    }
    
    /**
     * A key already present here gets the other set's elements added in place. A new key gets a
     * copy, so the two collections never share a set. For example, merging {ATOM:{x}, BOND:{z}}
     * into {ATOM:{w}} gives {ATOM:{w,x}, BOND:{z}}, and BOND holds a fresh set.
     */
    public void merge(FeatureCollection collection) {
        for (FeatureType key : collection.keySet()) {
            if (containsKey(key)) {
                // Raw types are used because a set typed EnumSet<?> cannot accept addAll from
                // another wildcard set.
                Set set = (Set) get(key);
                set.addAll((Collection) collection.get(key));
            } else {
                // Copying from an EnumSet keeps its element type even when the set is empty, which
                // copying from a plain Collection could not do.
                put(key, EnumSet.copyOf((EnumSet) collection.get(key)));
            }
        }
    }
}
