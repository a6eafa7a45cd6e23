/*
 * Extends the Sgroup builder with one extra operation, creating a builder for a bracket around the
 * Sgroup. That operation is allowed only until the Sgroup is added to its molecule.
 */
package beldetia.struc.builders.graphical;

import beldetia.core.builders.graphical.GraphicalSgroupBuilder;
import beldetia.struc.Molecule;
import beldetia.struc.SgroupType;
import beldetia.struc.builders.DefaultSgroupBuilder;

public class DefaultGraphicalSgroupBuilder extends DefaultSgroupBuilder implements GraphicalSgroupBuilder<Integer, Integer> {

    public DefaultGraphicalSgroupBuilder(Molecule molecule, SgroupType type) {
        super(molecule, type);
    }

    @Override
    public DefaultGraphicalObjectBuilder createSgroupBracketBuilder() {
        // added is inherited; once it is set, no new bracket builders are handed out.
        if (added) {
            throw new IllegalStateException("Sgroup already added to the molecule, no further modification allowed.");
        }
        
        return new DefaultGraphicalObjectBuilder(sgroup);
    }

}
