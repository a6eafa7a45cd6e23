package beldetia.marvin.uif.action.support;

import org.junit.jupiter.api.Test;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A state action keeps its selection where it reads it from.
 */
class AbstractStateActionTest {

    /** An action with the Swing selected key changes that key, once. */
    @Test
    void swingStyleActionIsSelected() {
        List<Boolean> changes = new ArrayList<>();
        AbstractStateAction action = new AbstractStateAction("Grid") {
            @Override
            protected void stateChanged() {
                changes.add(isSelected());
            }

            @Override
            public void actionPerformed(ActionEvent e) {
            }
        };
        action.putValue(Action.SELECTED_KEY, Boolean.FALSE);
        changes.clear();
        action.setSelected(true);
        action.setSelected(true);
        assertTrue(action.isSelected());
        assertEquals(List.of(true), changes);
    }
}
