package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.canvas.guides.GuideSettings;
import beldetia.marvin.uif.action.Context;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * A base class for all actions which operate on the molecule displayed
 * by a specific {@link SketchPanel}.
 * <p/>
 * There are two ways to use the class. The first allows dynamic updating of
 * the panel. The second must declare the panel at construction.
 * <p/>
 * Static lookup methods make it possible to query the {@link Context} object for
 * the currently selected object.
 */
public abstract class
  AbstractSketchAction 
  extends AbstractAction 
  implements SketchPanelAware
{

    private static final long serialVersionUID = 6256747085908929663L;
     
    private SketchPanel panel;

    /**
     * Constructs a new instances and initializes the state of the action.
     *
     * @param panel a Sketchpanel
     */
    public AbstractSketchAction(SketchPanel panel) {
        this.panel = panel;
        // Actions start enabled only when a panel is given.
        update();
    }

    /**
     * Creates a new instance of this class.
     */
    public AbstractSketchAction() {
        this(null);
    }

    /**
     * Sets the Sketchpanel associated with this Action. Updates the state of
     * the Action. Subclasses should override and call the superclass's
     * implementation
     * when a client changes the Sketchpanel.
     *
     * @param panel the Sketchpanel to be associated
     */
    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
        update();
    }

    /**
     * Returns the selected bond in the associated Sketchpanel. If there is no
     * such an object then null is returned.
     *
     * @return the selected bond
     */
    protected final MolBond getSelectedBond() {
        Object selected = getSelectedObject();
        return selected instanceof BondPO ? ((BondPO)selected).getBond() : null;
    }

    /**
     * Returns the selected atom in the associated Sketchpanel. If there is no
     * such an object then null is returned.
     *
     * @return the selected atom
     */
    protected final MolAtom getSelectedAtom() {
        return getSelectedAtom(true);
    }

    /**
     * Returns the selected atom in the associated Sketchpanel which optionally
     * filters multicenter and Sgroup atoms out.
     * If there is no such an object then null is returned.
     *
     * @param filter if multicenter and Sgroup atoms should be filtered
     * @return the selected atom
     */
    protected final MolAtom getSelectedAtom(boolean filter) {
        Object selected = getSelectedObject();
        MolAtom result = selected instanceof AtomPO ? ((AtomPO)selected).getAtom() : null;
        if(filter){
            result = filterAtom(result);
        }        
        return result;
    }
    
    private static MolAtom filterAtom(MolAtom result){
        if(result == null){
            return result;
        }
        // 137: multicenter atom
        if(result.getAtno() != 137 && !isSGroupAtom(result)){
            return result;
        }
        return null;
    }

    /**
     * Returns the selected sgroup in the associated Sketchpanel. If there is no
     * such an object then null is returned.
     *
     * @return the selected sgroup
     */
    protected final Sgroup getSelectedSGroup() {
        if (getEditor() == null) {
            return null;
        }
        SgroupPO pointer = getEditor().getSgroupPOForMenu();
        if (pointer == null) {
            return null;
        }
        Sgroup group = pointer.getSgroup();        
        return filterSgroup(group);
    }
    
    private static Sgroup filterSgroup(Sgroup group){
        // Multicenter and data Sgroups are never returned as the selected Sgroup.
        if(group instanceof MulticenterSgroup || group instanceof DataSgroup){
            group = null;
        }
        return group;
    }

    /**
     * Returns the selected <code>MObject</code> in the associated Sketchpanel.
     * Note: If the selected object is internally selectable, then it will be
     * filtered
     * to its container. If there is no such an object then null is returned.
     *
     * @return the selected <code>MObject</code>
     */
    protected final MObject getSelectedMObject() {
        Object selected = getSelectedObject();
        MObject result = selected instanceof MObjectPO ? ((MObjectPO)selected).getMObject() : null;        
        if(result != null && result.isInternalSelectable()) {            
            // Internally selectable objects are replaced by their container; this needs an editor,
            // which a non-null selection implies.
            result = result.getContainerMObject(getEditor().getContext().getDocument());
        }
        return result;
    }


    /**
     * Returns the selected DataSGroup of the editor.
     *
     * @return the selected DataSGroup
     */
    protected final DataSgroup getSelectedDataSGroup() {                
        // Throws if no panel is set, because getEditor then returns null.
        return getEditor().getSelectedDataSgroup();
    }

    /**
     * Returns the object for the menu in the associated sketchpanel if there
     * is a selection. Otherwise null is returned.
     *
     * @return the selected object
     */
    private Object getSelectedObject() {
        if (getPanel() == null) {
            return null;
        }
        MolEditor editor = getEditor();

        // Without a selection the menu object is ignored even if the editor has one.
        if (!editor.hasSelection()) {
            return null;
        }
        return editor.getObjectForMenu();
    }

    /**
     * Enables the action only if a panel is associated.
     */
    private void update() {
        setEnabled(panel != null);       
    }

    /**
     * Returns the Sketchpanel's UserSettings associated with this action.
     *
     * @return the UserSettings
     */
    protected final UserSettings getUserSettings() {
        if (getPanel() == null) {
            return null;
        }
        return getPanel().getUserSettings();
    }

    /**
     * Returns the associatead Sketchpanel.
     *
     * @return the Sketchpanel
     */
    protected final SketchPanel getPanel() {
        return panel;
    }

    /**
     * Returns the associated Sketchpanel's guide settings.
     *
     * @return the guidesettings
     */
    protected final GuideSettings getGuideSettings() {
        if (getCanvas() == null) {
            return null;
        }
        return getCanvas().getGuideSettings();
    }

    /**
     * Returns the associated Sketchpanel's canvas.
     *
     * @return the canvas
     */
    protected final SketchCanvas getCanvas() {
        if (getPanel() == null) {
            return null;
        }
        return getPanel().getCanvas();
    }

     

    /**
     * Returns the associated Sketchpanel's <code>Molecule</code> which it is
     * displaying.
     *
     * @return the molecule
     */
    protected final Molecule getMolecule() {
        return panel != null ? panel.getMol() : null;
    }

    /**
     * Returns the used editor in the sketchpanel.
     *
     * @return the editor
     */
    protected final MolEditor getEditor() {
        return panel != null ? panel.getEditor() : null;
    }

    /**
     * Returns the object to be used for selection in the Sketchpanel.
     *
     * @return the selection document
     */
    protected final MSelectionDocument getSelectionDocument() {
        // Has no null guard; it must not be called before a panel is set.
        return getEditor().getSelectionDoc();
    }

    /**
     * Returns the selection molecule of the editor.
     *
     * @return the selection's molecule
     */
    protected final MoleculeGraph getSelectionMolecule() {
        return getSelectionDocument().getMainMoleculeGraph();
    }

    /**
     * Returns the document on which the action is working.
     *
     * @return the document
     */
    protected final MDocument getDocument() {
        return getEditor() != null ? getEditor().getDocument() : null;
    }

    /**
     * Checks whether the given atom is an R-Group atom.
     * If the atom is null then false is returned.
     *
     * @param atom the atom to check
     * @return true if rgroup
     */
    public static boolean isRGroup(MolAtom atom) {
        // Atom number 134 marks an R-group atom.
        return atom != null && atom.getAtno() == 134;
    }

    public static boolean isSGroupAtom(MolAtom atom){
        return atom instanceof SgroupAtom;
    }

    /**
     * Checks whether the given atom is an R-Group or an
     * {@link beldetia.struc.sgroup.SgroupAtom Sgroup} atom. If the atom is null
     * then false is returned.
     *
     * @param atom the atom to check
     * @return true if an rgroup or an sgroup atom
     */
    public static boolean isGroup(MolAtom atom){
        return isRGroup(atom) || isSGroupAtom(atom);
    }

    /**
     * Checks whether the given atom is a lone pair atom. If the atom is null
     * then false is returned.
     *
     * @return true if lone pair
     */
    public static boolean isLP(MolAtom atom) {
        // Atom number 130 marks a lone pair atom.
        return atom != null && atom.getAtno() == 130;
    }
    
    /**
     * Checks whether the given atom is a
     * normal atom. If the atom is null then false is returned.
     *
     * @return true if normal atom
     */
    public static boolean isNormalAtom(MolAtom atom){
        return atom != null && !isGroup(atom) && !isLP(atom);
    }
    

    /**
     * Checks whether the given atom is a multicenter type atom.
     * If the atom is null then false is returned.
     *
     * @return true if a multicenter atom
     */
    public static boolean isMulticenter(MolAtom atom) {
        return atom != null && atom.getAtno() == 137;
    }

    /**
     * Checks whether the given atom is an R-group attachment point type atom.
     * If the atom is null then false is returned.
     *
     * @return true if a rgroup attachment point atom
     */
    protected boolean isRgroupAttachmentPoint(MolAtom atom) {
        // Atom number 138 marks an R-group attachment point atom.
        return atom != null && atom.getAtno() == 138;
    }

    protected static MolAtom lookupAtom(Context context,boolean filter){
        MolAtom atom = context.lookup(MolAtom.class);
        // Filtering applies the same multicenter and Sgroup rule as getSelectedAtom.
        return filter ? filterAtom(atom) : atom;
    }

    protected static MolAtom lookupAtom(Context context){
        return lookupAtom(context,true);
    }

    protected static MolBond lookupBond(Context context){        
        return context.lookup(MolBond.class);
    }

    protected static MObject lookupMObject(Context context){        
        return context.lookup(MObject.class);
    }

    protected static DataSgroup lookupDataSgroup(Context context){                
        return context.lookup(DataSgroup.class);
    }

    protected static Sgroup lookupSGroup(Context context){        
        return filterSgroup(context.lookup(Sgroup.class));
    }

    protected static MSelectionDocument lookupSelectionDocument(final Context context){
        return context.lookup(MSelectionDocument.class);
    }
    
    protected final MoleculeGraph lookupgetSelectionMolecule(final Context context) {
        final MSelectionDocument document = lookupSelectionDocument(context);
        if (document == null) {
            return null;
        }
        return document.getMainMoleculeGraph();
    }
        
    protected final MObject lookupContainedMObject(final Context context) {
        MObject result = lookupMObject(context);
        if (result != null && result.isInternalSelectable()) {
            // Needs a panel, unlike the other lookups, because the container is resolved against
            // the editor's document.
            result = result.getContainerMObject(
                    getEditor().getContext().getDocument());
        }
        return result;
    }
    
    protected static Action filterAction(Action action){
        // Disabled actions map to null, so menus can drop them.
        return (action != null && action.isEnabled()) ? action : null;
    }
}
