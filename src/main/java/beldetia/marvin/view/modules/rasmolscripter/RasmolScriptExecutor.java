/*
 * Lets script commands read and change the view of one cell, addressed by its cell index: its
 * center, view transform, molecules, rendering style and repaint. It can also echo a message. Each
 * command receives it when it is executed.
 */
package beldetia.marvin.view.modules.rasmolscripter;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

public interface RasmolScriptExecutor {

    public DPoint3 rasmolGetCenter(int cellIndex);

    public void rasmolSetCenter(int cellIndex, DPoint3 center);

    public void rasmolEcho(String message);

    public void rasmolLoad(int cellIndex, Molecule... molecules);

    public void rasmolRepaint(int cellIndex);

    public void rasmolZap(int cellIndex);

    /**
     * The RenderingStyle overload below supersedes this one.
     */
    @Deprecated
    public void rasmolSetRendering(int cellIndex, int bits);

    public void rasmolSetRendering(int cellIndex, RenderingStyle style);

    public void rasmolSetTransform(int cellIndex, CTransform3D rtransform);

    public CTransform3D rasmolGetTransform(int cellIndex);

    public Molecule rasmolGetMolecule(int cellIndex);
}
