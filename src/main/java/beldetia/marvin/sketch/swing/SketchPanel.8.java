package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.swing.modules.RlogicDialog;
import beldetia.marvin.sketch.swing.modules.SketchDnD;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.RectangleSelectSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MStringProp;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.ResourceBundle;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SketchPanel extends MolPanel implements WindowListener,
                                                ComponentListener,
                                                AncestorListener,
                                                ChangeListener,
                                                ToolOwner,
                                                CommandExcecutor,
                                                CommandCaller {
    private static final Logger LOG = LoggerFactory.getLogger(SketchPanel.class);

    public static final ResourceBundle RESOURCES = getResourceBundle(SketchPanel.class.getName());

    private static long total = 0;
    private static long live = 0;

    private SketchCanvas sketchCanvas;
    private ToolbarDockPane dockPane;
    private boolean hasStatusBar;
    private MolPainter mpainter;

    private JMenuBar currentSketcherMenuBar;

    private PeriodicSystemDialog periodicSystemDialog;

    private transient DnD sketchDnD;
    private RlogicDialog rlogicDialog;

    private SketchGUIModule guiModule;
    private EditorTool lastSelectSM;

    private boolean personalizationEnabled = true;
    private String configurationURL;
    private String shortcutURL;
    private String customizationDirectory;

    private boolean menuChanged;
    private final Object saveLock = new Object();

    private String serializedConfigurationURL;

    private boolean useComponentActions;

    private Print marvinPrint;

    private final MolEditor editor;

    private SketchScrollPane scrollPane;

    /**
     * Lazily created under the panel lock so that concurrent callers share one instance.
     */
    private DnD getDnD() {
        synchronized (getMolPanelLock()) {
            if (sketchDnD == null) {
                sketchDnD = new DnD(new SketchDnD(), sketchCanvas, this, this,
                    DnDConstants.ACTION_COPY_OR_MOVE,
                    "ACTION_COPY | ACTION_MOVE", getDebug());
            }
            return sketchDnD;
        }
    }

    public SketchCanvas getCanvas() {
        return sketchCanvas;
    }

    public MolEditor getEditor() {
        return editor;
    }

    private boolean pseudoEnabled = true;

    /**
     * A null root pane is a no-op. Listeners, validation and recoloring run only when the menu bar
     * actually changed.
     */
    private void setMenuBar(JRootPane rootPane, JMenuBar menubar) {
        if (rootPane == null)
            return;

        boolean changed = false;

        if (getMarvinMenuBar(rootPane) != null)
            changed = updateMarvinMenuBar(rootPane, menubar);
        else if (rootPane.getJMenuBar() != menubar) {
            rootPane.setJMenuBar(menubar);
            changed = true;
        }

        if (changed) {
            fireMenuBarChanged(menubar);
            rootPane.validate();

            Color bg = getBackground();
            Color fg = getForeground();
            if (menubar != null) {
                setColors(menubar, bg, fg);
                menubar.repaint();
            }
        }
    }


    private Map<Integer, Molecule> moleculeMap;


    private void fireMenuBarChanged(JMenuBar menubar) {
        for (int i = 0; i < menuBarChangeListeners.size(); i++) {
            MenuBarChangeListener l = (MenuBarChangeListener) menuBarChangeListeners.elementAt(i);
            l.menuBarChanged(menubar);
        }
    }

    private JMenuBar createViewButtonMenuBar() {
        synchronized (guiModule) {
            return guiModule.getViewButtonMenuBar();
        }
    }

    public void makeHelpMenu(Container menu, boolean popup, Object target) {
        guiModule.populateHelpMenu(menu);
    }

    /**
     * Only the display options are copied into a fresh MolPainterCommon, so later changes to this
     * painter's options leave painterCommon untouched. The scale is fitted to d only when d is
     * given.
     */
    private void createMButtonPainter(Molecule m, Dimension d) {
        MolPainterCommon common = new MolPainterCommon();
        int opts = painterCommon.getDispopts();
        common.setDispopts(opts);
        MolPainter p = new MolPainter(common);
        p.setAtomSize(getUserSettings().getAtomSize());
        if (m != null)
            p.setBoundsFor(m, false);
        if (d != null) {
            p.setScreen(d);
            p.setScale(p.maxScale(d));
        }
        mpainter = p;
    }

    public void scaleAndScrollToSelection() {
        MolEditor editor = getEditor();
        if (!editor.hasSelection())
            return;
        // History is switched off so the zoom does not record intermediate steps. The finally
        // block restores the previous flag even if fitting throws, then records one zoom entry.
        boolean histEnabled = getEditor().setHistorizeEnabled(false);
        try {
            fitFragment(true, null, 0);
        }
        finally {
            editor.setHistorizeEnabled(histEnabled);
            editor.historizeAfterZoom(true, null);
        }
    }

    public void scaleAndScrollToMolecule() {
        if ((getMol() == null) || (getMol().isEmpty())) {
            return;
        }
        Rectangle2D bounds = getCurrentMoleculeBounds();
        scaleAndScrollToBounds(bounds);
    }

    /**
     * Fits the bounds into the visible view. With a view of 800x600 and bounds of 400x200, the X
     * factor is 2 and the Y factor is 3. The smaller factor, 2, is taken so both directions fit,
     * and the current painter scale is doubled. Zero-size bounds would give an infinite or NaN
     * factor, which is why callers return early on an empty molecule or selection.
     */
    private void scaleAndScrollToBounds(Rectangle2D bounds) {
        initPainterIfNeeded();
        Rectangle viewRect = scrollPane.getViewRect();
        double scaleFactorX = viewRect.width / bounds.getWidth();
        double scaleFactorY = viewRect.height / bounds.getHeight();
        double scaleFactor = Math.min(scaleFactorX, scaleFactorY);
        double scale = scaleFactor * sketchCanvas.getPainter().getScale();

        setScale(scale, false);

        // The bounds are mapped by the same factor so the centered rectangle matches the new
        // scale.
        double x = scaleFactor * bounds.getX();
        double y = scaleFactor * bounds.getY();
        double width = scaleFactor * bounds.getWidth();
        double height = scaleFactor * bounds.getHeight();

        Rectangle2D r = new Rectangle2D.Double(x, y, width, height);
        scrollPane.setCenter(r);
        sketchCanvas.repaint();
    }

    /**
     * The painter is built once; later calls keep the first settings. The display options changed
     * below belong to this painter's own common object, not to painterCommon.
     */
    private void initPainterIfNeeded() {
        if (mpainter != null) {
            return;
        }
        createMButtonPainter(null, null);
        MolPainterCommon common = mpainter.getCommon();
        if (!common.isAtomSymbolsVisible3D()) {
            int opts = common.getDispopts();
            opts |= 0x400;
            common.setDispopts(opts);
        }
        common.setImplicitH("all");
        common.setRLogicVisible(true);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException,
                                                        IOException {
        in.defaultReadObject();

        // sketchDnD is transient, so it is null after deserialization and is rebuilt here. This
        // runs after defaultReadObject so the restored sketchCanvas is the one the new DnD
        // attaches to.
        sketchDnD = null;
        getDnD();

        loadAbbrevGroups();
        initUserTemplates();

        if (rlogicDialog != null) {
            rlogicDialog.setMol(getEditor().getMol());
            rlogicDialog.show();
        }

        if (periodicSystemDialog != null && isPeriodicSystemVisible()) {
            periodicSystemDialog.open();
        }
    }

    public static long getTotalInstanceNumber() {
        return total;
    }

    public static long getLiveInstanceNumber() {
        return live;
    }

    /**
     * Decrements the live-instance counter returned by getLiveInstanceNumber.
     */
    protected void finalize() throws Throwable {
        --live;
        if (getDebug() != 0) {
            System.err.println("SketchPanel#" + hashCode() + " died");
        }
        super.finalize();
    }

    private void fitPageWidth() {
        MolEditor med = getEditor();
        // The cell's upper-left corner is read both before and after rescaling. The x scroll goes
        // 2 units left of the new corner, and the y scroll uses how far the corner moved.
        DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getWidthFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        scrollTo((int)Math.ceil(upperLeft.x - 2), (int)Math.ceil(upperLeft.y - oldUpperLeft.y));
    }

    private void fitPageHeight() {
        MolEditor med = getEditor();
        DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getHeightFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        scrollTo((int)Math.ceil(upperLeft.x - oldUpperLeft.x), (int)Math.ceil(upperLeft.y - 2));
    }

    /**
     * Scrolls so the selected cell sits in the middle of the canvas. With a canvas 1000 wide and a
     * cell 600 wide, x becomes upperLeft.x - 200. A cell larger than the canvas makes the offset
     * negative.
     */
    public void centraliseSelectedPage(PageSettings ps) {
        MolEditor med = getEditor();
        int selectedPage = ps.getSelectedPage();
        Dimension canvasSize = sketchCanvas.getSize();
        ps.setSelectedPage(selectedPage);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        Dimension d = med.getMultipageCellBounds();
        scrollTo((int)Math.ceil(upperLeft.x - (canvasSize.width - d.width) / 2.0),
            (int)Math.ceil(upperLeft.y - (canvasSize.height - d.height) / 2.0));

    }

    /**
     * The smaller of the height and width fit factors keeps the whole page visible. Exact == is
     * reliable because m is one of the two values. When height limits the scale (including ties),
     * the page is centered horizontally and its top sits 2 units below the view edge; otherwise it
     * is centered vertically.
     */
    private void fitPage(PageSettings ps) {
        MolEditor med = getEditor();
        int selectedPage = ps.getSelectedPage();
        Dimension canvasSize = sketchCanvas.getSize();
        double m1 = med.getHeightFitScale(canvasSize);
        double m2 = med.getWidthFitScale(canvasSize);
        double m = Math.min(m1, m2);
        setScale(getScale() * m);
        ps.setSelectedPage(selectedPage);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        Dimension d = med.getMultipageCellBounds();
        if (m == m1) {
            scrollTo((int)Math.ceil(upperLeft.x - (canvasSize.width - d.width) / 2.0),
                (int)Math.ceil(upperLeft.y - 2));
        } else {
            scrollTo((int)Math.ceil(upperLeft.x - 2),
                (int)Math.ceil(upperLeft.y - (canvasSize.height - d.height) / 2.0));
        }
    }

    /**
     * Clamps to the first page instead of going below 0.
     */
    private void previousPage(PageSettings ps) {
        int previousPage = ps.getSelectedPage() - 1;
        if (previousPage >= 0) {
            ps.setSelectedPage(previousPage);
        } else {
            ps.setSelectedPage(0);
        }
        updatePage(ps);
    }

    /**
     * Clamps to the last page, which is columns times rows minus 1; a 3x2 grid has 5 as its last
     * page.
     */
    private void nextPage(PageSettings ps) {
        int nextPage = ps.getSelectedPage() + 1;
        int lastPage = ps.getColumnCount() * ps.getRowCount() - 1;
        if (nextPage <= lastPage) {
            ps.setSelectedPage(nextPage);
        } else {
            ps.setSelectedPage(lastPage);
        }
        updatePage(ps);
    }

    private void firstPage(PageSettings ps) {
        ps.setSelectedPage(0);
        updatePage(ps);
    }

    private void lastPage(PageSettings ps) {
        ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        updatePage(ps);
    }

    private void updatePage(PageSettings ps) {
        centraliseSelectedPage(ps);
        sketchCanvas.repaint();
        updateStatusBarConditionally();
    }

    public void updatePagesMenu() {
        fireChangeEvent(new SketchChangeEvent(this, 1));
    }

    /**
     * One Print object is reused, but its settings are refreshed on every call. The hourglass is
     * ended on both success and failure, and failures are reported rather than thrown.
     */
    private void startPrint() {
        if (marvinPrint == null) {
            marvinPrint = new Print();
        }
        marvinPrint.setAtomSize(getUserSettings().getAtomSize());
        marvinPrint.setBondSpacing(getBondSpacingInCCLengthUnit());
        marvinPrint.setDispopts(painterCommon.getDispopts());
        marvinPrint.setDocument(getEditor().getDocument());
        try {
            marvinPrint.print(getUserSettings());
        } catch(Exception ex) {
            errorDisplay.error("Print job failed!", ex);
            return;
        } finally {
        endHourglass();
        }
    }

    public void fitFragment(boolean selection, MoleculeGraph[] molg, int id) {
        MolEditor med = getEditor();
        MolPainter painter = med.getPainter();
        Rectangle bounds;
        if (selection) {
            MoleculeGraph[] mg = new MoleculeGraph[1];
            mg[0] = med.getSelectionDoc().getMainMoleculeGraph();
            if (mg[0].isEmpty())
                return;
            bounds = painter.fitFragment(mg, id);
        } else {
            bounds = painter.fitFragment(molg, id);
        }

        scaleAndScrollToBounds(bounds);
    }

    /**
     * Adds the four arrow settings that setGlobalGUIProperties reads back.
     */
    public MPropertyContainer getGlobalGUIProperties() {
        MPropertyContainer newPC = super.getGlobalGUIProperties();
        newPC.set("sketchArrowHeadLength", new MDoubleProp(userSettings.getSketchArrowHeadLength()));
        newPC.set("sketchArrowHeadWidth", new MDoubleProp(userSettings.getSketchArrowHeadWidth()));
        newPC.set("sketchArrowTailLength", new MDoubleProp(userSettings.getSketchArrowTailLength()));
        newPC.set("sketchArrowTailWidth", new MDoubleProp(userSettings.getSketchArrowTailWidth()));
        return newPC;
    }

    /**
     * A missing key leaves the matching setting unchanged. A present key must hold the property
     * type it is cast to.
     */
    public void setGlobalGUIProperties(MPropertyContainer gp) {
        super.setGlobalGUIProperties(gp);
        if (globalGUIProperties != null) {
            MBooleanProp bProp = (MBooleanProp) globalGUIProperties.get("valenceErrorVisible");
            if (bProp != null) {
                boolean ve = bProp.booleanValue();
                setValenceErrorVisible(ve);
            }
            MStringProp sProp = (MStringProp)globalGUIProperties.get("sketchCarbonVisibility");
            if (sProp != null) {
                setCarbonVisibility(sProp.stringValue());
            }
            sProp = (MStringProp)globalGUIProperties.get("sketchLigandOrderVisibility");
            if (sProp != null) {
                setLigandOrderVisibility(sProp.stringValue());
            }
            // A clean dimension of 2 stores the background in the 2D slot; any other value stores
            // it in the 3D slot.
            if (getCleanDim() == 2) {
                userSettings.setSketchMolbg2d(getMolbg());
            } else {
                userSettings.setSketchMolbg3d(getMolbg());
            }
            MDoubleProp dProp = (MDoubleProp)globalGUIProperties.get("sketchArrowHeadLength");
            if (dProp != null) {
                userSettings.setSketchArrowHeadLength(dProp.doubleValue());
            }
            dProp = (MDoubleProp)globalGUIProperties.get("sketchArrowHeadWidth");
            if (dProp != null) {
                userSettings.setSketchArrowHeadWidth(dProp.doubleValue());
            }
            dProp = (MDoubleProp)globalGUIProperties.get("sketchArrowTailLength");
            if (dProp != null) {
                userSettings.setSketchArrowTailLength(dProp.doubleValue());
            }
            dProp = (MDoubleProp)globalGUIProperties.get("sketchArrowTailWidth");
            if (dProp != null) {
                userSettings.setSketchArrowTailWidth(dProp.doubleValue());
            }
        }
    }

    public JMenuBar getCurrentMenuBar(){
        return currentSketcherMenuBar;
    }

    public void updateStatusBar() {
        getStatusBar().update();
    }

    public void updateStatusBarConditionally() {
        if (hasStatusBar)
            updateStatusBar();
    }

    private void setStatusbarDimConditionally(int dim) {
        if (hasStatusBar)
            getStatusBar().setDim(dim);
    }

    private void setStatusbarEnabledConditionally(boolean enabled) {
        if (hasStatusBar)
            getStatusBar().setEnabled(enabled);
    }

    private void setCurrentMenubarEnabled(boolean enabled){
        if (currentSketcherMenuBar==null)return;
        currentSketcherMenuBar.setEnabled(enabled);
        for (int i = 0; i<currentSketcherMenuBar.getMenuCount(); i++){
            currentSketcherMenuBar.getComponent(i).setEnabled(enabled);
        }
    }

    /**
     * The toolbar controllers are updated under the guiModule lock, the same lock
     * createViewButtonMenuBar uses.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        sketchCanvas.setEnabled(enabled);
        setCurrentMenubarEnabled(enabled);

        String[] ids = dockPane.getToolBarNames();

        synchronized (guiModule) {
            for (int i = 0; i < ids.length; ++i)
                guiModule.getToolBarController(ids[i]).setEnabled(enabled);
        }

        setStatusbarEnabledConditionally(enabled);
    }

    /**
     * Converts the canvas width from pixels to model units. For example, 600 pixels at scale 30
     * gives a preferred width of 20. getMol() must not be null here.
     */
    private void updateNameBox() {
        Molecule mol = getMol();
        MDocument doc = mol.getDocument();
        if (doc != null) {
            for (int i = doc.getObjectCount() - 1; i >= 0; i--)
                if (doc.getObject(i) instanceof MNameTextBox) {
                    MNameTextBox textBox = (MNameTextBox)doc.getObject(i);
                    textBox.setPreferredWidth(sketchCanvas.getWidth() / getEditor().getPainter().getScale());
            }
        }
    }

    /**
     * The default selection tool is created on first use and then reused.
     */
    private EditorTool getLastSelectSM() {
        if (lastSelectSM == null) {
            lastSelectSM = createDefaultSelectSM();
        }
        return lastSelectSM;
    }

    public void useDefaultSelectionMode() {
        setTool(getLastSelectSM());
    }

    private EditorTool createDefaultSelectSM() {
        return new RectangleSelectSM(getEditor(), this);
    }

    public void showCustomizeDialog() {
        showConfigurationDialog(true);
    }

    /**
     * The reaction arrow gets no popup and this returns null. Other objects, atoms and bonds map
     * to their own popup ids, and anything else falls back to "edit".
     */
    private JPopupMenu showPopup(MouseEvent e) {
        PointedObject po = getEditor().getObjectForPopup();
        if (po instanceof MObjectPO) {
            // no popup for the reaction arrow
            if (isReactionArrow(((MObjectPO) po).getMObject())) {
                return null;
            }
        }
        String id = "edit";
        if (po instanceof MObjectPO) {
            id = "object";
        } else if (po instanceof AtomPO) {
            id = "atom";
        } else if (po instanceof BondPO) {
            id = "bond";
        }
        return guiModule.showPopup(id, e);
    }

    /**
     * R-group molecules are unwrapped to their root, because the arrow belongs to the reaction.
     */
    private boolean isReactionArrow(MObject o) {
        MoleculeGraph molg = getEditor().getMol();
        if (molg instanceof RgMolecule)
            molg = ((RgMolecule) molg).getRoot();
        return (molg instanceof RxnMolecule)
            && (o instanceof MPolyline)
            && (o == ((RxnMolecule)molg).getItsArrow()); // is arrow
    }

    /**
     * The stored flag already includes the read and write permissions. isPersonalizationEnabled
     * additionally turns false whenever any configuration, shortcut or serialized configuration
     * URL is set.
     */
    private void setPersonalizationEnbaled(boolean b) {
        boolean oldValue = isPersonalizationEnabled();
        personalizationEnabled = b && isWriteEnabled() && isReadEnabled();
        firePropertyChange("personalizationEnabled", oldValue, isPersonalizationEnabled());
    }

    public boolean isPersonalizationEnabled() {
        return personalizationEnabled && isWriteEnabled() && isReadEnabled()
            && shortcutURL == null && configurationURL == null
            && serializedConfigurationURL == null;
    }

    private boolean isPersonalizationSaveEnabled() {
        return isPersonalizationEnabled() && !useComponentActions;
    }

    /**
     * Does nothing once a configuration is loaded. The personal directory is used when
     * personalization is enabled; otherwise the explicit URLs are used if either is set. An
     * IOException is logged and shown, not rethrown.
     */
    private void loadPersonalization() {
        if (getGUIModule().isConfigurationLoaded())
            return;

        try {
            if (isPersonalizationEnabled()) {
                guiModule.setPersonalizationDirectory(customizationDirectory);
                guiModule.loadPersonalisation();
            } else if (configurationURL != null || shortcutURL != null)
                guiModule.loadPersonalisation(configurationURL, shortcutURL);
        } catch (IOException e) {
            LOG.error("Missing or invalid configuration file!", e);
            getErrorDisplay().error("Missing or invalid configuration file!", e);
        }
    }

    private void markMenuDirty() {
        synchronized (saveLock) {
            menuChanged = true;
        }
    }

    /**
     * The dirty flag is cleared before writing, inside the same lock that markMenuDirty takes, so
     * a failed write is not retried until the menu is marked dirty again. Saving is skipped
     * entirely while component actions are in use.
     */
    private void savePersonalisation() {
        if (!isPersonalizationSaveEnabled())
            return;

        synchronized (saveLock) {
            if (!menuChanged)
                return;

            try {
                menuChanged = false;
                guiModule.writePersonalisation();
            } catch (IOException e) {
                LOG.error("Error saving personalisation!", e);
                getErrorDisplay().error("Error saving personalisation!", e);
            }
        }
    }
}
