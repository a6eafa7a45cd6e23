package beldetia.marvin.sketch.swing;
import beldetia.common.swing.io.input.FileLoader;
import beldetia.common.swing.io.input.handler.OpenInputHandler;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.swing.modules.GUIConfigurationDialog;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.NoStructureSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.tool.graphicalobject.arrow.ArrowSM;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.uif.aloe.ToolbarDockHandler;
import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.dialog.view.StartupConfigurationView;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMoleculeGraphIface;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel implements WindowListener, ComponentListener, AncestorListener, ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {

    private SketchCanvas sketchCanvas;

    private ToolbarDockPane dockPane;
    private ToolbarDockHandler dockHandler;
    
    private transient KeyboardInput keyboardInput;
    private MolPainter mpainter;
    
    private JMenuBar currentSketcherMenuBar;

    private PeriodicSystemDialog periodicSystemDialog; 

    private JRootPane rootPane;
    
    private List<String> disabledGroupTypes;
    
    private SketchGUIModule guiModule;

    private EditorTool lastSelectSM;
    private EditorTool currentTool;

    private boolean closeEnabled = true;
    private boolean transferButtonVisible = false;
    private boolean toolbarFloatable = true;
    private String serializedConfigurationURL;
    
    private boolean isValenceCheckEnabledParameter = true;
    private boolean useComponentActions = false;

    private SketchScrollPane scrollPane;
        
    private boolean pseudoEnabled = true;

    private Map<Integer,Molecule> moleculeMap;

    public synchronized GUIModule getGUIModule() {
        if (guiModule == null) {
            try {
                guiModule = new SketchGUIModule(this, serializedConfigurationURL);
                guiModule.setToolbarFloatable(toolbarFloatable);
                preloadBondActions();
            } catch (ConfigurationException e) {
                // Configuration failures surface as an unchecked exception from this getter.
                throw new RuntimeException("Error loading GUI configuration!", e);
            }
            
            guiModule.addPropertyChangeListener("guiRegistry", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // The menu bar update is posted to the event dispatch thread, whatever thread
                    // fired the registry change.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            currentSketcherMenuBar = guiModule.getMenuBar();
                            fireMenuBarChanged(guiModule.getMenuBar());
                        }
                    });
                }
            });
            
            updateModuleActionMap();
        }
        return guiModule;
    }

    /**
     * Performs each bond action once.
     */
    private void preloadBondActions() {
        // Runs every bond action once. bond.single is last, so it is the final action performed.
        guiModule.getActions().getAction("bond.double").actionPerformed(null);
        guiModule.getActions().getAction("bond.triple").actionPerformed(null);
        guiModule.getActions().getAction("bond.aromatic").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleUp").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleDown").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleEither").actionPerformed(null);
        guiModule.getActions().getAction("bond.doubleCT").actionPerformed(null);
        guiModule.getActions().getAction("bond.doubleCTU").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleOrDouble").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleOrAromatic").actionPerformed(null);
        guiModule.getActions().getAction("bond.doubleOrAromatic").actionPerformed(null);
        guiModule.getActions().getAction("bond.any").actionPerformed(null);
        guiModule.getActions().getAction("bond.coord").actionPerformed(null);
        guiModule.getActions().getAction("bond.single").actionPerformed(null);
    }
    
    private void updateModuleActionMap() {
    	// Does nothing until both the module and the root pane exist. It is called again from
    	// getGUIModule once the module is created.
    	if (guiModule == null || rootPane == null) {
    		return;
    	}
        // A null map is passed when component actions are not in use.
        guiModule.setActionMap(useComponentActions ? rootPane.getActionMap() : null);
    }

    private void showConfigurationDialog(boolean customize) {
        beginHourglass();
        try {
            GUIConfigurationDialog guiConfDialog = new GUIConfigurationDialog(getGUIModule(), this);
            boolean okPressed;
            if (isPersonalizationEnabled()) {
            	// Removes the dock listener while the dialog is open; the finally block re-adds it
            	// even on failure.
            	getDockHandler().removeChangeListener(SketchPanel.this);
            }
            if (customize) {
                okPressed = guiConfDialog.showCustomizeDialog();
            } else {
                guiConfDialog.showGUIConfigurationDialog();
                // The non-customize dialog has no cancel result, so it is always treated as
                // accepted.
                okPressed = true;
            }

            if (okPressed) {
                markMenuDirty();
                savePersonalisation();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            if (isPersonalizationEnabled()) {
                getDockHandler().addChangeListener(SketchPanel.this);
            }
            endHourglass();
        }
    }
    
    public void showGUIConfigurationDialog() {
        showConfigurationDialog(false);
    }

    /**
     * @return true if "Close" menu item is enabled
     */
    public boolean isCloseEnabled() {
        return closeEnabled;
    }

    /**
     * Sets whether "Close" is enabled.
     */
    public void setCloseEnabled(boolean b) {
        boolean oldValue = closeEnabled;
        closeEnabled = b;
        firePropertyChange("closeEnabled", oldValue, b);
    }

    /**
     * @return true if the transfer button is visible
     */
    public boolean isTransferButtonVisible() {
        return transferButtonVisible;
    }

    /**
     * Sets whether the transfer button is visible.
     */
    private void setTransferButtonVisible(boolean b) {
        boolean oldValue = isTransferButtonVisible();
        transferButtonVisible = b;
        firePropertyChange("transferButtonVisible", oldValue, isTransferButtonVisible());
    }
    
    /**
     * @return true if valence check is enabled
     */
    @Override
    public boolean isValenceCheckEnabled() {
        return isValenceCheckEnabledParameter;
    }

    /**
     * To set the specified bounds for the molecule set in the
     * sketch panel to calculate its bounds (for the set scale).
     */
    @Override
    public void updateBounds() {
        mpainter.setBoundsFor(getEditor().getMol(), false);
    }

    /**
     * Switches automatic structure checking on/off.
     * @param b if true automatic structure checking is turned on
     */
    public void setAutoCheckStructure(boolean b) {
        userSettings.setAutoCheckStructure(b);
    }

  /**
   * Returns the automatic structure check flag.
   */
    public boolean isAutoCheckStructure() {
        return userSettings.isAutoCheckStructure();
    }

    private synchronized ToolbarDockHandler getDockHandler() {
        if (dockHandler == null) {
            // Uses the guiModule field as it stands, which stays null until getGUIModule has been
            // called.
            dockHandler = new ToolbarDockHandler(null, dockPane, guiModule, true);
        }
        return dockHandler;
    }
    
   /**
     * Zooms to the root structure (scaffold) of an R-group molecule.
     */
    public void zoomToScaffold() {
        MoleculeGraph mg = getEditor().getDocument().getMainMoleculeGraph();
        // Only documents with at least one R-group are zoomed.
        if (mg instanceof RgMoleculeGraphIface && ((RgMoleculeGraphIface) mg).getRgroupCount() > 0) {
            mg = ((RgMoleculeGraphIface) mg).getRootG();
            // History is off during the fit, so the zoom is recorded once by historizeAfterZoom
            // and the previous setting is restored.
            boolean histEnabled = getEditor().setHistorizeEnabled(false);
            fitFragment(false, new MoleculeGraph[] {mg}, 0);
            getEditor().setHistorizeEnabled(histEnabled);
            getEditor().historizeAfterZoom(false, new MoleculeGraph[] {mg});
        }

    }
    
    public List<String> getDisabledGroupTypes() {
        if (disabledGroupTypes != null) {
            // Returns a read-only view. When nothing is set, a new empty list is returned, and
            // changes to it have no effect.
            return Collections.unmodifiableList(disabledGroupTypes);
        }
        return new ArrayList<String>();
    }

    public void setDisabledGroupTypes(List<String> disabledGroupTypes) {
        this.disabledGroupTypes = disabledGroupTypes;
    }
    
    public boolean isPseudoEnabled() {
        return pseudoEnabled;
    }

    @Override
    public void setLonePairsVisible(boolean v) {
        super.setLonePairsVisible(v);
        fireChangeEvent(new SketchChangeEvent(this, 7));
        // All three lone-pair setters fire the same event, then bring electron containers in line
        // with the painter's current flags and repaint.
        lonePairVisibilityOrCalcChanged();
    }
    
    @Override
    public void doSetLonePairsAutoCalc(boolean s) {
        super.doSetLonePairsAutoCalc(s);
        fireChangeEvent(new SketchChangeEvent(this, 7));
        lonePairVisibilityOrCalcChanged();
    }

    @Override
    public void setLonePairsAutoCalc(boolean v) {
        super.setLonePairsAutoCalc(v);
        fireChangeEvent(new SketchChangeEvent(this, 7));
        lonePairVisibilityOrCalcChanged();
    }
    
    private void lonePairVisibilityOrCalcChanged() {
    	MDocument.fixElectronContainers(getEditor().getDocument(), 
    			getEditor().getPainter().getCommon().areLonePairsAutoCalc(),
    			getEditor().getPainter().getCommon().areLonePairsVisible());
    	getCanvas().repaint();
    }
    
    @Override
    public void setMoleculeFromFile(File file, Molecule molecule) {
        setFile(file);
        setLoadCwdToUserSettings(new File(file.getAbsolutePath()));
        ReactionEditUtils.initOldDocuments(molecule.getDocument(), userSettings.isAutomaticReactionEnabled());
        molecule = ReactionEditUtils.fixReaction(molecule, userSettings.isAutomaticReactionEnabled(), getEditor());
        setMol(molecule, this::fireMoleculeFileOpened);
        setMoleculeMap(null);
        // Clears the edited flag after loading, so a freshly opened file does not count as
        // changed.
        getEditor().resetDocumentEdited();
    }

    @Override
    public void setMoleculesFromFile(File file, Map<Integer, Molecule> moleculeMap, boolean notSelected) {
    	setFile(file);
    	setLoadCwdToUserSettings(new File(file.getAbsolutePath()));

    	// A single molecule loaded without a selection keeps no map.
    	if (notSelected && moleculeMap.size() == 1) {
    		setMoleculeMap(null);
    	} else {
    		setMoleculeMap(moleculeMap);
    	}

    	Molecule fusedMolecules = fuseMolecules(cleanMoleculesToSet(moleculeMap.values()).iterator());

    	// Gives the fused molecule a document when it has none, before the reaction utilities read
    	// it.
    	if (fusedMolecules.getDocument() == null) {
    		new MDocument(fusedMolecules);
    	}

    	ReactionEditUtils.initOldDocuments(fusedMolecules.getDocument(), userSettings.isAutomaticReactionEnabled());
    	fusedMolecules = ReactionEditUtils.fixReaction(fusedMolecules, userSettings.isAutomaticReactionEnabled(), getEditor());
    	setMol(fusedMolecules, this::fireMoleculeFileOpened);
    	getEditor().resetDocumentEdited();
    }

    private void setMoleculeMap(Map<Integer, Molecule> moleculeMap) {
    	this.moleculeMap = moleculeMap;
    }

    private Map<Integer,Molecule> getMoleculeMap() {
        return moleculeMap;
    }

    @Override
    public void appendMolecule(Molecule molecule) {
        List<Molecule> mols = new LinkedList<Molecule>();
        mols.add(molecule);
        appendMolecules(mols);
    }

    @Override
    public void appendMolecules(List<Molecule> molecules) {
    	// molecules that should be fused to the present molecule
    	molecules.add(0, getMol());

        // Read before setMol. Appending onto an empty canvas then does not leave the document
        // marked as edited.
        boolean isEmptyCanvas = getEditor().isEmpty();

        Molecule mol = fuseMolecules(cleanMoleculesToSet(molecules).iterator());
        setMol(mol);
        if (isEmptyCanvas) {
            getEditor().resetDocumentEdited();
        }
    }


    private List<Molecule> cleanMoleculesToSet(Collection<Molecule> molecules) {
    	Molecule[] mols = molecules.toArray(new Molecule[0]);
    	// Arranging only happens with more than one molecule. The returned list is fixed-size and
    	// backed by the array.
    	if (mols.length > 1) {
    		CleanUtil.arrangeMolecules(mols, 2, -1);
    	}
    	return Arrays.asList(mols);
    }

    private Molecule fuseMolecules(Iterator<Molecule> mi) {
    	// The first molecule receives all the others. An empty iterator throws
    	// NoSuchElementException here.
    	Molecule mol = mi.next();
        while (mi.hasNext()) {
            Molecule nextMolecule = mi.next();
            mol.fuse(nextMolecule, false);
            // Document-level sets of each absorbed molecule are merged along with its atoms.
            MDocumentUtil.fuseSets(mol.getDocument(), nextMolecule.getDocument());
        }
        return mol;
    }

    @Override
    public void setLoadedGUIProperties(MPropertyContainer guiProperties) {
        if (getSaveGlobalGUIProperties()) {
            setGlobalGUIProperties(guiProperties);
        }
    }
     
    @Override
    protected void fileOpen(File file, String opts) {
        try {
            FileLoader.openFile(this, file, new OpenInputHandler(), this, opts, getClean2dOpts());
        } catch (Exception e) {
            getErrorDisplay().error(e);
        }
    }
    
    @Override
    public void savePerformed(File f) {
        super.savePerformed(f);
        // A save marks the document as saved and not edited before the status bar is refreshed.
        isSavedBeforeExit = true;
        getEditor().resetDocumentEdited();
        updateStatusBarConditionally();
    }

    /**
     * Display Skin selector dialog.
     * */
    public void showStartupSelector() {
        JDialog dialog = new JDialog((Frame)SwingUtilities.getWindowAncestor(this), true);
        dialog.setTitle("Choose a preferred skin to MarvinSketch");
        StartupConfigurationView startupView = new StartupConfigurationView(new ConfigurationModel(getGUIModule(), null));
        dialog.getContentPane().add(startupView.getComponent());
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // The dialog is modal, so the flag below is read only after it closes. Choosing
        // never-again stops the selector being shown.
        dialog.setVisible(true);
        userSettings.setStartupSelectorShown(!startupView.isNeverAgain());
    }
    
    boolean isExperimentalFeaturesAreAllowed() {
        return userSettings.isExperimentalFeaturesAreAllowed();
    }
    
    public void doAddNoStuctureLabel() {
        setTool(new NoStructureSM(getEditor(), this));
    }
    
    /**
     * Sets the SketchManager which will be used on activity.
     * 
     * @param tool SketchManager which will be set
     * @param centralize if true, then new sketch molecule will be centered
     * @param resize if true, then new sketch molecule will be resized
     * @param nomore passed on to pressButton; if true, the periodic system
     *        dialog is not released
     * @param release if true, then the buttons of the periodic system dialog
     *        are released
     * @see AtomSM
     * @see BondSM
     */
    public void setSketchMode(EditorTool tool, boolean centralize, boolean resize, boolean nomore, boolean release) {
        EditorTool prevTool = currentTool;
        synchronized (getMolPanelLock()) {
            // Remembers the newest selector tool, so later template presses can return to it.
            if (tool.isSelector()) {
                lastSelectSM = tool;
            }
        
            Molecule sketchMolecule = tool.getMol();
            applySettings(sketchMolecule);
        
            MDocument sketchDoc = sketchMolecule != null ? sketchMolecule.getDocument() : null;
            transformSketchMolecule(sketchMolecule, sketchDoc, centralize, resize);

            boolean isSgroup = sketchMolecule != null && MoleculeDrawingUtil.isSgroup(sketchMolecule); 
            if (!isSgroup) {
                // A lone, non-query atom template in a simple document is replaced by an AtomSM
                // built from that atom.
                MolAtom a = sketchMolecule != null && MoleculeDrawingUtil.isAtom(sketchMolecule) ?  
                    sketchMolecule.getAtom(0) : null;
                        if (a != null && !a.isQuery() && (sketchDoc == null || sketchDoc.isSimpleMolecule())) {
                            tool = new AtomSM(getEditor(), this, a);
                        }
            }
            // Bond templates, and single non-query atoms that are not S-groups, go through
            // pressButton when the document is absent or simple. Any other tool is installed
            // directly with setTool.
            if (sketchMolecule != null && (MoleculeDrawingUtil.isBond(sketchMolecule) || 
                    (MoleculeDrawingUtil.isAtom(sketchMolecule) && !sketchMolecule.getAtom(0).isQuery() && !MoleculeDrawingUtil.isSgroup(sketchMolecule)))
                    && (sketchDoc == null || sketchDoc.isSimpleMolecule())) {
                pressButton(tool, nomore); 

                // After a bond or atom template is pressed, the tool goes back to the last
                // selector when more than one atom is selected. Templates whose atom number is 0
                // are left out.
                if (lastSelectSM != null && 
                        getEditor().hasSelection() && 
                        getEditor().getSelectionDoc().getMainMoleculeGraph().getAtomCount() > 1 && 
                        !(MoleculeDrawingUtil.isAtom(sketchMolecule) && sketchMolecule.getAtom(0).getAtno() == 0)) {
                    setTool(lastSelectSM);
                }
                        
                        
            } else if (tool instanceof ArrowSM) {
                pressButton(tool, nomore);
                if (shouldSetLastSelectTool((ArrowSM) tool)) {
                    setTool(lastSelectSM);
                }
            } else {
                setTool(tool);
                // The periodic system dialog is released only when release is set and nomore is
                // not.
                if (release && !nomore && periodicSystemDialog != null) {
                    periodicSystemDialog.releaseAll();
                }
            }
            // prevTool was read before the lock was taken. The event reports the requested tool,
            // which may be the AtomSM substitute.
            firePropertyChange("sketchMode", prevTool, tool);
        }
    }

    private boolean shouldSetLastSelectTool(ArrowSM arrowSM) {
        return lastSelectSM != null && arrowSM.hasSelectedArrow();
    }
    
    /** Sets the atom, bond or other sketch mode specified by the string value. 
     */
    private void setSketchMode(String s) {
        Mode mode = Mode.forName(s);
        if (mode == null) {
            return;
        }
        
        // Modes other than atom and bond run their GUI action, if one exists, and need no flag.
        if (mode != Mode.ATOM && mode != Mode.BOND) {
            Action action = getGUIModule().getActions().getAction(mode.getActionID());           
            if (action != null) {
                action.actionPerformed(null);
            }
            return;
        }
        
        int flag = Mode.getFlag(s);
        if (flag == -1) {
            return;
        }
        
        EditorTool sm;
        if (mode == Mode.ATOM) {
            // Atom flags are atomic numbers and must be in 1..element count; anything else is
            // ignored.
            if (flag < 1 || flag > PeriodicSystem.getElementCount()) {
                return;
            }
            sm = new AtomSM(getEditor(), this, new MolAtom(flag));        
        } else if (mode == Mode.BOND) {
            sm = new BondSM(getEditor(), this, BondSM.createBond(flag));
        } else {
            return;
        }
         
        setSketchMode(sm, false, false, false, true);
    }

    private static void transformSketchMolecule(Molecule sketchMolecule, MDocument sketchDoc, 
            boolean centralize, boolean resize) {
        if (sketchMolecule != null) {
            CTransform3D transformation = new CTransform3D();
            transformation.setIdentity();

            if (centralize) {
                // Uses the document center when there is a document, so every part of it moves
                // together.
                DPoint3 center = sketchDoc != null ? sketchDoc.calcCenter() : sketchMolecule.calcCenter();
                sketchMolecule.setLocation(center);
                transformation.setTranslation(center.x, center.y, center.z);
            }
            
            if (resize) {
                double l = sketchMolecule.bondlength();
                // Scaling applies only when the template has a bond length above 0.00005.
                if (l > 0.00005) {
                    transformation.setScale(1.0);
                }
            }
            
            // Transforms the whole document when there is one, otherwise just the molecule.
            if (sketchDoc != null) {
                sketchDoc.transform(transformation);
            } else {
                sketchMolecule.transform(transformation);
            }
        }
    }

    /**
     * Removes all the molecules from the canvas and resets the scale,
     * the current tool, the keyboard input and the view.
     */
    public void resetCanvas() {
        setScale(MolPainterCommon.DEFAULT_PAINT_SCALE);
        // The scale is reset before the editor, and the scroll pane is centered last, after the
        // canvas is reinitialized and updated.
        getEditor().fullReset();
        resetCurrentTool();
        keyboardInput.clear();
        updateControls();
        requestFocus();
        sketchCanvas.reinitialize();
        updateCanvas();
        scrollPane.centralize();
    }
  
    /**
     * Creates an image of the currently set molecule with the given scale,
     * on the molecule background color.
     * @param scale the scale of the image
     */
    public Image getImage(double scale) {
        
        Image img;
          
        synchronized (getMolPanelLock()) {
            // Ratio of the requested scale to the current painter scale. For example, scale 40
            // with the painter at 20 gives relscale=2, so a 150x80 bounding rectangle becomes a
            // 300x160 image.
            double relscale = scale/getEditor().getPainter().getScale();
            Point2D oldcorner = getEditor().getPainter().getCorner();
            // The corner is zeroed so the bounding rectangle is measured without the on-screen
            // scroll offset; it is restored after painting.
            getEditor().getPainter().setCorner(new Point2D.Double(0, 0));
            Rectangle rect = getEditor().calcMolBoundingRectangle().getBounds();
            double w = rect.width*relscale;
            double h = rect.height*relscale;
            Dimension imgsize = new Dimension(
                                        (int)Math.round(w),
                                        (int)Math.round(h));

            int rgba = getMolbg().getRGB();
            Image[] imgs = SaveImageTool.createBackgroundImages(this, imgsize, rgba, 1);
            img = imgs[0];
            if (img != null) {
                Graphics2D g = (Graphics2D)img.getGraphics();
                
                // Gives painting a clip equal to the image when the new graphics has none.
                if (g.getClip() == null) {
                    g.setClip(0, 0, imgsize.width, imgsize.height);
                }
                // Shifts the rectangle's top-left corner, scaled, onto the image origin.
                g.translate(
                        (int)Math.round(-relscale*rect.x),
                        (int)Math.round(-relscale*rect.y));
                getCanvas().paintGraphics(g, imgsize, true, relscale);
            }
            
            getEditor().getPainter().setCorner(oldcorner);
        }
        return img;
    }
       
    /**
     * Creates an image with specified size of the currently set molecule,
     * on the molecule background color.
     * If the given image size differs from the native size of the
     * molecule then the image is scaled to preserve the aspect ratio.
     */
    public Image getImage(Dimension imgsize) {

        Image img;
  
        synchronized (getMolPanelLock()) {
            Point2D oldcorner = getEditor().getPainter().getCorner();
            getEditor().getPainter().setCorner(new Point2D.Double(0, 0));
            Rectangle rect = getEditor().calcMolBoundingRectangle().getBounds();
            double relscale;
            // Fits the whole bounding rectangle into imgsize with one scale, taking the smaller of
            // the two ratios, and shifts the other axis so the drawing is centered. For example, a
            // 200x100 rectangle into 400x400 gives mx=2 and my=4, so relscale=2 and the drawn
            // height is 200; rect.y moves up by round((400-200)/(2*2))=50, leaving 100 pixels
            // above and below. A zero-width or zero-height rectangle makes the ratio infinite or
            // NaN.
            double mx = (double)imgsize.width/rect.width;
            double my = (double)imgsize.height/rect.height;
            if (mx<my) {
                relscale = mx;
                int h = (int)Math.round(mx*rect.height);
                rect.y -= (int)Math.round(((double)imgsize.height-h)/(2*relscale));
            } else {
                relscale = my;
                int w = (int)Math.round(my*rect.width);
                rect.x -= (int)Math.round(((double)imgsize.width-w)/(2*relscale));
            }

            int rgba = getMolbg().getRGB();
            Image[] imgs = SaveImageTool.createBackgroundImages(this, imgsize, rgba, 1);
            img = imgs[0];
            if (img != null) {
                Graphics2D g = (Graphics2D)img.getGraphics();
              
                g.translate(
                        (int)Math.round(-relscale*rect.x),
                        (int)Math.round(-relscale*rect.y));
                getCanvas().paintGraphics(g, imgsize, true, relscale);
            }
            getEditor().getPainter().setCorner(oldcorner);
        }
      
        return img;
    }

}
