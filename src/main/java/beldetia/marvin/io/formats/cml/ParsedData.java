package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the CML and MRV readers collect while reading one molecule: atom, bond and S-group ids,
 * and the references that can be resolved only when all atoms and bonds are read.
 */
class ParsedData {

    /**
     * Keyed by the id read; a repeated id replaces the earlier entry. Iteration order of these
     * hash maps is unspecified.
     */
    final Map<String, MolAtom> idAtomHash = new HashMap<String, MolAtom>();
    final Map<MolAtom, String> atomIdHash = new HashMap<MolAtom, String>();
    final Map<String, MolBond> idBondHash = new HashMap<String, MolBond>();
    final Map<String, Sgroup> atomSgroupRefHash = new HashMap<String, Sgroup>();
    /** Ligand atom ids of each atom parity, the parity in the last slot. */
    final Map<MolAtom, String[]> atomParityHash = new HashMap<MolAtom, String[]>();
    /**
     * A set, so an atom is held once however often it is added.
     */
    final Set<MolAtom> atomsWithHcount = new HashSet<MolAtom>();
    /** Bicyclo stereo of each atom read (null if it has none). */
    final Map<MolAtom, List<BicycloStereoIndexDescriptor>> bicycloStereoHash =
            new HashMap<MolAtom, List<BicycloStereoIndexDescriptor>>();
    /** Ligand order (atom ids) of the atoms that have one. */
    final Map<MolAtom, String> ligandOrderHash = new HashMap<MolAtom, String>();
    final List<String> bondAtomRefs1Array = new ArrayList<String>();
    final List<String> bondAtomRefs2Array = new ArrayList<String>();
    final IntVector bondFlagsArray = new IntVector();
    final List<Object[]> bondXPropsArray = new ArrayList<Object[]>();
    final List<String> bondIndicesArray = new ArrayList<String>();
    /**
     * The values are IntVectors, so each id can hold several integers.
     */
    final Map<String, IntVector> bondListIdHash = new HashMap<String, IntVector>();
    final Map<String, IntVector> correspondenceIdHash = new HashMap<String, IntVector>();
    /** For each bond property: the index of its bond; key and value in the lists below. */
    final List<Integer> bondPropertyIdArray = new ArrayList<Integer>();
    final List<String> propertyKey = new ArrayList<String>();
    final List<Object> propertyValue = new ArrayList<Object>();
}
