/*
 * Computes a structural framework of a molecule, such as a Bemis-Murcko scaffold, ring sets, ring
 * systems or maximum common substructures between fragments, by running a chain of operations in
 * order. Settings only set flags and clear any built chain; the chain is built from the flags the
 * next time run is called and is kept for later runs until a setting changes. The input molecule,
 * each operation's output and the final result all live in one host object: each operation reads
 * the current molecule once and either edits it in place or hands back a replacement, which the
 * next operation then reads. The result is read back from that same host.
 */
package beldetia.marvin.calculations;

import beldetia.core.calculations.BondClassifier;
import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.sss.SubstructureSearch;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Properties;

/**
 * Implementation of the Structural Frameworks Plugin.
 */
@PublicAPI
public class StructuralFrameworksPlugin extends CalculatorPlugin {

    /**
     * Selects which framework operation getHost places between the pre- and post-processing steps;
     * keep has no case there, so with keep only the optional hydrogen, pruning, largest-fragment
     * and duplicate steps run.
     */
    public static enum FrameworkTypes {

        /**
         * The constant names double as the accepted prefixes for the type parameter in
         * setParameters, apart from the short bmf and bmfl forms.
         */
        bemismurcko, bemismurckoloose, allringsystems, largestringsystem, sssr, cssr, largestring, mcs, keep;
    }
    /**
     * Default framework type, used when no type is set.
     */
    private FrameworkTypes ft = FrameworkTypes.bemismurcko;
    /**
     * The single result type reported by getResultTypes.
     */
    private Object[] types = {"structure"};
    /**
     * Created lazily by getHost and reset to null when a run fails or clearing the chain fails; a
     * fresh host has no input molecule, so reading a result from it throws until setInputMolecule
     * is called again.
     */
    private OperationHostImpl host = null;
    /**
     * Passed to both Bemis-Murcko operations: when true, atoms left with no bonds are kept,
     * otherwise they are removed.
     */
    private boolean keepSingleForAcyclic = true;
    /**
     * Keep only the largest fragment before the framework step; ignored for the mcs type.
     */
    private boolean lfin = false;
    /**
     * Keep only the largest fragment after the framework step.
     */
    private boolean lfout = false;
    /**
     * Prune atom and bond types before the framework step; also forces hydrogen removal.
     */
    private boolean prunein = false;
    /**
     * Prune atom and bond types after the framework step.
     */
    private boolean pruneout = false;
    /**
     * Drop duplicate fragments as the last step of the chain.
     */
    private boolean oeqcheck = false;
    private boolean hydrogenize = false;
    private boolean dehydrogenize = false;
    /**
     * Format name handed to Molecule.toFormat when a result is turned into a string.
     */
    private String format = "sdf";
    /**
     * Optional sink for trace messages; null means nothing is printed.
     */
    private VerbosePrinter verb = null;

    public void setVerbosePrinter(VerbosePrinter verb) {
        this.verb = verb;
    }

    /**
     * For the mcs type the input must already consist of at least two fragments; every other type
     * adds no check beyond the base class.
     */
    @Override
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        switch (ft) {
            case mcs:
                int fc = mol.getFragCount();
                if (fc < 2) {
                    throw new PluginException("MCS requires at least two fragments.");
                }   
        }
    }

    /**
     * Hands the molecule to the host without building the chain; this puts the host into the state
     * in which run is allowed, and it throws if the host is in the middle of a run.
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        if (verb != null) {
            verb.verbose("Set input molecule");
            verb.verbose(mol);
        }
        getHost(false).setInputMolecule(mol);
    }

    @Override
    public boolean canRepeat() {
        return false;
    }

    /**
     * S-groups are ungrouped after the base standardization, before the molecule reaches any
     * operation.
     */
    @Override
    public void standardize(Molecule mol) {
        super.standardize(mol);
        mol.ungroupSgroups();
    }

    /**
     * A failed run leaves the host stuck in its running state, in which setInputMolecule and
     * clearOpChain would throw, so the host is dropped and rebuilt on the next call.
     */
    @Override
    public boolean run() throws PluginException {
        if (verb != null) {
            verb.verbose("run()");
        }
        checkLicense();
        try {
            return getHost(true).run();
        } catch (PluginException | RuntimeException e) {
            host = null;
            throw e;
        }
    }

    /**
     * After a run the host's molecule field holds the output of the chain, so reading the input
     * molecule returns the result.
     */
    @Override
    public Molecule getResultMolecule() throws PluginException {
        if (verb != null) {
            verb.verbose("Return result molecule");
        }
        return getHost(false).getInputMolecule();
    }

    @Override
    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    /**
     * Clears the built chain so the next run rebuilds it from the current flags. If the host is
     * mid-run, clearing throws; the error is printed and the host is dropped together with its
     * input molecule.
     */
    private void newParameterSet() {
        if (host != null) {
            try {
                host.clearOpChain();
            } catch (PluginException e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
                host = null;
            }
        }
    }

    /**
     * Chain order is: largest fragment, hydrogen handling, input pruning, framework operation,
     * output pruning, largest fragment, duplicate removal. With default flags and type bemismurcko
     * the chain is HydrogenizeOperation(false), PruneTypesOperation, BemisMurckoOperation(true).
     */
    private OperationHostImpl getHost(boolean runRequested) {
        if (host == null) {
            host = new OperationHostImpl();
        }
        // The chain is built only when a run asks for it and it is empty; getHost(false) never
        // adds operations.
        if (runRequested && host.opChainSize() == 0) {
            // Keeping one fragment before MCS would leave MCSOperation fewer than two fragments,
            // which makes it throw.
            if (lfin && ft != FrameworkTypes.mcs) {
                host.addOp(new KeepLargestFragmentOperation());
            }
            // Hydrogen removal takes priority: when dehydrogenize and hydrogenize are both set,
            // only the removal is added.
            if (dehydrogenize || prunein || ft == FrameworkTypes.bemismurcko || ft == FrameworkTypes.bemismurckoloose) {
                host.addOp(new HydrogenizeOperation(false));
            } else if (hydrogenize) {
                host.addOp(new HydrogenizeOperation(true));
            }
            // The loose variant is never pruned on input even when prunein is set, because its
            // ring-exit test reads bond types that pruning would reset to single.
            if ((prunein || ft == FrameworkTypes.bemismurcko) && ft != FrameworkTypes.bemismurckoloose) {
                host.addOp(new PruneTypesOperation());
            }
            // No case for keep, so that type adds no framework operation.
            switch (ft) {
                case mcs:
                    host.addOp(new MCSOperation());
                    break;
                case allringsystems:
                    host.addOp(new AllRingSystemOperation());
                    break;
                case bemismurcko:
                    host.addOp(new BemisMurckoOperation(keepSingleForAcyclic));
                    break;
                case bemismurckoloose:
                    host.addOp(new BemisMurckoLooseOperation(keepSingleForAcyclic));
                    break;
                case cssr:
                    host.addOp(new CSSROperation());
                    break;
                case sssr:
                    host.addOp(new SSSROperation());
                    break;
                case largestring:
                    host.addOp(new LargestRingOperation());
                    break;
                case largestringsystem:
                    host.addOp(new LargestRingSystemOperation());
                    break;
            }
            if (pruneout) {
                host.addOp(new PruneTypesOperation());
            }
            if (lfout) {
                host.addOp(new KeepLargestFragmentOperation());
            }
            if (oeqcheck) {
                host.addOp(new RemoveEQOperation());
            }
        }
        return host;
    }

    /**
     * Like every setter below, the chain is cleared before the field changes, so the new value
     * takes effect on the next run.
     */
    public void setKeepSingleAtom(boolean b) {
        newParameterSet();
        keepSingleForAcyclic = b;
    }

    public void setFormat(String f) {
        newParameterSet();
        format = f;
    }

    public void setLfin(boolean b) {
        newParameterSet();
        lfin = b;
    }

    public void setLfout(boolean b) {
        newParameterSet();
        lfout = b;
    }

    public void setType(FrameworkTypes ft) {
        newParameterSet();
        this.ft = ft;
    }

    public void setPruneIn(boolean b) {
        newParameterSet();
        prunein = b;
    }

    public void setPruneOut(boolean b) {
        newParameterSet();
        pruneout = b;
    }

    public void setHydrogenize(boolean b) {
        newParameterSet();
        hydrogenize = b;
    }

    public void setDehydrogenize(boolean b) {
        newParameterSet();
        dehydrogenize = b;
    }

    public void setOeqcheck(boolean b) {
        newParameterSet();
        oeqcheck = b;
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        if (verb != null) {
            verb.verbose("Set parameters");
            verb.verbose(params);
        }
        // Flags missing from params keep their current values. Like the setters, this method
        // clears an already built operation chain, so it is rebuilt on the next run.
        super.setParameters(params);
        newParameterSet();
        // Each boolean flag accepts only true or false in any letter case; any other value throws,
        // and flags already read earlier in this method keep their new values.
        String s = params.getProperty("keepsingleatom");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                keepSingleForAcyclic = true;
            } else if (s.equalsIgnoreCase("false")) {
                keepSingleForAcyclic = false;
            } else {
                throw new PluginException("Parameter value for --keepsingleatom \"" + s + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        s = params.getProperty("lfin");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                lfin = true;
            } else if (s.equalsIgnoreCase("false")) {
                lfin = false;
            } else {
                throw new PluginException("Parameter value for --lfin \"" + s + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        s = params.getProperty("lfout");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                lfout = true;
            } else if (s.equalsIgnoreCase("false")) {
                lfout = false;
            } else {
                throw new PluginException("Parameter value for --lfout \"" + s + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        s = params.getProperty("prunein");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                prunein = true;
            } else if (s.equalsIgnoreCase("false")) {
                prunein = false;
            } else {
                throw new PluginException("Parameter value for --prunein \"" + s + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        s = params.getProperty("pruneout");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                pruneout = true;
            } else if (s.equalsIgnoreCase("false")) {
                pruneout = false;
            } else {
                throw new PluginException("Parameter value for --pruneout \"" + s + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        s = params.getProperty("hydrogenize");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                hydrogenize = true;
            } else if (s.equalsIgnoreCase("false")) {
                hydrogenize = false;
            } else {
                throw new PluginException("Parameter value for --hydrogenize \"" + s + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        s = params.getProperty("dehydrogenize");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                dehydrogenize = true;
            } else if (s.equalsIgnoreCase("false")) {
                dehydrogenize = false;
            } else {
                throw new PluginException("Parameter value for --dehydrogenize \"" + s + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        s = params.getProperty("oeqcheck");
        if (s != null) {
            if (s.equalsIgnoreCase("true")) {
                oeqcheck = true;
            } else if (s.equalsIgnoreCase("false")) {
                oeqcheck = false;
            } else {
                throw new PluginException("Parameter value for --oeqcheck \"" + s + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        // The format string is taken as given, without checking.
        String f = params.getProperty("format");
        if (f != null) {
            format = f;
        }
        // Types are matched by prefix, and the longer names must be tested first: bemismurckoloose
        // starts with bemismurcko and largestringsystem starts with largestring, so testing the
        // shorter one first would pick the wrong type. An unmatched value leaves the type
        // unchanged.
        s = params.getProperty("type");
        if (s != null) {
            if (s.startsWith("bmfl") || s.startsWith("bemismurckoloose")) {
                setType(FrameworkTypes.bemismurckoloose);
            } else if (s.startsWith("bmf") || s.startsWith("bemismurcko")) {
                setType(FrameworkTypes.bemismurcko);
            } else if (s.startsWith("mcs")) {
                setType(FrameworkTypes.mcs);
            } else if (s.startsWith("largestringsystem")) {
                setType(FrameworkTypes.largestringsystem);
            } else if (s.startsWith("largestring")) {
                setType(FrameworkTypes.largestring);
            } else if (s.startsWith("allringsystems")) {
                setType(FrameworkTypes.allringsystems);
            } else if (s.startsWith("sssr")) {
                setType(FrameworkTypes.sssr);
            } else if (s.startsWith("cssr")) {
                setType(FrameworkTypes.cssr);
            } else if (s.startsWith("keep")) {
                setType(FrameworkTypes.keep);
            }
        }
    }

    public String getProductName() {
        return "Structural Frameworks Plugin";
    }

    public int getResultDomain(Object type) {
        return 2;
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultCount() {
        return 1;
    }

    /**
     * Returns the host's current molecule: after a run this is the last replacement an operation
     * set, or the input as edited in place.
     */
    public Molecule getResult() throws PluginException {
        return getHost(false).getInputMolecule();
    }

    /**
     * Type and index are ignored, since there is only one result.
     */
    public Object getResult(Object type, int index) throws PluginException {
        return getResult();
    }

    /**
     * Only Molecule results can be converted; they are written in the format held in the format
     * field.
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Molecule) {
            Molecule mol = (Molecule) result;
            return mol.toFormat(format);
        } else {
            throw new PluginException("Cannot convert result to String: " + result);
        }
    }

    public String getTypeString(Object type) {
        return type.toString().toLowerCase();
    }

    /**
     * Removes duplicate fragments, keeping the first of each group. Fragments are compared
     * pairwise; a later fragment with the same atom and bond counts that the earlier one finds as
     * a substructure is dropped. The surviving fragments are then merged into one new molecule.
     */
    private static class RemoveEQOperation implements Operation {

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(OperationHost host) throws PluginException {
            Molecule in = host.getInputMolecule();
            Molecule[] frags = in.convertToFrags();
            Molecule res = new Molecule();

            SubstructureSearch sss = new SubstructureSearch();
            // The last fragment has no later partner, so the outer loop stops one short.
            for (int i = 0; i < frags.length - 1; i++) {
                if (frags[i] == null) {
                    continue;
                }
                sss.setQuery(frags[i]);
                for (int j = i + 1; j < frags.length; j++) {
                    // The count comparison is a cheap filter; once counts match, a substructure
                    // hit covers the whole target fragment.
                    if (frags[j] == null || frags[i].getAtomCount() != frags[j].getAtomCount() || frags[i].getBondCount() != frags[j].getBondCount()) {
                        continue;
                    }
                    sss.setTarget(frags[j]);
                    // Only the later fragment is cleared, so the first occurrence is the one that
                    // stays.
                    if (sss.hasNextHit()) {
                        frags[j] = null;
                    }
                }
            }
            // Surviving fragments are copied in their original order, atoms first and then bonds.
            for (int i = 0; i < frags.length; i++) {
                if (frags[i] == null) {
                    continue;
                }
                for (int k = 0; k < frags[i].getAtomCount(); k++) {
                    res.add(frags[i].getAtom(k));
                }
                for (int k = 0; k < frags[i].getBondCount(); k++) {
                    res.add(frags[i].getBond(k));
                }
            }
            // A layout is cleaned in two dimensions only when the input had 2D or 3D coordinates;
            // input without coordinates is left as it is.
            if (in.getDim() == 2 || in.getDim() == 3) {
                res.clean(2, "");
            }
            host.setResultMolecule(res);
        }
    }

    /**
     * Builds the maximum common substructure of every unordered pair of fragments and merges all
     * of them into one molecule. For n fragments this gives n(n-1)/2 pieces; for example, three
     * fragments give three pieces.
     */
    private static class MCSOperation implements Operation {

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(OperationHost host) throws PluginException {
            Molecule in = host.getInputMolecule();
            Molecule[] frags = in.convertToFrags();
            // Fewer than two fragments leaves no pair to compare.
            if (frags.length == 0 || frags.length == 1) {
                throw new PluginException("MCS needs two fragments");
            }
            Molecule res = new Molecule();
            for (int i = 0; i < frags.length - 1; i++) {
                for (int j = i + 1; j < frags.length; j++) {
                    // A new search object is created for each pair.
                    MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance();
                    mcs.setMolecules(frags[i], frags[j]);
                    McsSearchResult mcsres = mcs.find();
                    Molecule m = mcsres.getAsMolecule();
                    for (int k = 0; k < m.getAtomCount(); k++) {
                        res.add(m.getAtom(k));
                    }
                    for (int k = 0; k < m.getBondCount(); k++) {
                        res.add(m.getBond(k));
                    }
                }
            }
            if (in.getDim() == 2 || in.getDim() == 3) {
                res.clean(2, "");
            }
            host.setResultMolecule(res);
        }
    }

    // Implementation of Bemis-Murcko Framework algorithm
    private static class BemisMurckoLooseOperation implements Operation {

        /**
         * When true, atoms that end up with no bonds are turned into carbon instead of being
         * removed.
         */
        boolean keepSingle = false;
        /**
         * Nothing in this class changes it, so the ring-exit test below always runs.
         */
        boolean oxo1 = true;

        public BemisMurckoLooseOperation(boolean keepSingle) {
            this.keepSingle = keepSingle;
        }

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        /**
         * Ring atoms are marked as kept. With oxo1, both ends of any non-single bond that joins a
         * ring atom to a non-ring atom are also kept, for example an exocyclic double bond. All
         * other atoms are peeled off while they have exactly one neighbour that is not yet
         * removed. Marked atoms are then deleted, and finally atoms left with no bonds are removed
         * or turned into carbon.
         */
        @Override
        public void run(OperationHost host) throws PluginException {
            Molecule m = host.getInputMolecule();
            BondClassifier bc = new BondClassifier();
            // Both sets are indexed by atom index in the unchanged molecule.
            BitSet remove = new BitSet(m.getAtomCount());
            BitSet keep = new BitSet(m.getAtomCount());
            bc.classify(m);
            if (oxo1) {
                for (int i = 0; i < m.getBondCount(); i++) {
                    MolBond bi = m.getBond(i);
                    if (bi.getType() == 1) {
                        continue;
                    }
                    int a1 = m.indexOf(bi.getAtom1());
                    int a2 = m.indexOf(bi.getAtom2());
                    // Exactly one end lies in a ring.
                    if (bc.isRingAtom(a1) != bc.isRingAtom(a2)) {
                        keep.set(a1);
                        keep.set(a2);
                    }
                }
            }
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (bc.isRingAtom(i)) {
                    keep.set(i);
                }
            }
            // Neighbour lists stay valid throughout the peeling, because no atom is deleted until
            // the marking is done.
            int[][] ctab = m.getCtab();
            boolean found = true;
            // Repeats until a pass marks nothing. Linker atoms between rings keep two live
            // neighbours and stay. For a chain A-B-C with no rings, A is marked, then B, whose
            // only other neighbour is C; C is left with zero live neighbours, so it is not marked.
            while (found) {
                found = false;
                for (int i = 0; i < ctab.length; i++) {
                    if (keep.get(i) || remove.get(i)) {
                        continue;
                    }
                    int nc = 0;
                    for (int j = 0; j < ctab[i].length; j++) {
                        int nj = ctab[i][j];
                        if (remove.get(nj)) {
                            continue;
                        }
                        nc++;
                    }
                    if (nc == 1) {
                        remove.set(i);
                        found = true;
                    }
                }
            }
            // Deletes from the highest index down, so each removal does not shift the indexes
            // still to be visited.
            for (int i = m.getAtomCount() - 1; i >= 0; i--) {
                if (remove.get(i)) {
                    m.removeAtom(i);
                }
            }
            // Atoms left without bonds, such as C in the chain example, are removed when
            // keepSingle is false, or set to carbon when it is true.
            if (!keepSingle) {
                for (int i = m.getAtomCount() - 1; i >= 0; i--) {
                    if (m.getAtom(i).getBondCount() == 0) {
                        m.removeAtom(i);
                    }
                }
            } else {
                for (int i = m.getAtomCount() - 1; i >= 0; i--) {
                    if (m.getAtom(i).getBondCount() == 0) {
                        m.getAtom(i).setAtno(6);
                    }
                }
            }
        }
    }

    // Implementation of Bemis-Murcko Framework algorithm
    private static class BemisMurckoOperation implements Operation {

        boolean keepSingle = false;

        public BemisMurckoOperation(boolean keepSingle) {
            this.keepSingle = keepSingle;
        }

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        /**
         * Repeatedly deletes an atom with exactly one bond, and also bondless atoms when
         * keepSingle is false, until none remains; ring atoms and linkers between rings keep at
         * least two bonds. For a chain A-B-C, A goes first, then B, and C is left with no bonds,
         * kept or removed according to keepSingle. Bond counts include every explicit atom, which
         * is why getHost removes hydrogens first.
         */
        @Override
        public void run(OperationHost host) throws PluginException {
            Molecule m = host.getInputMolecule();
            boolean found = true;
            while (found) {
                found = false;
                // The scan stops after one deletion and restarts from the first atom, because
                // deleting an atom shifts the indexes after it.
                for (int i = 0; !found && i < m.getAtomCount(); i++) {
                    int bci = m.getAtom(i).getBondCount();
                    if (bci == 1) {
                        m.removeAtom(i);
                        found = true;
                    } else if (!keepSingle && bci == 0) {
                        m.removeAtom(i);
                        found = true;
                    }
                }

            }
        }
    }

    /**
     * Makes every atom carbon and every bond single, and clears atom and bond flags, keeping only
     * the shape of the graph.
     */
    private static class PruneTypesOperation implements Operation {

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        public static void prune(Molecule m) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom ai = m.getAtom(i);
                ai.setAtno(6);
                ai.setFlags(0);
            }
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond bi = m.getBond(i);
                bi.setFlags(0);
                bi.setType(1);
            }
        }

        @Override
        public void run(OperationHost host) throws PluginException {
            prune(host.getInputMolecule());
        }
    }

    /**
     * Passes its flag to Molecule.hydrogenize: getHost uses false for dehydrogenize, input pruning
     * and both Bemis-Murcko types, and true for the hydrogenize option.
     */
    private static class HydrogenizeOperation implements Operation {

        private boolean b = false;

        public HydrogenizeOperation(boolean b) {
            this.b = b;
        }

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(OperationHost host) throws PluginException {
            host.getInputMolecule().hydrogenize(b);
        }
    }

    /**
     * Replaces the molecule with its fragment that has the most atoms.
     */
    private static class KeepLargestFragmentOperation implements Operation {

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(OperationHost host) throws PluginException {
            Molecule[] frags = host.getInputMolecule().convertToFrags();
            // With no fragments msi stays -1 and the input molecule is kept. On equal sizes the
            // first fragment found wins.
            int ms = 0, msi = -1;
            for (int i = 0; i < frags.length; i++) {
                int si = frags[i].getAtomCount();
                if (si > ms) {
                    ms = si;
                    msi = i;
                }
            }
            if (msi >= 0) {
                host.setResultMolecule(frags[msi]);
            }
        }
    }

    /**
     * Groups SSSR rings into ring systems, where rings that share at least one atom belong to the
     * same system. For example, naphthalene's two rings share two atoms and form one system, while
     * biphenyl's two rings share none and form two. Each outer pass seeds a system with the first
     * unprocessed ring, then grows it.
     */
    private static int[][] findRingSystems(Molecule m) {
        List<int[]> ret = new ArrayList<int[]>();
        BitSet procs = new BitSet();
        int[][] sssr = m.getSSSR();
        boolean found = true;
        while (found) {
            found = false;
            BitSet rs = new BitSet();
            for (int i = 0; i < sssr.length; i++) {
                if (procs.get(i)) {
                    continue;
                }
                procs.set(i);
                found = true;
                for (int j = 0; j < sssr[i].length; j++) {
                    rs.set(sssr[i][j]);
                }
                break;
            }
            boolean added = true;
            while (added) {
                added = false;
                // After each ring is added, the scan restarts from the first ring, so a ring that
                // touches only a ring added later is still picked up.
                for (int ri = 0; ri < sssr.length; ri++) {
                    if (procs.get(ri)) {
                        continue;
                    }
                    for (int j = 0; j < sssr[ri].length; j++) {
                        if (rs.get(sssr[ri][j])) {
                            added = true;
                            break;
                        }
                    }
                    if (added) {
                        procs.set(ri);
                        int j;
                        for (j = 0; j < sssr[ri].length; j++) {
                            rs.set(sssr[ri][j]);
                        }
                        break;
                    }
                }
            }
            ret.add(U.collectSets(rs));
        }
        int[][] r = new int[ret.size()][];
        for (int i = 0; i < r.length; i++) {
            r[i] = ret.get(i);
        }
        return r;
    }

    /**
     * Builds a new molecule with one piece per index group. Each group gets fresh atoms that copy
     * only the atomic number and, for 2D or 3D input, the coordinates, plus the bonds between
     * atoms of the same group with their original bond type. An atom that appears in several
     * groups is copied once per group: naphthalene's two SSSR rings come out as two separate
     * six-membered rings, twelve atoms in all.
     */
    private static Molecule select(Molecule m, int[][] sel) {
        Molecule res = new Molecule();
        int[][] mct = m.getCtab();
        BondTable mbt = m.getBondTable();
        for (int i = 0; i < sel.length; i++) {
            int[] ns = new int[sel[i].length];
            for (int j = 0; j < sel[i].length; j++) {
                MolAtom aj = m.getAtom(sel[i][j]);
                MolAtom na = new MolAtom(aj.getAtno());
                if (m.getDim() == 2) {
                    na.setXY(aj.getX(), aj.getY());
                } else if (m.getDim() == 3) {
                    na.setXYZ(aj.getX(), aj.getY(), aj.getZ());
                }
                res.add(na);
                // ns maps each position in the group to the index of its new atom.
                ns[j] = res.indexOf(na);
            }
            for (int j = 0; j < sel[i].length; j++) {
                int aj = sel[i][j];
                int naj = ns[j];
                for (int k = 0; k < mct[aj].length; k++) {
                    int ak = mct[aj][k];
                    // Each bond is visited from its higher-indexed end only, so it is added once.
                    if (ak > aj) {
                        continue;
                    }
                    int idx = U.indexOf(sel[i], ak);
                    // Neighbours outside the current group are skipped, so bonds never join two
                    // groups.
                    if (idx < 0) {
                        continue;
                    }
                    int nak = ns[idx];
                    MolBond mb = m.getBond(mbt.getBondIndex(aj, ak));
                    MolBond nb = new MolBond(res.getAtom(naj), res.getAtom(nak), mb.getType());
                    res.add(nb);
                }
            }
        }
        // The result takes the input's dimension and, when there are coordinates, a cleaned
        // layout.
        res.setDim(m.getDim());
        if (m.getDim() != 0) {
            res.clean(2, null);
        }
        return res;
    }

    /**
     * Outputs each ring of the smallest set of smallest rings as its own piece.
     */
    private static class SSSROperation implements Operation {

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(OperationHost host) throws PluginException {
            Molecule m = host.getInputMolecule();
            host.setResultMolecule(select(m, m.getSSSR()));
        }
    }

    /**
     * Same as SSSROperation, but with the ring sets returned by getCSSR.
     */
    private static class CSSROperation implements Operation {

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(OperationHost host) throws PluginException {
            Molecule m = host.getInputMolecule();
            host.setResultMolecule(select(m, m.getCSSR()));
        }
    }

    /**
     * Outputs every ring system as its own piece, with shared atoms merged inside each system.
     */
    private static class AllRingSystemOperation implements Operation {

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(OperationHost host) throws PluginException {
            Molecule m = host.getInputMolecule();
            int[][] rs = findRingSystems(m);
            host.setResultMolecule(select(m, rs));
        }
    }

    /**
     * Keeps only the ring system with the most atoms; on equal sizes the first found wins, and
     * with no systems the result is an empty molecule.
     */
    private static class LargestRingSystemOperation implements Operation {

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(OperationHost host) throws PluginException {
            Molecule m = host.getInputMolecule();
            int[][] rs = findRingSystems(m);
            if (rs == null || rs.length == 0) {
                host.setResultMolecule(new Molecule());
            } else {
                int ms = -1, mi = -1;
                for (int i = 0; i < rs.length; i++) {
                    if (rs[i].length > ms) {
                        ms = rs[i].length;
                        mi = i;
                    }
                }
                host.setResultMolecule(select(m, new int[][]{rs[mi]}));
            }
        }
    }

    /**
     * Keeps only the SSSR ring with the most atoms; on equal sizes the first ring wins, and with
     * no rings the result is an empty molecule.
     */
    private static class LargestRingOperation implements Operation {

        @Override
        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        @Override
        public void run(OperationHost host) throws PluginException {
            Molecule m = host.getInputMolecule();
            int[][] rr = m.getSSSR();
            if (rr == null || rr.length == 0) {
                host.setResultMolecule(new Molecule());
            } else {
                int ms = -1, mi = -1;
                for (int i = 0; i < rr.length; i++) {
                    if (rr[i].length > ms) {
                        ms = rr[i].length;
                        mi = i;
                    }
                }
                host.setResultMolecule(select(m, new int[][]{rr[mi]}));
            }
        }
    }

    /**
     * An operation may read the host's molecule once and may set one replacement after that read;
     * if it sets nothing, its edits in place form its output.
     */
    private interface Operation {

        public boolean handleMultiFragmentMolecule();

        public void run(OperationHost host) throws PluginException;
    }

    private interface OperationHost {

        public Molecule getInputMolecule() throws PluginException;

        public Molecule getInputMolecule(boolean cloneRequested) throws PluginException;

        public Molecule[] getInputMoleculeFragments(boolean cloneRequested);

        public int getInputFragmentCount() throws PluginException;

        public Molecule getInputFragment(int index, boolean cloneRequested);

        public void setResultMolecule(Molecule m) throws PluginException;

        public void addResultFragment(Molecule m) throws PluginException;
    }

    /**
     * Tracks three states: noinput until a molecule is set, then finished, and running while the
     * chain executes. The single molecule field holds the input before a run and each operation's
     * output during it, so every operation reads what the previous one produced.
     */
    private static class OperationHostImpl implements OperationHost {

        private static enum outerStates {

            noinput, running, finished;
        }
        private outerStates ostate = outerStates.noinput;
        Molecule molecule = null;
        /**
         * Whether the current operation has already read the molecule.
         */
        boolean mget = false;
        /**
         * Whether the current operation has already set a replacement.
         */
        boolean rset = false;
        private List<Operation> opchain = null;

        /**
         * Allowed in any state except running; the chain is left untouched.
         */
        public void setInputMolecule(Molecule m) throws PluginException {
            if (ostate == outerStates.running) {
                throw new PluginException("Internal error");
            }
            ostate = outerStates.finished;
            molecule = m;
        }

        public void clearOpChain() throws PluginException {
            if (ostate == outerStates.running) {
                throw new PluginException("Internal error");
            }
            if (opchain != null) {
                opchain.clear();
            }
        }

        public int opChainSize() {
            if (opchain == null) {
                return 0;
            } else {
                return opchain.size();
            }
        }

        public void addOp(Operation o) {
            if (opchain == null) {
                opchain = new ArrayList<Operation>();
            }
            opchain.add(o);
        }

        /**
         * Needs an input molecule first, since the noinput state throws. If an operation throws,
         * the state stays running; the plugin's run then drops this host.
         */
        public boolean run() throws PluginException {
            if (ostate != outerStates.finished) {
                throw new PluginException("Internal error");
            }
            ostate = outerStates.running;
            if (opchain != null) {
                for (int i = 0; i < opchain.size(); i++) {
                    // Both flags are reset so each operation gets its own single read and single
                    // set.
                    mget = false;
                    rset = false;
                    Operation o = opchain.get(i);
                    o.run(this);
                }
            }
            ostate = outerStates.finished;
            return true;
        }

        public Molecule getInputMolecule() throws PluginException {
            return getInputMolecule(false);
        }

        public int getInputFragmentCount() throws PluginException {
            throw new PluginException("Internal error");
        }

        /**
         * Accepted only during a run, after the current operation has read the molecule, and at
         * most once per operation.
         */
        public void setResultMolecule(Molecule m) throws PluginException {
            if (ostate == outerStates.running && mget && !rset) {
                rset = true;
                molecule = m;
            } else {
                throw new PluginException("Internal error");
            }
        }

        public void addResultFragment(Molecule m) throws PluginException {
            throw new PluginException("Internal error");
        }

        /**
         * Throws before any input is set, on a second read inside the same operation, and whenever
         * a clone is requested. Outside a run, reads can be repeated, because the repeat check
         * applies only while running.
         */
        public Molecule getInputMolecule(boolean cloneRequested) throws PluginException {
            if (ostate != outerStates.finished && ostate != outerStates.running) {
                throw new PluginException("Internal error");
            } else if (mget && ostate == outerStates.running) {
                throw new PluginException("Internal error");
            } else if (cloneRequested) {
                throw new PluginException("Internal error");
            } else {
                mget = true;
                return molecule;
            }
        }

        @Override
        public Molecule[] getInputMoleculeFragments(boolean cloneRequested) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Molecule getInputFragment(int index, boolean cloneRequested) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Receives strings as well as the input molecule and the parameter Properties, so
     * implementations must accept any object.
     */
    public static interface VerbosePrinter {

        public void verbose(Object obj);
    }
}
