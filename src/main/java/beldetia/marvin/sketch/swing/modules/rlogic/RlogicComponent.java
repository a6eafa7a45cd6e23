/*
 * Builds a panel that lays out one header line and one line per R-group of the molecule as a
 * four-column grid, and passes validation and apply calls on to every line. The element list is
 * filled once in the constructor, header first, before any layout group is made, so the header
 * becomes the top row and the first entry of every column. Each element adds its four components
 * twice, once to a baseline row group and once to the matching column groups, because GroupLayout
 * needs every component placed on both axes.
 */
package beldetia.marvin.sketch.swing.modules.rlogic;

import beldetia.struc.RgMolecule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

public class RlogicComponent {

    private final RgMolecule rgmol;
    private final JPanel panel = new JPanel();
    private final GroupLayout layout;

    private final List<RlogicElement> elements;

    public RlogicComponent(RgMolecule rmol) {
        rgmol = rmol;

        layout = new GroupLayout(panel);
        panel.setLayout(layout);

        elements = new ArrayList<RlogicElement>();
        buildHeader();
        buildRgroupRows();

        buildPanel();
    }

    private void buildPanel() {
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);

        GroupLayout.Group verical = createRowGroup();
        GroupLayout.Group horizontal = createColGroup();

        layout.setVerticalGroup(verical);
        layout.setHorizontalGroup(horizontal);
    }

    /**
     * The four parallel groups are placed side by side, left to right, as the R-group, range, rest
     * H and condition columns.
     */
    private GroupLayout.Group createColGroup() {

        GroupLayout.Group firstCol = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.Group secondcol = layout.createParallelGroup(GroupLayout.Alignment.CENTER, true);
        GroupLayout.Group thirdCol = layout.createParallelGroup(GroupLayout.Alignment.CENTER);
        GroupLayout.Group fourthCol = layout.createParallelGroup(GroupLayout.Alignment.TRAILING);

        for (RlogicElement element : elements) {
            element.addComponentsToGroups(firstCol, secondcol, thirdCol, fourthCol);
        }
        
        return createFinalGroup(firstCol, secondcol, thirdCol, fourthCol);
    }

    /**
     * Rows are stacked top to bottom in element order, and baseline alignment lines up the label,
     * text field, check box and combo box of each line.
     */
    private GroupLayout.Group createRowGroup() {
        GroupLayout.Group[] rows = new GroupLayout.Group[elements.size()];

        for (int i = 0; i < rows.length; i++) {
            rows[i] = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
            elements.get(i).addComponentsToGroup(rows[i]);
        }
        
        return createFinalGroup(rows);
    }

    private GroupLayout.Group createFinalGroup(GroupLayout.Group... groups) {
        GroupLayout.Group group = layout.createSequentialGroup();
        
        for (GroupLayout.Group row : groups) {
            group.addGroup(row);
        }

        return group;
    }

    private void buildHeader() {
        elements.add(new RlogicHeader());
    }

    private void buildRgroupRows() {
        for (int i = 0; i < rgmol.getRgroupCount(); i++) {
            elements.add(new RlogicRow(rgmol, i));
        }
    }

    public Component getComponent() {
        return panel;
    }

    /**
     * The non-short-circuit |= makes every row write its changes, even after an earlier row has
     * already reported one.
     */
    public boolean applyChanges() {
    	boolean wasChanged = false;
        for (RlogicElement element : elements) {
            wasChanged |= element.applyChanges();
        }
        return wasChanged;
    }

    /**
     * Likewise, &= asks every element, and a single invalid row makes the whole result false.
     */
    public boolean isValid() {
        boolean valid = true;
        for (RlogicElement element : elements) {
            valid &= element.isValid();
        }
        return valid;
    }
}
