/*
 * Declares access to a structure's name, atom count, bond count and property container.
 */
package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public interface Incomplecule {

    String getName();

    int getAtomCount();

    int getBondCount();

    MPropertyContainer properties();
}
