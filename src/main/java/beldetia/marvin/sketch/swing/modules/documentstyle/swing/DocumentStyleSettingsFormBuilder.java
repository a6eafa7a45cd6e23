/*
 * Lays out a two-half settings form with JGoodies Forms: each half has a label column, an input
 * column and a unit-label column, and a fixed center gap sits between the halves, giving 11 grid
 * columns in all. Callers add rows in display order through the add methods, which all move one
 * shared DefaultFormBuilder cursor, and then call build once to get the finished panel. Label
 * texts come from the given ResourceBundle, either looked up directly or through the builder's
 * localized append methods.
 */
package beldetia.marvin.sketch.swing.modules.documentstyle.swing;

import com.jgoodies.forms.FormsSetup;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.LayoutMap;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

class DocumentStyleSettingsFormBuilder 
{
	private	DefaultFormBuilder		builder;
	private final ResourceBundle	RESOURCES;
	
	public	DocumentStyleSettingsFormBuilder(ResourceBundle bundle){
		this.RESOURCES = bundle;
		this.builder = new DefaultFormBuilder(createLayout(), bundle);
		builder.border(Borders.DIALOG);
	}

	private FormLayout createLayout() 
	{
		LayoutMap map = new LayoutMap();
		
		// Label columns are left aligned, at least 100dlu or their preferred width, and grow to
		// take extra horizontal space.
		map.columnPut("label","l:max(100dlu;pref):g");
		map.columnPut("input","f:40dlu");
		map.columnPut("unitLabel","f:30dlu");
		map.columnPut("centerGap","20dlu");
		
		// Column indexes are 1 and 7 for labels, 3 and 9 for inputs, 5 and 11 for unit labels, 2,
		// 4, 8 and 10 for label-component gaps, and 6 for the center gap; the spans of 9 and 11
		// used below count from these positions.
		FormLayout layout = new FormLayout("$label, $lcgap, $input, $lcgap, $unitLabel, $centerGap, $label, $lcgap, $input, $lcgap, $unitLabel", map);
		// The groups give both halves equal widths, so each label column takes the wider of
		// columns 1 and 7, and the same holds for inputs and unit labels.
		layout.setColumnGroups(new int[][] {{1,7},{3,9},{5,11}});
		
		return layout;
	}
	
	private	JComponent createCenteredSeparator(String resourceKey)
	{
		return FormsSetup.getComponentFactoryDefault().createSeparator(RESOURCES.getString(resourceKey), SwingConstants.CENTER);
	}
	
	public	void addSeparator(String resourceKey)
	{
		// The paragraph gap is skipped on the first row, so the form does not start with empty
		// space above its first separator.
		if(builder.getRow() > 1)
		{
			addParagraphGap();
		}
		// Spanning all 11 columns centers the separator title across both halves.
		builder.append(createCenteredSeparator(resourceKey),11);
		builder.nextLine();
		builder.appendRelatedComponentsGapRow();
		builder.nextLine();
	}
	
	public	void addParagraphGap()
	{
		builder.appendParagraphGapRow();
		builder.nextLine();
	}

	
	public	void addJournalCombo(String labelResourceKey, JComboBox journalComboBox, JLabel messageLabel, Action saveAction)
	{
		builder.appendRow(new RowSpec(Sizes.DEFAULT));
		builder.append(RESOURCES.getString(labelResourceKey));
		builder.setAlignment(CellConstraints.LEFT, CellConstraints.CENTER);
		// The combo box spans three columns, covering the input column, its gap and the unit-label
		// column.
		builder.append(journalComboBox,3);
		builder.append(messageLabel);
		builder.append(new JButton(saveAction),3);
		builder.nextLine();
	}
	
	public	void addFontSelector(String resourceKey, JComponent fontSelectorComponent, JComponent infoComponent)
	{
		builder.appendI15d(resourceKey);
		// A span of 9 runs from column 3 to column 11, so the selector fills the rest of the row.
		builder.append(fontSelectorComponent, 9);
		if(infoComponent != null)
		{
			builder.nextLine();
			// The empty label fills the label column, so the info component lines up under the
			// selector.
			builder.append(new JLabel());
			builder.append(infoComponent, 9);
		}
		builder.nextLine();
	}
	
	public void	addCheckBox(String resourceKey, JCheckBox checkbox, JComponent infoComponent)
	{
		builder.appendI15d(resourceKey);
		// The negative left inset shifts the check box a little to the left, and the right inset
		// adds space before the info component.
		checkbox.setMargin(new Insets(0, -2, 0, 2));
		JComponent holder = new Box(BoxLayout.X_AXIS);
		holder.add(checkbox);
		// Unlike addFontSelector, this method has no null check, so callers must pass an info
		// component.
		holder.add(infoComponent);
		builder.append(holder,9);
		builder.nextLine();
	}
	
	public	void addUnitSelector(String unitLabelResourceKey, JComboBox unitComboBox, JComponent infoComponent)
	{
		builder.appendI15d(unitLabelResourceKey);
		builder.append(unitComboBox);
		// No nextLine follows, so the info component spans columns 5 to 11 and the next add
		// continues on a new row only if the caller asks for it.
		builder.append(infoComponent,7);
	}
		
	public	void addLabelledComponent(String resourceKey, JComponent component, JComponent labelAfter)
	{
		addLabelledComponent(resourceKey, component, labelAfter, false);
	}
	
	public	void addLabelledComponent(String resourceKey, JComponent component, JComponent labelAfter, boolean addLineBreak)
	{
		// One call fills a label, an input and a unit label in one half; without a line break, the
		// next call continues in the other half.
		builder.appendI15d(resourceKey, component, labelAfter);
		
		if(addLineBreak)
			builder.nextLine();
	}
	
	public	void addButtonBar(Action ... actions)
	{
		ButtonBarBuilder buttonBarBuilder = new ButtonBarBuilder();
		buttonBarBuilder.border(Borders.DIALOG);
		buttonBarBuilder.addButton(actions);
		
		builder.appendRow(new RowSpec(Sizes.DEFAULT));
		builder.setAlignment(CellConstraints.CENTER, CellConstraints.CENTER);
		// The button bar spans all 11 columns and is centered in its row.
		builder.setColumnSpan(11);
		builder.add(buttonBarBuilder.build());
		
	}
	
	public	JComponent build()
	{
		return builder.build();
	}
}
