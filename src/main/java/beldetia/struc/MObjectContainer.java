package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

/**
 * A structure that holds graphical objects of its own (such as Sgroup brackets) besides its
 * atoms and bonds. The document counts these objects after its own ones.
 */
@PublicAPI
public interface MObjectContainer {

    /**
     * Removes all contained objects.
     */
    void clearObjects();

    /**
     * @return the number of contained objects
     */
    int getObjectCount();

    /**
     * Removes the given object if it is contained.
     */
    void removeObject(MObject mo);

    /**
     * Selects or deselects all contained objects.
     */
    void selectAllObjects(boolean s);

    /**
     * @return the contained objects that are shown
     */
    List<MObject> getAllObjects();
}
