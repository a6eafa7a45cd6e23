/*
 * Wraps a molecule to answer the sgroup questions that the element-counting and formula builders
 * ask. The builders first take all atoms and drop those that findSgroupOf places in an sgroup.
 * They then ask sgroupAtoms for the atoms owned by each sgroup and sgroupMultiplier for its repeat
 * count. Only multiple groups and repeating units are supported by sgroupAtoms. traverseSgroups
 * offers a breadth-first walk over an sgroup's descendants.
 */
package beldetia.marvin.sketch.swing.modules.analysisbox;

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

public class MoleculeWrapper {

    private final Molecule molecule;

    MoleculeWrapper(Molecule molecule) {
        this.molecule = molecule;
    }

    public List<MolAtom> atoms() {
        return molecule.atoms();
    }

    Optional<Sgroup> findSgroupOf(MolAtom atom) {
        return Optional.ofNullable(molecule.findSgroupOf(atom));
    }

    /**
     * Returns the atoms whose own sgroup is the given one, so atoms of nested sgroups are left to
     * their own group; for a multiple group only its repeating-unit atoms are considered, and the
     * copies are accounted for by the multiplier.
     */
    List<MolAtom> sgroupAtoms(Sgroup sgroup) {
        if (sgroup.getSgroupType().equals(SgroupType.MULTIPLE)) {
            MultipleSgroup msg = (MultipleSgroup) sgroup;
            return Stream.of(msg.getRepeatingUnitAtoms())
                    .filter(atom -> msg.equals(findSgroupOf(atom).get()))
                    .collect(Collectors.toList());
        }

        if (sgroup.getSgroupType().equals(SgroupType.SRU)) {
            RepeatingUnitSgroup sru = (RepeatingUnitSgroup) sgroup;
            return Stream.of(sru.getAtomArray())
                    .filter(atom -> sru.equals(findSgroupOf(atom).get()))
                    .collect(Collectors.toList());
        }

        // Any other sgroup type throws; ElementalAnalysisFactory ungroups every other type before
        // this point is reached.
        throw new UnsupportedOperationException(
                "Unsupported sgroup type: " + sgroup.getSgroupType() + " - " + sgroup.getSubscript());
    }

    /**
     * A multiple group gives its integer multiplier as text, and a repeating unit gives its
     * subscript verbatim, which need not be a number; any other sgroup gives an empty result.
     */
    static Optional<String> sgroupMultiplier(Sgroup sgroup) {
        if (sgroup instanceof MultipleSgroup) {
            return Optional.of(Integer.toString(((MultipleSgroup) sgroup).getMultiplier()));
        }
        if (sgroup instanceof RepeatingUnitSgroup) {
            return Optional.of(sgroup.getSubscript());
        }
        return Optional.empty();
    }

    /**
     * Visits start and then its descendants breadth-first; siblings are gathered in a HashSet, so
     * their order within a level does not follow child index.
     */
    public Iterable<Sgroup> traverseSgroups(Sgroup start) {
        return Traverser.forTree(new SuccessorsFunction<Sgroup>() {
            @Override
            public Iterable<Sgroup> successors(Sgroup sg) {
                Set<Sgroup> children = new HashSet<>();
                for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                    children.add(sg.getChildSgroup(i));
                }
                return children;
            }
        }).breadthFirst(start);
    }
}
