/*
 * Helper over a Molecule that both formula builders use. It provides Optional-based Sgroup lookup,
 * plus the atom lists and multiplier strings of MULTIPLE and SRU Sgroups. Atom lists for an Sgroup
 * include only atoms whose findSgroupOf result is that same Sgroup, so atoms assigned to a nested
 * child are left to the child's own call.
 */
package com.beldetia.calculations.elemanal;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.google.common.graph.SuccessorsFunction;
import com.google.common.graph.Traverser;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class MoleculeWrapper {
    
    private final Molecule molecule;
    
    MoleculeWrapper(Molecule molecule) {
        this.molecule = molecule;
    }
    
    public List<MolAtom> atoms() {
        return molecule.atoms();
    }
    
    /**
     * Wraps a null lookup result as an empty Optional.
     */
    public Optional<Sgroup> findSgroupOf(MolAtom atom) {
        return Optional.ofNullable(molecule.findSgroupOf(atom));
    }
    
    public List<MolAtom> sgroupAtoms(Sgroup sgroup) {
        if (sgroup.getSgroupType().equals(SgroupType.MULTIPLE)) {
            MultipleSgroup msg = (MultipleSgroup)sgroup;
            // Only repeating-unit atoms whose own Sgroup is this MULTIPLE group are kept.
            return Stream.of(msg.getRepeatingUnitAtoms())
                    .filter(atom -> msg.equals(findSgroupOf(atom).get()))
                    .collect(Collectors.toList());
        } else if (sgroup.getSgroupType().equals(SgroupType.SRU)) {
            RepeatingUnitSgroup sru = (RepeatingUnitSgroup)sgroup;
            // Only atoms whose own Sgroup is this SRU are kept.
            return Stream.of(sru.getAtomArray())
                    .filter(atom -> sru.equals(findSgroupOf(atom).get()))
                    .collect(Collectors.toList());
        }
        
        // Every type other than MULTIPLE and SRU throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Unsupported sgroup type: " + 
                sgroup.getSgroupType() + " - " + sgroup.getSubscript());
    }
    
    /**
     * For a MULTIPLE group, the integer multiplier is turned into text, so 3 becomes "3". For an
     * SRU, the subscript is returned unchanged. Any other Sgroup gives an empty Optional.
     */
    public static Optional<String> sgroupMultiplier(Sgroup sgroup) {
        if (sgroup instanceof MultipleSgroup) {
            return Optional.of(Integer.toString(((MultipleSgroup)sgroup).getMultiplier()));
        } else if (sgroup instanceof RepeatingUnitSgroup) {
            return Optional.of(sgroup.getSubscript());
        }
        return Optional.empty();
    }
    
    /**
     * Walks the Sgroup tree breadth first from start. Children are gathered into a HashSet, so
     * duplicate children are dropped and the order among siblings is not fixed.
     */
    public Iterable<Sgroup> traverseSgroups(Sgroup start) {
        return Traverser.forTree(new SuccessorsFunction<Sgroup>() {
            @Override
            public Iterable<Sgroup> successors(Sgroup sg) {
                final Set<Sgroup> children = new HashSet<>();
                for(int i=0; i<sg.getChildSgroupCount(); i++) {
                    children.add(sg.getChildSgroup(i));
                }
                return children;
            }
        }).breadthFirst(start);
    }
}
