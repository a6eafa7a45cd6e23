/*
 * A MolSearch whose default transformer is the general aromatizer; setStandardizer can replace it.
 */
package beldetia.sss.search;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.transformation.transformers.Aromatizer;

@PublicAPI
public class StandardizedMolSearch extends MolSearch {
    public StandardizedMolSearch() {
        setTransformer(Aromatizer.GENERAL);
    }
}
