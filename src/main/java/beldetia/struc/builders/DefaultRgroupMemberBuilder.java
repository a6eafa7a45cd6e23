/*
 * Builds one member molecule of an R-group and, on construct, registers it with the owning R-group
 * molecule under the index given at creation.
 */
package beldetia.struc.builders;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

public class DefaultRgroupMemberBuilder extends DefaultMoleculeBuilder {
    
    private final transient RgMolecule rgMolecule;
    private final transient int index;

    public DefaultRgroupMemberBuilder(RgMolecule rgMolecule, int index) {
        molecule = new Molecule();
        molecule.setDim(0);
        this.rgMolecule = rgMolecule;
        this.document = rgMolecule.getDocument();
        this.index = index;
    }

    @Override
    public Molecule construct() {
        super.construct();
        // Runs after super.construct, so the member is added only once it has been checked and
        // frozen.
        rgMolecule.addRgroup(index, molecule);
        return molecule;
    }
}
