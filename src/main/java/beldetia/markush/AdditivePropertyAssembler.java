package beldetia.markush;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles an additive property of a Markush structure from its parts: the property of a part
 * (root or member) is the calculator's value of its own atoms "and" the property of each of its
 * R-atoms, which is the "or" of the properties of the R-group's members.
 *
 * @param <T> the property type
 */
public class AdditivePropertyAssembler<T> {

    /**
     * Beyond this depth R-atoms are kept as ordinary atoms, so expansion always stops even for
     * groups that refer to themselves.
     */
    private static final int MAX_DEPTH = 16;

    private final PropertyCalculator<T> calculator;
    private final PropertyAggregator<T> aggregator;

    public AdditivePropertyAssembler(PropertyCalculator<T> calculator, PropertyAggregator<T> aggregator) {
        this.calculator = calculator;
        this.aggregator = aggregator;
    }

    /**
     * @param rgmol the Markush structure
     * @return its property
     */
    public T calculate(RgMolecule rgmol) {
        return calculate(rgmol, rgmol.getRoot(), 0);
    }

    private T calculate(RgMolecule rg, MoleculeGraph part, int depth) {
        MoleculeGraph union = rg.getGraphUnion();
        List<Integer> own = new ArrayList<Integer>();
        List<MolAtom> rAtoms = new ArrayList<MolAtom>();
        for (int i = 0; i < part.getAtomCount(); i++) {
            MolAtom a = part.getAtom(i);
            int index = a.getAtno() == MolAtom.RGROUP ? rg.findRgroupIndex(a.getRgroup()) : -1;
            // An R-atom is expanded only if its group exists, has members and the depth is under
            // the cap; otherwise it is calculated with the part's own atoms.
            if (index >= 0 && rg.getRgroupMemberCount(index) > 0 && depth < MAX_DEPTH) {
                rAtoms.add(a);
            } else {
                own.add(i);
            }
        }
        int[] atoms = new int[own.size()];
        int[] map = new int[own.size()];
        for (int k = 0; k < atoms.length; k++) {
            atoms[k] = own.get(k);
            // Each copied atom maps to its graph union index, so calculators report indexes of the
            // whole structure, not of the copy.
            map[k] = union.indexOf(part.getAtom(atoms[k]));
        }
        Molecule selection = new Molecule();
        part.clonecopy(atoms, selection);
        // Registered for this copy only; calculators read it back through the data provider.
        MarkushDataProvider.setAtomIndexMap(selection, map);
        T value = calculator.calculate(new CalculatorDataProvider(selection));
        for (MolAtom r : rAtoms) {
            int index = rg.findRgroupIndex(r.getRgroup());
            T alternatives = null;
            for (int j = 0; j < rg.getRgroupMemberCount(index); j++) {
                T m = calculate(rg, rg.getRgroupMember(index, j), depth + 1);
                // The first member is taken as it is and the rest are or-ed in: members a, b, c
                // give or(or(a, b), c).
                alternatives = alternatives == null ? m : aggregator.or(alternatives, m);
            }
            // Each R-atom's alternatives are and-ed into the part: own value v with R1 = {m1, m2}
            // gives and(v, or(m1, m2)).
            value = aggregator.and(value, alternatives);
        }
        return value;
    }
}
