/*
 * Base for popup actions that act on a selected reaction fragment. On each "selectionChanged"
 * property change, findType checks that the selection lies wholly inside a reaction and wholly in
 * one component. The action then stores that type code and puts a localized label for it under the
 * "target" key. Subclasses decide through isValidSelection whether the action is enabled once a
 * type is found; when no single type fits, the action is disabled. The popup offers this instance
 * only while it is enabled.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.ResourceBundle;

import javax.swing.Action;

public abstract class AbstractReactionFragsAction extends AbstractPropertyAction implements PopupActionProvider  {
    private static final String AGENT = "agent";
    private static final String REACTANT = "reactant";
    private static final String PRODUCT = "product";
    private static final String TARGET = "target";
    /**
     * Type code of the selected fragment (0 reactant, 1 product, 2 agent); it starts at 0 and
     * keeps its last value whenever findType returns -1.
     */
    private int type;
    private ResourceBundle bundle;
    
    
    public AbstractReactionFragsAction(SketchPanel panel){
        super(panel, "selectionChanged");
        init();
        // Only the panel-backed constructor evaluates the selection at once; the no-argument one
        // waits for a later property change.
        propertyChanged();
    }
    
    public AbstractReactionFragsAction(){
        super("selectionChanged");
        init();
    }
        
    private void init(){
		// The bundle is keyed by this base class's name, so every subclass reads the same labels.
		bundle = ResourceBundle.getBundle(AbstractReactionFragsAction.class.getName());
        setType(0);
        putValue(TARGET, getLabel(getType()));
	}

    @Override
    protected void propertyChanged(){        
        int newType = findType();
        if(newType != -1){
            setType(newType);
            setEnabled(isValidSelection());
            putValue(TARGET, getLabel(getType()));
        }else{
            setEnabled(false);
        }
    }
    
    protected abstract boolean isValidSelection();
    
    @Override
    public Action createLocalInstance(Context context) {
         return isEnabled() ? this : null;
    }
    
    // type codes: 0 = reactant, 1 = product, 2 = agent
    protected String getLabel(int type){
		// Any code other than 0 or 1 falls through to the agent label.
		if(type == 1){
            return bundle.getString(PRODUCT);
        }else if(type == 0){
            return bundle.getString(REACTANT);
        }
        return bundle.getString(AGENT);		
	}
    
    private int findType(){
        RxnMolecule rxmol = null;
        rxmol = RxnMolecule.getReaction(getEditor().getMol());
        
        SelectionMolecule sel = (SelectionMolecule)getEditor().getSelectionDoc().getMainMoleculeGraph();
        // Returns -1 when the edited molecule is not a reaction or nothing is selected.
        if (rxmol == null || sel.isEmpty()) {
            return -1;
        }else{
            int r = 0, p = 0, a = 0;
            for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = sel.getAtom(i);
                // A selected atom outside the reaction means the selection is not a fragment of
                // it.
                if (!rxmol.contains(atom)) {
                    return -1;
                }
                for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                    MolBond edge = atom.getBond(j);
                    // An atom with any bond left unselected means only part of a fragment is
                    // selected, so the result is -1.
                    if (!sel.contains(edge)) {
                        return -1;
                    }
                }
                // The component is decided from the atom's coordinates; codes other than 0 to 2
                // are counted nowhere, which makes the all-of-one-type test below fail.
                int t = rxmol.determineType(atom.getX(), atom.getY(), atom.getZ());
                switch (t) {
                case 0:
                    r++;
                    break;
                case 1:
                    p++;
                    break;
                case 2:
                    a++;
                    break;
                }
            }
            // Succeeds only when every selected atom fell into the same component; for example, 3
            // atoms with r=3 and p=0 give 0, while r=2 and p=1 give -1.
            if (r == sel.getAtomCount() || p == sel.getAtomCount() || a == sel.getAtomCount()) {
                // With one count equal to the atom count and the others 0, the maximum just picks
                // that component, since the selection is known to be non-empty here.
                int m = Math.max(Math.max(r, p), a);
                if(m == r){
                    return 0;
                }else if(m == p){
                    return 1;
                }
                return 2;
            }
        }
        return -1;
    }
    
    
    protected void setType(int type){
        this.type = type;
    }
    
    protected int getType(){
        return type;
    }

}
