package beldetia.core.spi;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.Molecule;

/**
 * 3D coordinate optimization. The implementation (beldetia.calculations.clean.Clean3D) is loaded
 * by name at run time.
 */
public interface Clean3DIface {

    /**
     * Optimizes the 3D coordinates of the molecule.
     *
     * @return 0 on success, an error code otherwise
     */
    int optimization3D(Molecule mol, String opts, MProgressMonitor monitor);
}
