/*
 * Holds the shared FormLayout column spec and a preconfigured CustomFormBuilder for the dialog
 * views; ToolBarView also uses its row count.
 */
package beldetia.marvin.uif.dialog.view;

import com.jgoodies.forms.layout.FormLayout;

final class ViewUtils {

	public static final int DEFAULT_ROW_NUMBER = 8;
	/**
	 * The columns are a 6dlu indent, a label column of at least 50dlu, a 4dlu gap, a field column
	 * of at least 150dlu, a 6dlu gap and a trailing default-width column.
	 */
	private static final String HEADER_COLUMNS =
			"6dlu, max(50dlu;pref), 4dlu, max(150dlu;pref), 6dlu, default";

	/**
	 * static utils class
	 */
	private ViewUtils() {
	}

	public static FormLayout createDefaultLayout() {
		return new FormLayout(HEADER_COLUMNS);
	}

	/**
	 * @return a JGoodies FormLayout builder with some default styling
	 */
	public static CustomFormBuilder createFormBuilder() {
		CustomFormBuilder result = new CustomFormBuilder(createDefaultLayout());
		// An offset of 1 makes appended rows skip the indent column, and row grouping is turned
		// on.
		result.setLeadingColumnOffset(1);
		result.setRowGroupingEnabled(true);
		return result;
	}

}
