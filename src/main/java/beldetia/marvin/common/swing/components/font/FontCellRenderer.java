package beldetia.marvin.common.swing.components.font;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows each font family name of a list in its own font (at the size of the list font).
 */
class FontCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = -4871396527418345371L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // The superclass sets the text, colours and border for the selection state; only the font
        // is changed after it.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value != null) {
            // Only the family comes from the value; the style is always plain and the size follows
            // the list font.
            Font f = new Font(value.toString(), Font.PLAIN, list.getFont().getSize());
            // a family that cannot show its own name is shown in the list font
            if (f.canDisplayUpTo(value.toString()) == -1) {
                setFont(f);
            }
        }
        return this;
    }
}
