/*
 * Lists the isotopes of the selected atom's element as IsotopeAction items, headed by a none item
 * with value 0. createActions scans mass numbers and asks MolAtom which of them are isotopes of
 * the element, and addIsotope builds each label and value. Because the choices depend on the
 * element, updateActions rebuilds the whole list on every selection change instead of rebinding
 * it.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

/**
 * Action list for IsotopeAction.
 *
 */
public class AtomIsotopeListAction extends AbstractDynamicAction
        implements PopupActionProvider {
    private static final ResourceBundle bundle = ResourceBundle.getBundle(AtomIsotopeListAction.class.getName());

    /**
     * Default constructor.
     */
    public AtomIsotopeListAction() {
    }

    /**
     * Constructor setting sketchpane.
     *
     * @param panel sketchpane containing the molecule being edited.
     */
    public AtomIsotopeListAction(SketchPanel panel) {
        super(panel);
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected Action[] createActions(Object selection) {
        if (selection == null) {
            return new Action[]{};
        }
        MolAtom atom = (MolAtom) selection;
        List<IsotopeAction> result = new ArrayList<IsotopeAction>();
        result.add(new IsotopeAction(getPanel(), atom, bundle.getString("noneLabel"), 0));
        int z = atom.getAtno();

        // Mass numbers 0 to 299 are tried, and each one with a positive isotope type gets an item.
        // Hydrogen with mass 2 or 3 also gets a second item labelled with its special symbol.
        for (int i = 0; i < 300; ++i) {
            int isoType = MolAtom.isotopeType(z, i);
            if (isoType > 0) {
                addIsotope(result, atom, i, isoType, false);
                if (z == 1 && (i == 2 || i == 3)) {
                    addIsotope(result, atom, i, isoType, true); // add more hydr. symbol
                }
            }
        }

        // If nothing was found beyond the none item, an empty array is returned so no choices
        // appear.
        return (result.size() > 1)
                ? result.toArray(new Action[result.size()])
                : new Action[0];
    }

    private void addIsotope(List<IsotopeAction> result, MolAtom atom,
            int massNumber, int isoType, boolean specSymPreferred) {
        int massNo = massNumber;
        int z = atom.getAtno();
        String sym = MolAtom.symbolOf(z);
        String specSym = MolAtom.symbolOf(z, massNo);
        // The label is the element symbol, a '-' and the mass number, for example the symbol
        // followed by '-2'. A special-symbol item shows the special symbol alone unless it equals
        // the plain symbol. An isotope type above 1 appends ' *'.
        StringBuilder buffer = new StringBuilder(specSymPreferred ? specSym : sym);
        if (!specSymPreferred || specSym.equals(sym)) {
            buffer.append('-');
            buffer.append(massNo);
        }
        if (isoType > 1) {
            buffer.append(" *");
        }
        if (specSymPreferred) {
            // Special-symbol items set bit 12 on the value, so mass 2 becomes 2 | 4096 = 4098,
            // which keeps them distinct from the plain item.
            massNo |= 1 << 12;
        }
        result.add(new IsotopeAction(getPanel(), atom, buffer.toString(), massNo));
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        return createActions(selection);
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context);
        return atom == null ? null : createLocalInstance(atom);
    }
}
