package beldetia.marvin;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

import javax.swing.AbstractButton;

/**
 * Test helper: finds a component inside a window, as a user finds a table or a button in it.
 */
public final class Components {

    private Components() {
    }

    /** The first component of the kind that the test accepts, depth first, or null. */
    public static <T extends Component> T find(Container c, Class<T> kind, Predicate<T> which) {
        for (Component k : c.getComponents()) {
            T found = kind.isInstance(k) && which.test(kind.cast(k)) ? kind.cast(k)
                    : k instanceof Container ? find((Container) k, kind, which) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The button with the text, or null. */
    public static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }
}
