/*
 * Sketch-mode action that places one prepared template atom: a plain element, an aliased pseudo
 * atom, or an atom carrying a single query, valence or aromaticity property. Constructors and
 * static factories build that atom up front. Only atoms with a real element number get a name,
 * tooltip and lazy icons here, with icon names resolved by the registered icon factories. The
 * action is enabled when the editor allows the mode's molecule. It counts as selected when the
 * current tool is an AtomSM holding an equal atom.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.marvin.uif.resource.TextIconFactory;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import javax.swing.Action;

class AtomModeAction extends AbstractSketchModeAction {

    static {
        // The icon factories must be registered before any LazyIcon created below is resolved;
        // initializing them in the static block guarantees that order.
        AtomIconFactory.init(); //needed for the factory to register itself
        TextIconFactory.init();
    }

    public static Action withAromaticy(int value){
        return new AtomModeAction(createAtomWithAromaticy(value));
    }

    public static Action withValanceProp(int value){
        return new AtomModeAction(createAtomWithValanceProp(value));
    }

    public static Action withQProperty(String property, int value){
        return new AtomModeAction(createAtomWithQProp(property, value));
    }

    public static Action withAlias(String alias){
        return new AtomModeAction(createAliasedAtom(alias));
    }

    private final MolAtom atom;

    /**
     * A plain element atom, with charge 0.
     */
    protected AtomModeAction(int atno){
        this(atno, 0);
    }

    protected AtomModeAction(int atno, int charge){
        this(createAtom(atno, charge));
    }

    protected AtomModeAction(MolAtom atom){
        this.atom = atom;
        updateProperties();
    }

    private void updateProperties() {
        // Atom numbers outside 1 to getElementCount(), such as 0 for the property atoms, get no
        // name, tooltip or icons here, so those values must come from elsewhere, for example the
        // bundle in AtomActionFactory.
        if (atom.getAtno() > 0 && atom.getAtno() <= PeriodicSystem.getElementCount()) {
            putValue(Action.NAME, PeriodicSystem.getName(atom.getAtno()));
            putValue(Action.SHORT_DESCRIPTION, PeriodicSystem.getName(atom.getAtno()));
            // For atom number 6 the icon names are "atom:6" and "largeAtom:6", which match the
            // repositories that AtomIconFactory registers.
            setLazyIcons("atom:"+atom.getAtno(),"largeAtom:"+atom.getAtno());
        }
    }

    private void setLazyIcons(String smallIcon, String largeIcon){
        putValue(SMALL_ICON, new LazyIcon(smallIcon));
        putValue(LARGE_ICON_KEY, new LazyIcon(largeIcon));
    }

    @Override
    protected void update() {
        super.update();
        // The cast assumes getSketchMode() returns the AtomSM that createSketchMode() produced.
        setEnabled(getEditor().isAllowed(((AtomSM)getSketchMode()).getMol()));
    }

    @Override
    protected boolean isModeSelected() {
        // Comparing the atoms rather than the tool instances lets another action with an equal
        // atom count as selected too.
        EditorTool editorMode = getPanel().getTool();
        if (!(editorMode instanceof AtomSM)) {
            return false;
        }
        AtomSM atomSM = (AtomSM) editorMode;
        AtomSM myMode = (AtomSM) getSketchMode();
        return Utils.equals(atomSM.getAtom(), myMode.getAtom());
    }

    protected EditorTool createSketchMode() {
        return new AtomSM(getEditor(), getPanel(), atom);
    }

    private static MolAtom createAtomWithValanceProp(int value) {
        MolAtom result = emptyAtom();
        result.setValenceProp(value);
        return result;
    }

    /**
     * The property-only atoms start from atom number 0, so they carry no element and
     * updateProperties() leaves them unnamed.
     */
    private static MolAtom emptyAtom(){
        return atom(0);
    }

    private static MolAtom createAtomWithQProp(String property, int value) {
        MolAtom result = emptyAtom();
        result.setQProp(property, value);
        return result;
    }

    private static MolAtom createAtomWithAromaticy(int value) {
        MolAtom result = emptyAtom();
        result.setQueryAromaticity(value);
        return result;
    }

    private static MolAtom createAliasedAtom(String alias) {
        MolAtom result = pseudoAtom();
        result.setAliasstr(alias);
        return result;
    }

    /**
     * @return default pseudo node atom
     */
    protected static MolAtom pseudoAtom(){
        return atom(136);
    }

    private static MolAtom createAtom(int atno, int charge){
        MolAtom result = atom(atno);
        // A zero charge is not written, so the atom keeps the default that MolAtom's constructor
        // gives it.
        if (charge != 0) {
            result.setCharge(charge);
        }
        return result;
    }

    /**
     * @return Atom instance in which the element is set to the argument. Electron property
     * is set to -3.
     */
    protected static MolAtom atom(int atno){
        MolAtom result = new MolAtom(atno);
        result.setElectronProp(-3);
        return result;
    }
}
