/*
 * Declares a molecule setter, run, four double-valued HLB getters and a boolean flag setter; the
 * nested Builder.createNew returns a new HlbPluginImpl, which is how callers obtain an instance.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Hlb plugin accepts a molecule and returns with 4 HLB values
 */
@PublicAPI
public interface HlbPlugin {

    Molecule setMolecule( Molecule mol) throws PluginException;
    boolean  run() throws PluginException;

    double   getHlbValue();
    double   getDaviesHlbValue();
    double   getGriffinHlbValue();
    double   getRequiredHlbValue();
    void     setRHLB( boolean rhlb);

    class Builder {
        public static HlbPlugin createNew() {
            return new HlbPluginImpl();
        }
    }

}
