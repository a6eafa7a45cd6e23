package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Interface for transformable objects.
 */
@PublicAPI
public interface MTransformable {
    
    /**
     * Transforms the object. 
     *
     * @param t The transformation matrix.
     *
     */
    void transform(CTransform3D t);
}
