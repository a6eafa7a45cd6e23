/*
 * Gathers the type of every Sgroup on a molecule into an EnumSet through the molecule's Sgroup
 * iterator; repeated types collapse into one entry, and a molecule without Sgroups yields an empty
 * set.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.SgroupType;
import beldetia.util.iterator.IteratorFactory;

import java.util.EnumSet;

/**
 * Collects all SgroupTypes on a molecule
 */
public final class SgroupTypeCollector {

    public static EnumSet<SgroupType> collectFeatures(Molecule mol) {
        EnumSet<SgroupType> sgroupTypes = EnumSet.noneOf(SgroupType.class);

        IteratorFactory.SgroupIterator iterator = mol.getSgroupIterator();
        while (iterator.hasNext()) {
            sgroupTypes.add(iterator.next().getSgroupType());
        }
        return sgroupTypes;
    }
}
