/*
 * Adapts a Standardizer to the search's Transformer interface. transform runs the standardizer on
 * the molecule and returns a mapper between the old and new atom numbering. The aromatization
 * method is derived once from the standardizer at construction and is reported through
 * AromatizationDataProvider.
 */
package beldetia.sss.search;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.MolSearchStandardizerUtil;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.util.ArrayIntMapper;
import com.beldetia.search.transformation.util.IntMapper;

public class StandardizerTransformer implements Transformer,
        AromatizationDataProvider {

    private final Standardizer standardizer;
    private final AromatizationMethod aromatizationMethod;

    public StandardizerTransformer(Standardizer standardizer) {
        this.standardizer = standardizer;
        aromatizationMethod = MolSearchStandardizerUtil.
                getAromatizationMethod(standardizer);
    }

    @Override
    public AromatizationMethod getAromatizationMethod() {
        return aromatizationMethod;
    }

    @Override
    public AtomIndexMapper transform(Molecule mol) {
        // The index arrays are fetched from the standardizer lazily, on each getOldToNew or
        // getNewToOld call, not captured at this point.
        standardizer.standardize(mol);
        return new AtomIndexMapper() {
            @Override
            public IntMapper getOldToNew() {
                return new ArrayIntMapper(standardizer.getOldToNew());
            }

            @Override
            public IntMapper getNewToOld() {
                return new ArrayIntMapper(standardizer.getNewToOld());
            }
        };
    }
}
