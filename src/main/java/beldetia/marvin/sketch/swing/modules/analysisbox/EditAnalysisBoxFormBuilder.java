package beldetia.marvin.sketch.swing.modules.analysisbox;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.LayoutMap;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A class used to build the GUI layout for Analysis Box edit dialogs using JGoodies Forms.
 */
public class EditAnalysisBoxFormBuilder {
    /**
     * Resource key of the label of the column containing the buttons used to reorder terms. <br>
     * Value: "OrderLabel"
     */
    private static final String ORDER_LABEL = "OrderLabel";

    /**
     * Resource key of the label of the column containing checkboxes used to select terms.<br>
     * Value: "CalculateLabel"
     */
    private static final String CALCULATE_LABEL = "CalculateLabel";

    /**
     * Resource key of the label of the column containing checkboxes used to show or hide the term's name.
     * <br>
     * Value: "ShowNameLabel".
     */
    private static final String SHOW_NAME_LABEL = "ShowNameLabel";

    /**
     * Resource key of the label of the column containing the precision parameter of the term being
     * edited.<br>
     * Value: "PrecisionLabel"
     */
    private static final String PRECISION_LABEL = "PrecisionLabel";

    private DefaultFormBuilder builder;

    private final ResourceBundle RESOURCES;

    /**
     * Creates an {@link EditAnalysisBoxFormBuilder} using the given {@code ResourceBundle}.
     * 
     * @param rb A {@link ResourceBundle} used to retrieve localised captions etc.
     */
    public EditAnalysisBoxFormBuilder(final ResourceBundle rb) {
        RESOURCES = rb;
        // The header row is appended first, so the four captions are placed before any term row.
        this.builder = new DefaultFormBuilder(createLayout(), rb);
        this.builder.border(Borders.DIALOG);
        this.builder.appendRow(new RowSpec(Sizes.DEFAULT));
        this.builder.append(rb.getString(ORDER_LABEL));
        this.builder.append(rb.getString(CALCULATE_LABEL));
        this.builder.append(rb.getString(SHOW_NAME_LABEL));
        this.builder.append(rb.getString(PRECISION_LABEL));
    }

    /**
     * Seven columns: button, calculate checkbox, show-name checkbox and precision, with a related
     * gap between each pair. Each appended cell therefore takes one content column.
     */
    private FormLayout createLayout() {
        LayoutMap map = new LayoutMap();
        map.columnPut("button", "c:40dlu");
        map.columnPut("showCheck", "l:120dlu");
        map.columnPut("showNameCheck", "c:50dlu");
        map.columnPut("precision", "c:50dlu");
        FormLayout layout =
                new FormLayout("$button, $rgap, $showCheck, $rgap, $showNameCheck, $rgap, $precision",
                               map);
        return layout;
    }

    /**
     * Adds a list of terms to the dialog layout.
     * 
     * @param rows a List of TermRow objects to be added
     * @param l An ActionListener for controlling action of the dialog
     */
    public void addRows(final List<TermRow> rows, final ActionListener l) {
        // Each button keeps its row index. The listener uses that index to swap neighbouring rows
        // and then rebuilds the whole layout, so the indices stay in step with the list order.
        for (int i = 0; i < rows.size(); ++i) {
            TermRow row = rows.get(i);
            JPanel buttonPanel = new JPanel(new FlowLayout());
            BasicArrowButton up = new UpButton(i);
            BasicArrowButton down = new DownButton(i);
            buttonPanel.add(up);
            buttonPanel.add(down);
            // The first row cannot move up and the last cannot move down, so a swap never gets an
            // index outside the list. A single row has both buttons disabled.
            if (i == 0) up.setEnabled(false);
            if (i == rows.size() - 1) down.setEnabled(false);
            up.addActionListener(l);
            down.addActionListener(l);
            this.builder.append(buttonPanel);
            this.builder.append(row.getCalculateCheckBox());
            this.builder.append(row.getShowNameCheckBox());
            // A row with no precision field skips the column, so the next line still starts in the
            // first column.
            if (row.getPrecisionField() == null) {
                this.builder.nextColumn();
            } else {
                this.builder.append(row.getPrecisionField());
            }
            this.builder.nextLine();
        }
    }

    public class UpButton extends BasicArrowButton {
        private final int index;

        public UpButton(int index) {
            super(BasicArrowButton.NORTH);
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }
    }

    public class DownButton extends BasicArrowButton {
        private final int index;

        public DownButton(int index) {
            super(BasicArrowButton.SOUTH);
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }
    }

    /**
     * Adds a button bar to the dialog layout.
     * 
     * @param actions a list of {@link Action} objects containing buttons to be added to the dialog.
     */
    public void addButtonBar(final Action... actions) {
        ButtonBarBuilder buttonBarBuilder = new ButtonBarBuilder();
        buttonBarBuilder.border(Borders.DIALOG);
        buttonBarBuilder.addButton(actions);
        this.builder.appendRow(new RowSpec(Sizes.DEFAULT));
        this.builder.setAlignment(CellConstraints.CENTER, CellConstraints.CENTER);
        // The button bar spans every column and sits centred in its own row below the term rows.
        this.builder.setColumnSpan(this.builder.getColumnCount());
        this.builder.add(buttonBarBuilder.build());
    }

    /**
     * Builds and returns a {@code JComponent} containing the layout.
     * 
     * @return a {@code JComponent} containing the layout
     */
    public JComponent build() {
        return this.builder.build();
    }
}
