package beldetia.marvin.sketch.swing;
import beldetia.calculations.clean.Cleaner;
import beldetia.common.swing.io.input.FileLoader;
import beldetia.common.swing.io.input.handler.AppendInputHandler;
import beldetia.common.swing.io.input.handler.OpenInputHandler;
import beldetia.common.swing.io.input.ui.AppendFileChooserFactory;
import beldetia.common.swing.io.input.ui.OpenFileChooserFactory;
import beldetia.common.swing.io.output.FileSaveResult;
import beldetia.common.swing.io.output.FileSaver;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.marvin.sketch.swing.modules.FormatDialog;
import beldetia.marvin.sketch.swing.modules.FormatMoleculeDialog;
import beldetia.marvin.sketch.swing.modules.RlogicDialog;
import beldetia.marvin.sketch.swing.modules.RlogicDialogBuilder;
import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.atom.uif.AtomPropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.bond.uif.BondPropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.uif.MoleculePropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialog;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialogImpl;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.uif.aloe.ToolbarDockHandler;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.util.StringUtil;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.ResourceBundle;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SketchPanel extends MolPanel implements WindowListener,
        ComponentListener, AncestorListener, ChangeListener, ToolOwner,
        CommandExcecutor, CommandCaller {

    private static final Logger LOG =
            LoggerFactory.getLogger(SketchPanel.class);
    public static final ResourceBundle RESOURCES;
    private SketchCanvas sketchCanvas;
    private ToolbarDockHandler dockHandler;
    private boolean undetachByX = true;
    /**
     * A JFrame to be hosted.
     */
    private JFrame mframe;
    private RlogicDialog rlogicDialog;
    /**
     * Starts far enough in the past that the first exit check clears the 100 ms debounce window.
     */
    private transient long lastExitDialogTime = -1000;
    private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
    /**
     * Handles this panel's menubar and toolbar-definitions.
     */
    private SketchGUIModule guiModule;
    private MoleculeProvider moleculeProvider;
    private Timer configurationSaveTimer;
    private boolean transferSelection = true;
    private String loadFormat;
    private MouseAdapter mouselistener;
    private Map<Integer, Molecule> moleculeMap;


    public boolean isExitCanceled() {
        // Only a top-level panel with exit confirmation on asks about unsaved changes. Embedded
        // panels never cancel the exit.
        if (isConfirmExit() && getParentMolPanel() == null) {

            MolEditor med = getEditor();

            if (med.isDocumentEdited() && !med.isEmpty()) {

                // The dialog shows again only if at least 100 ms have passed and the last answer
                // was Cancel. Cancel is also the initial answer, so the first call always asks.
                // After any other answer, the stored answer alone decides, so repeated close
                // requests do not ask twice.
                if ((System.currentTimeMillis() - lastExitDialogTime >= 100) && (lastExitDialogAnswer > JOptionPane.NO_OPTION)) {
                    final int r = showSaveOnCloseDialog(SketchPanel.RESOURCES);
                    lastExitDialogTime = System.currentTimeMillis();
                    lastExitDialogAnswer = r;

                    switch (r) {
                        case JOptionPane.NO_OPTION: {
                            return false;
                        }

                        case JOptionPane.YES_OPTION: {

                            // Goes through doSave and saveDocument. isSavedBeforeExit is set there
                            // only when the save result is SAVED.
                            saveMolfile(getFile(), med.getMol(), null);

                            if (isSavedBeforeExit) {
                                return false;
                            } else {
                                // A failed or aborted save resets the answer to Cancel, so the
                                // next close attempt asks again instead of exiting.
                                lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
                                return true;
                            }
                        }

                        default: {
                            return true;
                        }
                    }
                } else {
                    return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    public void destroy() {
        super.destroy();
        // The dock handler is disposed only together with the GUI module, and before it.
        if (guiModule != null) {
            if (dockHandler != null) {
                dockHandler.dispose();
            }
            guiModule.dispose();
        }
    }


    public void exit() {
        exit(true);
    }


    public void exit(boolean destroy) {
        setEditorMode(0);
        UserSettings settings = getUserSettings();

        // The background color is stored separately for 3D and 2D cleaning dimensions.
        if (getCleanDim() == 3) {
            settings.setSketchMolbg3d(getMolbg());
        } else {
            settings.setSketchMolbg2d(getMolbg());
        }

        // The color scheme is persisted only when it was changed from the GUI.
        if (colorSchemeChangedFromGUI) {
            settings.setSketchColorScheme(getColorScheme());
        }

        settings.setSketchImplicitH(getImplicitH());
        // The shared mouse adapter is detached from all three listener kinds before the parent
        // exit runs.
        removeMouseListener(mouselistener);
        removeMouseMotionListener(mouselistener);
        removeMouseWheelListener(mouselistener);
        super.exit(destroy);
    }


    public void paint(Graphics g) {
        // Validates first so painting uses an up-to-date layout.
        validate();
        super.paint(g);
    }


    public void stateChanged(ChangeEvent e) {
        markMenuDirty();
        // Restarting the timer postpones saving the configuration, so a burst of changes leads to
        // one save.
        configurationSaveTimer.restart();
    }


    public void windowOpened(WindowEvent ev) {
    }


    public void windowClosing(WindowEvent ev) {
        synchronized (getMolPanelLock()) {
            Object o = ev.getSource();
            // Reacts both to the hosted frame and to any frame whose content pane is this panel.
            if ((o == mframe) || ((o instanceof JFrame) && ((JFrame) o).getContentPane() == this)) {
                setWinmode(false);
                // When closing by X undetaches, the panel also leaves button mode.
                if (undetachByX) {
                    setButtonmode(false);

                }
            }
        }
    }


    public void windowClosed(WindowEvent ev) {
    }


    public void windowIconified(WindowEvent ev) {
    }


    public void windowDeiconified(WindowEvent ev) {
    }


    public void windowActivated(WindowEvent ev) {
    }


    public void windowDeactivated(WindowEvent ev) {
    }


    private void closeGroupCreationDialog(Window w) {
        unregWindow(w);
        updateControls();
        doSetSelectionMove(-1);
        sketchCanvas.repaint();
    }


    /**
     * Opens an external file in new document. Will open a file chooser and on
     * success opens the chosen file. Replaces the document's previous content.
     */
    public void doOpen() {
        beginHourglass();

        try {
            FileLoader fl = new FileLoader(new OpenFileChooserFactory(loadFormat), new OpenInputHandler(), this);
            Component parent = getParent();

            // Assumes the panel has a Frame ancestor. The chooser is parented to that frame.
            while (!(parent instanceof Frame)) {
                parent = parent.getParent();
            }

            try {
                fl.openFile(getLoadCwdFromUserSettings(), parent, getClean2dOpts());
                // The chosen format is remembered only for a completed open and is passed to the
                // next open chooser.
                if (!fl.isCanceled()) {
                    loadFormat = fl.getFormat();
                }
            } catch (Exception e) {
                LOG.error("doOpen", e);
                getErrorDisplay().error(e);
            }
        } catch (SecurityException sex) {
            LOG.error("doOpen", sex);
            getErrorDisplay().firewallError(sex, null);

            return;
        } finally {
            endHourglass();
        }
    }


    /**
     * Merges an external file with the document. Will open a file chooser and
     * on success opens the chosen file. Does not replace the document's
     * previous content.
     *
     */
    public void doAppend() {
        beginHourglass();

        try {
            userSettings.getAbsoluteLabelVisible();

            // Append uses the remembered format but never updates it.
            FileLoader fl = new FileLoader(new AppendFileChooserFactory(loadFormat), new AppendInputHandler(), this);

            Component parent = getParent();

            while (!(parent instanceof Frame)) {
                parent = parent.getParent();
            }

            try {
                fl.openFile(getLoadCwdFromUserSettings(), parent, getClean2dOpts());
            } catch (Exception e) {
                getErrorDisplay().error(e);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);

            return;
        } finally {
            endHourglass();
        }
    }


    public void doOpenImage() {
        JFileChooser jfc = new JFileChooser(userSettings.getSketchLoadWorkingDir());
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "Image files (*.bmp, *.png, *.jpg, *.gif, *.svg, *.tif)";

            }


            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                } else {
                    String filename = f.getName();
                    String lowerCaseFileName = StringUtil.toLowerCase(filename);

                    return (lowerCaseFileName.endsWith(".bmp") || lowerCaseFileName.endsWith(".jpg") ||
                            lowerCaseFileName.endsWith(".jpeg") || lowerCaseFileName.endsWith(".png") ||
                            lowerCaseFileName.endsWith(".gif") || lowerCaseFileName.endsWith(".svg") ||
                            lowerCaseFileName.endsWith(".tif") || lowerCaseFileName.endsWith(".tiff"));
                }
            }
        });
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setDialogTitle("Import Image");

        // A return value of 0 is JFileChooser.APPROVE_OPTION.
        boolean approved = jfc.showDialog(this, "Open") == 0;
        if (approved) {
            userSettings.setSketchLoadWorkingDir(jfc.getSelectedFile().getAbsolutePath());
        }

        try {
            if (approved && jfc.getSelectedFile() != null) {
                String opts = null;
                if (userSettings.getImageImportServiceURL() != null && !userSettings.getImageImportServiceURL().isEmpty()) {
                    opts = "imageImportServiceURL=" + userSettings.getImageImportServiceURL().replace(":", "%3A");
                }
                final MolImporter importer = new MolImporter(jfc.getSelectedFile(), opts);
                Molecule mol = importer.read();
                // A dimension of 0 means the imported molecule has no coordinates. It is cleaned
                // to 2D before being shown.
                if (mol.getDim() == 0) {
                    Cleaner.clean(mol, 2, null);
                }
                setMol(mol);
                // The imported structure counts as unedited, and the file is cleared. A later Save
                // therefore starts from the save directory rather than the image file.
                getEditor().resetDocumentEdited();
                importer.close();
                setFile(null);
                setLoadCwdToUserSettings(null);
                setMoleculeMap(null);
            }
        } catch (IOException e) {
            LOG.error("IOException", e);
            getErrorDisplay().error(e.getMessage(), e);
            e.printStackTrace();
        }
    }


    public void doTransfer() {
        if (moleculeProvider != null) {
            int option = showConfirmTransferDialog();
            // The molecule is handed over only on Yes and only when the editor reports a change.
            if (option == JOptionPane.YES_OPTION && getEditor().hasChanged()) {
                // When selections are not to be transferred, the selection is cleared before
                // handing over the molecule.
                if (!transferSelection) {
                    getEditor().unselect();
                }
                moleculeProvider.setMolecule(getEditor().getMol());
            }

            // Yes or No ends the editing session and detaches the provider. Cancel keeps it, so
            // the transfer can be retried.
            if (option == JOptionPane.YES_OPTION || option == JOptionPane.NO_OPTION) {
                moleculeProvider.editingFinished();
                setMoleculeProvider(null);
            }
        }

        // The event is forwarded whatever the answer, and even without a provider.
        forwardEvent("transfer");
    }


    public void doClose() {
        doCloseImpl();
        forwardEvent("close");
    }


    /**
     * Gets called by doClose().
     */
    private void doCloseImpl() {
        beginHourglass();

        try {
            // The window is left only if the user did not cancel. The provider is still finished
            // and detached in either case.
            if (!isExitCanceled()) {
                setWinmode(false);
            }

            if (moleculeProvider != null) {
                moleculeProvider.editingFinished();
                setMoleculeProvider(null);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);

            return;
        } finally {
            endHourglass();
        }
    }


    /**
     * Forward event to add-on listeners
     *
     * @param command the action command
     */
    private void forwardEvent(String command) {
        // A throwaway menu item named after the command serves as the event source. Listeners can
        // match on either the name or the action command.
        JMenuItem menu = new JMenuItem();
        menu.setName(command);
        fireActionEvent(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, command));
    }


    protected FileSaver createFileSaver(boolean forceSaveAs) {
        // Whether a byte-order mark is written follows the user setting.
        return new FileSaver(forceSaveAs, getUserSettings().isSaveBOM() ? FileSaver.WriteBOM.ON : FileSaver.WriteBOM.OFF);

    }


    public void doSave() {
        final FileSaver fileSaver = createFileSaver(false);
        fileSaver.setFormat(userSettings.getDefaultSaveFormat());

        File origFile = getFile();
        MPropertyContainer props = initMpcForSave();

        // With no file yet, or when more than one molecule was loaded, the save starts from the
        // save directory. This keeps the loaded file from being the target.
        if (null == origFile || (null != moleculeMap && moleculeMap.size() > 1)) {
            origFile = getSaveCwdFromUserSettings();
        }

        saveDocument(props, fileSaver, origFile);
    }


    public void doSaveAs() {
        final FileSaver fileSaver = createFileSaver(true);
        fileSaver.setFormat(userSettings.getDefaultSaveFormat());

        MPropertyContainer mpc = initMpcForSave();

        File origFile = getFile();

        if (null == origFile) {
            origFile = getSaveCwdFromUserSettings();
        }
        saveDocument(mpc, fileSaver, origFile);
    }


    private FileSaveResult saveDocument(MPropertyContainer props, FileSaver fileSaver, File origFile) {
        FileSaveResult saveResult = null;
        beginHourglass();

        try {
            // Saving works on a clone with its document, so adding the scale property leaves the
            // live document untouched.
            Molecule cloneMoleculeWithDocument = getMol().cloneMoleculeWithDocument();

            if (userSettings.getSaveLoadZoomFactorToMRV()) {
                // The scale is stored with the screen resolution correction removed, so the saved
                // zoom does not depend on the display.
                cloneMoleculeWithDocument.getDocument().properties().set("scale", new MDoubleProp(MolPainterCommon.removeResolutionCorrectionFromScale(getScale())));
            }

            saveResult = fileSaver.performSave(cloneMoleculeWithDocument, origFile,
                    getMoleculeMap(),
                    getParentFrame(),
                    props,
                    userSettings.isAdvancedSave());

            if (saveResult == FileSaveResult.SAVED) {
                isSavedBeforeExit = true;
                File savedFile = fileSaver.getFile();
                getEditor().resetDocumentEdited();
                setFile(savedFile);
                setSaveCwdToUserSettings(new File(savedFile.getAbsolutePath()));

                // After a successful save of a multi-molecule document, the map is dropped. Later
                // saves then treat the document as a single file.
                if (null != moleculeMap && moleculeMap.size() > 1) {
                    moleculeMap = null;
                }

                userSettings.setAdvancedSave(fileSaver.isAdvanced());
                userSettings.setDefaultSaveFormat(fileSaver.getFormat());
            }
        } catch (Exception ioe) {
            saveResult = FileSaveResult.IO_ERROR;
            getErrorDisplay().error(ioe);
            return saveResult;
        } finally {
            endHourglass();
        }

        return saveResult;
    }


    private MPropertyContainer initMpcForSave() {
        // GUI properties are attached to the saved file only when that setting is on. They are
        // marked as coming from the sketcher.
        MPropertyContainer mpc = getSaveGlobalGUIProperties() ? getGlobalGUIProperties() : null;

        if (mpc != null) {
            mpc.set("isSketcher", new MBooleanProp(true));
        }
        return mpc;
    }


    /**
     * Saves the specified molecule to the specified file.
     *
     * @param f
     *            the file to write
     * @param mol
     *            the molecule to be saved in that file
     * @param opts
     *            not used
     */
    public void saveMolfile(File f, Molecule mol, String opts) {
        // The file and molecule are set first because doSave reads both. The opts argument is
        // ignored.
        setFile(f);
        setMol(mol);
        doSave();
    }


    /**
     * Prints the document in a background thread.
     */
    public void doPrint() {
        beginHourglass();

        // Printing runs on its own thread so the event thread is not blocked.
        Thread thread = new Thread() {

            public void run() {
                startPrint();
            }
        };

        thread.start();
    }


    public void doCut() {
        beginHourglass();

        try {
            clipboardOp(3);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);

            return;
        } finally {
            endHourglass();
        }
    }


    public void doSelectAll() {
        // The editor change and repaint happen under the panel lock. Menus are updated after the
        // lock is released.
        synchronized (getMolPanelLock()) {
            pressButton();
            resetCurrentTool();
            getEditor().edit(13);
            getCanvas().repaint();
        }

        updateSketcherMenus();
    }


    public void doInverseSelection() {
        synchronized (getMolPanelLock()) {
            pressButton();
            resetCurrentTool();
            getEditor().inverseSelection();
            getCanvas().repaint();
        }

        updateSketcherMenus();
    }


    @Override
    public void execute(RunnableSketchCommand command) {
        beginHourglass();
        try {
            final EditorContext context = getEditor().getContext();
            command.execute(context);
        } catch (Exception ex) {
            getErrorDisplay().error(ex);
        } finally {
            endHourglass();
        }
        // Housekeeping runs after the command even when it threw, so controls and canvas reflect
        // any partial change.
        executeHousekeeping();
    }


    @Override
    public void execute(CallableSketchCommand command) {
        beginHourglass();
        try {
            final EditorContext context = getEditor().getContext();
            final SketchCommandWorker worker = command.call(context);
            worker.run(this);
            // A change event is fired only when the worker asks for it.
            if (worker.isFireChangeEvent()) {
                fireChangeEvent();
            }
        } catch (Exception ex) {
            getErrorDisplay().error(ex);
        } finally {
            endHourglass();
        }
        executeHousekeeping();
    }


    private void executeHousekeeping() {
        updateControls();
        updateCanvas();
        mbuttonfit();
        repaint();
    }


    public void doPlane3D() {
        resetMoveMode();
        getEditor().edit(34);
        sketchCanvas.repaint();
    }


    public void showCreateGroupDialog(int group_type) {
        GroupCreationDialog dialog = createGroupCreationDialog("create", group_type);
        dialog.showDialog();
    }


    public void showEditGroupDialog(Sgroup sgroup) {
        Sgroup sgroupToModify;

        // A data group with a parent is edited through its parent group.
        if (sgroup.getSgroupType() == SgroupType.DATA && sgroup.getParentSgroup() != null) {
            sgroupToModify = sgroup.getParentSgroup();
        } else {
            sgroupToModify = sgroup;
        }
        GroupCreationDialog gcd = createGroupCreationDialog();
        gcd.setSgroup(sgroupToModify);
        gcd.showDialog();
    }


    public GroupCreationDialog createGroupCreationDialog(String mode, int groupType) {
        GroupCreationDialog dialog = createGroupCreationDialog();
        dialog.setGroupType(groupType);
        dialog.setMode(mode);
        return dialog;
    }


    private GroupCreationDialog createGroupCreationDialog() {
        GroupCreationDialog dialog = new GroupCreationDialogImpl(this, getEditor(), getDisabledGroupTypes());
        dialog.addDialogListener(new DialogListener() {

            public void dialogShowing(JDialog dialog) {
                showWindow(dialog);
            }


            // Closing clears the selection before the dialog is unregistered and controls are
            // refreshed.
            public void dialogClosing(JDialog dialog) {
                getEditor().unselect();
                closeGroupCreationDialog(dialog);
            }
        });
        dialog.setDisabledGroup(getDisabledGroupTypes());
        dialog.validateOnCreation(getUserSettings().isvalidateSgroupsAtCreation());

        return dialog;
    }


    public void doFormat() {
        MObject[] objects;
        SelectionMolecule mol;

        // With a selection, formatting targets the selected objects and the selection's main
        // molecule. Otherwise it targets every object, with no molecule.
        if (getEditor().hasSelection()) {
            objects = getEditor().getSelectedMObjects();
            mol = (SelectionMolecule) getEditor().getSelectionDoc().getMainMoleculeGraph();

        } else {
            objects = getEditor().getMObjects();
            mol = null;
        }

        assert objects != null;

        // No objects opens the molecule format dialog, with a null target when nothing is
        // selected.
        if (objects.length == 0) {
            showFormatMoleculeDialog(mol);
        } else if (mol != null && mol.isEmpty()) { // only objects selected
            showObjectPropertiesDialog(objects);
        } else {
            showFormatDialog(mol, objects);
        }
    }


    private void showFormatDialog(SelectionMolecule molForFormat, MObject[] objs) {
        beginHourglass();

        try {
            FormatDialog formatDialog = new FormatDialog(this, objs, molForFormat);
            formatDialog.show();
            repaint();
        } finally {
            endHourglass();
        }
    }


    public void showFormatMoleculeDialog(SelectionMolecule target) {
        beginHourglass();

        try {
            FormatMoleculeDialog formatMoleculeDialog = new FormatMoleculeDialog(this, target);
            formatMoleculeDialog.show();
            repaint();
        } finally {
            endHourglass();
        }
    }


    public void showAtomPropertyEditorDialog(MolAtom target) {
        PropertyEditorDialog aped = new AtomPropertyEditorDialog(this, target);
        aped.showDialog();
        repaint();
        // An undo step is recorded only when the dialog reports one is needed.
        if (aped.needHistorize()) {
            getEditor().historize(true);
        }
    }


    public void showBondPropertyEditorDialog(MolBond target) {
        PropertyEditorDialog bped = new BondPropertyEditorDialog(this, target);
        bped.showDialog();
        repaint();
        if (bped.needHistorize()) {
            getEditor().historize(true);
        }
    }


    public void showMoleculePropertyEditorDialog(Molecule target) {
        PropertyEditorDialog mped = new MoleculePropertyEditorDialog(this, target);
        mped.showDialog();
        repaint();
        if (mped.needHistorize()) {
            getEditor().historize(true);
        }
    }


    public void doMapAtoms(final int method) {
        beginHourglass();

        try {
            getEditor().edit(method);
            getEditor().edit(25);
            getCanvas().repaint();
            // Listeners are told about the new mapping after the canvas has been repainted.
            fireChangeEvent();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);

            return;
        } finally {
            endHourglass();
        }
    }


    public void doUnmapAtoms() {
        beginHourglass();

        try {
            getEditor().edit(26);
            getCanvas().repaint();

            fireChangeEvent();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);

            return;
        } finally {
            endHourglass();
        }
    }


    public void doRlogic() {
        MolEditor med = getEditor();

        beginHourglass();

        try {
            // The R-logic dialog is built once and reused. Later calls only give it the current
            // molecule.
            if (rlogicDialog == null) {
                rlogicDialog = RlogicDialogBuilder.buildRlogicDialog(this, med.getMol());
            } else {
                rlogicDialog.setMol(med.getMol());
            }

            rlogicDialog.show();
        } finally {
            endHourglass();
        }
    }

}
