package beldetia.marvin.uif.dialog.view;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.FormSpecs;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Row-by-row form builder in the manner of JGoodies' DefaultFormBuilder (which is final): each
 * append fills the next cell of the current line and starts a new line, with a line gap, when the
 * line is full. A null component leaves its cell empty, so a button can be put in the last column
 * of a labelled line without a field.
 */
class CustomFormBuilder extends PanelBuilder {

	private final RowSpec defaultRowSpec = FormSpecs.PREF_ROWSPEC;
	private final RowSpec lineGapSpec = FormSpecs.LINE_GAP_ROWSPEC;
	private final RowSpec paragraphGapSpec = FormSpecs.PARAGRAPH_GAP_ROWSPEC;
	private int leadingColumnOffset;
	private boolean rowGroupingEnabled;

	public CustomFormBuilder(FormLayout layout) {
		super(layout);
	}

	/**
	 * @return the number of columns a new line starts after
	 */
	public int getLeadingColumnOffset() {
		return leadingColumnOffset;
	}

	public void setLeadingColumnOffset(int columnOffset) {
		this.leadingColumnOffset = columnOffset;
	}

	/**
	 * Grouped component rows all get the height of the highest one.
	 */
	public void setRowGroupingEnabled(boolean enabled) {
		this.rowGroupingEnabled = enabled;
	}

	@Override
	protected int getLeadingColumn() {
		// Multiplied by the increment sign, so the offset indents from the right in right-to-left
		// layouts. For example, leading column 1 and offset 2 give column 3 left to right.
		return super.getLeadingColumn() + leadingColumnOffset * getColumnIncrementSign();
	}

	public void append(Component component) {
		append(component, 1);
	}

	public void append(Component component, int columnSpan) {
		// The order matters. A full line wraps first, then a gap row is added, then the component
		// row, so a gap always separates two lines.
		ensureCursorColumnInGrid();
		ensureHasGapRow(lineGapSpec);
		ensureHasComponentLine();
		if (component != null) {
			add(component, createLeftAdjustedConstraints(columnSpan));
		}
		// Skips the span plus one gap column, so the layout must alternate component and gap
		// columns. With span 1, column 1 moves to column 3.
		nextColumn(columnSpan + 1);
	}

	public JLabel append(String textWithMnemonic) {
		JLabel label = getComponentFactory().createLabel(textWithMnemonic);
		append(label);
		return label;
	}

	public JLabel append(String textWithMnemonic, Component component) {
		JLabel label = append(textWithMnemonic);
		if (component != null) {
			label.setLabelFor(component);
		}
		// Appended even when null, so the field's cell stays empty and a following component lands
		// in the next column.
		append(component);
		return label;
	}

	public JLabel append(String textWithMnemonic, Component component, boolean nextLine) {
		JLabel label = append(textWithMnemonic, component);
		if (nextLine) {
			nextLine();
		}
		return label;
	}

	public JLabel append(String textWithMnemonic, Component c1, Component c2) {
		JLabel label = append(textWithMnemonic, c1);
		append(c2);
		return label;
	}

	/**
	 * Adds a titled separator over the whole width on a new line after a paragraph gap.
	 */
	public JComponent appendSeparator(String text) {
		ensureCursorColumnInGrid();
		ensureHasGapRow(paragraphGapSpec);
		ensureHasComponentLine();
		// The parent's leading column ignores the offset, so the separator starts at the first
		// column.
		setColumn(super.getLeadingColumn());
		int columnSpan = getColumnCount();
		setColumnSpan(columnSpan);
		JComponent separator = addSeparator(text);
		setColumnSpan(1);
		// Moves past the last column, so the next append starts a new line.
		nextColumn(columnSpan);
		return separator;
	}

	private void ensureCursorColumnInGrid() {
		if ((isLeftToRight() && getColumn() > getColumnCount()) || (!isLeftToRight() && getColumn() < 1)) {
			nextLine();
		}
	}

	private void ensureHasGapRow(RowSpec gapRowSpec) {
		// No gap row goes above the first line, nor where the row already exists.
		if (getRow() == 1 || getRow() <= getRowCount()) {
			return;
		}
		appendRow(gapRowSpec);
		nextLine();
	}

	private void ensureHasComponentLine() {
		if (getRow() <= getRowCount()) {
			return;
		}
		appendRow(defaultRowSpec);
		if (rowGroupingEnabled) {
			// Grouped rows all take the height of the tallest one.
			getLayout().addGroupedRow(getRow());
		}
	}
}
