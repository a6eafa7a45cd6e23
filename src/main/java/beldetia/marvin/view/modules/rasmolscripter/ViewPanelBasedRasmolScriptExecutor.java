/*
 * Carries out script commands on a ViewPanel. Each cell index maps to a record of the panel and to
 * the painter of the first molecule in that record.
 */
package beldetia.marvin.view.modules.rasmolscripter;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

public class ViewPanelBasedRasmolScriptExecutor implements RasmolScriptExecutor {

    private ViewPanel panel = null;

    public ViewPanelBasedRasmolScriptExecutor(ViewPanel panel) {
        this.panel = panel;
    }

    @Override
    public DPoint3 rasmolGetCenter(int cellIndex) {
        // A new point is created on each call, and the panel fills it in.
        DPoint3 center = new DPoint3();
        panel.getCenter(cellIndex, center);
        return center;
    }

    @Override
    public void rasmolSetCenter(int cellIndex, DPoint3 center) {
        panel.getViewHandler().setMolCenter(cellIndex, center);
    }

    @Override
    public void rasmolEcho(String message) {
        // Echo output goes to standard output rather than into the view.
        System.out.println(message);
    }

    @Override
    public void rasmolLoad(int cellIndex, Molecule... molecules) {
        panel.setM(cellIndex, molecules);
    }

    @Override
    public void rasmolRepaint(int cellIndex) {
        panel.repaintMolComponent(cellIndex);
    }

    @Override
    public void rasmolZap(int cellIndex) {
        // The record is updated with the cached document fetched for this cell.
        MDocument doc = panel.getViewHandler().getStorage().getCachedDoc(cellIndex, null);
        panel.updateRecord(cellIndex, doc, null);
    }

    @Override
    @Deprecated
    public void rasmolSetRendering(int cellIndex, int bits) {
        // The int is used as an ordinal into RenderingStyle.values(), so 0 selects the first
        // constant. A value outside that range throws ArrayIndexOutOfBoundsException.
        rasmolSetRendering(cellIndex, RenderingStyle.values()[bits]);
    }

    @Override
    public void rasmolSetRendering(int cellIndex, RenderingStyle style) {
        MolPainterCommon common = getPainterForCellIndex(cellIndex).getCommon();
        // The style applies itself to the current display options, and the result replaces them in
        // the painter's shared settings.
        common.setDispopts(style.set(common.getDispopts()));
    }
    
    @Override
    public void rasmolSetTransform(int cellIndex, CTransform3D rtransform) {
        getPainterForCellIndex(cellIndex).setRTransform(rtransform);        
    }
    
    @Override
    public CTransform3D rasmolGetTransform(int cellIndex){    
        return getPainterForCellIndex(cellIndex).getTransformations().getViewTransform();
    }
    
    @Override
    public Molecule rasmolGetMolecule(int cellIndex){
        MDocument doc = panel.getDocument(cellIndex);
        // Returns null when the cell has no document.
        return (doc != null ? doc.getPrimaryMolecule(): null);
    }
    
    private MolPainter getPainterForCellIndex(int cellIndex){
        int molsInARecord = panel.getViewHandler().getNumMoleculesInRecord();
        // Painters are indexed per molecule, so cell 2 with 3 molecules per record maps to painter
        // 6, the first painter of that record.
        return panel.getViewHandler().getMolPainter(cellIndex * molsInARecord);
    }
}
