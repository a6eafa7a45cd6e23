package beldetia.marvin.sketch.swing;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.swing.modules.MTextBoxEditor;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.io.File;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;

/**
 * Editable embedded molecule panel containing a SketchCanvas and a MolPainter.
 * It provides many operations related to editing and provides command objects
 * for these operations.
 */
public class SketchPanel extends MolPanel implements
        WindowListener,
        ComponentListener,
        AncestorListener,
        ChangeListener,
        ToolOwner,
        CommandExcecutor,
        CommandCaller {

    private SketchCanvas sketchCanvas;

    private ToolbarDockPane dockPane;

    private SketchKeyBindings sketchKeyBindings;

    private MolButton mbutton;

    private MolPainter mpainter;

    private MObjectEditor objectEditor;
    
    private MObjectEditor textBoxEditor;

    private PeriodicSystemDialog periodicSystemDialog;

    private JRootPane rootPane;

    private transient DnD sketchDnD;

    private boolean toolbarVisible = true;
    
    private boolean detached;
    
    private MoleculeProvider moleculeProvider;

    private final MolEditor editor;

    /**
     * Sets the margin size in 2D.
     */
    @Override
    public void setMarginSize(double f) {
        // A new MolPainter is built from the updated painterCommon, and the same instance goes to
        // both the editor and the canvas so they draw with one set of settings. Background and
        // scale are copied over so the margin change alters nothing else.
        synchronized (this.getMolPanelLock()) {
            super.setMarginSize(f);
            this.painterCommon.setMarginSize(f);
            MolPainter p = new MolPainter(this.painterCommon);
            p.setBackground(getBackground());
            p.setScale(getScale());
            this.getEditor().setPainter(p);
            this.getCanvas().setPainter(p);
            updateCanvas();
            this.getCanvas().repaint();
        }
    }

    /**
     * Gets minimum stickdistance
     * @return minimum stickdistance
     * @see #setStickdst
     */
    public double getStickdst() {
        return getEditor().getStickdst();
    }

    /**
     * Sets the minimum (stick) distance between new atoms
     * @param l minimum distance between new atoms
     * @see #getStickdst
     */
    public void setStickdst(double l) {
        MolEditor med = getEditor();
        // The old value is read before the edit so the property event carries the previous
        // distance.
        Object old = med.getStickdst();
        med.edit(13, l);
        this.changeProperty("stickdst", String.valueOf(l));
        this.changeListeners.firePropertyChange("stickdst", old, Double.valueOf(l));
        this.sketchCanvas.repaint();
    }

    /**
     * Gets the minimum distance at which two atoms are glued together.
     * @return distance below which atoms are glued together
     * @see #setMergedst
     */
    public double getMergedst() {
        synchronized (this.getMolPanelLock()) {
            return getEditor().getMergedst();
        }
    }

    /**
     * Sets the minimum distance at which two atoms are glued together ('autojoin').
     * @param l distance below which atoms are glued together
     * @see #getMergedst
     */
    public void setMergedst(double l) {
        synchronized (this.getMolPanelLock()) {
            MolEditor med = getEditor();
            Object old = med.getMergedst();
            med.edit(12, l);
            this.changeProperty("mergedst", String.valueOf(l));
            this.changeListeners.firePropertyChange("mergedst", old, Double.valueOf(l));
            this.sketchCanvas.repaint();
        }
    }

    /**
     * Returns the number of previous steps that could be undone.
     * @return number of steps that could be undone
     * @see #setUndo
     */
    public int getUndo() {
        return getEditor().getUndo();
    }

    /**
     * Set number of previous steps that could be undone.
     * @param d number of steps that could be undone
     * @see #getUndo
     */
    public void setUndo(int d) {
        synchronized (this.getMolPanelLock()) {
            MolEditor med = getEditor();
            Object old = med.getUndo();
            med.setUndo(d);
            this.changeProperty("undo", String.valueOf(d));
            this.changeListeners.firePropertyChange("undo", old, Integer.valueOf(d));
            updateControls();
        }
    }

    /**
     * Clears all previous edit steps from the undo history.
     */
    public void clearHistory() {
        synchronized (this.getMolPanelLock()) {
            getEditor().clearHistory();
        }
    }

    /**
     * Sets the history of molecule atoms, bonds etc.
     * @param hist the history of molecule atoms, bonds etc.
     */
    public void setHistory(History hist) {
        synchronized (this.getMolPanelLock()) {
            getEditor().setHistory(hist);
        }
    }

    @Override
    public void setValenceErrorVisible(boolean v) {
        synchronized (this.getMolPanelLock()) {
            this.painterCommon.setValenceErrorVisible(v);
            super.setValenceErrorVisible(v);
        }
    }

    /**
     * Switches panel layout between 2D and MarvinView layout.
     */
    public void setMarvinViewVisible(boolean in3d) {
        // The hourglass is always ended in finally, including on the SecurityException return
        // path.
        this.beginHourglass();
        try {
            this.setMarvinViewVisible(in3d, this.getEditor().getDocument(), null, null);
        } catch (SecurityException sex) {
            this.getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            this.endHourglass();
        }
         
    }

    /**
     * Sets whether bonds are dragged along during mouse drag.
     * @param v the new flag
     */
    @Override
    public void setBondDraggedAlong(boolean v) {
        synchronized (this.getMolPanelLock()) {
            getEditor().setBondDraggedAlong(v);
            getCanvas().setBondDraggedAlong(v);
            super.setBondDraggedAlong(v);
        }
    }

    /**
     * Gets whether reaction edit mode is allowed.
     * @return true if reaction edit mode allowed 
     */
    public boolean getReactionSupport() {
        return getEditor().isReactionSupported();
    }

    /**
     * Sets whether reaction edit mode is allowed in the sketch.
     * @param v true if reaction edit mode allowed
     */
    public void setReactionSupport(boolean v) {
        synchronized (this.getMolPanelLock()) {
            MolEditor med = this.getEditor();
            Boolean old = med.isReactionSupported();
            // The editor is updated and the event fired only when the value really changes.
            if (!old.equals(v)) {
                Boolean val = v;
                med.setReactionSupported(v);
                this.changeListeners.firePropertyChange("reactionSupport", old, val);
            }
        }
    }

    /**
     * Set debug mode
     */
    @Override
    public void setDebug(int b) {
        super.setDebug(b);

        // sketchDnD may not exist yet, so the debug level is passed on only when it does.
        if (sketchDnD != null) {
            sketchDnD.setDebug(b);
        }
    }

    /**
     * Sets background color of the panel and its components.
     */
    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        setBackgroundRecursively(this, color);
    }

    /**
     * Gets molecule background color.
     */
    @Override
    public Color getMolbg() {
        // Falls back to the panel background while the editor has no painter.
        return getEditor().getPainter() == null ? super.getBackground() : getEditor().getPainter().getBackground();
    }

    /**
     * Sets molecule background color.
     */
    @Override
    public void setMolbg(Color c) {
        // The panel background is updated even when there is no painter.
        if (this.getEditor().getPainter() != null) {
            this.getEditor().getPainter().setBackground(c);
        }
        super.setBackground(c);
    }

    /**
     * The sketchpanel checks for null canvas.
     */
    @Override
    protected void setMarvinCursor(Cursor cursor) {
        if (sketchCanvas != null) {
            sketchCanvas.setCursor(cursor);
        }
    }

    @Override
    public void setAtomSetColor(int i, Color color) {
        MDocument doc = this.getMol().getDocument();
        if (doc != null) {
            // A null color sets the set's color mode to 2 instead of storing an RGB value. With no
            // document, only the superclass state is updated.
            if (color == null) {
                doc.setAtomSetColorMode(i, 2);
            } else {
                doc.setAtomSetRGB(i, color.getRGB());
            }
        }
        super.setAtomSetColor(i, color);
    }

    @Override
    public void setBondSetColor(int i, Color color) {
        MDocument doc = this.getMol().getDocument();
        if (doc != null) {
            if (color == null) {
                doc.setBondSetColorMode(i, 2);
            } else {
                doc.setBondSetRGB(i, color.getRGB());
            }
        }
        super.setBondSetColor(i, color);
    }

    /**
     * Recolors every descendant except SketchCanvas instances, whose color is set through
     * setMolbg. A canvas's own children are still visited.
     */
    private static void setBackgroundRecursively(Container container, Color color) {
        for (int i = container.getComponentCount() - 1; i >= 0; i--) {
            Component c = container.getComponent(i);
            if (!(c instanceof SketchCanvas)) {
                c.setBackground(color);
            }
            if (c instanceof Container) {
                setBackgroundRecursively((Container)c, color);
            }
        }
    }
    
    /**
     * Adds a molecule file to the list of recently opened files.
     */
    @Override
    public void addRecentFileToUserSettings(File f){
    	if(f!=null)
    		userSettings.addToSketchRecentFileList(f);
    }
    
    /**
     * Removes a molecule file from the list of recently opened files.
     */
    @Override
    public void removeRecentFile(File f){
    	userSettings.removeSketchRecentFile(f);
    }

    /**
     * Sets the last working directory (used to save molecule). If the parameter is a file
     * its directory is used instead.
     */
    @Override
    public void setSaveCwdToUserSettings(File f_){
    	File f=f_;
    	if(f!=null){
    	    // A file is replaced by its parent directory; a directory or a path that is not an
    	    // existing file is stored as given.
    	    if(f.isFile()){
                f=f.getParentFile();
            }
            userSettings.setSketchSaveWorkingDir(f.getAbsolutePath());
    	}
    }

    /**
     * Sets the last working directory (used to load molecule). If the parameter is a file
     * its directory is used instead.
     */
    @Override
    public void setLoadCwdToUserSettings(File f_){
    	File f=f_;
        if(f!=null){
            if(f.isFile()){
                f=f.getParentFile();
            }
        	userSettings.setSketchLoadWorkingDir(f.getAbsolutePath());
        }
    }
    
    /**
     * Gets the last working directory (used to load molecule). 
     */
    @Override
    public File getLoadCwdFromUserSettings(){
        return userSettings.getSketchLoadWorkingDir();
    }
    
    /**
     * Gets the last working directory (used to save molecule). 
     */
    @Override
    public File getSaveCwdFromUserSettings(){
        return userSettings.getSketchSaveWorkingDir();
    }
    
    @Override
    public Color getDefaultMolbg() {
    	return getDefaultMolbg(getCleanDim());
    }
    
    private Color getDefaultMolbg(int dim) {
        UserSettings settings = this.getUserSettings();
        if (settings != null) {
            // Dimension 3 selects the 3D setting and any other value the 2D one; without user
            // settings the result is null.
            return dim == 3 ? settings.getSketchMolbg3d() : settings.getSketchMolbg2d();
        }
        return null;
    }

    @Override
    public void setDefaultMolbg(Color c) {
    	setDefaultMolbg(c, getCleanDim());
    }

    private void setDefaultMolbg(Color c, int d) {
        UserSettings settings = this.getUserSettings();
        // d == 0 updates both the 2D and 3D settings, 2 or 3 updates one, and any other value
        // changes nothing.
        if (d == 3 || d == 0) {
            settings.setSketchMolbg3d(c);
        }
        if (d == 2 || d == 0) {
            settings.setSketchMolbg2d(c);
        }
    }

    @Override
    protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }

    @Override
    public String getDefaultColorScheme() {
        return this.getUserSettings().getSketchColorScheme();
    }

    @Override
    public void setDefaultColorScheme(String c) {
        this.setSketchColorScheme(c);
    }

    @Override
    public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }

    /**
     * Sets default implicit hydrogen visibility mode for the sketcher.
     * @param s the implicit hydrogen visibility mode for the sketcher.
     * @see #setImplicitH
     */
    @Override
    public void setDefaultImplicitH(String s) {
        this.setSketchImplicitH(s);
    }

    @Override
    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }

    @Override
    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    private String getDefaultRendering(int dim) {
        UserSettings settings = this.getUserSettings();
        return dim == 3 ? settings.getSketchRendering3d() : settings.getSketchRendering2d();
    }

    @Override
    public void setDefaultRendering(String s) {
    	setDefaultRendering(s, getCleanDim());
    }

    private void setDefaultRendering(String s, int d) {
        UserSettings settings = this.getUserSettings();
        if (d == 3 || d == 0) {
            settings.setSketchRendering3d(s);
        }
        if (d == 2 || d == 0) {
            settings.setSketchRendering2d(s);
        }
    }

    @Override
    public void setDefaultNavmode(String s) {
    }

    @Override
    public String getDefaultRenderingPropertyName() {
        // Uses the same dimension rule as getDefaultRendering, so the property name matches the
        // value read.
        return (getCleanDim() == 3) ? "sketchRendering3d" : "sketchRendering2d";
    }

    @Override
    public String getDefaultAnyBond() {
        return this.getUserSettings().getSketchAnyBond();
    }

    @Override
    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }

    @Override
    public String getCarbonVisibility() {
        return this.painterCommon.getCarbonVisibility();
    }

    @Override
    public void setCarbonVisibility(String s) {
    	// Display options are captured before the change so fireDispoptsChange can compare, and a
    	// repaint happens only when they differ.
    	int opts0 = painterCommon.getDispopts();
    	painterCommon.setCarbonVisibility(s);
    	if(fireDispoptsChange(opts0))repaintMols();
        userSettings.setSketchCarbonVisibility(s);
    }

    @Override
    public String getLigandOrderVisibility() {
        return this.painterCommon.getLigandOrderVisibility();
    }

    /**
     * Sets ligand order visibility.
     * @param visibility new ligand order visibility mode
     */
    @Override
    public void setLigandOrderVisibility(String visibility){
        synchronized (this.getMolPanelLock()) {
            painterCommon.setLigandOrderVisibility(visibility);
            userSettings.setSketchLigandOrderVisibility(visibility);
        }
    }

    @Override
    public String getDefaultCarbonVisibilityPropertyName() {
        return "sketchCarbonVisibility";
    }

    @Override
    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "sketchLigandOrderVisibility";
    }

    @Override
    public Color getAtomSetColor(int i) {
        MolPainter p = this.getCanvas().getPainter();
        // Set colors are resolved against the canvas painter's colors.
        return painterCommon.getAtomSetColor(i, null, p.getColors());
    }
    
    private void updateSketcherMenus() {
        this.fireChangeEvent();
        this.updatePagesMenu();

        // Mode 1 (text box editing) is chosen whenever a text box has focus; otherwise mode 0
        // leaves no object editor.
        if (getEditor().getFocusedMTextBox() != null) {
            setEditorMode(1);
        } else {
            setEditorMode(0);
        }
    }

    private void setEditorMode(int mode) {
        MObjectEditor prevobjed = this.objectEditor;
        MObjectEditor nextobjed = null;
        switch (mode) {
        case 1:
            {
                MolEditor med = getEditor();
                // The text box editor is created once and registered with the key bindings at that
                // time only.
                if (textBoxEditor == null) {
                    this.textBoxEditor = new MTextBoxEditor(this);
                    sketchKeyBindings.setTextBoxEditor(textBoxEditor);
                }
                nextobjed = textBoxEditor;
                MTextBox mo = med.getFocusedMTextBox();
                // The focused text box is retargeted even when the same editor stays active.
                textBoxEditor.setMObject(mo);
            }
            break;
        default:
            break;
        }

        // End and begin are called only when the active editor changes, and the old one always
        // ends before the new one begins.
        if (prevobjed != nextobjed) {
            if (prevobjed != null) {
                prevobjed.endEditing();
            }
            if (nextobjed != null) {
                nextobjed.beginEditing();
            }
        }

        this.objectEditor = nextobjed;
    }

    public void updateControls() {
        MolEditor med = this.getEditor();
        int moldim=med.getMolDim();
        // Only a 3D molecule changes the clean dimension; a 2D molecule never resets it here.
        if(moldim==3){
            this.setCleanDim(moldim);
        }

        this.updateSketcherMenus();

        synchronized (this.getMolPanelLock()) {
            Molecule mol = med.getPiece();

            // When the current piece is a bond, the periodic system dialog releases all its
            // selections.
            if (mol != null && MoleculeDrawingUtil.isBond(mol)) {
                if (this.periodicSystemDialog != null) {
                    this.periodicSystemDialog.releaseAll();
                }
            }
        }

        this.mbuttonfit();
    }

    @Override
    protected void regenBonds(int icell) {
        super.regenBonds(icell);

        // After bonds are regenerated, the tool and editor are reset before historize, so the undo
        // step records the regenerated state; the document is then marked edited.
        this.resetCurrentTool();
        this.getEditor().resetEditor();
        this.getEditor().historize(true);

        this.getEditor().setDocumentEdited();
    }

    /**
     * Reinitializes the mouse cursor.
     */
    @Override
    public void initCursor() {
        synchronized (this.getMolPanelLock()) {
            super.initCursor(this);
        }
    }

    @Override
    protected void repaintMols() {
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    /**
     * Sets detached mode.
     */
    private void setDetached(boolean v) {
        synchronized (this.getMolPanelLock()) {
            // Returning early on no change means the detachMode event fires only on a real toggle,
            // with the old value always the inverse of the new one.
            if (this.isDetached() == v) {
                return;
            }
            this.detached = v;
            setDetached0(v);
        }
    }

    private void setDetached0(boolean v) {
        synchronized (this.getMolPanelLock()) {
            Boolean old = !v;
            Boolean val = v;
            this.changeListeners.firePropertyChange("detachMode", old, val);
        }
    }

    public JToolBar getToolbar(String name) {
        return dockPane.getToolBar(name);
    }

    public String[] getToolbarIDs() {
        return dockPane.getDeclarativeToolBarNames();
    }

    public boolean isToolbarVisible(String name) {
         return dockPane.isToolBarVisible(name);
    }

    public void setToolbarVisible(String name, boolean b) {
        if (b) {
            dockPane.dockToolBar(name);
        } else {
            dockPane.hideToolBar(name);
        }
        // The overall toolbarVisible flag is recomputed only when it disagrees with the requested
        // state. For example, hiding one toolbar while others stay visible recomputes it and finds
        // it still true.
        if (isToolbarVisible() != b) {
            updateToolbarVisibility();
        }
    }

    private void updateToolbarVisibility() {
        boolean oldValue = toolbarVisible ;
        toolbarVisible = hasVisibleToolbar();
        changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
    }

    private boolean hasVisibleToolbar() {
        for (String id : dockPane.getToolBarNames()) {
            if (dockPane.isToolBarVisible(id)) {
                return true;
            }
        }
        return false;
    }

    private boolean isToolbarVisible() {
        return this.toolbarVisible;
    }

    private void setToolbarVisible(boolean b) {
        if (b == isToolbarVisible()) {
            return;
        }
        boolean oldValue = isToolbarVisible();
        this.toolbarVisible = b;
        // The flag is set before the per-toolbar loop, so the loop's calls to
        // setToolbarVisible(String, boolean) find it already matching b and do not recompute it.
        setToolbarVisibleImpl(b);
        changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
    }

    private void setToolbarVisibleImpl(boolean b) {
        // Without a dock pane, only the flag and the event change.
        if (null == dockPane) {
            return;
        }
        for (String id : dockPane.getToolBarNames()) {
            setToolbarVisible(id, b);
        }
    }

    private void setButtonmode(boolean x) {
        synchronized (this.getMolPanelLock()) {
            // Button mode is not used when a molecule provider or a parent panel is present.
            if (this.moleculeProvider != null || this.getParentMolPanel() != null) {
                return;
            }
            if (x) {
                Molecule m = this.getEditor().getMol();
                MolButton b = this.mbutton;

                // The button is created once and then reused; later calls only update its
                // molecule, painter and size.
                if (b == null) {
                    this.mbutton = b = new MolButton(null, 1);
                    b.setStyle(2);
                    b.setToolTipText("Click to show/hide sketcher window");
                    b.setBackground(getBackground());
                }

                MolPainter painter = this.mpainter;
                b.setMol(m);
                b.setPainter(mpainter);

                this.mbuttonfit();
            }

            // Leaving button mode hands the root pane back to the dock handler.
            if (!x) {
                this.getDockHandler().setRootPane(rootPane);
            }
        }
    }

    /**
     * Opcodes: 0 pastes and returns early, skipping mbuttonfit; 2 copies as SMILES, 4 through a
     * dialog, 5 as Marvin Object (OLE), and 3 copies in the default format and then deletes the
     * selection; any other value copies in the default format.
     */
    private void clipboardOp(int operation) {
        synchronized (this.getMolPanelLock()) {
            MolEditor molEditor = this.getEditor();

            try {
                Molecule selectedMolecule = null;
                MDocument selectedDocument = null;
                boolean selectedMoleculeIsNotPresent = false;

                switch (operation) {
                case 0: // paste
                    this.handlePaste();
                    return;

                default:
                    // The selection is passed through fixReaction first, so the copied content is
                    // what that call returns, not the raw selection.
                    selectedMolecule = ReactionEditUtils.fixReaction(this.editor.getMolSelection(), true, molEditor);

                    selectedDocument = selectedMolecule.getDocument();
                    selectedMoleculeIsNotPresent = selectedDocument == null;
                    // A selection with no document, or with an empty one, is wrapped in a new
                    // MDocument so there is always a document to transform and hand to the
                    // clipboard.
                    if (selectedMoleculeIsNotPresent || selectedDocument.isEmpty()) {
                        selectedDocument = new MDocument(selectedMolecule);
                    }

                    final MolPainter painter = molEditor.getPainter();
                    final MolPainterTransformations transformations = painter.getTransformations();
                    // The document is moved by the current view transform, so the copy keeps the
                    // orientation shown on screen.
                    selectedDocument.transform(transformations.getViewTransform());

                    String format = "default";
                    if (operation == 2) {
                        format = "smiles";
                    } else if (operation == 4) {
                        format = "dialog";
                    } else if (operation == 5) {
                        format = "Marvin Object (OLE)";
                    }

                    this.setMClipboardMol(selectedDocument, painter, format);

                    // cut: remove the copied selection
                    if (operation == 3) {
                        // Cut runs only after setMClipboardMol, so the selection is already on the
                        // clipboard before it is deleted.
                        CallableSketchCommand cmd = new DeleteSelectionCommand(this.getMolPanelLock(), this.isAutomaticReactionEnabled());
                        this.execute(cmd);
                    }

                    this.refreshEditor();
                }
                
                this.mbuttonfit();
            } catch (SecurityException sex) {
                sex.printStackTrace();
                this.getErrorDisplay().firewallError(sex, null);
            }
        }
    }

    private void refreshEditor() {
        this.getEditor().fullReset();
        this.getCanvas().repaint();
    }
    
    /**
     * Paste sources are tried in a fixed order: plain text into a fresh text box, then text-box
     * transfer data, then the clipboard molecule. The first one that converts wins.
     */
    private void handlePaste(){
        if(ClipboardHandler.convert(new TextFlavorImporter(new MTextBox()))){
            return;
        }
        final TextBoxTransferDataImporter textBoxImporter = new TextBoxTransferDataImporter();
        if(ClipboardHandler.convert(textBoxImporter)){
            return;
        }
        
        Molecule clipboardMol = this.getMClipboardMol();
        // The new MDocument is not stored; it is built around clipboardMol, whose document is read
        // again below and is null-checked there.
        if(clipboardMol != null && clipboardMol.getDocument() == null) {
            new MDocument(clipboardMol);
        }
        Molecule canvasMol = getEditor().getMol();
        
        if (clipboardMol == null) {
            handleTextPaste();
        } else if (getEditor().isEmpty() && canvasMol.isEmpty()) {
            setMol(clipboardMol);
            Molecule fixedReaction = ReactionEditUtils.fixReaction(this.getMol(), true, this.getEditor());
            setMol(fixedReaction);
            firePropertyChange("mol", canvasMol, clipboardMol);
            getEditor().fireMoleculeChanged("SketchEvent-MoleculeTextPasted", clipboardMol);
        } else {
            MDocument clipboardDoc = clipboardMol.getDocument();
            
            if (clipboardDoc != null && canvasMol.getDocument()!= null) {
                // Color sets are merged and cloned from the canvas document before placing, so
                // pasted atoms use set colors that match the canvas.
                ColorSetUtil.mergeSets(clipboardDoc, canvasMol.getDocument());    
                clipboardDoc.cloneSets(canvasMol.getDocument());
                // Text boxes are re-wrapped with the current transform and painter settings, so
                // their corners match this canvas rather than the source.
                CTransform3D transform = getCanvas().getPainter().getTransformations().getTransformMatrix();
                MolPainterCommon common = getCanvas().getPainter().getCommon();
                clipboardDoc.getAllObjects().stream()
                    .filter(mObj -> mObj instanceof MTextBox)
                    .forEach(mObj -> BoundCalculator.wrapTextAndCalculateTextBoxCorners((MTextBox)mObj, transform, common));
            }
            // Non-empty canvas: the clipboard molecule is not inserted here; a sketch mode is
            // created for it, and it is placed through that mode.
            EditorTool sm = SketchModeFactory.create(clipboardMol, getEditor(), this);
            setSketchMode(sm, true, false, false, true);
            firePropertyChange("mol", canvasMol, clipboardMol);
        }
    }
    
    /**
     * Reached only when the clipboard holds no molecule. The text box is added only if text was
     * pasted, but the sketch mode is set either way, possibly with an empty molecule.
     */
    private void handleTextPaste(){
        MDocument doc = new MDocument(new Molecule());
        MTextBox mtb = new MTextBox();
        mtb.setAutoSize(true);
        boolean success = pasteIntoTextBox(mtb);
        if(success) {
           doc.addObject(mtb);
        }
        EditorTool sm = SketchModeFactory.create(doc.getPrimaryMolecule(), getEditor(), this);
        setSketchMode(sm, true, false, false, true);
    }
    
     boolean pasteIntoTextBox(MTextBox mb) {
        // A null text box counts as a failed paste.
        if (mb == null) {
            return false;
        }
        return ClipboardHandler.convert(new TextFlavorsImporter(mb));
    }
}
