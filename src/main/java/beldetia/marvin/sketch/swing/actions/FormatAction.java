/*
 * Opens formatting dialogs, either for the whole selection through the panel's doFormat or, from a
 * popup, for the atom, bond or object under the pointer. Property changes on the panel drive the
 * enabled flag, which depends on what the selection molecule and selection document contain. For a
 * popup, createLocalInstance picks a target from the context and wraps it in a Delegate that holds
 * both the panel and the target, so each popup gets its own action while the shared instance keeps
 * serving the menu.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class FormatAction extends AbstractSketchAction implements
        PopupActionProvider, PropertyChangeListener {

    private static final long serialVersionUID = 6795548141997398099L;

    public FormatAction() {
        
    }
    
    public FormatAction(SketchPanel panel) {
        super(panel);
        // Each call registers this action as a listener on the given panel, so any property change
        // re-evaluates the enabled state.
        panel.addPropertyChangeListener(this);
        updateEnabled();
    }

    public void setSketchPanel(SketchPanel p) {
        super.setSketchPanel(p);
        p.addPropertyChangeListener(this);
        updateEnabled();
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doFormat();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        updateEnabled();
    }

    private void updateEnabled() {
        // Disabled when there is no selection molecule, or when it has no atoms and there is no
        // selection document holding more than one object. For example, a selection with 0 atoms
        // in a document with 2 objects stays enabled, while 0 atoms with 1 object disables it.
        if (getSelectionMolecule() == null
                || (!(getSelectionMolecule().getAtomCount() > 0) && !(getSelectionDocument() != null && getSelectionDocument().getObjectCount() > 1))) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
    }

    public Action createLocalInstance(Context context) {
        // atom has priority, then bond, then object
        Object target = context.lookup(MolAtom.class);
        if (target == null) {
        	target = context.lookup(MolBond.class);
        }
        if (target == null) {
        	target = context.lookup(MObject.class);
        }

        // With no atom, bond or object in the context, the shared action is returned and formats
        // the whole selection.
        if (target != null) {
            return new Delegate(getPanel(), target);
        } else {
            return this;
        }
    }

    /**
     * Action built for one popup target; it ignores the enabled logic of FormatAction and always
     * opens a dialog.
     */
    private static class Delegate extends AbstractAction {
		private static final long serialVersionUID = 7118014728394466189L;
		private Object target;
        private SketchPanel panel;

        public Delegate(SketchPanel p, Object tager) {
            this.target = tager;
            this.panel = p;
        }

        public void actionPerformed(ActionEvent e) {
            // Objects get the object-properties dialog; every other target goes through a
            // selection molecule to the molecule format dialog.
            if(target instanceof MObject) {
                panel.showObjectPropertiesDialog((MObject)target);
            } else {
                SelectionMolecule selMol = buildSelMolForTager();
                panel.showFormatMoleculeDialog(selMol);
            }
        }

        private SelectionMolecule buildSelMolForTager() {
        	// returns a select molecule if can buld one
            if (target instanceof SelectionMolecule) {
                return (SelectionMolecule) target;
            }
            // A single bond or atom is wrapped in a fresh SelectionMolecule holding only that
            // item.
            if (target instanceof MolBond) {
            	SelectionMolecule sm = new SelectionMolecule();
            	sm.add((MolBond) target);
            	return sm;
            }
            if (target instanceof MolAtom) {
            	SelectionMolecule sm = new SelectionMolecule();
                sm.add((MolAtom) target);
                return sm;
            }
            // An unrecognized target yields an empty SelectionMolecule rather than null, so the
            // dialog always receives a value.
            return new SelectionMolecule();
        }
    }
}
