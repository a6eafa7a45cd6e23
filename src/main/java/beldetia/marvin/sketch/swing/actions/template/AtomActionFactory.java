/*
 * Builds the palette of atom-placing actions for the sketcher's action framework. It makes one
 * AtomModeAction per element number 1 to 118 and then appends query atoms: generic atoms, aliased
 * pseudo atoms and atoms carrying query, valence or aromaticity properties. Every action's command
 * key starts with "atom.". The appended query actions also take their name, tooltips and icons
 * from a properties bundle named after this class, and any key missing from the bundle is simply
 * skipped.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.uif.module.ActionFactory;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

public class AtomActionFactory implements ActionFactory {

    public static final String ID_PREFIX = "atom.";

    private static final String NAME_SUFFIX = ".name";
    private static final String SHORT_DESCRIPTION_SUFFIX = ".tooltip";
    private static final String ICON_SUFFIX = ".icon";
    private static final String LARGE_ICON_SUFFIX = ".largeicon";
    private static final String LONG_DESCRIPTION_SUFFIX = ".helptext";

    /**
     * The bundle is restricted to the properties format and loaded once per factory instance; its
     * keys have the form "atom.<id><suffix>".
     */
    private ResourceBundle bundle = ResourceBundle.getBundle(AtomActionFactory.class.getName(),
            ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

    public Action[] createActions() {
        // The capacity hint comes from the periodic table's element count, while the loop bound
        // below is the fixed number 118.
        List<Action> result = new ArrayList<Action>(PeriodicSystem.getElementCount());
        // Element actions skip configure(), so their name, tooltip and icons come from the
        // AtomModeAction constructor; only the command key and the long description are set here.
        for (int i = 1; i <= 118; i++) {
            AtomModeAction action = new AtomModeAction(i);
            // For element i the command key is ID_PREFIX followed by the element's symbol from
            // PeriodicSystem.
            action.putValue(Action.ACTION_COMMAND_KEY, ID_PREFIX + PeriodicSystem.getSymbol(i));
            action.putValue(Action.LONG_DESCRIPTION, "Places "+PeriodicSystem.getName(i)+" atom on the canvas.");
            result.add(action);
        }

        addQueryActions(result);

        return result.toArray(new Action[result.size()]);
    }

    private void addQueryActions(List<Action> result) {
        // Atoms built directly from atom numbers 131 and 132 are registered under the ids "any"
        // and "hetero".
        addWith(result, 131, "any");
        addWithAlias(result, "AH", "anyOrH");
        addWith(result, 132, "hetero");
        addWithAlias(result, "QH", "heteroOrH");
        addWithAlias(result, "M", "metal");
        addWithAlias(result, "MH", "metalOrH");
        addWithAlias(result, "X", "halogen");
        addWithAlias(result, "XH", "halogenOrH");
        addWithAlias(result, "G", "anyGroup");
        addWithAlias(result, "GH", "anyGroupOrH");
        addWithAlias(result, "G*", "anyGroupRingCAllowed");
        addWithAlias(result, "GH*", "anyGroupOrHRingCAllowed");
        // The increment and decrement pairs pass the values one above and one below 256 for the
        // same property name; for example incRingCountQProp sets property "R" to 257 and
        // decRingCountQProp sets it to 255.
        addWithQProperty(result, "incAttachedHQprop", "H", 256+1);
        addWithQProperty(result, "decAttachedHQprop", "H", 256-1);
        addWithQProperty(result, "incConnectionsQProp", "X", 256+1);
        addWithQProperty(result, "decConnectionsQProp", "X", 256-1);
        addWithQProperty(result, "incRingCountQProp", "R", 256+1);
        addWithQProperty(result, "decRingCountQProp", "R", 256-1);
        addWithQProperty(result, "incSmallestRingQProp", "r", 256+1);
        addWithQProperty(result, "decSmallestRingQProp", "r", 256-1);
        addWithQProperty(result, "incRingBondQProp", "rb", 256+1);
        addWithQProperty(result, "decRingBondQProp", "rb", 256-1);
        addWithQProperty(result, "incSubstitutionQProp", "s", 256+1);
        addWithQProperty(result, "decSubstitutionQProp", "s", 256-1);
        addWithQProperty(result, "incImplicitHQProp", "h", 256+1);
        addWithQProperty(result, "decImplicitHQProp", "h", 256-1);
        addWithQProperty(result, "incExplicitConnectionsQProp", "D", 256+1);
        addWithQProperty(result, "decExplicitConnectionsQProp", "D", 256-1);
        // Unlike the inc/dec pairs, the unsaturated toggle passes the plain value 1.
        addWithQProperty(result, "changeUnsaturatedQProp", "u", 1);
        addWithValanceProperty(result, "incValanceQProp", 256+1);
        addWithValanceProperty(result, "decValanceQProp", 256-1);
        addWithAromaticy(result, "changeQueryAromaticy", 1);
    }

    private void addWithAromaticy(List<Action> result, String id, int aromatic) {
        add(result, AtomModeAction.withAromaticy(aromatic), id);
    }

    private void addWithValanceProperty(List<Action> result, String id, int value) {
        add(result, AtomModeAction.withValanceProp(value), id);
    }

    private void addWithQProperty(List<Action> result, String id, String propertyName, int value) {
        add(result, AtomModeAction.withQProperty(propertyName, value), id);
    }

    private void addWithAlias(List<Action> result, String alias, String id) {
        add(result, AtomModeAction.withAlias(alias), id);
    }

    private void addWith(List<Action> result, int atomNumber, String id) {
        add(result, new AtomModeAction(atomNumber), id);
    }

    /**
     * Prefixes the short id, so "hetero" becomes the command key "atom.hetero".
     */
    private void add(List<Action> result, Action action, String id) {
        result.add(configure(action, ID_PREFIX+ id));
    }

    /**
     * For id "atom.hetero" it looks up "atom.hetero.name", ".tooltip", ".helptext", ".icon" and
     * ".largeicon". The command key is always set, while each other value is written only if its
     * key is present in the bundle.
     */
    private Action configure(Action a, String id) {
        a.putValue(Action.ACTION_COMMAND_KEY, id);
        putValue(a, Action.NAME, id + NAME_SUFFIX);
        putValue(a, Action.SHORT_DESCRIPTION, id + SHORT_DESCRIPTION_SUFFIX);
        putValue(a, Action.LONG_DESCRIPTION, id + LONG_DESCRIPTION_SUFFIX);
        putLazyIcon(a, Action.SMALL_ICON, id + ICON_SUFFIX);
        putLazyIcon(a, Action.LARGE_ICON_KEY, id + LARGE_ICON_SUFFIX);
        return a;
    }

    /**
     * The bundle value is wrapped in a LazyIcon; no icon is created here.
     */
    private void putLazyIcon(Action a, String iconKey, String id) {
        if (!bundle.containsKey(id)) {
            return;
        }
        a.putValue(iconKey, new LazyIcon(bundle.getString(id)));
    }

    /**
     * Skipping a missing key leaves any value the action already holds, such as a name set by the
     * AtomModeAction constructor, in place.
     */
    private void putValue(Action a, String key, String id) {
        if (!bundle.containsKey(id)) {
            return;
        }
        a.putValue(key, bundle.getString(id));
    }

}
