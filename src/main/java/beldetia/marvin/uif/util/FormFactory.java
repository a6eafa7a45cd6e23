/*
 * Re-exports a fixed subset of the JGoodies FormSpecs column and row specifications under this
 * class's name, so form code can refer to them here. The class holds no state and cannot be
 * instantiated.
 */
package beldetia.marvin.uif.util;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormSpecs;
import com.jgoodies.forms.layout.RowSpec;

/**
 * The common column and row specifications of the forms, as named by JGoodies' FormSpecs.
 */
public final class FormFactory {

    /**
     * Each constant is the very same object as its FormSpecs counterpart, so sharing or comparing
     * them behaves exactly as if FormSpecs were used directly.
     */
    public static final ColumnSpec DEFAULT_COLSPEC = FormSpecs.DEFAULT_COLSPEC;
    public static final ColumnSpec PREF_COLSPEC = FormSpecs.PREF_COLSPEC;
    public static final ColumnSpec LABEL_COMPONENT_GAP_COLSPEC = FormSpecs.LABEL_COMPONENT_GAP_COLSPEC;
    public static final ColumnSpec UNRELATED_GAP_COLSPEC = FormSpecs.UNRELATED_GAP_COLSPEC;
    public static final RowSpec DEFAULT_ROWSPEC = FormSpecs.DEFAULT_ROWSPEC;
    public static final RowSpec RELATED_GAP_ROWSPEC = FormSpecs.RELATED_GAP_ROWSPEC;
    public static final RowSpec LINE_GAP_ROWSPEC = FormSpecs.LINE_GAP_ROWSPEC;
    public static final RowSpec UNRELATED_GAP_ROWSPEC = FormSpecs.UNRELATED_GAP_ROWSPEC;

    private FormFactory() {
    }
}
