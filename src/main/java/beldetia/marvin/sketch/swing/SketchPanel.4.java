package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.IntegerDialog;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.CleanCommand;
import beldetia.marvin.sketch.swing.actions.structure.parameters.CleanCommandParameters;
import beldetia.marvin.sketch.swing.modules.AbbrevGroupsDialogFactoryImpl;
import beldetia.marvin.sketch.swing.modules.DocumentSettings;
import beldetia.marvin.sketch.swing.modules.GenericGroupsDialog;
import beldetia.marvin.sketch.swing.modules.GenericsDialogFactoryImpl;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.util.ImageExportUtil;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;
import beldetia.util.storage.ProgressAdapter;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;

/**
 * Swing component to edit chemical structures.
 */
public class SketchPanel extends MolPanel
        implements WindowListener, ComponentListener,
                   AncestorListener, ChangeListener,
                   ToolOwner, CommandExcecutor, CommandCaller {

	public static final ResourceBundle RESOURCES;
    private SketchCanvas sketchCanvas;
    private transient KeyboardInput keyboardInput;
    private TemplateHandler templateHandler;
    private EditorTool currentTool;
    // save configuration modifications at intervals
    private Timer configurationSaveTimer;
    /**
     * Static lock shared by all panels; it guards abbreviation group lookups in selectAbbrevGroup
     * and getAbbrevGroup.
     */
    private static final Object abbrevgroupStorageLock = new Object();
    private AbbrevGroupStorage abbrevgroupStorage;

    @Override
    public void doOpenMSpace() {
        try {
            openMSpace();
        } catch (Exception th) {
            getErrorDisplay().error("Error opening MarvinSpace", th);
        }
    }

    public void doDocumentSettings() {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            DocumentSettings documentSettings = new DocumentSettings(this, sketchCanvas, med.getDocument());
            documentSettings.show();
        } finally {
            endHourglass();
        }
    }

    public void doFitPageWidth() {
        fitPageWidth();
    }

    public void doFitPageHeight() {
        fitPageHeight();
    }

    public void doFitPage() {
        fitPage(getEditor().getDocument().getPageSettings());
    }

    public void doPreviousPage() {
        MolEditor med = getEditor();
        previousPage(med.getDocument().getPageSettings());
    }

    public void doNextPage() {
        MolEditor med = getEditor();
        nextPage(med.getDocument().getPageSettings());
    }

    public void doFirstPage() {
        MolEditor med = getEditor();
        firstPage(med.getDocument().getPageSettings());
    }

    public void doLastPage() {
        MolEditor med = getEditor();
        lastPage(med.getDocument().getPageSettings());
    }

    public void doGoToPageFromMenu() {
        MolEditor med = getEditor();
        IntegerDialog intDialog = new IntegerDialog();
        intDialog.setDocument(med.getDocument());
        intDialog.setSketchPanel(this);
        intDialog.show();
    }

    /**
     * Switches the panel between detached and attached mode.
     * @param s boolean state for setting the panel detach info.
     */
    public void doSetDetachMode(final boolean s) {
        // Both modes and the detached flag change under the panel lock, so no other holder of that
        // lock sees a half-switched panel.
        synchronized (getMolPanelLock()) {
            setWinmode(s);

            setButtonmode(s);

            // The parent is laid out again after the mode change and before the detached flag is
            // set.
            Container p = getParent();
            if (p != null) {
                p.validate();
            }

            setDetached0(s);
        }
    }

    /**
     * Modes: 0 move, 1 transform, 2 3D rotate, -1 none. Nothing except -1 is enabled without a
     * selection. Mode 0 needs one selected point or a selected NoStructure label; modes 1 and 2
     * need at least two points. Other values return false.
     */
    public boolean isSelectionTransformModeEnabled(int mode) {
	if(!getEditor().hasSelection())
	    return false;
	int npts = MoleculeRelatedUtilities.getSelectedPointCount(getEditor().getSelectionDoc());
	int selectedNoStructureLabelCount = NoStructure.getAllFromDocument(getEditor().getSelectionDoc()).size();
        if(mode == 0){
	    // This check has a side effect on the editor for mode 0.
	    getEditor().pntAB(true);
	    return npts>0 || selectedNoStructureLabelCount>0;
	}else if(mode == 1)
	    return npts>1 && getEditor().canTransformStructure();
	else if(mode == 2)
	    return npts>1 && getEditor().can3DRotateStructure();
	else if(mode == -1)
	    return true;
	return false;
    }

    /**
     * Reverse of the mapping in doSetSelectionMove: editor move modes 1, 2, 3 give 0, 1, 2, and
     * every other move mode gives -1.
     */
    public int getSelectionTransformMode() {
	if(currentTool.getMoveMode() == 1)
	    return 0;
	else if(currentTool.getMoveMode() == 2)
	    return 1;
	else if(currentTool.getMoveMode() == 3)
	    return 2;
	return -1;
    }    

    /**
     * Maps 0, 1, 2 to editor move modes 1, 2, 3 and -1 to 0. Any other value returns without
     * changing anything.
     */
    public void doSetSelectionMove(int i) {
        int moveMode;
        if (i == 0) {
            moveMode = 1;
        } else if(i == 1) {
            moveMode = 2;
        } else if(i == 2) {
            moveMode = 3;
	} else if(i == -1){
	    moveMode = 0;
        } else {
            return;
        }
	resetMoveMode();
	// The flag is true for every mode except the plain mode 0.
	getEditor().setMoveMode(moveMode, moveMode != 0);
	sketchCanvas.repaint();
	// Change event code 4 reports a selection move mode change.
	fireChangeEvent(new SketchChangeEvent(this, 4));
    }


    /**
     * Mode 4 is always enabled, even with no selection. All other modes need 3D rotation of a
     * selection with at least two points; mode 5 also needs a rotatable group.
     */
    public boolean isRotation3DTransformModeEnabled(int mode){
	if(mode == 4)
	    return true;
	if(!isSelectionTransformModeEnabled(2))
	    return false;
	
	if(mode == 5)
	    return MoleculeRelatedUtilities.getSelectedPointCount(getEditor().getSelectionDoc())>1 && can3DRotateGroup();
	return true;
    }

    /**
     * A group can be rotated only if the selection is a single fragment with one or two join
     * atoms.
     */
    private boolean can3DRotateGroup(){    
	if(!getEditor().hasSelection())
	    return false;	
	MoleculeGraph sel = getEditor().getSelectionDoc().getMainMoleculeGraph();	
	int fragCount = sel.getFragCount(1);
	if(fragCount>1)
	    return false;
	List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getEditor().getSelectionDoc());
	int na = al.size();
	return na == 1 || na == 2;
    }

    /**
     * Editor modes 0 to 5 are passed through unchanged; any other value gives -1.
     */
    public int getRotation3DTransformMode(){
	if(getEditor().get3DRotationMode() == 0)
	    return 0;
	else if(getEditor().get3DRotationMode() == 1)
	    return 1;
	else if(getEditor().get3DRotationMode() == 2)
	    return 2;
	else if(getEditor().get3DRotationMode() == 3)
	    return 3;
	else if(getEditor().get3DRotationMode() == 4)
	    return 4;
	else if(getEditor().get3DRotationMode() == 5)
	    return 5;
	return -1;
     }

    public void doSetSelection3DRotationMode(int mode){
	if(!isRotation3DTransformModeEnabled(mode))
	    return;
	int rot3DMode;
	if(mode == 0){
	    rot3DMode = 0;
	    // Mode 0 tells the user how many axis points the join atoms already give.
	    showAxisChooserModeInformation(
		MoleculeRelatedUtilities.getStructureJoinAtoms(getEditor().getSelectionDoc()).size());
	}else if(mode == 1)
	    rot3DMode = 1;
	else if(mode == 2)
	    rot3DMode = 2;
	else if(mode == 3)
	    rot3DMode = 3;
	else if(mode == 4)
	    rot3DMode = 4;
	else if(mode == 5){
	    int nb = getEditor().setRotationAxisPoint();
	    // When no axis point can be set, the user picks one of modes 0 to 4 instead. Cancelling
	    // gives -1, which turns 3D rotation off.
	    if(nb == -1)
		rot3DMode = showAxisChooserDialog();
	    else
		rot3DMode = 5;
	}else if(mode == -1)
	    rot3DMode = -1;
	else
	    return;
	resetMoveMode();
	// -1 turns off both the move mode and the rotation mode; any other value uses move mode 3,
	// which getSelectionTransformMode reports as 2.
	getEditor().setMoveMode(rot3DMode == -1 ? 0 : 3, rot3DMode != -1);
	getEditor().set3DRotationMode(rot3DMode, rot3DMode != -1);
	sketchCanvas.repaint();
	// Change event code 6 reports a 3D rotation mode change.
	fireChangeEvent(new SketchChangeEvent(this, 6));
    }

    private void showAxisChooserModeInformation(int na){	
	if(na == 0)
	    JOptionPane.showMessageDialog(this, 
				    "There is no joining atom in the selected part, therefor no axis is defined "+
				    "for the rotation.\nPlease define axis by selecting two atoms!");
	else if(na == 1)
	    JOptionPane.showMessageDialog(this, 
				    "There is one joining atom in the selected part, this is going to be the first point of the axis "+
				    "of the rotation.\nPlease define the second point of the axis by selecting an atom!");
	else if(na == 2)
	    JOptionPane.showMessageDialog(this, "There are two joining atoms in the selected part, "+
				    "these are going to be the axis of the rotation.\nPlease start the rotation!");
    }

    /**
     * rotmodes runs 0 to 4, so the selected index is the rotation mode itself. Returns -1 on
     * cancel, or when there is neither a parent dialog nor a parent frame to own the dialog.
     */
    private int showAxisChooserDialog(){
	final String message = RESOURCES.getString("rotate.axischooser.message");
	final String title = RESOURCES.getString("rotate.axischooser.title");
	final int[] rotmodes = new int[] {0, 1, 2, 3, 4};
	final List<String> options = new ArrayList<String>();
	for(int p=0;p<rotmodes.length;p++)
	    options.add(p,RESOURCES.getString("rotate.axischooser.optionName."+rotmodes[p]));
	AbstractDialog dialog = null;
	if(getParentDialog() !=null)
	    dialog = new RadioChooserDialog(message, options, getParentDialog(), title, true);
	else if(getParentFrame() !=null)
	    dialog = new RadioChooserDialog(message, options, getParentFrame(), title, true);
	if(dialog!=null){
	    dialog.open();
	    if(!dialog.isCanceled())
		return ((RadioChooserDialog)dialog).getSelectedIndex();
	}
	return -1;
    }

    @Override
    public void doSource() {
        doSource(false);
    }

    public void doSourcename() {
        doSource(true);
    }

    private void doSource(boolean naming) {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            editSource(med.getDocument(), 0, med.getPainter(), naming);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopy() {
        beginHourglass();
        try {
            clipboardOp(1);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopySMILES() {
        beginHourglass();
        try {
            clipboardOp(2);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopyAs() {
        beginHourglass();
        try {
            clipboardOp(4);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopyAsOLEDirect() {
        beginHourglass();
        try {
            clipboardOp(5);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doPaste() {
        beginHourglass();
        try {
            // Checked before the paste: once the paste is done the molecule is no longer empty, so
            // this could not be decided afterwards.
            boolean adjustScale = needsAdjustScale();
            clipboardOp(0);
            if (adjustScale) {
                adjustScale();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    private boolean needsAdjustScale() {
        return getEditor().getMol() == null || getEditor().getMol().isEmpty();
    }

    /**
     * Scales to the pasted content only if it does not fit the canvas; the current scale is saved
     * to history either way. Molecules with R-groups are left as they are.
     */
    private void adjustScale() {
        final Runnable r = new Runnable() {

            public void run() {
                if (getEditor().getMol() instanceof RgMoleculeGraphIface
                        && ((RgMoleculeGraphIface) getEditor().getMol()).getRgroupCount() > 0) {
                    return;
                }
                Rectangle bounds = getEditor().getPainter().getBoundsFor(getEditor().getDocument());
                Dimension screen = sketchCanvas.getSize();
                if (bounds.width > screen.width || bounds.height > screen.height) {
                    scaleAndScrollToMolecule();
                }
                getEditor().saveScaleToHistory(getScale());
            }
        };

        // Runs at once on the event dispatch thread, otherwise queued there, because Swing
        // components may only be used on that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    @Override
    public void doRegenBonds() {
        regenBonds(0);
    }

    @Override
    public void doClean(int dim) {
        CleanCommandParameters cleanParameters = CleanCommandParameters.createCleanParameters(this, dim, true);
        CleanCommand cmd = new CleanCommand(cleanParameters, isAutomaticReactionEnabled());
        execute(cmd);
    }

    @Override
    public void doClean2dWedgeBonds() {
        Molecule m = getMol();
        clean2dWedgeBonds(0, m);
    }

    @Override
    public void doResetView() {
        MolEditor med = getEditor();
        MDocument document = med.getDocument();
        // The selected page is kept here because resetting the painter and fitting the page can
        // change it. The page is fitted again after it is restored.
        int selectedPage = 0;
        if (med.isMultipageEnabled()) {
            selectedPage = document.getPageSettings().getSelectedPage();
        }
        MolPainter painter = med.getPainter();
        painter.resetMolPainter();
        setTool(currentTool, false, false);
        if (med.isMultipageEnabled()) {
            fitPage(document.getPageSettings());
            document.getPageSettings().setSelectedPage(selectedPage);
            fitPage(document.getPageSettings());
        }
        resetCanvas();
    }

    @Override
    public void doSaveImage() {
        try {
            if (showSaveImageFileChooser()) {
                saveImage(0);
            }
        } catch (OutOfMemoryError ome) {
            getErrorDisplay().error("The JVM has run out of memory. Try to lower scale.", ome);
        } catch (Exception e) {
            getErrorDisplay().error(e);
        }
    }

    @Override
    protected Molecule getMolForImage(int cellindex) {
        return getMol();
    }

    @Override
    protected Properties getMergedProperties(int cellindex) {
        Rectangle r = getCanvas().getPainter().getBoundsFor(getMol().getDocument());
        boolean tmp = getSaveGlobalGUIProperties();
        // getGlobalGUIProperties needs this flag set; the earlier value is put back once the
        // properties are merged.
        setSaveGlobalGUIProperties(true); // Because of getGlobalGUIProperties();        
        UserSettings us = new UserSettings(getUserSettings());
        us.setProperty("imageScale", String.valueOf(getCanvas().getPainter().getScale()));
        us.setProperty("marginSize", String.valueOf(getCanvas().getPainter().getCommon().getMarginSize()));
        Properties p = ImageExportUtil.mergeProperties(us, getGlobalGUIProperties(), r);
        setSaveGlobalGUIProperties(tmp);
        return p;
    }

    /**
     * Reuses the first name box in the document and creates one only if there is none. The update
     * is then recorded with historize.
     */
    public void doInsertName() {
        MDocument doc = getMol().getDocument();
        int no = doc.getObjectCount();
        MNameTextBox textBox = null;
        for (int i = 0; i < no && textBox == null; i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MNameTextBox) {
                textBox = (MNameTextBox) o;
            }
        }
        if (textBox == null) {
            textBox = new MNameTextBox();
            textBox.setHorizontalAlignment(1);
            sketchCanvas.getPainter().alignNameBox(null, getEditor().getMol(), textBox);
            doc.addObject(textBox);
        }
        getEditor().updateName(getMol());
        updateNameBox();
        getEditor().historize(false);
        sketchCanvas.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        beginHourglass();
        try {
            String cmd = ev.getActionCommand();
            // A null command is treated as empty, so the prefix test cannot throw.
            cmd = (cmd != null) ? cmd : "";
            if (cmd.startsWith("plugin_")) {
                pluginActionPerformed(cmd, 0);
            } else if (ev.getSource() == configurationSaveTimer) {
                savePersonalisation();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    private void openMSpace() throws Exception {
        CallbackIface msw = loadMSpaceViewer("beldetia.marvin.space.gui.MSpaceFrameViewer");
        Window mspaceViewer = getMSpaceViewer(msw);
        msw.callback("setSketchPanel", this);
        mspaceViewer.setVisible(true);
        // The viewer gets a clone, so changes made there do not reach the editor's molecule.
        Molecule mol = getEditor().getMol().clone();
        Object o1 = msw.callback("addMoleculeToEmptyCell", mol);
        // The viewer returns failures as a value rather than throwing them; they are rethrown here
        // and reported by doOpenMSpace.
        if (o1 != null && o1 instanceof Exception) {
            throw (Exception) o1;
        }
    }

    public void doGenerics() {
        beginHourglass();
        try {
            DialogFactory<GenericGroupsDialog> df = new GenericsDialogFactoryImpl();
            df.setSketchPanel(this);
            df.showDialog();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Does nothing without storage or when loading is disabled. If preloading has already started,
     * this waits for it and returns without adding a listener; an interrupt ends the wait quietly.
     */
    private void loadAbbrevGroups() {
        if (abbrevgroupStorage == null || !isAbbrevGroupLoadingEnabled()) {
            return;
        }


        if (abbrevgroupStorage.isPreloadingStarted()) {
            try {
                abbrevgroupStorage.joinPreload();
            } catch (InterruptedException ex) {
                return;
            }
            return;
        }
        final SketchPanel panel = this;
        // The listener is added before preloading starts, so the finish event cannot be missed.
        abbrevgroupStorage.addProgressListener(new ProgressAdapter() {

            public void progressFinished() {
                // The keyboard input is created lazily here because the finish event may come
                // before anything else has created it.
                if (keyboardInput == null) {
                    createKeyBoardInput();
                }
                keyboardInput.setAbbrevGroups(abbrevgroupStorage);

                // Change event code 3 is fired once abbreviation groups are available.
                fireChangeEvent(new SketchChangeEvent(panel, 3));
            }
        });
        abbrevgroupStorage.prepareLoading();
        abbrevgroupStorage.startPreload();
    }

    public void doAbbrevGroups() {
        beginHourglass();
        try {
            DialogFactory<AbbrevGroupsDialog> df = new AbbrevGroupsDialogFactoryImpl();
            df.setSketchPanel(this);
            AbbrevGroupsDialog agd = df.createDialog();
            if(abbrevgroupStorage!=null)
                agd.setNames(abbrevgroupStorage.getAbbreviationNames().toArray(new String[0]));
            agd.open();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * The keyboard input is created on the calling thread before the background thread starts;
     * only reading the template abbreviations runs off that thread.
     */
    private void initUserTemplates() {
        if (keyboardInput == null) {
            createKeyBoardInput();
        }
        Thread initUserTemplatesThread = new Thread() {

            public void run() {
                setUsrAbbrevGroups(templateHandler.getMoleculesWithAbbreviations());
            }
        };
        initUserTemplatesThread.start();

    }

    private void createKeyBoardInput() {
        keyboardInput = new KeyboardInput(
                this,
                new KeyboardInput.KeyBufferListener() {

                    public void keyBufferCleared() {
                        repaint();
                    }
                });
    }

    /**
     * Enables to activate an abbreviation gorup by name and put the
     * structure into edit mode
     * @param s name of the abbreviation group
     */
    public void selectAbbrevGroup(String s) {
        if (abbrevgroupStorage == null) {
            return;
        }
        synchronized (abbrevgroupStorageLock) {
            Molecule m = abbrevgroupStorage.getAbbrevGroup(s);
            // An unknown name changes no tool; it only copies the default color set onto the
            // current piece.
            if (m == null) {
                ColorSetUtil.copyDefaultSetColor(getEditor().getDocument(), getEditor().getPiece());
                return;
            }
            MolEditor medit = getEditor();
            // Groups are expanded while the center is computed and the location reset, then
            // contracted again before atom 0 is put at the origin and the group is moved to the
            // pointer.
            m.expandSgroups();
            DPoint3 p = m.calcCenter();
            m.moveTo(p);
            m.setLocation(new DPoint3(0, 0, 0));
            m.contractSgroups();
            m.getAtom(0).setXYZ(0, 0, 0);
            m.moveTo(medit.getPointerPos());

            EditorTool so = SketchModeFactory.create(m,
                    medit, this);
            pressButton(so, false);
            setPeriodicSystemVisible(false);
        }

    }

    /**
     * Enables to get a structure of the specified abbreviation group by its name.
     * @param name The name of the abbreviation group.
     * @return The structure of the abbreviation group or null.
     */
    public Molecule getAbbrevGroup(String name) {
        // The class lock is taken before the storage lock. selectAbbrevGroup takes only the
        // storage lock, so no call takes them in the opposite order.
        synchronized (SketchPanel.class) {
            if (abbrevgroupStorage == null) {
                return null;
            }
            synchronized (abbrevgroupStorageLock) {
                return abbrevgroupStorage.getAbbrevGroup(name);
            }
        }
    }
}
