/*
 * Runs structure checks against a private clone of the molecule given to setMolecule, and keeps
 * maps from each cloned atom, bond and Sgroup to the matching object of the original. Every
 * setMolecule call rebuilds the clone and refills the maps. convertResult then hands the original
 * molecule and those maps to a result so its references can be translated back. getFixers unwraps
 * wrapped results before the fixer lookup.
 */
package beldetia.checkers.runner;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.modules.checker.CheckerResultWrapper;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

@PublicAPI
@Deprecated
public final class SketchCheckerRunner extends BasicCheckerRunner {

    private Molecule clonedMolecule;
    /**
     * Holds the three maps themselves under fixed keys, so refilling them in
     * cloneAndMapSketchMolecule is seen by convertResult without rebuilding this map.
     */
    private final Map<String, Map<? extends Object, ? extends Object>> convertData = new HashMap<>();

    // maps cloned molecule objects to the original ones
    private final Map<MolAtom, MolAtom> atomMap = new IdentityHashMap<>();
    /**
     * IdentityHashMap compares keys by reference, so two distinct objects that compare equal still
     * get separate entries.
     */
    private final Map<MolBond, MolBond> bondMap = new IdentityHashMap<>();
    private final Map<Sgroup, Sgroup> sgroupMap = new IdentityHashMap<>();

    public SketchCheckerRunner(final ConfigurationReader configurationReader) {
        super(configurationReader);
        setIgnoreConfigurationErrors(true);
        this.convertData.put("atomAtomMap", atomMap);
        this.convertData.put("bondBondMap", bondMap);
        this.convertData.put("sgroupSgroupMap", sgroupMap);
    }

    @Override
    public void setMolecule(final Molecule molecule) {
        super.setMolecule(molecule);
        // The clone is made after the superclass call because the pairing loops read the inherited
        // molecule field.
        cloneAndMapSketchMolecule(molecule);
    }

    protected Molecule getMolecule() {
        return clonedMolecule;
    }

    private void cloneAndMapSketchMolecule(final Molecule molecule) {
        this.clonedMolecule = molecule.clone();
        // Clearing first drops pairs left over from a previously set molecule.
        this.atomMap.clear();
        this.bondMap.clear();
        this.sgroupMap.clear();

        final MoleculeGraph graphUnion = molecule.getGraphUnion();
        // Atoms and bonds are paired by index, so atom i of the clone maps to atom i of the
        // original; both loops are bounded by the original's graph-union counts.
        for (int i = 0; i < graphUnion.getAtomCount(); i++) {
            atomMap.put(clonedMolecule.getAtom(i), this.molecule.getAtom(i));
        }
        for (int i = 0; i < graphUnion.getBondCount(); i++) {
            bondMap.put(clonedMolecule.getBond(i), this.molecule.getBond(i));
        }
        for (int i = 0; i < clonedMolecule.getSgroupCount(); i++) {
            sgroupMap.put(clonedMolecule.getSgroup(i), this.molecule.getSgroup(i));
        }
    }

    protected void convertResult(final StructureCheckerResult result) {
        result.convert(molecule, convertData);
    }

    @Override
    public List<StructureFixer> getFixers(final StructureCheckerResult result) {
        // A CheckerResultWrapper is replaced by the result it wraps before the base lookup; any
        // other result is passed as is.
        return super.getFixers(result instanceof CheckerResultWrapper ? ((CheckerResultWrapper) result).getResult() : result);
    }
}
