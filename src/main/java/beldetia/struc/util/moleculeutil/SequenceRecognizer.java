package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Goal of this class is to check whether a molecule represents a (contracted) sequence
 * or to search for special atoms representing abbreviations.<br>
 */
public final class SequenceRecognizer {
    
    private SequenceRecognizer() {
    }
    
    /**
     * 
     * @param mol molecule to be examined
     * @return determines whether the molecule is canonical contracted sequence of aminoacids
     */
    public static boolean isContractedAminoAcidSgroupSequence(final Molecule mol) {
        return isSequenceOfClass(mol, AminoAcidSgroup.class);                
    }
    
    /**
     * 
     * @param mol molecule to be examined
     * @return determines whether the molecule is canonical contracted sequence of superatoms
     */
    public static boolean isContractedSuperatomSgroupSequence(final Molecule mol) {
        return isSequenceOfClass(mol, SuperatomSgroup.class);                
    }
    
    /**
     * Determines whether AbbreviationSgroup should be created from input molecule.
     * 
     * @param mol molecule to be examined
     * @return determines whether the molecule represents an abbreviation
     * consisting of special atoms
     */
    public static boolean isAbbreviationMolecule(final Molecule mol) {
        for (final MolAtom atom : mol.getAtomArray()) {            
            if (!isPotentialLeavingAtom(atom)) {
                // Every atom that is not a possible leaving atom must be an Sgroup atom; a
                // molecule with no atoms passes.
                if (!(atom instanceof SgroupAtom)) {
                    return false;
                }                
            }                        
        }
        return true;
    }    
    
    private static boolean isSequenceOfClass(final Molecule mol, final Class<?> seqClass) {
        // Requires at least one Sgroup and exactly one fragment, as counted by getFragCount(1).
        if (mol.getSgroupCount() == 0 || mol.getFragCount(1) != 1) {
            return false;
        }
        int terminalAminoAcidCount = 0;
        for (final MolAtom atom : mol.getAtomArray()) {
            if (!isPotentialLeavingAtom(atom)) {                
                // Non-leaving atoms must be Sgroup atoms whose Sgroup is of the requested class.
                if (!(atom instanceof SgroupAtom) || !seqClass.isInstance(
                                                   ((SgroupAtom)atom).getSgroup())) {
                    return false;
                }                
            }
            if (atom instanceof SgroupAtom) {                
                int sgroupNeighbourCount = 0;
                for (final MolAtom neighbour : atom.ligands()) {
                    if (neighbour instanceof SgroupAtom) {
                        sgroupNeighbourCount++;
                    }
                }
                // More than two Sgroup neighbours means branching, which is not a linear sequence.
                if (sgroupNeighbourCount > 2) {
                    return false;
                }
                // An Sgroup atom with one Sgroup neighbour is a chain end; one with none is not
                // counted, so a lone residue fails.
                if (sgroupNeighbourCount == 1) { // terminal
                    terminalAminoAcidCount++;
                }
            }
        }
        // A linear chain has exactly two ends; a ring of residues has none and fails.
        return terminalAminoAcidCount == 2;        
    }
    
    private static boolean isPotentialLeavingAtom(MolAtom atom) {                
        // Terminal N, H or O atoms count as leaving atoms even when they are plain atoms.
        return atom instanceof LeavingGroupAtom ||                
               ((atom.getAtno() == PeriodicSystem.N || 
                 atom.getAtno() == PeriodicSystem.H || 
                 atom.getAtno() == PeriodicSystem.O) && 
                 atom.getBondCount() == 1);        
    }
}
