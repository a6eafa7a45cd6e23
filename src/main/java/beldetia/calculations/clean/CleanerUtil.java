/*
 * Exposes the static clean and partialClean methods of Cleaner through CleanerIface by forwarding
 * every argument unchanged. Code that holds only the interface can therefore run the 0, 2 or 3
 * dimension cleaning.
 */
package beldetia.calculations.clean;

import beldetia.common.util.MProgressMonitor;
import beldetia.core.spi.CleanerIface;
import beldetia.struc.MoleculeGraph;

public class CleanerUtil implements CleanerIface {

    public boolean clean(MoleculeGraph mol, int cleanMode, String opts, MProgressMonitor monitor) {
        return Cleaner.clean(mol, cleanMode, opts, monitor);
    }

    /**
     * Reaches the fixed-atom overload, which puts "f" in front of opts.
     */
    public boolean partialClean(MoleculeGraph mol, int cleanMode, int[] fixedCleaningAtoms, String opts) {
        return Cleaner.partialClean(mol, cleanMode, fixedCleaningAtoms, opts);
    }

    public boolean partialClean(MoleculeGraph mol, MoleculeGraph template, int[] templateMap, String opts) {
        return Cleaner.partialClean(mol, template, templateMap, opts);
    }

}
