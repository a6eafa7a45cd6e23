package beldetia.core.spi;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MoleculeGraph;

/**
 * Calculates coordinates. The implementation (beldetia.calculations.clean.CleanerUtil) is loaded
 * by name at run time.
 */
public interface CleanerIface {

    boolean clean(MoleculeGraph mol, int cleanMode, String opts, MProgressMonitor monitor);

    boolean partialClean(MoleculeGraph mol, int cleanMode, int[] fixedCleaningAtoms, String opts);

    /**
     * Partial cleaning comes in two forms: one takes atoms given by index, the other takes a
     * template graph with an int map.
     */
    boolean partialClean(MoleculeGraph mol, MoleculeGraph template, int[] templateMap, String opts);
}
