/*
 * One-electron variant of the electron flow model. It passes an electron count of 1 to EFlowSM,
 * raises the atom-pair minimum distance ratio from 0.3 to 0.6, and uses equal atom-pair weights.
 * It also replaces the pointing logic so that a single free electron of a container can be picked
 * before a start point exists.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;

public class EFlow1SM extends EFlowSM
{
	private static final long serialVersionUID = 1470167400244882010L;

	public EFlow1SM(MolEditor mde, ToolOwner owner, PaintSettings ps, MolPainterTransformations molTransformations)
    {
        super(mde, owner, 1, ps, molTransformations);
    }

    public double getPointedAtomPairMinDstRatio()
    {
        return 0.6D;
    }

    public double[] getAtomPairLocationWeights()
    {
        return (new double[] {
            0.5D, 0.5D
        });
    }

    protected void calculatePointedObjects(double x, double y)
    {
        if(startPoint != null)
            return;
        MElectronContainer mcontainer;
        // Clears the pointed flag on every point of each electron container in the document, so a
        // highlight from the previous pointer position does not linger.
        for(int i = 0; i < editor.getDocument().getObjectCount(); i++)
        {
            if(editor.getDocument().getObject(i) instanceof MElectronContainer)
            {
                mcontainer = (MElectronContainer)editor.getDocument().getObject(i);
                for(int k = 0; k < mcontainer.getPointRefCount(); k++)
                    mcontainer.getPointRef(k, null).setPointed(false);

            }
        }

        double dist[] = new double[1];
        pointedMObject = findObjectAt(x, y, dist);
        // When findObjectAt reports a zero distance, the hit object is kept as it is and no
        // electron inside it is sought.
        if(pointedMObject != null && dist[0] != 0.0D)
        {
            MObject object = getPointedPointOfMObject(pointedMObject, x, y);
            // Only a free electron is descended into. The container becomes the parent and just
            // that electron is flagged, whereas EFlowSM flags all of the container's points.
            if((object instanceof MElectron) && (pointedMObject instanceof MElectronContainer) && ((MElectronContainer)pointedMObject).isFree((MElectron)object))
            {
                pointedMObjectParent = pointedMObject;
                pointedMObject = object;
                ((MElectron)object).setPointed(true);
            }
        }
        // A full container is never offered, whether it was hit directly or through one of its
        // electrons.
        if((pointedMObject instanceof MElectronContainer && ((MElectronContainer)pointedMObject).isContainerFull())
                || (pointedMObjectParent instanceof MElectronContainer && ((MElectronContainer)pointedMObjectParent).isContainerFull()))
        {
            pointedMObject = null;
            pointedMObjectParent = null;
        }
    }
}
