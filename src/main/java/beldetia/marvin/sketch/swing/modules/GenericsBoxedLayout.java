/*
 * Lays out the generic-group toggle buttons as nested titled boxes: a Group Generics box holds
 * Acyclic and Cyclic boxes, which in turn hold the Carbacyclic, Hetero acyclic, Carbocyclic,
 * Heterocyclic and No carbon boxes. createPanel must run first, because it stores the factory and
 * creates the ButtonGroup that every later builder uses. Each box gets a JGoodies FormLayout from
 * createBorderedPanel, a top row of index-range buttons from createGroupGenerics, and in some
 * cases labelled rows of paired buttons. One CellConstraints object is passed down and reset by
 * each xy or xywh call just before the add that uses it.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.util.FormFactory;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class GenericsBoxedLayout implements GenericsLayoutStrategy {
    
    /**
     * Shared by every button created for one panel, so selecting any generic deselects the rest.
     * It is replaced on each createPanel call.
     */
    ButtonGroup buttonGroup;
    GenericsActionFactory factory;
    /**
     * Supplies the row labels placed in column 1 of the boxes.
     */
    DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();

    /**
     * Calling this again builds a new panel with a new ButtonGroup, leaving buttons from earlier
     * panels in the old group.
     */
    public JPanel createPanel(GenericsActionFactory factory) {
        this.factory = factory;
        JPanel genericsPanel = new JPanel();
        CellConstraints cc = new CellConstraints();
        buttonGroup = new ButtonGroup();
        genericsPanel.setLayout(new BorderLayout());       
        createGroupGenericsPanel(genericsPanel, cc);        
        return genericsPanel;
    }

    private JPanel createGroupGenericsPanel(JPanel genericsPanel,
            CellConstraints cc) {
        
        // Grid of 3 columns by 3 rows: Acyclic goes in column 1 and Cyclic in column 3 of row 3,
        // and nothing is placed in row 1.
        JPanel groupGenericsPanel = createBorderedPanel("Group Generics", 3, 3);

        createAcyclicGroupGenerics(groupGenericsPanel, cc);
        createCyclicGroupGenerics(groupGenericsPanel, cc);

        
        genericsPanel.add(groupGenericsPanel, BorderLayout.CENTER);
        return groupGenericsPanel;
    }
    
    private void createAcyclicGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
        JPanel acyclicPanel = createBorderedPanel("Acyclic", 3, 3);
        // The range from ACY to CYC is half-open, so it places the ACY and ACH buttons in row 1,
        // spanning all three columns.
        createGroupGenerics(acyclicPanel, cc,
                GenericsActionFactory.ACY,
                GenericsActionFactory.CYC,
                1,1,3,1);
        createCarbacyclicGroupGenerics(acyclicPanel, cc); 
        createHeteroacyclicGroupGenerics(acyclicPanel, cc);
        genericsPanel.add(acyclicPanel, cc.xy(1, 3));
    }
    
    private void createCarbacyclicGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
        // Grid of 5 columns by 7 rows: labels go in column 1, and the two buttons of each pair go
        // in columns 3 and 5 of rows 3, 5 and 7.
        JPanel panel = createBorderedPanel("Carbacyclic", 5, 7);
        createGroupGenerics(panel, cc,
                GenericsActionFactory.ABC,
                GenericsActionFactory.AHC,
                1,1,5,1);

        panel.add(compFactory.createLabel("Alkynyl:"), cc.xy(1, 3));
        panel.add(factory.createGenericsButton(GenericsActionFactory.AYL, buttonGroup), cc.xy(3, 3));
        panel.add(factory.createGenericsButton(GenericsActionFactory.AYH, buttonGroup), cc.xy(5, 3));

        panel.add(compFactory.createLabel("Alkyl:"), cc.xy(1, 5));
        panel.add(factory.createGenericsButton(GenericsActionFactory.ALK, buttonGroup), cc.xy(3, 5));
        panel.add(factory.createGenericsButton(GenericsActionFactory.ALH, buttonGroup), cc.xy(5, 5));

        panel.add(compFactory.createLabel("Alkenyl:"), cc.xy(1, 7));
        panel.add(factory.createGenericsButton(GenericsActionFactory.AEL, buttonGroup), cc.xy(3, 7));
        panel.add(factory.createGenericsButton(GenericsActionFactory.AEH, buttonGroup), cc.xy(5, 7));
        
        genericsPanel.add(panel, cc.xy(1, 3));
    }
    
    private void createHeteroacyclicGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
        JPanel panel = createBorderedPanel("Hetero acyclic", 5, 5);
        // Overwrites the compound border set by createBorderedPanel, so this box keeps the
        // centered title but lacks the 2-pixel empty inset the other boxes get.
        panel.setBorder(new TitledBorder(null, "Hetero acyclic", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));

        // The range from AHC up to CBC places the AHC and AHH buttons.
        createGroupGenerics(panel, cc,
                GenericsActionFactory.AHC,
                GenericsActionFactory.CBC,
                1,1,5,1);
        panel.add(compFactory.createLabel("Alkoxy:"), cc.xy(1, 3));
        panel.add(factory.createGenericsButton(GenericsActionFactory.AOX, buttonGroup), cc.xy(3, 3));
        panel.add(factory.createGenericsButton(GenericsActionFactory.AOH, buttonGroup), cc.xy(5, 3));
        
        genericsPanel.add(panel, cc.xy(3, 3));
    }
    
    private void createCyclicGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
        // Grid of 5 columns by 3 rows, so the Carbocyclic, Heterocyclic and No carbon boxes sit
        // side by side in columns 1, 3 and 5 of row 3.
        JPanel cyclicPanel = createBorderedPanel("Cyclic", 5, 3);
        createGroupGenerics(cyclicPanel, cc,
                GenericsActionFactory.CYC,
                GenericsActionFactory.ABC,
                1,1,5,1);   
        createCarbocyclicGroupGenerics(cyclicPanel, cc);
        createHeterocyclicGroupGenerics(cyclicPanel, cc);
        createNoCarbonGroupGenerics(cyclicPanel, cc);
        genericsPanel.add(cyclicPanel, cc.xy(3, 3));
    }
    
    private void createCarbocyclicGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
        // Same grid as Carbacyclic: CBC and CBH go in row 1, followed by three labelled pairs.
        JPanel panel = createBorderedPanel("Carbocyclic", 5, 7);
        
        createGroupGenerics(panel, cc,
                GenericsActionFactory.CBC,
                GenericsActionFactory.CHC,
                1,1,5,1);
        
        panel.add(compFactory.createLabel("Aryl:"), cc.xy(1, 3));
        panel.add(factory.createGenericsButton(GenericsActionFactory.ARY, buttonGroup), cc.xy(3, 3));
        panel.add(factory.createGenericsButton(GenericsActionFactory.ARH, buttonGroup), cc.xy(5, 3));
        panel.add(compFactory.createLabel("Cycloalkyl:"), cc.xy(1, 5));
        panel.add(factory.createGenericsButton(GenericsActionFactory.CAL, buttonGroup), cc.xy(3, 5));
        panel.add(factory.createGenericsButton(GenericsActionFactory.CAH, buttonGroup), cc.xy(5, 5));
        panel.add(compFactory.createLabel("Cycloalkenyl:"), cc.xy(1, 7));
        panel.add(factory.createGenericsButton(GenericsActionFactory.CEL, buttonGroup), cc.xy(3, 7));
        panel.add(factory.createGenericsButton(GenericsActionFactory.CEH, buttonGroup), cc.xy(5, 7));
        
        genericsPanel.add(panel, cc.xy(1, 3));
    }
    
    private void createHeterocyclicGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
        JPanel panel = createBorderedPanel("Heterocyclic", 5, 5);
        createGroupGenerics(panel, cc,
                GenericsActionFactory.CHC,
                GenericsActionFactory.CXX,
                1,1,5,1);
        panel.add(compFactory.createLabel("Hetero aryl:"), cc.xy(1, 3));
        panel.add(factory.createGenericsButton(GenericsActionFactory.HAR, buttonGroup), cc.xy(3, 3));
        panel.add(factory.createGenericsButton(GenericsActionFactory.HAH, buttonGroup), cc.xy(5, 3));
        
        genericsPanel.add(panel, cc.xy(3, 3));
    }

    private void createNoCarbonGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
        // A single column is enough, because the only content is the CXX and CXH button row in
        // cell 1,1.
        JPanel panel = createBorderedPanel("No carbon", 1, 3);
        createGroupGenerics(panel, cc,
                GenericsActionFactory.CXX,
                GenericsActionFactory.AYL,            
                1,1,1,1);
        genericsPanel.add(panel, cc.xy(5, 3));
    }
    
    /**
     * Builds a one-row sub-panel holding the buttons for indexes from groupFromIdx up to but
     * excluding groupToIdx, and adds it to genericsPanel at the given cell span. It relies on the
     * constants being consecutive within each range.
     */
    private void createGroupGenerics(JPanel genericsPanel, CellConstraints cc,
            int groupFromIdx, int groupToIdx, int groupsx, int groupsy, int groupsw, int groupsh) {

        JPanel groupsPanel = new JPanel();
        
        // column specs
        int colSpecCount = groupToIdx-groupFromIdx + 2 + (groupToIdx-groupFromIdx+1);
        ColumnSpec[] colSpec = new ColumnSpec[colSpecCount];
        // The first and last columns both have weight 1.0, so they split any extra width equally
        // and keep the buttons centered.
        colSpec[0] = new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0d);
        colSpec[1] = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
        for (int i=0; i<groupToIdx-groupFromIdx; i++) {
            // Each button column is at least 20 dialog units wide, or wider if the button's
            // preferred width is larger.
            colSpec[2+i*2] = ColumnSpec.decode("max(default;20dlu)");
            colSpec[3+i*2] = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
        }
        colSpec[colSpecCount - 1] = new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0d);
        
        FormLayout layout = new FormLayout(colSpec, RowSpec.decodeSpecs("default"));
        groupsPanel.setLayout(layout);
        for (int i=groupFromIdx; i<groupToIdx; i++) {
            JToggleButton groupBtn = factory.createGenericsButton(i, buttonGroup);
            // FormLayout columns are 1-based, so the k-th button goes to column 3 + 2k, which is
            // the spec at array index 2 + 2k.
            groupsPanel.add(groupBtn, cc.xy(3+(i-groupFromIdx)*2, 1));
        }
        genericsPanel.add(groupsPanel, cc.xywh(groupsx, groupsy, groupsw, groupsh));        
    }

    /**
     * Builds an empty titled box whose columns alternate between component and label-gap specs,
     * starting with a component column, so the odd 1-based columns hold content. Rows are a
     * component row, an unrelated-gap row, then alternating component and line-gap rows, with the
     * last row always a fill row of default size and zero weight. With rows = 7 the specs are
     * default, unrelated gap, default, line gap, default, line gap, fill. Fewer than 2 rows throws
     * when index 1 is written.
     */
    private JPanel createBorderedPanel(String title, int columns, int rows) {
        JPanel panel = new JPanel();
        panel.setBorder(new CompoundBorder(new TitledBorder(null, title,
                TitledBorder.CENTER, TitledBorder.TOP), new EmptyBorder(2,2,2,2)));

        ColumnSpec[] colSpec = new ColumnSpec[columns];
        for (int i=0; i<columns; i++) {
            if (i%2 == 0) {
                colSpec[i] = FormFactory.DEFAULT_COLSPEC;
            } else {
                colSpec[i] = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
            }
        }
        
        RowSpec[] rowSpec = new RowSpec[rows];
        rowSpec[0] = FormFactory.DEFAULT_ROWSPEC;
        rowSpec[1] = FormFactory.UNRELATED_GAP_ROWSPEC;
        for (int i=2; i<rows-1; i++) {
            if (i%2 == 0) {
                rowSpec[i] = FormFactory.DEFAULT_ROWSPEC;
            } else {
                rowSpec[i] = FormFactory.LINE_GAP_ROWSPEC;
            }
        }
        rowSpec[rows-1] = new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0d);
        FormLayout layout = new FormLayout(colSpec, rowSpec);
        panel.setLayout(layout);
        return panel;
    }
}
