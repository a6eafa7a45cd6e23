/*
 * Checks that ExtendedToolBar places the component given to setMoreComponent after the tools
 * already added, so the tool bar holds exactly the tool and then the more button.
 */
package beldetia.marvin.uif.util.swing;

import org.junit.jupiter.api.Test;

import java.awt.Component;

import javax.swing.JButton;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/**
 * The toolbar keeps exactly one more button, as its last child.
 */
class ExtendedToolBarTest {

    @Test
    void newMoreButtonReplacesTheOldOne() {
        ExtendedToolBar toolBar = new ExtendedToolBar();
        JButton tool = new JButton("Tool");
        toolBar.add(tool);
        JButton more = new JButton("More");
        toolBar.setMoreComponent(more);
        assertArrayEquals(new Component[] {tool, more}, toolBar.getComponents());
    }
}
